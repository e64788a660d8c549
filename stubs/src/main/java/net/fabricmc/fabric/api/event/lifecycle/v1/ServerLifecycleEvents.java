// Stand-in for Fabric API's ServerLifecycleEvents: fired by the stand-in MinecraftServer on start and stop.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarted> SERVER_STARTED =
            new Event<>(ls -> server -> ls.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING =
            new Event<>(ls -> server -> ls.forEach(l -> l.onServerStopping(server)));

    public interface ServerStarted { void onServerStarted(MinecraftServer server); }

    public interface ServerStopping { void onServerStopping(MinecraftServer server); }
}
