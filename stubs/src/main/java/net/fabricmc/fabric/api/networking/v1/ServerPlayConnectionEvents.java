// Stand-in for Fabric API's ServerPlayConnectionEvents: fired when the stand-in PlayerList removes a player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT =
            new Event<>(ls -> (handler, server) -> ls.forEach(l -> l.onPlayDisconnect(handler, server)));

    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
