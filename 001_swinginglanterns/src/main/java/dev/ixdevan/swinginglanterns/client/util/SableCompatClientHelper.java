/*
 * Reaches the sub-level companion API by reflection to find where a lantern standing inside a
 * moving sub-level is drawn in the world, and how that sub-level moves. sampleFrame first gets the
 * companion through companion(), which keeps a hit for good and retries a miss at most every three
 * seconds. It then asks for the containing sub-level and its render pose for the partial tick, and
 * from that pose derives the world position, the per-tick velocity, the spin and the local down
 * direction. All reflective calls go through invoke or invokeFloat, which share METHOD_CACHE keyed
 * by class, name and arity. Failures fall back to FrameSample.INVALID or to zero vectors, and
 * report logs each distinct diagnostic line once while the debug overlay keybind option is on.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternFrameSpin;
import dev.ixdevan.swinginglanterns.physics.LanternFrameTransform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and is never instantiated; the companion, the retry timestamp and
 * REPORTED are guarded by the synchronized companion() and report(), while METHOD_CACHE is a
 * concurrent map.
 */
public final class SableCompatClientHelper {

    /**
     * Looked up by name, so this class loads and runs without the companion present; a failed
     * lookup in companion() just leaves the companion null.
     */
    private static final String COMPANION_CLASS =
        "dev.ryanhcode.sable.companion.SableCompanion";
    /**
     * Matched as a suffix of the runtime class name, so any class whose name ends this way counts
     * as the inactive default.
     */
    private static final String DEFAULT_IMPL_SUFFIX = "DefaultSableCompanion";
    private static final String ACTIVE_IMPL_CLASS =
        "dev.ryanhcode.sable.ActiveSableCompanion";

    /** Milliseconds to wait before looking up the companion again after a miss. */
    private static final long RESOLVE_RETRY_MS = 3000L;
    /**
     * The initial value is never used in the subtraction, because companionResolved is still false
     * before the first attempt.
     */
    private static long lastResolveAttemptMs = Long.MIN_VALUE;

    /**
     * Converts getVelocity's blocks per second into blocks per tick: 4 blocks/s becomes 0.2
     * blocks/tick.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    /**
     * computeIfAbsent stores nothing when the lookup yields null, so a method that is not there is
     * searched for again on every call.
     */
    private static final Map<MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Non-null once resolved, and then kept for the rest of the session.
     */
    private static Object companion;
    /**
     * True after the first attempt, whether it hit or missed; together with lastResolveAttemptMs
     * it throttles retries.
     */
    private static boolean companionResolved;

    private SableCompatClientHelper() {}

    /**
     * One frame's reading for a lantern; every vector except worldPosition is in the sub-level's
     * frame, velocity and spin are per tick, and valid tells callers whether to use the sample.
     */
    public record FrameSample(Vec3 worldPosition, Vec3 localVelocity,
                              Vec3 localSpin, Vec3 localGravityDown,
                              LanternFrameTransform transform,
                              boolean valid) {

        /**
         * Zero motion and straight-down gravity, so a caller that ignores valid still gets a
         * resting frame; the transform is null here.
         */
        public static final FrameSample INVALID = new FrameSample(
            Vec3.ZERO,
            Vec3.ZERO,
            Vec3.ZERO,
            new Vec3(0.0, -1.0, 0.0),
            null,
            false);
    }

    /**
     * May start a resolve attempt, and inside the retry window after a miss it answers false
     * without looking again.
     */
    public static boolean isAvailable() {
        return companion() != null;
    }

    /**
     * Asks Sable where the given sub-level-local point sits in the world this frame, together with
     * the sub-level's motion, spin and the local down direction at that point.
     */
    public static FrameSample sampleFrame(Object blockEntity, double localX, double localY, double localZ, float partialTick) {
        // Null when no companion is resolved or when the retry interval since a miss has not yet
        // passed.
        Object api = companion();
        if (api == null || blockEntity == null) {
            return FrameSample.INVALID;
        }

        try {
            // The sub-level containing this block entity, as the client sees it.
            Object containing = invoke(api, "getContainingClient", blockEntity);
            if (containing == null) {
                report("nessun sub-level per questa lanterna (getContainingClient ha risposto vuoto)");
                return FrameSample.INVALID;
            }
            report("sub-level trovato: " + containing.getClass().getName());

            // renderPose takes a primitive float, which invoke cannot match because accepts
            // rejects primitive parameters, so the dedicated float lookup is used.
            Object access = invokeFloat(containing, "renderPose", partialTick);
            if (access == null) {
                report("renderPose non ha risposto");
                return FrameSample.INVALID;
            }

            // The sub-level's render pose carries the local point into the world.
            if (!(invoke(access, "transformPosition", new Vec3(localX, localY, localZ)) instanceof Vec3 world)) {
                // Also reached when no transformPosition method was found, since invoke then
                // returns null and null fails the pattern.
                report("transformPosition non ha restituito un vettore");
                return FrameSample.INVALID;
            }
            report(String.format("ancora: blocco (%.1f, %.1f, %.1f) portato nel mondo",
                localX, localY, localZ));

            // Each reader below catches its own failures and falls back to a zero or straight-down
            // vector, so once the position is known the sample is valid.
            return new FrameSample(
                world,
                readLocalVelocity(api, containing, access, localX, localY, localZ),
                readLocalSpin(api, containing, access, localX, localY, localZ),
                readLocalGravity(access),
                new PoseTransform(access),
                true);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Catches both reflection failures and exceptions thrown inside the companion;
            // describe unwraps the latter to their cause.
            report("l'ancora non si e' potuta calcolare: " + describe(failure));
            return FrameSample.INVALID;
        }
    }

