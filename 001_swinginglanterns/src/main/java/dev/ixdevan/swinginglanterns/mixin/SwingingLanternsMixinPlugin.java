/*
 * Chooses which mixins Mixin applies, judged only by which classes can be found on the classpath.
 * shouldApplyMixin first drops a mixin whose skip class is present. A mixin absent from
 * OPTIONAL_MIXINS then applies unconditionally. A listed mixin applies only when the target it is
 * being applied to is one of its listed names; outside the sodium, fwa and embeddium packages,
 * that target's class file must also be found. After each application, postApply reports the mixin
 * name to LanternSuppressionAudit. Every other plugin callback either does nothing or returns
 * null.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class SwingingLanternsMixinPlugin implements IMixinConfigPlugin {
    /**
     * Mixins that are skipped when the given class is present.
     */
    private static final Map<String, String> SKIP_WHEN_PRESENT = Map.of(
            "dev.ixdevan.swinginglanterns.mixin.client.WorldRendererMixin",
            "net.minecraftforge.client.model.data.ModelData");

    /**
     * Optional mixins keyed by mixin class name.
     * Values are target class names that must be present for the mixin to apply.
     */
    private static final Map<String, List<String>> OPTIONAL_MIXINS = Map.ofEntries(
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumBlockRendererMixin",
                    List.of(
                            "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumModernBlockRendererMixin",
                    List.of(
                            "net.caffeinemc.sodium.client.render.chunk.compile.pipeline.BlockRenderer"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumChunkBuilderMeshingTaskMixin",
                    List.of(
                            "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLevelSliceMixin",
                    List.of(
                            "net.caffeinemc.mods.sodium.client.world.LevelSlice"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumCaffeinemcWorldSliceMixin",
                    List.of(
                            "net.caffeinemc.mods.sodium.client.world.WorldSlice"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLegacyBlockRendererMixin",
                    List.of(
                            "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumLegacyBlockRenderContextMixin",
                    List.of(
                            "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sodium.SodiumWorldSliceMixin",
                    List.of(
                            "me.jellysquid.mods.sodium.client.world.WorldSlice"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.neoforge.mixin.client.sodium.ForgeSodiumBlockRenderContextMixin",
                    List.of(
                            "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.neoforge.mixin.client.embeddium.NeoForgeEmbeddiumBlockRenderContextMixin",
                    List.of(
                            "org.embeddedt.embeddium.api.render.chunk.BlockRenderContext"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.neoforge.mixin.client.embeddium.NeoForgeEmbeddiumMeshingTaskMixin",
                    List.of(
                            "org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.sable.SableSubLevelRenderPlatformImplMixin",
                    List.of(
                            "dev.ryanhcode.sable.fabric.platform.SableSubLevelRenderPlatformImpl",
                            "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.create.ClientContraptionMixin",
                    List.of(
                            "com.simibubi.create.content.contraptions.render.ClientContraption",
                            "com.zurrtum.create.client.content.contraptions.render.ClientContraption"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.create.ContraptionEntityRendererMixin",
                    List.of(
                            "com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer",
                            "com.zurrtum.create.client.content.contraptions.render.ContraptionEntityRenderer"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.create.ContraptionVisualMixin",
                    List.of(
                            "com.simibubi.create.content.contraptions.render.ContraptionVisual",
                            "com.zurrtum.create.client.content.contraptions.render.ContraptionVisual"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.create.ContraptionCollidersMixin",
                    List.of(
                            "com.simibubi.create.content.contraptions.Contraption",
                            "com.zurrtum.create.content.contraptions.Contraption"
                    )
            ),
            Map.entry(
                    "dev.ixdevan.swinginglanterns.mixin.client.fwa.FwaSwingingBlockHelperMixin",
                    List.of("fr.madu59.fwa.utils.SwingingBlockHelper")
            ));

    /**
     * No setup is needed, because both lookup tables are static and built at class initialization.
     */
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null adds no plugin-specific refmap.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The skip table is checked before anything else. For example, WorldRendererMixin is
        // refused whenever ModelData's class file is found, whatever the optional table says.
        String skipWhenPresent = SKIP_WHEN_PRESENT.get(mixinClassName);
        if (skipWhenPresent != null && isClassPresent(skipWhenPresent)) {
            return false;
        }

        List<String> requiredClasses = OPTIONAL_MIXINS.get(mixinClassName);
        if (requiredClasses == null) {
            // A mixin absent from the optional table always applies once it has passed the skip
            // check.
            return true;
        }

        // Mixin may pass the target in slash-separated internal form, so it is converted to dotted
        // form. This lets it match the dotted names stored in OPTIONAL_MIXINS.
        String normalizedTargetClassName = targetClassName.replace('/', '.');
        // ForgeSodiumBlockRenderContextMixin sits under the neoforge package rather than
        // mixin.client.sodium, so it does not match these prefixes. It takes the presence-checked
        // path below instead.
        if (mixinClassName.startsWith("dev.ixdevan.swinginglanterns.mixin.client.sodium.")
                || mixinClassName.startsWith("dev.ixdevan.swinginglanterns.mixin.client.fwa.")
                || mixinClassName.startsWith(
                "dev.ixdevan.swinginglanterns.neoforge.mixin.client.embeddium.")) {
            // For these packages, only membership is tested. For example, SodiumLevelSliceMixin
            // aimed at net.caffeinemc.mods.sodium.client.world.LevelSlice returns true without a
            // classpath lookup.
            return requiredClasses.contains(normalizedTargetClassName);
        }

        // For entries with two alternative targets, such as the Create mixins, only the target
        // currently being offered must be listed and found. The other name may be absent.
        return requiredClasses.contains(normalizedTargetClassName)
                && isClassPresent(normalizedTargetClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // This runs only after a mixin has actually been applied to a target. Each applied mixin
        // name therefore reaches the audit, including optional ones that passed shouldApplyMixin.
        LanternSuppressionAudit.markApplied(mixinClassName);
    }

    // Looks for the class file as a resource, so the class itself is not loaded.
    private static boolean isClassPresent(String className) {
        // For example, a.b.C becomes a/b/C.class, the form that ClassLoader.getResource expects.
        String resourceName = className.replace('.', '/') + ".class";
        // The thread context loader is tried first. A null loader is skipped instead of being
        // dereferenced.
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null && contextLoader.getResource(resourceName) != null) {
            return true;
        }

        // The plugin's own loader is the fallback. It is queried only when it is non-null and
        // differs from the context loader, which has already failed. If neither loader finds the
        // resource, the result is false.
        ClassLoader fallbackLoader = SwingingLanternsMixinPlugin.class.getClassLoader();
        return fallbackLoader != null
                && fallbackLoader != contextLoader
                && fallbackLoader.getResource(resourceName) != null;
    }
}
