/*
 * Filters which mixins attach when Mixin asks shouldApplyMixin for each mixin and target pair. Two
 * fixed tables drive the filter. The first skips a mixin when another class is present. The second
 * restricts optional compat mixins to their listed target classes, and some of them also require
 * the target's class file to be visible. After each mixin is applied, postApply passes its name to
 * LanternSuppressionAudit. The remaining plugin hooks are left empty.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides at mixin-apply time whether each mixin should attach: some mixins are
 * skipped when a given class is present, and optional compat mixins only apply
 * to their listed target classes.
 */
public class SwingingLanternsMixinPlugin implements IMixinConfigPlugin {

    /**
     * Nothing to set up, because both tables are static constants.
     */
    @Override public void onLoad(String mixinPackage) {}

    /**
     * Null leaves the refmap choice to Mixin's default.
     */
    @Override public String getRefMapperConfig() { return null; }

    /**
     * Maps a mixin's class name to a class whose presence disables that mixin. It holds one entry.
     */
    private static final java.util.Map<String, String> SKIP_WHEN_PRESENT = java.util.Map.of(
            "dev.ixdevan.swinginglanterns.mixin.client.WorldRendererMixin",
            "net.minecraftforge.client.model.data.ModelData"
    );

    /**
     * Maps each optional mixin to the dotted target names it may attach to. Some entries list two
     * names so that one mixin can match either package layout. Mixins missing from this map are
     * not restricted by it.
     */
    private static final java.util.Map<String, java.util.List<String>> OPTIONAL_MIXINS = java.util.Map.ofEntries(
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumBlockRendererMixin",
                    java.util.List.of("net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumModernBlockRendererMixin",
                    java.util.List.of("net.caffeinemc.sodium.client.render.chunk.compile.pipeline.BlockRenderer")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumChunkBuilderMeshingTaskMixin",
                    java.util.List.of("net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLevelSliceMixin",
                    java.util.List.of("net.caffeinemc.mods.sodium.client.world.LevelSlice")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumCaffeinemcWorldSliceMixin",
                    java.util.List.of("net.caffeinemc.mods.sodium.client.world.WorldSlice")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLegacyBlockRendererMixin",
                    java.util.List.of("me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLegacyBlockRenderContextMixin",
                    java.util.List.of("me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumWorldSliceMixin",
                    java.util.List.of("me.jellysquid.mods.sodium.client.world.WorldSlice")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.neoforge.mixin.client.sodium.ForgeSodiumBlockRenderContextMixin",
                    java.util.List.of("me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext")),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.sable.SableSubLevelRenderPlatformImplMixin",
                    java.util.List.of(
                            "dev.ryanhcode.sable.fabric.platform.SableSubLevelRenderPlatformImpl",
                            "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl"
                    )),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.create.ClientContraptionMixin",
                    java.util.List.of(
                            "com.simibubi.create.content.contraptions.render.ClientContraption",
                            "com.zurrtum.create.client.content.contraptions.render.ClientContraption"
                    )),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.create.ContraptionEntityRendererMixin",
                    java.util.List.of(
                            "com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer",
                            "com.zurrtum.create.client.content.contraptions.render.ContraptionEntityRenderer"
                    )),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.create.ContraptionVisualMixin",
                    java.util.List.of(
                            "com.simibubi.create.content.contraptions.render.ContraptionVisual",
                            "com.zurrtum.create.client.content.contraptions.render.ContraptionVisual"
                    )),
            java.util.Map.entry("dev.ixdevan.swinginglanterns.mixin.client.fwa.FwaSwingingBlockHelperMixin",
                    java.util.List.of("fr.madu59.fwa.utils.SwingingBlockHelper"))
    );

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The skip check runs first, so a mixin listed here is rejected whenever its class is
        // present, whatever the other table says.
        String skipWhenPresent = SKIP_WHEN_PRESENT.get(mixinClassName);
        if (skipWhenPresent != null && isClassPresent(skipWhenPresent)) return false;

        var requiredClasses = OPTIONAL_MIXINS.get(mixinClassName);
        // A mixin in neither table always applies.
        if (requiredClasses == null) return true;

        // Target names may arrive in slashed internal form. For example, "a/b/C" becomes "a.b.C"
        // so it can match the dotted lists.
        String normalizedTargetClassName = targetClassName.replace('/', '.');
        // Sodium and FWA mixins only need a matching target; the others also need the class resource present.
        if (mixinClassName.startsWith("dev.ixdevan.swinginglanterns.mixin.client.sodium.")
                || mixinClassName.startsWith("dev.ixdevan.swinginglanterns.mixin.client.fwa.")) {
            // These two groups apply as soon as the target name is listed, with no resource
            // lookup.
            return requiredClasses.contains(normalizedTargetClassName);
        }
        // Other optional mixins need both a listed target and a visible class file. For example, a
        // contraption mixin aimed at one of its two listed names applies only if that name's
        // .class resource is found.
        return requiredClasses.contains(normalizedTargetClassName) && isClassPresent(normalizedTargetClassName);
    }

    private static boolean isClassPresent(String className) {
        // Looks up the resource rather than loading the class, so no target class is loaded or
        // initialised during mixin selection. For example, "a.b.C" becomes "a/b/C.class".
        String resourceName = className.replace('.', '/') + ".class";
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is tried first, and any hit returns true immediately.
        if (contextLoader != null && contextLoader.getResource(resourceName) != null) return true;

        // Falls back to the plugin's own loader. It is skipped when it is the same loader as the
        // context loader, to avoid a repeated lookup. A null loader gives false.
        ClassLoader fallbackLoader = SwingingLanternsMixinPlugin.class.getClassLoader();
        return fallbackLoader != null
                && fallbackLoader != contextLoader
                && fallbackLoader.getResource(resourceName) != null;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    /**
     * Null adds no mixins beyond those in the config.
     */
    @Override public List<String> getMixins() { return null; }

    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    /**
     * Runs after a mixin has been applied to a target, so only mixins that actually attached reach
     * markApplied.
     */
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        LanternSuppressionAudit.markApplied(mixinClassName);
    }
}
