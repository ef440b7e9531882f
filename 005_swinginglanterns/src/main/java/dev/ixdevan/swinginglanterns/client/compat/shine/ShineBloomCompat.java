package dev.ixdevan.swinginglanterns.client.compat.shine;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Routes this mod's swinging lanterns through Shine's terrain path when Shine is active, so they get
 * bloom, rim light and coloured light.
 *
 * <p>Every Shine class is touched only by reflection, and the ordinary rendering path is used as soon
 * as anything is off.
 */
public final class ShineBloomCompat {
    /**
     * Looked up by name, so Iris is not required.
     */
    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /** Colour attachments 0 and 1 as draw buffers. */
    private static final int[] BLOOM_BUFFERS = {
            GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1
    };
    /** Colour attachments 0, 1 and 2 as draw buffers. */
    private static final int[] BLOOM_AND_RIM_BUFFERS = {
            GL30.GL_COLOR_ATTACHMENT0,
            GL30.GL_COLOR_ATTACHMENT1,
            GL30.GL_COLOR_ATTACHMENT0 + 2
    };

    /**
     * Shared by all lanterns; each tessellation also passes the position's own seed.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** One allocator per render type. */
    private static final Map<RenderType, ByteBufferBuilder> ALLOCATORS = new HashMap<>();
    /** One builder per render type, built and drawn together in flush(). */
    private static final Map<RenderType, BufferBuilder> PENDING = new LinkedHashMap<>();

    private static boolean resolved;
    /**
     * Can only go from true to false after resolving: disable clears it and nothing sets it back,
     * so one failure ends Shine routing for the session.
     */
    private static boolean usable;
    private static boolean loggedActive;
    private static boolean loggedNoMainBuffer;

    // The terrain shader instances last checked for Shine's outputs, and the verdict.
    private static ShaderInstance checkedCutout;
    private static ShaderInstance checkedCutoutMipped;
    private static boolean terrainShadersPatched;

    private static Method getBlockSourceStrength;
    private static Method isRimLightIncluded;
    private static Method pushBlockStrength;
    private static Method popBlockStrength;
    private static Method pushRimLightIncluded;
    private static Method popRimLightIncluded;
    private static Method enterTerrainPass;
    private static Method exitTerrainPass;
    private static Method bloomCaptureEnabled;
    private static Method rimCaptureEnabled;

    // Nothing is routed through Shine while an Iris shader pack is in use.
    private static boolean irisLookedUp;
    private static Object irisApi;
    private static Method irisShaderPackInUse;

    private ShineBloomCompat() {
    }

    /**
     * Queues the lantern's quads for Shine's terrain path. Returns true when they were handled here and
     * must not also be drawn by the caller; false means the caller draws them as usual.
     *
     * @param immediate the main pass buffer source; when null the lantern is left to the ordinary path
     */
    public static boolean tessellate(BlockRenderDispatcher blocks, BlockState state, BlockPos pos,
            BlockAndTintGetter world, PoseStack matrices, MultiBufferSource.BufferSource immediate,
            int overlay) {
        // Without a world there is nothing to tint or light against, so the lantern takes the
        // ordinary path.
        if (world == null || !isAvailable()) {
            return false;
        }
        if (immediate == null) {
            // Logged once per session, not once per lantern.
            if (!loggedNoMainBuffer) {
                loggedNoMainBuffer = true;
                SwingingLanterns.LOGGER.info(
                        "Shine is active but the main pass buffer is not available here; swinging lanterns use their"
                                + " ordinary rendering in this pass");
            }
            return false;
        }
        // The terrain shaders must carry Shine's outputs.
        if (!terrainShadersPatched()) {
            return false;
        }
        if (!loggedActive) {
            loggedActive = true;
            SwingingLanterns.LOGGER.info(
                    "Shine detected: swinging lanterns and chains are drawn through its terrain path"
                            + " for bloom, rim light and coloured light");
        }

        RenderType layer = ItemBlockRenderTypes.getMovingBlockRenderType(state);
        // Translucent layers are left to the ordinary path.
        if (layer == RenderType.translucentMovingBlock()) {
            return false;
        }
        // The push calls return the values they replace, and the pops below restore them even if
        // tessellation throws.
        final double previousStrength;
        final boolean previousRim;
        try {
            // Shine's strength and rim flag for this state stay pushed only while this lantern is
            // tessellated.
            previousStrength = (double) pushBlockStrength.invoke(null,
                    ((Double) getBlockSourceStrength.invoke(null, state)).doubleValue());
            previousRim = (boolean) pushRimLightIncluded.invoke(null,
                    ((Boolean) isRimLightIncluded.invoke(null, state)).booleanValue());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return false;
        }

        // Builders are made lazily, one per layer, each on an allocator sized by the layer's own
        // buffer size.
        BufferBuilder builder = PENDING.computeIfAbsent(layer, key -> new BufferBuilder(
                ALLOCATORS.computeIfAbsent(key, k -> new ByteBufferBuilder(k.bufferSize())),
                key.mode(),
                key.format()));
        try {
            // Tessellate the lantern at full size.
            ClientLanternRenderHelper.withFullSizeLanternRender(() -> blocks.getModelRenderer().tesselateBlock(
                    world,
                    blocks.getBlockModel(state),
                    state,
                    pos,
                    matrices,
                    builder,
                    false,
                    RANDOM,
                    state.getSeed(pos),
                    overlay));
        } finally {
            try {
                // Popped in the reverse order of the pushes.
                popRimLightIncluded.invoke(null, previousRim);
                popBlockStrength.invoke(null, previousStrength);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                disable(failure);
            }
        }
        // True even if a pop failed: the quads are already queued, and flush draws them without
        // Shine's pass once disabled.
        return true;
    }

