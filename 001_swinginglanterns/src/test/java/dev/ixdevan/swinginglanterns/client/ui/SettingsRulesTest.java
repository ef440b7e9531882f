/*
 * Checks, without any game run, the rules behind the settings screen: preset matching, row enable
 * conditions, the undo history and the field limits. Before each test a fresh LanternConfig is
 * installed as SwingingLanterns.CONFIG, and it is cleared afterwards. The row checks call
 * OptionSpec.enabled and disabledReason with no config argument yet see the test's edits, so they
 * read this shared instance. Presets, ConfigFields and UndoStack are used directly with literal
 * values.
 */
package dev.ixdevan.swinginglanterns.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.schema.Binding;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.SettingsSchema;
import dev.ixdevan.swinginglanterns.client.ui.state.UndoStack;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;
import dev.ixdevan.swinginglanterns.config.preset.PresetMatch;
import dev.ixdevan.swinginglanterns.config.preset.Presets;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the settings screen rests on: preset matching, row enable rules, the undo history, field limits. */
class SettingsRulesTest {
    private LanternConfig config;

    @BeforeEach
    void liveConfig() {
        config = new LanternConfig();
        // OptionSpec reads this shared config, so it must be set before any schema check runs.
        SwingingLanterns.CONFIG = config;
    }

    @AfterEach
    void noConfig() {
        // Clearing it keeps later tests in the same JVM from seeing this test's config.
        SwingingLanterns.CONFIG = null;
    }

    @Test
    void presetsMatchByValueWithinHalfAStepAndAnEditIsCustomAgainstTheNearest() {
        // A new config matches the default wind preset, compared by identity.
        assertSame(Presets.WIND.defaultPreset(), Presets.WIND.match(config).selected());
        Presets.WIND.preset("windy").applyTo(config);
        assertEquals("windy", Presets.WIND.match(config).selected().id());
        // Within half a step (0.025) of 1.35 is still Windy; beyond it is custom, based on Windy.
        ConfigFields.SPEED.setNumber(config, 1.37F);
        assertEquals("windy", Presets.WIND.match(config).selected().id());
        ConfigFields.SPEED.setNumber(config, 1.40F);
        PresetMatch custom = Presets.WIND.match(config);
        assertTrue(custom.custom());
        assertEquals("windy", custom.base().id());
        // Only SPEED differs from Windy, so it is the sole difference listed.
        assertEquals(List.of(ConfigFields.SPEED), custom.differences().stream().map(s -> s.field()).toList());
        // Still leaves the speed alone, so any speed matches it.
        Presets.WIND.preset("still").applyTo(config);
        assertEquals("still", Presets.WIND.match(config).selected().id());
        // Equally near Light and Normal, the default wins the tie though Light comes first.
        ConfigFields.PHYSICS_PENDULUM_GRAVITY.setNumber(config, 1.36F);
        ConfigFields.PHYSICS_PENDULUM_DAMPING.setNumber(config, 0.04F);
        assertEquals("normal", Presets.WEIGHT.match(config).base().id());
    }

    @Test
    void rowsAreGreyedUntilTheirSwitchesAreOnAndNameTheFirstMissingOne() {
        SettingsSchema schema = SettingsSchema.standard();
        OptionSpec force = schema.option(ConfigFields.PHYSICS_EXPLOSION_BURST_FORCE);
        // With both switches off the reason names the first one, physicsEnabled; turning it on
        // moves the reason to the burst switch.
        config.physicsEnabled = false;
        config.physicsExplosionBurstEnabled = false;
        assertFalse(force.enabled());
        assertEquals(ConfigFields.PHYSICS_ENABLED.id(), force.disabledReason().showOptionId());
        config.physicsEnabled = true;
        assertEquals(ConfigFields.PHYSICS_EXPLOSION_BURST_ENABLED.id(), force.disabledReason().showOptionId());
        config.physicsExplosionBurstEnabled = true;
        assertTrue(force.enabled());
        assertNull(force.disabledReason());

        OptionSpec smoothing = schema.option(ConfigFields.WIND_SMOOTHING);
        // With weather effects off, smoothing is enabled only while the night boost is on.
        config.weatherEffectMode = LanternConfig.WeatherEffectMode.OFF;
        config.windNightBoost = true;
        assertTrue(smoothing.enabled());
        config.windNightBoost = false;
        assertFalse(smoothing.enabled());

        // The rotation strength needs some yaw or spin to act on.
        OptionSpec rotation = schema.option(ConfigFields.WIND_ROTATION_MULTIPLIER);
        config.yawAmplitude = 0F;
        config.spinAmplitude = 0F;
        assertFalse(rotation.enabled());
        config.spinAmplitude = 0.1F;
        assertTrue(rotation.enabled());
    }

    @Test
    void undoHistoryDropsRedoOnANewEditAndItsOldestEntryPastCapacity() {
        // Capacity 2, so pushing three entries drops the first.
        UndoStack stack = new UndoStack(2);
        UndoStack.Entry[] entries = new UndoStack.Entry[3];
        for (int i = 0; i < 3; i++) {
            LanternConfig before = new LanternConfig();
            // Each before snapshot gets its own speed, although the asserts compare entries by
            // identity.
            before.speed = i;
            entries[i] = new UndoStack.Entry(new Binding.Snapshot(before, Map.of()),
                    new Binding.Snapshot(new LanternConfig(), Map.of()), UndoStack.Label.of("edit"));
            stack.push(entries[i]);
        }
        assertEquals(2, stack.size());
        assertSame(entries[2], stack.undo());
        assertSame(entries[1], stack.undo());
        assertNull(stack.undo()); // the first entry fell off
        // Redo returns the most recently undone entry, entries[1].
        assertSame(entries[1], stack.redo());
        // A new push clears the redo side and becomes the top of the undo side.
        stack.push(entries[0]);
        assertFalse(stack.canRedo());
        assertSame(entries[0], stack.peekUndo());
    }

    @Test
    void fieldsClampToTheirRangeRoundWholeNumbersAndSnapToTheirGrid() {
        // SPEED clamps into 0.1 to 3.0, and NaN falls back to its default.
        assertEquals(3.0F, ConfigFields.SPEED.clamp(9F));
        assertEquals(0.1F, ConfigFields.SPEED.clamp(-1F));
        assertEquals(ConfigFields.SPEED.defaultNumber(), ConfigFields.SPEED.clamp(Float.NaN));
        // Snap moves 0.2499 to 0.25 for speed and 0.295 to 0.3 for the snow boost.
        assertEquals(0.25F, ConfigFields.SPEED.snap(0.2499F));
        assertEquals(0.3F, ConfigFields.WIND_SNOW_BOOST.snap(0.295F));
        // Wake ticks are stored as a whole number capped at 400.
        ConfigFields.PHYSICS_WAKE_TICKS.setNumber(config, 1000F);
        assertEquals(400, config.physicsWakeTicks);
        // For simulation distance, clamp rounds 26.5 up to the whole number 27, while snap moves
        // it to the grid point 24.
        assertEquals(27F, ConfigFields.PHYSICS_SIMULATION_DISTANCE.clamp(26.5F));
        assertEquals(24F, ConfigFields.PHYSICS_SIMULATION_DISTANCE.snap(26.5F));
    }
}