    /**
     * Gives the sub-level's velocity at the lantern's point, in blocks per tick and carried into
     * the sub-level's frame; it is zero when there is no client level or any step fails.
     */
    private static Vec3 readLocalVelocity(
        Object api,
        Object containing,
        Object access,
        double localX,
        double localY,
        double localZ) {

        try {
            Minecraft mc = Minecraft.getInstance();
            // getVelocity takes the client level as its first argument, so no motion is read until
            // a level is loaded.
            Object level = mc == null ? null : mc.level;
            if (level == null) {
                return Vec3.ZERO;
            }

            Object world = invoke(api, "getVelocity", level, containing, new Vec3(localX, localY, localZ));
            if (!(world instanceof Vec3 worldVelocity)) {
                report("getVelocity non ha risposto: la lanterna non sentira il moto della nave");
                return Vec3.ZERO;
            }
            // getVelocity reports blocks per second, the pendulum steps in blocks per tick.
            Vec3 blocksPerTick = worldVelocity.scale(1.0 / TICKS_PER_SECOND);

            // Carries the per-tick world velocity into the sub-level's frame through the pose's
            // inverse normal transform; for example, 4 blocks/s along world Z arrives as 0.2
            // blocks per tick along whichever local axis lines up with world Z.
            Object local = invoke(access, "transformNormalInverse", blocksPerTick);
            return local instanceof Vec3 vec ? vec : Vec3.ZERO;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("il moto della nave non si e' potuto leggere: " + describe(failure));
            return Vec3.ZERO;
        }
    }

    /**
     * The sub-level's turning velocity in its own frame, read by sampling its velocity at the point
     * and at points one block away along each world axis: the differences form the per-tick
     * rotation, from which the spin is extracted.
     */
    private static Vec3 readLocalSpin(
        Object api,
        Object containing,
        Object access,
        double localX,
        double localY,
        double localZ) {

        try {
            Minecraft mc = Minecraft.getInstance();
            Object level = mc == null ? null : mc.level;
            if (level == null) {
                return Vec3.ZERO;
            }

            // Velocity at the lantern itself, which every column subtracts; it is null when
            // getVelocity returns no vector.
            Vec3 base = sampleWorldVelocity(api, level, containing, localX, localY, localZ);
            if (base == null) {
                return Vec3.ZERO;
            }

            // The three columns, one per world axis, form the rotation delta that
            // deltaRotationToSpin turns into an angular velocity; a single missing column drops
            // the whole spin to zero.
            double[] spinX = spinColumn(api, level, containing, access, localX, localY, localZ, base, 1.0, 0.0, 0.0);
            double[] spinY = spinColumn(api, level, containing, access, localX, localY, localZ, base, 0.0, 1.0, 0.0);
            double[] spinZ = spinColumn(api, level, containing, access, localX, localY, localZ, base, 0.0, 0.0, 1.0);
            if (spinX == null || spinY == null || spinZ == null) {
                return Vec3.ZERO;
            }

            // An implausible rotation is refused rather than turned into a wrong spin.
            double[] angular = new double[3];
            if (!LanternFrameSpin.deltaRotationToSpin(spinX, spinY, spinZ, angular)) {
                report("la rotazione misurata della nave non e' plausibile");
                return Vec3.ZERO;
            }
            // A still sub-level yields an exact zero, which is returned without another reflective
            // call.
            if (angular[0] == 0.0 && angular[1] == 0.0 && angular[2] == 0.0) {
                return Vec3.ZERO;
            }

            // The spin is measured along world axes, so it is carried into the sub-level's frame
            // the same way as the velocity.
            Object local = invoke(access, "transformNormalInverse", new Vec3(angular[0], angular[1], angular[2]));
            return local instanceof Vec3 vec ? vec : Vec3.ZERO;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("la rotazione della nave non si e' potuta leggere: " + describe(failure));
            return Vec3.ZERO;
        }
    }

