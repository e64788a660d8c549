// Stand-in for Fabric API's ClientPlayNetworking: payloads to and from the stand-in server, through PayloadTypeRegistry.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // Replaces any earlier handler; real Fabric keeps the first one and returns false.
        RECEIVERS.put(type.id(), handler);
    }

    public static void send(CustomPacketPayload payload) {
        PayloadTypeRegistry.serverboundPlay().send(Minecraft.getInstance().player.getUUID(), payload);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Looks directly at the server's global receivers; real Fabric checks the channels the
        // server has announced.
        return Minecraft.getInstance().player != null && ServerPlayNetworking.hasGlobalReceiver(type.id());
    }

    // Host: the client's tick runs this first, for the packets sent to its player.
    @SuppressWarnings("unchecked")
    public static void runQueued(Minecraft client) {
        if (client.player == null) return;
        UUID self = client.player.getUUID();
        PayloadTypeRegistry.clientboundPlay().receive(self::equals, (player, payload) -> {
            var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
            if (handler != null) handler.receive(payload, new Context(client));
        });
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
