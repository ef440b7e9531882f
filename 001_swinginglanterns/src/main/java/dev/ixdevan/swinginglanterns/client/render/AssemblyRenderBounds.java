/*
 * Computes widened render bounding boxes for lantern block entities so that culling keeps the
 * swinging chain and lantern visible. A chain-link count is found for each kind of entity: a
 * swinging lantern entity, a registered addon type, or a supported hanging lantern. The count
 * becomes a box through assembly, and that box is unioned with the box the caller or a wrapped
 * renderer supplies. The renderer-box function can be swapped through setRendererBox and defaults
 * to the single block box.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renderer bounds for client-visible hanging-lantern assemblies, widened so the whole swinging
 * chain and lantern fit inside, not only the hook block.
 */
public final class AssemblyRenderBounds {

    /**
     * Volatile, so a replacement installed from one thread is visible to others. The default
     * ignores the renderer and returns the one-block box at the entity's position.
     */
    private static volatile BiFunction<Object, BlockEntity, AABB> rendererBox = (renderer, entity) ->
            new AABB(entity.getBlockPos());

    private AssemblyRenderBounds() {}

    public static void setRendererBox(BiFunction<Object, BlockEntity, AABB> box) {
        // A null argument is ignored, so the field never becomes null and forAddonDelegate can
        // call it without a check.
        if (box != null) rendererBox = box;
    }

    /** Conservative AABB for a hook with a vertical hanging stack. */
    public static AABB assembly(BlockPos hook, int chainLinks) {
        // Negative counts clamp to zero, which gives a swing of 0.5 and a box reaching one block
        // up.
        int links = Math.max(0, chainLinks);
        // Example: with 3 links the swing is 0.5 + 0.75 = 1.25. The hook block is stretched 4
        // blocks along +Y, then grown by 1.25 on each horizontal side and by 0.5 at top and
        // bottom.
        double swing = 0.5 + 0.25 * links;
        return new AABB(hook)
                .expandTowards(0.0, links + 1.0, 0.0)
                .inflate(swing, 0.5, swing);
    }

    public static int lanternLinks(BlockEntity be) {
        // Swinging lantern entities report their own render chain count. Driven Aurora wall
        // lanterns get zero. Other lanterns count the chains above them in the world, and get zero
        // when the entity has no level.
        if (be instanceof SwingingLanternBlockEntity sl) return sl.getRenderChainCount();
        if (AuroraWallLanterns.isDriven(be.getBlockState())) return 0;
        Level level = be.getLevel();
        return level == null ? 0 : LanternChainHelper.countChainAbove(level, be.getBlockPos());
    }

    public static int addonLinks(BlockEntity be) {
        // The cache is keyed by the packed position long, and a negative cached value is clamped
        // to zero.
        return Math.max(0, ClientLanternChainCache.hungBodyLinks(be.getBlockPos().asLong()));
    }

    /** For delegating addon renderers: the wrapped renderer's own box unioned with the swing box. */
    public static AABB forAddonDelegate(Object wrappedRenderer, BlockEntity be) {
        AABB swing = assembly(be.getBlockPos(), addonLinks(be));
        AABB own = rendererBox.apply(wrappedRenderer, be);
        // If the wrapped renderer returns null, the swing box alone is used; otherwise the two
        // boxes are merged by min/max.
        return own == null ? swing : own.minmax(swing);
    }

    /** Unioned bounds for renderers that may draw the whole lantern assembly. */
    public static AABB forBlockEntity(BlockEntity be, AABB box) {
        // A null entity or box returns the box unchanged, which may be null.
        if (be == null || box == null) return box;
        BlockState state = be.getBlockState();
        final int links;
        // The order of checks matters: the entity class comes first, then registered addon types,
        // then supported hanging lanterns. hasTypes is tested first so no lookup happens when no
        // addon is registered. Anything else keeps the given box.
        if (be instanceof SwingingLanternBlockEntity) {
            links = lanternLinks(be);
        } else if (AddonRegistry.hasTypes() && AddonRegistry.typeFor(state) != null) {
            links = addonLinks(be);
        } else if (LanternChainHelper.isSupportedHangingLantern(state)) {
            links = lanternLinks(be);
        } else {
            return box;
        }
        return box.minmax(assembly(be.getBlockPos(), links));
    }
}