    /**
     * One column of the per-tick rotation: the world velocity at the point offset one block along
     * the given world axis (brought into the sub-level frame), minus the velocity at the point itself.
     */
    private static double[] spinColumn(
        Object api,
        Object level,
        Object containing,
        Object access,
        double localX,
        double localY,
        double localZ,
        Vec3 base,
        double axisX,
        double axisY,
        double axisZ)
        throws ReflectiveOperationException {

        // The world axis is carried into local coordinates, so the offset point lies one block
        // away in world space while getVelocity is still given a local position.
        Object local = invoke(access, "transformNormalInverse", new Vec3(axisX, axisY, axisZ));
        if (!(local instanceof Vec3 localOffset)) {
            return null;
        }

        Vec3 shifted = sampleWorldVelocity(
            api, level, containing,
            localX + localOffset.x,
            localY + localOffset.y,
            localZ + localOffset.z);
        if (shifted == null) {
            return null;
        }
        // Pure translation gives equal velocities and a zero column; for a turn about world Y at w
        // radians per tick, the X column is (0, 0, -w), from w cross (1, 0, 0).
        return new double[] {shifted.x - base.x, shifted.y - base.y, shifted.z - base.z};
    }

    /**
     * Calls getVelocity at one local point and scales the result to blocks per tick; it returns
     * null when the call gives anything but a vector.
     */
    private static Vec3 sampleWorldVelocity(
        Object api,
        Object level,
        Object containing,
        double localX,
        double localY,
        double localZ)
        throws ReflectiveOperationException {

        Object world = invoke(api, "getVelocity", level, containing, new Vec3(localX, localY, localZ));
        return world instanceof Vec3 worldVelocity
            ? worldVelocity.scale(1.0 / TICKS_PER_SECOND)
            : null;
    }

    /** World down carried into the sub-level's frame and normalized; world down on any failure. */
    private static Vec3 readLocalGravity(Object access) {
        // Also the fallback: on any failure the lantern just hangs along world down.
        Vec3 worldDown = new Vec3(0.0, -1.0, 0.0);
        try {
            Object local = invoke(access, "transformNormalInverse", worldDown);
            if (!(local instanceof Vec3 localDown)) {
                return worldDown;
            }
            double length = localDown.length();
            // Written as a negated comparison, so a NaN length falls back to world down just as a
            // near-zero one does.
            if (!(length > 1.0e-6)) {
                return worldDown;
            }
            return localDown.scale(1.0 / length);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("la direzione del basso non si e' potuta leggere: " + describe(failure));
            return worldDown;
        }
    }

    /**
     * Method.invoke wraps an exception thrown by the target in InvocationTargetException, so the
     * cause is shown instead, with its first stack frame to locate where it was thrown.
     */
    private static String describe(Throwable thrown) {
        Throwable cause = thrown instanceof InvocationTargetException target
            && target.getCause() != null ? target.getCause() : thrown;
        StackTraceElement[] frames = cause.getStackTrace();
        return cause + (frames.length == 0 ? "" : " presso " + frames[0]);
    }

    /** Sable's render pose for the frame, asked directly for every transform. */
    private record PoseTransform(Object access) implements LanternFrameTransform {

