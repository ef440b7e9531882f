// Stand-in for the NeoForge loader class net.neoforged.neoforge.common.NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

import standin.NeoBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new NeoBus();

    private NeoForge() {}
}
