// Stand-in for Fabric API's ServerPlayNetworking: payloads to and from the stand-in client, through PayloadTypeRegistry.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Receivers sit in a static map keyed by payload id; send queues for the client, and runQueued
 * hands each queued server-bound payload to its id's receiver.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second receiver for the same id silently replaces the first and nothing is returned,
        // unlike Fabric API, whose registerGlobalReceiver keeps the existing one and returns
        // false.
        RECEIVERS.put(type.id(), handler);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry.clientboundPlay().send(player.getUUID(), payload);
    }

    // Host: the server's tick runs this first; packets of players who are gone are dropped.
    @SuppressWarnings("unchecked")
    public static void runQueued(MinecraftServer server) {
        PayloadTypeRegistry.serverboundPlay().receive(sender -> true, (sender, payload) -> {
            ServerPlayer player = server.getPlayerList().getPlayer(sender);
            var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
            if (player != null && handler != null) handler.receive(payload, new Context(server, player));
        });
    }

    // Host: what ClientPlayNetworking.canSend asks.
    public static boolean hasGlobalReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {}
}
