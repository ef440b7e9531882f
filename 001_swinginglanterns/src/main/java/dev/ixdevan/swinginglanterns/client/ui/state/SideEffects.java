/*
 * Decides when watched option values need a chunk rebuild and debounces it. Values are read as
 * doubles into three arrays: built (what the last rebuild or construction saw), seen (what the
 * last flush saw) and now (scratch space). changed flushes at once outside an event, or waits for
 * the outermost endEvent, so one input produces one check. A flush that moves away from built
 * schedules a rebuild REBUILD_DEBOUNCE_MS later, and tick or flushNow fires it.
 */
package dev.ixdevan.swinginglanterns.client.ui.state;

import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.schema.Binding;

import java.util.List;

public final class SideEffects {

    public static final long REBUILD_DEBOUNCE_MS = 250;

    private final UiPlatform platform;
    private final Binding[] rebuildRows;
    private final double[] built;
    private final double[] seen;
    private final double[] now;

    private int eventDepth;
    private boolean changed;

    private boolean rebuildWaiting;
    private long rebuildAtMs;

    private int rebuildsFired;

    public SideEffects(UiPlatform platform, List<Binding> rebuildRows) {
        this.platform = platform;
        this.rebuildRows = rebuildRows.toArray(new Binding[0]);
        this.built = new double[this.rebuildRows.length];
        this.seen = new double[this.rebuildRows.length];
        this.now = new double[this.rebuildRows.length];
        read(built);
        System.arraycopy(built, 0, seen, 0, built.length);
    }

    public void beginEvent() { eventDepth++; }

    public void endEvent() {
        // An unmatched endEvent is ignored, so the depth can never go negative.
        if (eventDepth == 0) return;
        eventDepth--;
        if (eventDepth == 0) flush();
    }

    public void changed() {
        changed = true;
        if (eventDepth == 0) flush();
    }

    public void tick() {
        if (rebuildWaiting && platform.millis() >= rebuildAtMs) fire();
    }

    public void flushNow() {
        eventDepth = 0;
        flush();
        if (rebuildWaiting) fire();
    }

    public boolean rebuildWaiting() { return rebuildWaiting; }

    public int rebuildsFired() { return rebuildsFired; }

    private void flush() {
        if (!changed) return;
        changed = false;
        read(now);
        // Only a value not seen before restarts the timer, so repeated flushes of the same value
        // do not keep pushing the rebuild later.
        if (!differs(now, seen)) return;
        System.arraycopy(now, 0, seen, 0, now.length);
        if (differs(now, built)) {
            rebuildWaiting = true;
            rebuildAtMs = platform.millis() + REBUILD_DEBOUNCE_MS;
        } else {
            // Values that returned to what was last built cancel the waiting rebuild.
            rebuildWaiting = false;
        }
    }

    private void fire() {
        rebuildWaiting = false;
        read(now);
        System.arraycopy(now, 0, seen, 0, now.length);
        if (!differs(now, built)) return;
        if (platform.inWorld()) {
            platform.rebuildChunks();
            rebuildsFired++;
        }
        // built advances even when no world is loaded, so those values will not trigger a rebuild
        // later.
        System.arraycopy(now, 0, built, 0, now.length);
    }

    private void read(double[] into) {
        for (int i = 0; i < rebuildRows.length; i++) into[i] = valueOf(rebuildRows[i]);
    }

    static double valueOf(Binding binding) {
        return switch (binding.kind()) {
            case NUMBER -> binding.getNumber();
            // Toggles read as 1 or 0, choices as their ordinal, and a null choice as -1, so every
            // kind compares as a double.
            case TOGGLE -> binding.getBoolean() ? 1 : 0;
            case CHOICE -> {
                Enum<?> value = binding.getChoice();
                yield value != null ? value.ordinal() : -1;
            }
        };
    }

    private static boolean differs(double[] a, double[] b) {
        // Double.compare treats NaN as equal to NaN, so a NaN setting does not count as a change
        // on every check.
        for (int i = 0; i < a.length; i++) if (Double.compare(a[i], b[i]) != 0) return true;
        return false;
    }
}
