/*
 * Registers three lantern blocks and one plain block under other mods' namespaces, binds a tag to
 * one of them, and then writes lantern_overrides.json and reloads it through start to see how
 * getDecision, getChainDecision and acceptsAsHanging resolve ids, namespaces and tags. Blocks and
 * the tag are registered once in registerBlocks because the block registry lives for the whole
 * JVM, while the config files are wiped before each test. start returns the freshly loaded static
 * LANTERN_OVERRIDE_CONFIG, so a second start within one test replaces the rules, and no verdict
 * from the earlier rules may carry over.
 */
package dev.ixdevan.swinginglanterns.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig.Decision;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** lantern_overrides.json entries deciding which blocks swing, as the loaded config applies them. */
class OverrideRulesTest {
    static Block lamp;
    static Block dimLamp;
    static Block taggedLamp;
    static Block plainBlock;

    /**
     * Registers the block under the parsed id and returns that same block so the caller can keep
     * it in a field.
     */
    static Block block(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(id), block);
    }

    @BeforeAll
    static void registerBlocks() {
        lamp = block("othermod:lamp", new LanternBlock(BlockBehaviour.Properties.of()));
        dimLamp = block("othermod:dim_lamp", new LanternBlock(BlockBehaviour.Properties.of()));
        taggedLamp = block("thirdmod:tagged_lamp", new LanternBlock(BlockBehaviour.Properties.of()));
        // This one is a plain Block with no HANGING property, unlike the three LanternBlock
        // instances.
        plainBlock = block("thirdmod:shade", new Block(BlockBehaviour.Properties.of()));
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTags(Map.of(
                TagKey.create(Registries.BLOCK, Identifier.parse("thirdmod:blocked")), List.of(taggedLamp)));
    }

    @BeforeEach
    void cleanGameDir() throws IOException {
        // Reuses ConfigFilesTest's cleanup so both test classes start from the same empty config
        // tree.
        new ConfigFilesTest().cleanGameDir();
    }

    /**
     * The rules are written to disk and loaded through a full client start, so they go through the
     * same parse path a player's file would.
     */
    static LanternOverrideConfig start(String json) throws IOException {
        Files.createDirectories(ConfigFilesTest.DIR);
        Files.writeString(ConfigFilesTest.DIR.resolve("lantern_overrides.json"), json);
        SwingingLanterns.init(true, false);
        return SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
    }

    static BlockState hanging(Block block) {
        // HANGING belongs to LanternBlock, so this helper is only called for the lantern blocks
        // and for vanilla lanterns, never for plainBlock.
        return block.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    @Test
    void disableWinsOverEnableByIdNamespaceAndTag() throws IOException {
        // forceEnable mixes a bare namespace, a full id and a padded mixed-case id; forceDisable
        // mixes an id, a "#" tag and a vanilla lantern, so each kind of entry is matched at least
        // once.
        LanternOverrideConfig cfg = start("{\"schemaVersion\": 2,"
                + " \"forceEnable\": [\"othermod\", \"thirdmod:tagged_lamp\", \" ThirdMod:Shade \"],"
                + " \"forceDisable\": [\"othermod:dim_lamp\", \"#thirdmod:blocked\", \"minecraft:lantern\"],"
                + " \"chainForceEnable\": [\"othermod:lamp\"], \"chainForceDisable\": [],"
                + " \"defaultsAlreadyOffered\": [], \"attachMode\": \"AUTO\", \"staticLanternMode\": \"MICRO_MODEL\"}");

        // lamp is only matched by the "othermod" namespace in forceEnable and by nothing in
        // forceDisable, so it comes out as FORCE_ENABLE.
        assertEquals(Decision.FORCE_ENABLE, cfg.getDecision(hanging(lamp)), "by namespace");
        assertEquals(Decision.FORCE_DISABLE, cfg.getDecision(hanging(dimLamp)), "id disable beats namespace enable");
        // taggedLamp is matched by id in forceEnable and by the thirdmod:blocked tag in
        // forceDisable; the disable side decides.
        assertEquals(Decision.FORCE_DISABLE, cfg.getDecision(hanging(taggedLamp)), "tag disable beats id enable");
        assertEquals(Decision.FORCE_ENABLE, cfg.getDecision(plainBlock.defaultBlockState()), "trimmed, lower-cased id");
        // Soul lanterns appear in neither list, so they get no verdict either way.
        assertEquals(Decision.NONE, cfg.getDecision(hanging(Blocks.SOUL_LANTERN)));
        assertEquals(Decision.FORCE_ENABLE, cfg.getChainDecision(hanging(lamp)));
        // dimLamp is force-disabled for swinging but is not named in the chain lists, so the chain
        // lists are decided separately from forceEnable and forceDisable.
        assertEquals(Decision.NONE, cfg.getChainDecision(hanging(dimLamp)));

        // plainBlock has no hanging property at all; under AUTO, being force-enabled is enough for
        // it to count as a supported hanging lantern.
        assertTrue(LanternChainHelper.isSupportedHangingLantern(plainBlock.defaultBlockState()),
                "AUTO accepts a forced block without a hanging property");
        assertFalse(LanternChainHelper.isSupportedHangingLantern(hanging(Blocks.LANTERN)), "force-disabled vanilla lantern");

        // A new start with other rules drops the verdicts of the old ones.
        cfg = start("{\"schemaVersion\": 2, \"forceEnable\": [], \"forceDisable\": [],"
                + " \"defaultsAlreadyOffered\": [\"forceEnable:textiles_and_trinkets:ferrymans_lantern_blue\"]}");
        // This second file has empty rule lists and no attachMode, so both earlier disables must
        // now read as NONE.
        assertEquals(Decision.NONE, cfg.getDecision(hanging(dimLamp)));
        assertEquals(Decision.NONE, cfg.getDecision(hanging(Blocks.LANTERN)));
    }

    @Test
    void attachModeDecidesWhichStatesHang() throws IOException {
        // No schemaVersion is given here, yet the file still loads with its forceEnable and
        // attachMode.
        LanternOverrideConfig cfg = start("{\"forceEnable\": [\"othermod\"], \"attachMode\": \"REQUIRE_HANGING\"}");
        assertTrue(cfg.acceptsAsHanging(hanging(lamp)));
        assertFalse(cfg.acceptsAsHanging(lamp.defaultBlockState()), "standing");
        assertFalse(cfg.acceptsAsHanging(plainBlock.defaultBlockState()), "no hanging property");

        // attachMode is read at call time, so assigning the field changes the next
        // acceptsAsHanging result without a reload.
        cfg.attachMode = LanternOverrideConfig.AttachMode.ALWAYS;
        assertTrue(cfg.acceptsAsHanging(lamp.defaultBlockState()));
        cfg.attachMode = LanternOverrideConfig.AttachMode.AUTO;
        assertTrue(cfg.acceptsAsHanging(plainBlock.defaultBlockState()));
        // Under AUTO, a block that has the hanging property but is standing (the default state) is
        // rejected, while a forced block without the property is accepted.
        assertFalse(cfg.acceptsAsHanging(lamp.defaultBlockState()));
    }
}