        /**
         * Each transform looks up its method through invoke on every call, with METHOD_CACHE
         * serving later calls; any failure or non-vector result becomes a null array, never an
         * exception.
         */
        @Override
        public double[] localPointToWorld(double x, double y, double z) {
            try {
                Object world = invoke(access, "transformPosition", new Vec3(x, y, z));
                return world instanceof Vec3 vec ? new double[] {vec.x, vec.y, vec.z} : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        @Override
        public double[] worldDirectionToLocal(double x, double y, double z) {
            try {
                Object local = invoke(access, "transformNormalInverse", new Vec3(x, y, z));
                return local instanceof Vec3 vec ? new double[] {vec.x, vec.y, vec.z} : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        @Override
        public double[] localDirectionToWorld(double x, double y, double z) {
            try {
                // Unlike the other two transforms, this one goes from local to world through the
                // forward transformNormal.
                Object world = invoke(access, "transformNormal", new Vec3(x, y, z));
                return world instanceof Vec3 vec ? new double[] {vec.x, vec.y, vec.z} : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Synchronized, so concurrent callers share one resolution and one retry timestamp.
     */
    private static synchronized Object companion() {
        if (companion != null) {
            return companion;
        }

        // After a miss, look again only once the retry interval has passed.
        long now = System.currentTimeMillis();
        // Example: after a miss at t=1000 ms, every call up to t=3999 returns null at once, and
        // the call at t=4000 tries again.
        if (companionResolved && now - lastResolveAttemptMs < RESOLVE_RETRY_MS) {
            return null;
        }
        companionResolved = true;
        lastResolveAttemptMs = now;

        ClassLoader ourLoader = SableCompatClientHelper.class.getClassLoader();
        try {
            // Passing false for initialize only checks that the class exists; its static
            // initializer runs when the INSTANCE field is read below.
            Class<?> api = Class.forName(COMPANION_CLASS, false, ourLoader);

            // Read the instance with Sable's own loader as the context loader.
            ClassLoader peerLoader = api.getClassLoader();
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            Object instance;
            try {
                if (peerLoader != null) {
                    thread.setContextClassLoader(peerLoader);
                }
                instance = api.getField("INSTANCE").get(null);
            } finally {
                // Restored in finally, so a failing read cannot leave the thread on the
                // companion's loader.
                thread.setContextClassLoader(previous);
            }

            // The default companion is inactive; use the active implementation instead.
            if (instance != null && instance.getClass().getName().endsWith(DEFAULT_IMPL_SUFFIX)) {
                report("companion inattivo (" + instance.getClass().getName() + "), provo quella attiva");
                // This time the class is initialized, and its public no-argument constructor
                // builds a new instance in place of the static one.
                Class<?> active = Class.forName(ACTIVE_IMPL_CLASS, true, ourLoader);
                instance = active.getConstructor().newInstance();
            }
            companion = instance;
        } catch (Throwable absent) {
            // Catching Throwable makes linkage errors count as a miss too, and the miss is retried
            // after the interval.
            report("nessuna companion: " + absent);
            companion = null;
        }
        if (companion != null) {
            report("companion attiva: " + companion.getClass().getName());
        }
        return companion;
    }

    /**
     * Resolves the method by runtime class, name and argument count; when no public method fits it
     * returns null rather than throwing, and callers treat that like an empty result.
     */
    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        Method method = findMethod(target.getClass(), name, args.length, args);
        if (method == null) {
            return null;
        }
        return method.invoke(target, args);
    }

    /**
     * Matches only a public one-argument method whose parameter is the primitive float; the boxed
     * argument is unboxed by Method.invoke.
     */
    private static Object invokeFloat(Object target, String name, float arg) throws ReflectiveOperationException {
        Method method = METHOD_CACHE.computeIfAbsent(
            new MethodKey(target.getClass(), name, 1),
            key -> {
                for (Method candidate : key.owner().getMethods()) {
                    if (candidate.getName().equals(key.name())
                        && candidate.getParameterCount() == 1
                        && candidate.getParameterTypes()[0] == float.class) {
                        return candidate;
                    }
                }
                return null;
            });
        return method == null ? null : method.invoke(target, arg);
    }

    /**
     * Prefers an overload whose parameter classes equal the argument classes exactly; otherwise it
     * takes the first accepting overload in the order getMethods returns them.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount, Object[] args) {
        return METHOD_CACHE.computeIfAbsent(
            new MethodKey(owner, name, parameterCount),
            key -> {
                Method loose = null;
                for (Method candidate : key.owner().getMethods()) {
                    if (!candidate.getName().equals(key.name())
                        || candidate.getParameterCount() != key.arity()
                        || !accepts(candidate, args)) {
                        continue;
                    }
                    if (matchesExactly(candidate, args)) {
                        return candidate;
                    }
                    if (loose == null) {
                        // First acceptable overload, kept in case no exact match turns up.
                        loose = candidate;
                    }
                }
                return loose;
            });
    }

    /**
     * Rejects null arguments and primitive parameters, so a method with any primitive parameter is
     * never chosen here.
     */
    private static boolean accepts(Method candidate, Object[] args) {
        Class<?>[] types = candidate.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null || types[i].isPrimitive()
                || !types[i].isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called only after accepts has passed, so no argument is null here.
     */
    private static boolean matchesExactly(Method candidate, Object[] args) {
        Class<?>[] types = candidate.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] != args[i].getClass()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arity is part of the key, so overloads of one name with different parameter counts are
     * cached apart.
     */
    private record MethodKey(Class<?> owner, String name, int arity) {}

    /**
     * Remembers every line already logged, so per-frame reports are written once; lines that
     * differ only in a class name or a number still count as new.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    private static synchronized void report(String line) {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Silent unless the config is loaded and its debug overlay keybind option is on.
        if (cfg == null || !cfg.debugOverlayKeybindEnabled) {
            return;
        }
        if (REPORTED.add(line)) {
            SwingingLanterns.LOGGER.info("[SL-SABLE] {}", line);
        }
    }
}
