// Stands in for Create's ContraptionEntityRenderer: draws a contraption's blocks (its structure buffer) and its block entities.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ContraptionEntityRenderer {
    private List<String> structure;

    /** Draws the contraption as seen from {@code cameraPos}, printing its structure once and each block entity's pose. */
    public void render(AbstractContraptionEntity entity, float partialTicks, Vec3 cameraPos) {
        ClientContraption shown = entity.getContraption().getOrCreateClientContraptionLazy();
        if (structure == null) {
            structure = buildStructureBuffer(shown.getRenderedBlocks());
            // Prints the block list to standard output where Create draws the blocks. The list is
            // built on the first call and is never rebuilt for this renderer.
            System.out.println("[create] structure buffer " + structure);
        }
        Vec3 anchor = entity.getAnchorVec(partialTicks);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = cameraPos;
        for (int i = 0; i < shown.renderedBlockEntities.size(); i++) {
            if (!shown.shouldRenderBlockEntities.get(i)) continue;
            BlockEntity be = shown.renderedBlockEntities.get(i);
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                    Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
            if (renderer == null) continue;
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(be, state, partialTicks, cameraPos, null);
            BlockPos pos = be.getBlockPos();
            PoseStack pose = new PoseStack();
            pose.translate(anchor.x + pos.getX() - cameraPos.x, anchor.y + pos.getY() - cameraPos.y, anchor.z + pos.getZ() - cameraPos.z);
            SubmitNodeStorage storage = new SubmitNodeStorage();
            renderer.submit(state, pose, storage, camera);
            // Each submission's pose is printed instead of drawn as in Create. Its translation is
            // shifted back by the camera position to give world coordinates.
            for (SubmitNodeStorage.Submission s : storage.submissions()) {
                Vector3f t = s.pose().getTranslation(new Vector3f());
                Vector3f angles = s.pose().getNormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
                System.out.println(String.format(Locale.ROOT, "[create] block entity at y %d: %s %s pos=(%.3f, %.3f, %.3f) rot=(%.2f, %.2f, %.2f)",
                        pos.getY(), s.kind(), s.what(), t.x + cameraPos.x, t.y + cameraPos.y, t.z + cameraPos.z,
                        Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
            }
        }
    }

    /** The blocks meshed into the contraption's static buffer, by position: each looked up once. */
    private static List<String> buildStructureBuffer(ClientContraption.RenderedBlocks blocks) {
        List<String> meshed = new ArrayList<>();
        for (BlockPos pos : blocks.positions()) {
            BlockState state = blocks.lookup().apply(pos);
            meshed.add("y " + pos.getY() + " " + state.getBlock());
        }
        return meshed;
    }
}
