// Stand-in for the game class com.mojang.blaze3d.platform.Lighting.
package com.mojang.blaze3d.platform;

/** The directional lights that shade models; set up for one use at a time. */
public class Lighting {
    public enum Entry {
        ENTITY_IN_UI
    }

    private Entry current;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    /** The lighting set up last, or null. */
    public Entry current() {
        return current;
    }
}
