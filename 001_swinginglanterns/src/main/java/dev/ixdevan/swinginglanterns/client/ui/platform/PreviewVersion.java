package dev.ixdevan.swinginglanterns.client.ui.platform;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewCapabilities;

import net.minecraft.client.Minecraft;

/**
 * The parts of the preview pipeline that depend on the Minecraft version being compiled against,
 * kept in one place.
 */
public final class PreviewVersion {

    public static final boolean BLOCK_ENTITY_PARTS = true;
    public static final boolean SIGN_TEXT = true;
    public static final boolean SIGN_BOARD_IS_BLOCK_MODEL = true;

    public static final PreviewCapabilities CAPABILITIES =
            new PreviewCapabilities(true, true, false, true);

    private PreviewVersion() {}

    /** No sign tinter is needed in this build. */
    public static Object newSignTinter() {
        // Null stands for no tinter. signCollector ignores it, and releaseSignTinter does nothing
        // with it.
        return null;
    }

    /**
     * The sign's collector. Only {@link MojangPreviewBlockEntities#KEEP_ALL} is supported here; the
     * collector is passed through unchanged.
     */
    public static net.minecraft.client.renderer.SubmitNodeCollector signCollector(
            Object tinter, net.minecraft.client.renderer.SubmitNodeCollector collector, int tint, int keep) {
        // tint and tinter are unused. With KEEP_ALL the collector comes back unchanged, so the
        // sign is drawn untinted; every other keep value throws.
        if (keep == MojangPreviewBlockEntities.KEEP_ALL) return collector;
        throw new IllegalStateException("the sign's renderer draws only its text from 26.2");
    }

    /** Counterpart of {@link #signCollector}; nothing to release in this build. */
    public static void releaseSignTinter(Object tinter) {}

    /** The cutout sheet for models drawn directly. */
    public static net.minecraft.client.renderer.rendertype.RenderType cutoutSheet() {
        // A fresh lookup on each call; nothing is cached here.
        return net.minecraft.client.renderer.Sheets.cutoutBlockItemSheet();
    }

    /** The preview's sign text, with {@code line} on its second row. */
    public static net.minecraft.world.level.block.entity.SignText signText(String line) {
        // Index 1 is the second row, and the other rows stay empty. A literal component shows the
        // line exactly as given rather than treating it as a translation key.
        return new net.minecraft.world.level.block.entity.SignText()
                .setMessage(1, net.minecraft.network.chat.Component.literal(line));
    }

    /** Submits the bell body in the given pose, tinted with {@code color}, using the bell's texture. */
    public static void submitBellBody(net.minecraft.client.renderer.SubmitNodeCollector collector,
                                      net.minecraft.client.model.object.bell.BellModel model,
                                      net.minecraft.client.model.object.bell.BellModel.State state,
                                      com.mojang.blaze3d.vertex.PoseStack poses, int light, int color) {
        // The body is drawn with no overlay and the bell texture, fetched through the client's
        // atlas manager on every call.
        collector.submitModel(model, state, poses, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, color,
                net.minecraft.client.renderer.blockentity.BellRenderer.BELL_TEXTURE,
                Minecraft.getInstance().getAtlasManager(), 0, null);
    }
}
