// Stand-in for the game class net.minecraftforge.registries.DeferredRegister.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Entries a mod declares early and that are registered when the loader fires registration. */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /**
     * Unlike Forge, neither a duplicate name nor a call after registration throws.
     */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> obj = new RegistryObject<>(Identifier.fromNamespaceAndPath(modid, name));
        entries.put(obj, supplier);
        return obj;
    }

    public void register(BusGroup bus) {
        bus.onRegistration(this::registerAll);
    }

    @SuppressWarnings("unchecked")
    private void registerAll() {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.byKey(registryKey);
        entries.forEach((obj, supplier) -> {
            T value = supplier.get();
            Registry.register(registry, obj.getId(), value);
            ((RegistryObject<T>) obj).bind(value);
        });
    }
}
