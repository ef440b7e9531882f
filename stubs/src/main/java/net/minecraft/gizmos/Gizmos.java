// Stand-in for the game class net.minecraft.gizmos.Gizmos.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Debug shapes drawn in the world this frame. The stand-in keeps them in a list to print. */
public final class Gizmos {
    /** One debug shape: a line (from, to) or a point (from only), its colour and width or size. */
    public record Gizmo(String kind, Vec3 from, Vec3 to, int color, float size) {
    }

    private static final List<Gizmo> GIZMOS = new ArrayList<>();

    private Gizmos() {}

    public static void line(Vec3 from, Vec3 to, int color, float width) {
        GIZMOS.add(new Gizmo("line", from, to, color, width));
    }

    public static void point(Vec3 at, int color, float size) {
        GIZMOS.add(new Gizmo("point", at, null, color, size));
    }

    /** The shapes added since the last call; the list is emptied. */
    public static List<Gizmo> drain() {
        List<Gizmo> drained = new ArrayList<>(GIZMOS);
        GIZMOS.clear();
        return Collections.unmodifiableList(drained);
    }
}
