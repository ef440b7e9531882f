// Stand-in for the game class net.minecraft.client.renderer.state.level.LevelRenderState.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/** What the level extractor gathered for this frame. */
public class LevelRenderState {
    public final List<BlockBreakingRenderState> blockBreakingRenderStates = new ArrayList<>();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    public final CameraRenderState cameraRenderState = new CameraRenderState();

    public void reset() {
        blockBreakingRenderStates.clear();
        blockEntityRenderStates.clear();
    }
}
