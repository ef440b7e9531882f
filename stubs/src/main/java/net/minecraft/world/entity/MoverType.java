// Stand-in for the game class net.minecraft.world.entity.MoverType.
package net.minecraft.world.entity;

/** What moves an entity: here only the entity's own movement. */
public enum MoverType {
    SELF
}
