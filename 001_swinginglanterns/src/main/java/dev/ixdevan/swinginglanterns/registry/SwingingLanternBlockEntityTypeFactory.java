/*
 * Holds one caller-supplied callback that creates and registers the lantern block entity type, so
 * registration goes through whatever mechanism the caller provides. set must run before register,
 * which throws IllegalStateException while no callback is stored.
 */
package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SwingingLanternBlockEntityTypeFactory {
    /**
     * Null until set is first called, and replaced on each later call.
     */
    private static Factory factory;

    private SwingingLanternBlockEntityTypeFactory() {
    }

    public static void set(Factory factory) {
        SwingingLanternBlockEntityTypeFactory.factory = Objects.requireNonNull(factory, "factory");
    }

    /**
     * Passes the identifier and block array to the stored callback unchanged and returns the type
     * it builds.
     */
    static BlockEntityType<SwingingLanternBlockEntity> register(Identifier id, Block[] blocks) {
        if (factory == null) {
            throw new IllegalStateException("Swinging Lantern block entity type factory was not configured");
        }
        return factory.register(id, blocks);
    }

    @FunctionalInterface
    public interface Factory {
        BlockEntityType<SwingingLanternBlockEntity> register(Identifier id, Block[] blocks);
    }
}
