// Stand-in for the game class com.mojang.blaze3d.textures.GpuTextureView.
package com.mojang.blaze3d.textures;

/** A view of a GPU texture that drawing can target; the stand-in keeps only a label. */
public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
