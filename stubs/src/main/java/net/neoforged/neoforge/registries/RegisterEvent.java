// Stand-in for the NeoForge loader class net.neoforged.neoforge.registries.RegisterEvent.
package net.neoforged.neoforge.registries;

/** Posted on each mod bus when the registries take their entries. */
public final class RegisterEvent {
}
