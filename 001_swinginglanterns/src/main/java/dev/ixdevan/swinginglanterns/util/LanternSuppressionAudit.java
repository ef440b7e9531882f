package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diagnostic that reports which static lantern suppression hooks applied and, for each installed
 * terrain backend, whether its hooks cover it.
 *
 * <p>Each client hook calls {@link #markApplied} with its class name. Once {@link #arm} has started
 * the countdown, {@link #tick} waits {@link #REPORT_DELAY_TICKS} ticks and then logs the report a
 * single time.
 */
public final class LanternSuppressionAudit {

    // Ticks between arm() and the report.
    private static final int REPORT_DELAY_TICKS = 200;

    /**
     * Holds simple class names only, so entries compare directly with the names in Backend.hooks.
     * It is a concurrent set so hooks can record themselves from any thread.
     */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    /**
     * Set only by report(). Once it is true, arm() and tick() return at once, so the report is
     * logged at most one time.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    /**
     * -1 means not armed. arm() moves it to REPORT_DELAY_TICKS, tick() counts it down to 0, and
     * the next tick reports.
     */
    private static final AtomicInteger COUNTDOWN = new AtomicInteger(-1);

    /**
     * A terrain backend and the hooks expected to cover it.
     *
     * @param label            shown in the log
     * @param probeClasses     class names; the backend counts as installed if any of them is present
     * @param hooks            simple names of the mixins that cover this backend
     * @param warnIfUncovered  whether an installed backend with no applied hook is logged as a
     *                         warning rather than as information
     * @param hooksAreAlternatives whether one applied hook already counts as full coverage
     */
    private record Backend(String label, List<String> probeClasses, List<String> hooks,
            boolean warnIfUncovered, boolean hooksAreAlternatives) {
    }

    /** Copy-on-write so {@link #registerBackend} can add entries while a report iterates. */
    private static final List<Backend> BACKENDS = new CopyOnWriteArrayList<>(List.of(
            // Sodium's package differs between versions, so each package layout is probed separately.
            new Backend(
                    "Sodium 0.6 or newer (net.caffeinemc.mods)",
                    List.of("net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer"),
                    List.of("SodiumBlockRendererMixin", "SodiumChunkBuilderMeshingTaskMixin"),
                    true, false),
            new Backend(
                    "Sodium (net.caffeinemc, no .mods segment)",
                    List.of("net.caffeinemc.sodium.client.render.chunk.compile.pipeline.BlockRenderer"),
                    List.of("SodiumModernBlockRendererMixin", "SodiumChunkBuilderMeshingTaskMixin"),
                    true, false),
            new Backend(
                    "Sodium 0.5 / Rubidium / Embeddium 0.3 (me.jellysquid)",
                    List.of("me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer"),
                    List.of("SodiumLegacyBlockRendererMixin", "SodiumLegacyBlockRenderContextMixin",
                            "ForgeSodiumBlockRenderContextMixin"),
                    true, true),
            // Both probes describe the same backend.
            new Backend(
                    "Embeddium 1.0.x (org.embeddedt, NeoForge 1.21/1.21.1)",
                    List.of("org.embeddedt.embeddium.api.render.chunk.BlockRenderContext",
                            "org.embeddedt.embeddium.impl.render.chunk.compile.pipeline.BlockRenderer"),
                    List.of("NeoForgeEmbeddiumBlockRenderContextMixin",
                            "NeoForgeEmbeddiumMeshingTaskMixin"),
                    true, false),
            new Backend(
                    "Sable",
                    List.of("dev.ryanhcode.sable.fabric.platform.SableSubLevelRenderPlatformImpl",
                            "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl"),
                    List.of("SableSubLevelRenderPlatformImplMixin"),
                    // An uncovered Sable is only logged as information.
                    false, false)
    ));

    private LanternSuppressionAudit() {
    }

    /** Adds a backend to the report from outside this class. */
    public static void registerBackend(String label, List<String> probeClasses, List<String> hooks,
                                       boolean warnIfUncovered) {
        // Backends added here always need all of their hooks to count as covered, since
        // hooksAreAlternatives is false. List.copyOf throws NullPointerException on a null list or
        // a null element.
        BACKENDS.add(new Backend(label, List.copyOf(probeClasses), List.copyOf(hooks),
                warnIfUncovered, false));
    }

    /** Called from the body of each client hook; records the hook by its simple class name. */
    public static void markApplied(String mixinClassName) {
        if (mixinClassName == null) {
            return;
        }
        // For example "a.b.FooMixin" is stored as "FooMixin", and a name without a dot is kept as
        // is. Repeated calls collapse to one entry.
        int dot = mixinClassName.lastIndexOf('.');
        APPLIED.add(dot < 0 ? mixinClassName : mixinClassName.substring(dot + 1));
    }

    /** Starts the report countdown; later calls leave a running countdown alone. */
    public static void arm() {
        if (REPORTED.get()) {
            return;
        }
        // Starts only from -1, so a countdown that is already running, or already at 0, is not
        // restarted.
        COUNTDOWN.compareAndSet(-1, REPORT_DELAY_TICKS);
    }

    public static void tick() {
        if (REPORTED.get()) {
            return;
        }
        // With 200 ticks, 200 tick() calls bring the count from 200 to 0, and the 201st call
        // reports.
        int remaining = COUNTDOWN.get();
        if (remaining < 0) {
            return;
        }
        if (remaining > 0) {
            COUNTDOWN.decrementAndGet();
            return;
        }
        report();
    }

    private static void report() {
        // Only the caller that flips the flag logs, even if two callers both saw a count of 0.
        if (!REPORTED.compareAndSet(false, true)) {
            return;
        }

        // Copied and sorted so the logged order does not depend on the set's iteration order.
        List<String> applied = new ArrayList<>(APPLIED);
        applied.sort(String::compareTo);
        SwingingLanterns.LOGGER.info("Static-lantern suppression hooks applied ({}): {}",
                applied.size(), applied.isEmpty() ? "none" : String.join(", ", applied));

        for (Backend backend : BACKENDS) {
            // A backend whose probe classes are all absent is skipped without any log line.
            if (!isAnyClassPresent(backend.probeClasses())) {
                continue;
            }
            List<String> missing = new ArrayList<>();
            for (String hook : backend.hooks()) {
                if (!APPLIED.contains(hook)) {
                    missing.add(hook);
                }
            }
            // With alternative hooks, one applied hook is full coverage.
            boolean anyApplied = missing.size() < backend.hooks().size();
            // All hooks applied, or any hook applied when hooks are alternatives, means covered.
            // Some applied otherwise means partly covered. None applied, including a backend with
            // an empty hook list, gives a warning or info depending on warnIfUncovered.
            if (anyApplied && (missing.isEmpty() || backend.hooksAreAlternatives())) {
                SwingingLanterns.LOGGER.info("Terrain backend {} is installed and covered.", backend.label());
            } else if (anyApplied) {
                SwingingLanterns.LOGGER.warn(
                        "Terrain backend {} is installed but only partly covered: {} did not apply. "
                                + "Part of the assembly (typically the chains) will render twice. "
                                + "Please report this line at "
                                + "https://issues.example/swinginglanterns/issues",
                        backend.label(), String.join(", ", missing));
            } else if (backend.warnIfUncovered()) {
                SwingingLanterns.LOGGER.warn(
                        "Terrain backend {} is installed but no Swinging Lanterns suppression hook "
                                + "applied for it. Hanging lanterns will render twice (a still one "
                                + "under the animated one). Workaround: set \"staticLanternMode\": "
                                + "\"INVISIBLE\" in config/swinginglanterns/lantern_overrides.json "
                                + "and restart. Please report this line at "
                                + "https://issues.example/swinginglanterns/issues",
                        backend.label());
            } else {
                SwingingLanterns.LOGGER.info(
                        "Terrain backend {} is present but no hook applied; it is most likely not the "
                                + "active renderer. Only a concern if you actually see two lanterns.",
                        backend.label());
            }
        }
    }

    private static boolean isAnyClassPresent(List<String> classNames) {
        for (String className : classNames) {
            if (isClassPresent(className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClassPresent(String className) {
        // Looks the class file up as a resource rather than loading it, so probing never
        // initialises a backend class.
        String resourceName = className.replace('.', '/') + ".class";
        ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader may be null, so it is checked before use.
        if (threadLoader != null && threadLoader.getResource(resourceName) != null) {
            return true;
        }
        ClassLoader ownLoader = LanternSuppressionAudit.class.getClassLoader();
        // The class's own loader is asked only when it differs from the context loader, so the
        // same loader is not searched twice.
        return ownLoader != null && ownLoader != threadLoader && ownLoader.getResource(resourceName) != null;
    }
}
