/*
 * Hands Mod Menu a factory that builds LanternConfigScreen for this mod's config button; the
 * environment annotation keeps the class on the client side only.
 */
package dev.ixdevan.swinginglanterns.fabric.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.ixdevan.swinginglanterns.client.screen.LanternConfigScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SwingingLanternsModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return LanternConfigScreen::new;
    }
}