    /**
     * Draws everything queued by tessellate inside Shine's terrain pass and clears the queue.
     */
    public static void flush() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Read before the pass is entered; once disabled, both read false and the draw buffers are
        // left alone.
        boolean bloom = usable && captureEnabled(bloomCaptureEnabled);
        boolean rim = usable && captureEnabled(rimCaptureEnabled);
        boolean entered = false;
        try {
            // A failure here still falls through to the draw loop, so queued quads are drawn, not
            // dropped.
            if (usable) {
                enterTerrainPass.invoke(null);
                entered = true;
                // Write to the bloom (and rim) targets while their capture is on.
                if (rim) {
                    GL20.glDrawBuffers(BLOOM_AND_RIM_BUFFERS);
                } else if (bloom) {
                    GL20.glDrawBuffers(BLOOM_BUFFERS);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
        try {
            for (Map.Entry<RenderType, BufferBuilder> entry : PENDING.entrySet()) {
                // A builder that received no vertices builds to null and is skipped.
                MeshData built = entry.getValue().build();
                if (built != null) {
                    entry.getKey().draw(built);
                }
            }
        } finally {
            // Cleared even if a draw throws, so the next frame starts with fresh builders.
            PENDING.clear();
            // Back to the colour target only.
            if (bloom || rim) {
                GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
            }
            if (entered) {
                try {
                    // Exited only when entering succeeded, so enter and exit stay paired.
                    exitTerrainPass.invoke(null);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    disable(failure);
                }
            }
        }
    }

    /**
     * True when both vanilla cutout terrain shaders carry Shine's outputs. Checked against the live
     * shader instances so the verdict is redone when they change.
     */
    private static boolean terrainShadersPatched() {
        ShaderInstance cutout = GameRenderer.getRendertypeCutoutShader();
        ShaderInstance cutoutMipped = GameRenderer.getRendertypeCutoutMippedShader();
        // Either shader may be null before shaders are loaded; that reads as not patched.
        if (cutout == null || cutoutMipped == null) {
            return false;
        }
        // Compared by identity: a shader reload yields new instances, so the check and its log run
        // again.
        if (cutout != checkedCutout || cutoutMipped != checkedCutoutMipped) {
            checkedCutout = cutout;
            checkedCutoutMipped = cutoutMipped;
            boolean cutoutPatched = hasShineOutputs(cutout);
            boolean mippedPatched = hasShineOutputs(cutoutMipped);
            terrainShadersPatched = cutoutPatched && mippedPatched;
            if (!terrainShadersPatched) {
                SwingingLanterns.LOGGER.info(
                        "Shine is active but the vanilla terrain shaders do not carry its outputs (cutout {},"
                                + " cutout_mipped {}); swinging lanterns keep their ordinary rendering",
                        cutoutPatched, mippedPatched);
            }
        }
        return terrainShadersPatched;
    }

    /**
     * True when the program has Shine's bloom output and its coloured-light uniform.
     */
    private static boolean hasShineOutputs(ShaderInstance program) {
        int id = program.getId();
        // A location of -1 means the output or uniform is absent from the linked program.
        return GL30.glGetFragDataLocation(id, "bloomColor") >= 0
                && GL20.glGetUniformLocation(id, "u_ShineColoredLightCount") >= 0;
    }

    /**
     * Asks a Shine capture probe; a probe that fails reads as capture off.
     */
    private static boolean captureEnabled(Method probe) {
        try {
            return (boolean) probe.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /** Resolved once; false when Shine is absent or exposes an API shape this mod does not know. */
    private static boolean isAvailable() {
        if (!resolved) {
            resolved = true;
            usable = resolve();
        }
        // The shader pack check runs on every call, so switching a pack on or off takes effect
        // without resolving Shine again.
        return usable && !isShaderPackInUse();
    }

    private static boolean resolve() {
        // All six classes must load; any one missing reads as Shine absent, with nothing logged.
        Class<?> selection = loadClass("com.bloom.client.selection.BloomSelection");
        Class<?> selectionState = loadClass("com.bloom.client.selection.BloomSelectionState");
        Class<?> rimSelection = loadClass("com.bloom.client.rimlight.RimLightSelection");
        Class<?> terrainContext = loadClass("com.bloom.client.render.TerrainRenderContext");
        Class<?> postProcessor = loadClass("com.bloom.client.render.BloomPostProcessor");
        Class<?> rimRenderer = loadClass("com.bloom.client.rimlight.render.RimLightRenderer");
        if (selection == null || selectionState == null || rimSelection == null
                || terrainContext == null || postProcessor == null || rimRenderer == null) {
            return false;
        }
        try {
            getBlockSourceStrength = selection.getMethod("getBlockSourceStrength", BlockState.class);
            isRimLightIncluded = rimSelection.getMethod("isBlockIncluded", BlockState.class);
            pushBlockStrength = selectionState.getMethod("pushBlockStrength", double.class);
            popBlockStrength = selectionState.getMethod("popBlockStrength", double.class);
            pushRimLightIncluded = selectionState.getMethod("pushRimLightIncluded", boolean.class);
            popRimLightIncluded = selectionState.getMethod("popRimLightIncluded", boolean.class);
            enterTerrainPass = terrainContext.getMethod("enterTerrainPass");
            exitTerrainPass = terrainContext.getMethod("exitTerrainPass");
            bloomCaptureEnabled = postProcessor.getMethod("isCaptureEnabledThisFrame");
            rimCaptureEnabled = rimRenderer.getMethod("isMaskCaptureEnabledThisFrame");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            SwingingLanterns.LOGGER.info(
                    "Shine is present but not the 2.x layout this mod knows; swinging lanterns keep their"
                            + " ordinary rendering ({})", failure.toString());
            return false;
        }
        return true;
    }

    private static void disable(Throwable failure) {
        // Warns only on the first failure; later calls find usable already false.
        if (usable) {
            SwingingLanterns.LOGGER.warn(
                    "Shine's terrain path stopped working; swinging lanterns fall back to their ordinary rendering",
                    failure);
        }
        usable = false;
    }

    private static boolean isShaderPackInUse() {
        if (!irisLookedUp) {
            irisLookedUp = true;
            // Looked up once; when the lookup fails, no shader pack is assumed.
            try {
                Class<?> api = loadClass(IRIS_API_CLASS);
                if (api != null) {
                    // getInstance is static; isShaderPackInUse is then called on the returned
                    // instance.
                    irisApi = api.getMethod("getInstance").invoke(null);
                    irisShaderPackInUse = api.getMethod("isShaderPackInUse");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                irisApi = null;
                irisShaderPackInUse = null;
            }
        }
        if (irisShaderPackInUse == null) {
            return false;
        }
        try {
            // A null or non-Boolean answer reads as no shader pack.
            return Boolean.TRUE.equals(irisShaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // If the answer cannot be read, assume a shader pack is in use.
            return true;
        }
    }

    /**
     * Tries the context class loader first, then this class's own loader.
     */
    private static Class<?> loadClass(String name) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader fallbackLoader = ShineBloomCompat.class.getClassLoader();
        try {
            // Loaded without initializing, so a probe runs no foreign static code.
            return Class.forName(name, false, contextLoader != null ? contextLoader : fallbackLoader);
        } catch (Throwable firstFailure) {
            // Retried only when the fallback is a different loader; with no context loader it was
            // already the one tried.
            if (fallbackLoader != null && fallbackLoader != contextLoader) {
                try {
                    return Class.forName(name, false, fallbackLoader);
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        }
    }
}
