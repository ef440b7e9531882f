package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewCapabilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.object.bell.BellModel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BellRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Version-specific rendering calls and capability flags for the preview,
 * fixed for the single client version this build targets.
 */
public final class PreviewVersion {
    public static final boolean BLOCK_ENTITY_PARTS = true;
    public static final boolean SIGN_TEXT = true;
    public static final boolean SIGN_BOARD_IS_BLOCK_MODEL = false;

    public static final PreviewCapabilities CAPABILITIES = new PreviewCapabilities(
            BLOCK_ENTITY_PARTS, SIGN_TEXT, SIGN_BOARD_IS_BLOCK_MODEL, false);

    private PreviewVersion() {
    }

    /** A collector that folds one colour onto everything passed through it. */
    public static Object newSignTinter() {
        // Returned as Object; pass the same instance to signCollector and later to
        // releaseSignTinter.
        return new TintedSubmitNodeCollector();
    }

    /**
     * Wrap a collector in one part's colour and filter, passing it through
     * untouched when there is nothing to apply.
     */
    public static SubmitNodeCollector signCollector(
            final Object tinter,
            final SubmitNodeCollector collector,
            final int tint,
            final int keep) {
        // tint -1 is 0xFFFFFFFF, which multiplies every channel by 255 and changes nothing. keep 0
        // filters nothing, so the collector is returned unwrapped.
        if (tint == -1 && keep == 0) {
            return collector;
        }
        // The one tinter is re-aimed on every call, so the previously returned wrapper now follows
        // the new collector, tint and filter.
        if (tinter instanceof TintedSubmitNodeCollector tinting) {
            return tinting.use(collector, tint, keep);
        }
        // Reached when a tint or filter is needed but the tinter did not come from newSignTinter,
        // including null.
        throw new IllegalStateException("no sign tinter to pass on part of the sign with");
    }

    public static void releaseSignTinter(final Object tinter) {
        if (tinter instanceof TintedSubmitNodeCollector tinting) {
            // Only drops the collector references; objects that are not tinters are ignored.
            tinting.release();
        }
    }

    /** The cutout block sheet render type. */
    public static RenderType cutoutSheet() {
        return Sheets.cutoutBlockSheet();
    }

    /** A message placed on the sign's second line. */
    public static SignText signText(final String line) {
        // Index 1 is the second of the sign's lines.
        return new SignText().setMessage(1, Component.literal(line));
    }

    /** Submits the bell body model with the vanilla bell texture. */
    public static void submitBellBody(
            final SubmitNodeCollector collector, final BellModel model, final BellModel.State state,
            final PoseStack poses, final int light, final int color) {
        // No outline colour (0) and no crumbling overlay (null).
        collector.submitModel((Model) model, state, poses, light,
                OverlayTexture.NO_OVERLAY, color, BellRenderer.BELL_TEXTURE,
                Minecraft.getInstance().getAtlasManager(), 0, null);
    }
}
