/*
 * Drives LanternDebugTracker directly. The push helper feeds it samples for three positions, one
 * of them marked as looked at, and the drawn helper renders the overlay into a fresh GUI render
 * state and collects its text. The test shows the overlay is empty while off. It then shows that
 * the targeted sample wins over later ones until clearSamples drops it, after which the last
 * pushed sample is shown.
 */
package dev.ixdevan.swinginglanterns.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/**
 * The debug overlay's choice of lantern. This build has no way to switch the overlay on in game
 * (its key option is compiled out), so the tracker is driven directly, as the renderer feeds it.
 */
class DebugTrackerTest {
    /**
     * The same level is passed to every push and to clearSamples.
     */
    private final ClientLevel level = new ClientLevel();

    /**
     * Only pos and targeted vary; every other argument is fixed, and the "Exposure mode: outdoor"
     * line checked below comes from the OUTDOOR_ONLY mode among them.
     */
    private void push(BlockPos pos, boolean targeted) {
        LanternDebugTracker.pushSample(level, pos, 1.0, 2F, 3F, 0F, 0F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 1F, 1F, 1F, 1F,
                4, 4, false, false, 12F, 8.0, 0.0, true, false, false, false, false,
                LanternConfig.WeatherEffectMode.OUTDOOR_ONLY, true, true, false, 0.2F, 1F, false, 15, true, false,
                targeted, false, 0, false, false);
    }

    private static List<String> drawn() {
        GuiRenderState frame = new GuiRenderState(640, 360, 1);
        LanternDebugTracker.render(new GuiGraphicsExtractor(Minecraft.getInstance(), frame, 0, 0));
        return frame.texts().stream().map(GuiRenderState.DrawnText::text).toList();
    }

    @Test
    void theLookedAtLanternStaysShownUntilItIsClearedThenTheLastSeenOne() {
        assertEquals(List.of(), drawn());
        // The overlay's on/off state is static, so the finally toggles it back and later tests
        // start with the overlay off again.
        LanternDebugTracker.toggle();
        try {
            assertEquals(List.of("Lantern Debug: no data (get closer / look at a lantern)"), drawn());
            push(new BlockPos(1, 64, 1), false);
            push(new BlockPos(2, 64, 2), true);
            push(new BlockPos(3, 64, 3), false);
            List<String> looking = drawn();
            assertTrue(looking.containsAll(List.of("Lantern Debug (target: looking)", "Position: 2 64 2", "Exposure mode: outdoor")), looking.toString());
            LanternDebugTracker.clearSamples(level, new BlockPos(2, 64, 2));
            List<String> lastSeen = drawn();
            assertTrue(lastSeen.containsAll(List.of("Lantern Debug (target: last seen)", "Position: 3 64 3")), lastSeen.toString());
        } finally {
            LanternDebugTracker.toggle();
        }
    }
}
