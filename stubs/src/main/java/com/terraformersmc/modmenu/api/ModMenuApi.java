// Stand-in for the ModMenu class com.terraformersmc.modmenu.api.ModMenuApi.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
