// Stand-in for the game class net.minecraft.core.component.DataComponentMap.
package net.minecraft.core.component;

/** The data components of an item (none are modelled in the stand-in). */
public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
        @Override
        public String toString() {
            return "{}";
        }
    };
}
