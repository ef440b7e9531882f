// The stand-in game's frames: each block entity in view goes through its registered renderer, and what it submits is kept.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders a frame as the level renderer does: extract, then submit, per visible block entity. */
final class Frames {
    private final Map<BlockPos, List<SubmitNodeStorage.Submission>> last = new LinkedHashMap<>();
    private Vec3 cameraPos = Vec3.ZERO;

    void clear() {
        last.clear();
    }

    void render(Game game) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Camera camera = new Camera();
        camera.setup(mc.player.getEyePosition(), mc.player.getYRot(), mc.player.getXRot(), 256.0F);
        cameraPos = camera.position();
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = cameraPos;
        cameraState.blockPos = BlockPos.containing(cameraPos.x, cameraPos.y, cameraPos.z);
        cameraState.initialized = true;
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        last.clear();
        for (BlockEntity blockEntity : new LevelExtractor(mc).extractVisibleBlockEntities(camera)) {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
            if (renderer == null || !renderer.shouldRender(blockEntity, cameraPos)) continue;
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(blockEntity, state, 0.0F, cameraPos, null);
            SubmitNodeStorage storage = new SubmitNodeStorage();
            PoseStack pose = new PoseStack();
            BlockPos pos = blockEntity.getBlockPos();
            pose.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
            renderer.submit(state, pose, storage, cameraState);
            last.put(pos, new ArrayList<>(storage.submissions()));
        }
    }

    /** Per block entity, what its renderer submitted last: model, world position and rotation angles. */
    void printPoses() {
        if (last.isEmpty()) {
            Log.line("no block entity was rendered");
            return;
        }
        last.forEach((pos, submissions) -> {
            Log.line("at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + submissions.size() + " submissions");
            for (SubmitNodeStorage.Submission s : submissions) {
                Matrix4f m = s.pose();
                Vector3f t = m.getTranslation(new Vector3f());
                Vector3f angles = m.getEulerAnglesXYZ(new Vector3f());
                Log.line(String.format(Locale.ROOT, "  %s %s pos=(%.3f, %.3f, %.3f) rot=(%.2f, %.2f, %.2f)",
                        s.kind(), s.what(), t.x + cameraPos.x, t.y + cameraPos.y, t.z + cameraPos.z,
                        Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
            }
        });
    }
}
