// Stand-in for the game class com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4fStack;

/** Global render state: the model-view stack and the textures drawing goes to instead of the screen. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    /** When set, colour output goes to this texture instead of the main target. */
    public static GpuTextureView outputColorTextureOverride;
    /** When set, depth output goes to this texture instead of the main target. */
    public static GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {}

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }
}
