/*
 * Checks SwingingLanternsMixinPlugin's choice of optional mixins against a made-up class path. The
 * applies helper writes empty class files for the named classes into the temp dir and installs a
 * parentless loader over that dir as the thread's context loader. It then asks the plugin about
 * one target and mixin and restores the old loader. The test pairs targets and mixins with classes
 * that are present or absent.
 */
package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.mixin.SwingingLanternsMixinPlugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mixin plugin applies the optional compat mixins by what is on the class path. */
class MixinPluginTest {
    private static final String MIXINS = "dev.ixdevan.swinginglanterns.mixin.";
    private static final String CLIENT_CONTRAPTION = "com.simibubi.create.content.contraptions.render.ClientContraption";
    private static final String MODEL_DATA = "net.minecraftforge.client.model.data.ModelData";

    @TempDir
    Path dir;

    /**
     * The files are empty, so the answer can rest only on whether the resource exists, not on its
     * contents; a dotted name such as a.b.C becomes a/b/C.class.
     */
    private boolean applies(String target, String mixin, String... present) throws Exception {
        for (String name : present) {
            Path file = dir.resolve(name.replace('.', '/') + ".class");
            Files.createDirectories(file.getParent());
            Files.write(file, new byte[0]);
        }
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        // The null parent keeps the test's own class path out of the lookup, so a class counts as
        // present only if it was written above.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            thread.setContextClassLoader(loader);
            return new SwingingLanternsMixinPlugin().shouldApplyMixin(target, MIXINS + mixin);
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    @Test
    void optionalMixinsFollowWhatIsInstalled() throws Exception {
        assertTrue(applies("net.minecraft.world.level.block.LanternBlock", "LanternBlockMixin"), "not optional");
        assertFalse(applies(CLIENT_CONTRAPTION.replace('.', '/'), "client.create.ClientContraptionMixin"), "Create absent");
        assertTrue(applies(CLIENT_CONTRAPTION.replace('.', '/'), "client.create.ClientContraptionMixin", CLIENT_CONTRAPTION));
        assertFalse(applies("some.other.Target", "client.create.ClientContraptionMixin", "some.other.Target"),
                "a present class that is not one of its targets");
        assertTrue(applies("net.caffeinemc.mods.sodium.client.world.LevelSlice", "client.sodium.SodiumLevelSliceMixin"));
        assertFalse(applies("me.jellysquid.mods.sodium.client.world.WorldSlice", "client.sodium.SodiumLevelSliceMixin"));
        assertTrue(applies("x.WorldRenderer", "client.WorldRendererMixin"));
        assertFalse(applies("x.WorldRenderer", "client.WorldRendererMixin", MODEL_DATA), "skipped where Forge's model data is");
    }
}
