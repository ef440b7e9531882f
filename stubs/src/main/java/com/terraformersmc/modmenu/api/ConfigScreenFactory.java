// Stand-in for the ModMenu class com.terraformersmc.modmenu.api.ConfigScreenFactory.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
