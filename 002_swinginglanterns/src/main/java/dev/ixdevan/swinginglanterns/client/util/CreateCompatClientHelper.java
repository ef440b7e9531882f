/*
 * Client-side compatibility with a contraption mod, reached entirely through reflection.
 * filterRenderedBlocks and filterStaticCreateBlockState turn hanging lanterns, and chains resting
 * on them, into air in a contraption's static block data. shouldForceContraptionRender keeps
 * contraptions that hold such lanterns rendering. consumeContraptionAttack turns an attack-key
 * press aimed at a lantern or its chain into a one-time hit, using press state held in
 * unsynchronized static fields that each call updates. Reflective and runtime failures are caught
 * and mapped to the neutral answer: the original object, false or null.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CreateCompatClientHelper {
    /**
     * A press released within this many milliseconds keeps its recorded state; a longer hold
     * clears all press state on release.
     */
    private static final int QUICK_HIT_MAX_MS = 300;

    private static boolean attackWasPressed = false;
    private static boolean attackConsumed = false;
    private static long attackPressStartMs = Long.MIN_VALUE;
    private static BlockGetter attackWorld = null;
    private static BlockPos attackLocalPos = null;
    /**
     * Raycast result per virtual world for the current press, keyed by identity because render
     * levels are compared by reference. A null value means the ray missed and is not retried
     * during that press.
     */
    private static final Map<BlockGetter, BlockPos> attackHits = new IdentityHashMap<>();
    /**
     * Set after the first hide, so the message is logged only once per run.
     */
    private static boolean loggedStaticFilter = false;

    private CreateCompatClientHelper() {
    }

    public static Object filterRenderedBlocks(Object renderedBlocks) {
        if (renderedBlocks == null) {
            return null;
        }

        try {
            // Expects a type with lookup() and positions() accessors and a (Function, Iterable)
            // constructor; any other shape lands in the catch and the input is returned unchanged.
            Method lookupMethod = renderedBlocks.getClass().getMethod("lookup");
            Method positionsMethod = renderedBlocks.getClass().getMethod("positions");
            @SuppressWarnings("unchecked")
            Function<BlockPos, BlockState> lookup = (Function<BlockPos, BlockState>) lookupMethod.invoke(renderedBlocks);
            @SuppressWarnings("unchecked")
            Iterable<BlockPos> positions = (Iterable<BlockPos>) positionsMethod.invoke(renderedBlocks);

            // Neighbours are checked through the unfiltered lookup, so the lantern below a chain
            // is still seen as a lantern. With the filtered lookup that lantern would read as air
            // and the chain would stay visible.
            Function<BlockPos, BlockState> filteredLookup = pos -> filterStaticCreateBlockState(
                    lookup,
                    pos,
                    lookup.apply(pos)
            );

            Constructor<?> constructor = renderedBlocks.getClass().getDeclaredConstructor(Function.class, Iterable.class);
            // Allows the copy to be built even when the constructor is not public.
            constructor.setAccessible(true);
            return constructor.newInstance(filteredLookup, positions);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return renderedBlocks;
        }
    }

    public static BlockState filterStaticCreateBlockState(Function<BlockPos, BlockState> lookup, BlockPos pos, BlockState state) {
        if (shouldHideStaticCreateBlock(lookup, pos, state)) {
            logStaticFilter();
            return Blocks.AIR.defaultBlockState();
        }

        return state;
    }

    public static boolean shouldForceContraptionRender(Object contraptionEntity) {
        try {
            // Both checks must return Boolean true; any other result, including null, counts as
            // false.
            if (contraptionEntity == null
                    || !invokeBoolean(contraptionEntity, "isAliveOrStale")
                    || !invokeBoolean(contraptionEntity, "isReadyForRender")) {
                return false;
            }

            Object contraption = invokeNoArg(contraptionEntity, "getContraption");
            return contraption != null && contraptionContainsSwingingLantern(contraption);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean consumeContraptionAttack(BlockGetter virtualWorld, BlockPos lanternPos, int chainCount) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return false;
        }

        boolean pressed = client.options.keyAttack.isDown();
        long nowMs = System.currentTimeMillis();
        // A rising edge starts a new press: it is timestamped, and the previous press's hits and
        // consumption are forgotten.
        if (pressed && !attackWasPressed) {
            attackPressStartMs = nowMs;
            attackConsumed = false;
            attackHits.clear();
        } else if (!pressed && attackWasPressed) {
            // On release, a hold longer than QUICK_HIT_MAX_MS, or one with no start time, drops
            // all state. E.g. pressed at t=1000 and released at t=1350 clears it; released at
            // t=1200 keeps it until the next press resets it.
            if (attackPressStartMs == Long.MIN_VALUE || nowMs - attackPressStartMs > QUICK_HIT_MAX_MS) {
                clearAttack();
            }
        }
        attackWasPressed = pressed;
        // Raycast runs at most once per virtual world per press.
        if (pressed && !attackHits.containsKey(virtualWorld)) {
            attackHits.put(virtualWorld, findContraptionHitLocalPos(virtualWorld));
        }
        attackWorld = virtualWorld;
        attackLocalPos = attackHits.get(virtualWorld);

        // Hits are recorded once per press for each virtual world, keyed by identity.
        if (!pressed || attackConsumed || attackWorld != virtualWorld || attackLocalPos == null) {
            return false;
        }

        if (!isLanternOrChainHit(lanternPos, chainCount, attackLocalPos)) {
            return false;
        }

        // attackConsumed is shared across all virtual worlds, so one press reports at most one hit
        // in total.
        attackConsumed = true;
        return true;
    }

    private static void clearAttack() {
        attackPressStartMs = Long.MIN_VALUE;
        attackConsumed = false;
        attackWorld = null;
        attackLocalPos = null;
        attackHits.clear();
    }

    private static boolean shouldHideStaticCreateBlock(Function<BlockPos, BlockState> lookup, BlockPos pos, BlockState state) {
        if (isCreateHangingLantern(state)) {
            return true;
        }

        if (!LanternChainHelper.isChain(state)) {
            return false;
        }

        return isCreateChainConnectedToLantern(lookup, pos);
    }

    private static boolean isCreateChainConnectedToLantern(Function<BlockPos, BlockState> lookup, BlockPos chainPos) {
        BlockPos.MutableBlockPos cursor = chainPos.mutable();
        // Walks down at most 32 blocks, and the first non-chain block decides. E.g. chains at y=10
        // and y=9 above a hanging lantern at y=8 give true; 32 chains in a row below give false.
        for (int i = 0; i < 32; i++) {
            cursor.move(0, -1, 0);
            BlockState state = lookup.apply(cursor);
            if (!LanternChainHelper.isChain(state)) {
                return isCreateHangingLantern(state);
            }
        }

        return false;
    }

    private static boolean isCreateHangingLantern(BlockState state) {
        // Only lantern blocks whose HANGING property is true count; standing lanterns and states
        // without the property are left alone.
        return state != null
                && state.getBlock() instanceof LanternBlock
                && state.hasProperty(LanternBlock.HANGING)
                && state.getValue(LanternBlock.HANGING);
    }

    private static boolean contraptionContainsSwingingLantern(Object contraption) throws ReflectiveOperationException {
        // Expects getBlocks to return a Map whose values expose state(); a non-Map result means no
        // lantern.
        Object blocks = invokeNoArg(contraption, "getBlocks");
        if (!(blocks instanceof Map<?, ?> map)) {
            return false;
        }

        for (Object value : map.values()) {
            Object state = invokeNoArg(value, "state");
            if (state instanceof BlockState blockState && isCreateHangingLantern(blockState)) {
                return true;
            }
        }

        return false;
    }

    private static void logStaticFilter() {
        if (!loggedStaticFilter) {
            loggedStaticFilter = true;
            SwingingLanterns.LOGGER.info("Swinging Lanterns Create compatibility is hiding static contraption lantern geometry.");
        }
    }

    private static BlockPos findContraptionHitLocalPos(BlockGetter virtualWorld) {
        try {
            Object contraptionEntity = findContraptionEntity(virtualWorld);
            if (contraptionEntity == null) {
                return null;
            }

            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null) {
                return null;
            }

            // getRayInputs builds ray endpoints from the local player, read as a pair through
            // getFirst and getSecond. They are then traced against the contraption entity found
            // for this virtual world.
            Class<?> handlerClass = Class.forName("com.simibubi.create.content.contraptions.ContraptionHandlerClient");
            Method rayInputsMethod = findCompatibleMethod(handlerClass, "getRayInputs", client.player);
            if (rayInputsMethod == null) {
                return null;
            }

            Object rayInputs = rayInputsMethod.invoke(null, client.player);
            Object origin = invokeNoArg(rayInputs, "getFirst");
            Object target = invokeNoArg(rayInputs, "getSecond");
            Method rayTraceMethod = findMethod(handlerClass, "rayTraceContraption", 3);
            if (rayTraceMethod == null) {
                return null;
            }

            Object hit = rayTraceMethod.invoke(null, origin, target, contraptionEntity);
            if (hit == null) {
                return null;
            }

            Object pos = invokeNoArg(hit, "getBlockPos");
            // A non-BlockPos result yields null, as does every failure in this method, and
            // consumeContraptionAttack then returns false for that world during the press.
            return pos instanceof BlockPos blockPos ? blockPos : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object findContraptionEntity(BlockGetter virtualWorld) throws ReflectiveOperationException {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return null;
        }

        Class<?> handlerClass = Class.forName("com.simibubi.create.content.contraptions.ContraptionHandler");
        // Reads a static field; calling get(level) on its value must return a Map of contraption
        // entities for the current client level.
        Object loadedContraptions = handlerClass.getField("loadedContraptions").get(null);
        Method getMethod = findMethod(loadedContraptions.getClass(), "get", 1);
        Object mapObject = getMethod == null ? null : getMethod.invoke(loadedContraptions, client.level);
        if (!(mapObject instanceof Map<?, ?> map)) {
            return null;
        }

        for (Object refObject : map.values()) {
            // Entries may be weak references; cleared ones are skipped.
            Object entity = refObject instanceof WeakReference<?> ref ? ref.get() : refObject;
            if (entity == null) {
                continue;
            }

            Object contraption = invokeNoArg(entity, "getContraption");
            if (contraption == null) {
                continue;
            }

            Object clientContraption = invokeNoArg(contraption, "getOrCreateClientContraptionLazy");
            Object renderLevel = invokeNoArg(clientContraption, "getRenderLevel");
            // Matched by reference: the entity whose client render level is the very virtual world
            // passed in.
            if (renderLevel == virtualWorld) {
                return entity;
            }
        }

        return null;
    }

    private static boolean isLanternOrChainHit(BlockPos lanternPos, int chainCount, BlockPos hitPos) {
        if (lanternPos.equals(hitPos)) {
            return true;
        }

        // Otherwise the hit must be in the chain column: same x and z, from 1 to chainCount blocks
        // above. E.g. a lantern at y=10 with chainCount 3 accepts y=11 to 13, and a negative count
        // accepts only the lantern itself.
        return hitPos.getX() == lanternPos.getX()
                && hitPos.getZ() == lanternPos.getZ()
                && hitPos.getY() > lanternPos.getY()
                && hitPos.getY() <= lanternPos.getY() + Math.max(0, chainCount);
    }

    private static boolean invokeBoolean(Object target, String name) throws ReflectiveOperationException {
        Object value = invokeNoArg(target, name);
        return value instanceof Boolean result && result;
    }

    private static Object invokeNoArg(Object target, String name) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included, and takes no arguments
        // here.
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Method findCompatibleMethod(Class<?> owner, String name, Object argument) {
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }

            Class<?> parameter = method.getParameterTypes()[0];
            // A null argument matches the first one-parameter method with that name, whatever its
            // parameter type.
            if (argument == null || parameter.isAssignableFrom(argument.getClass())) {
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }

    private static Method findMethod(Class<?> owner, String name, int parameterCount) {
        // Matches on name and parameter count only, taking the first match in getMethods order,
        // which the reflection API leaves unspecified.
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }
}
