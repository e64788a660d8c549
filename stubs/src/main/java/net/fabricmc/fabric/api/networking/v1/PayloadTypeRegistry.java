// Stand-in for Fabric API's PayloadTypeRegistry: one per direction, holding each payload type's codec and the
// packets on their way that direction, each encoded as its id followed by the payload's own bytes.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new HashMap<>();
    private final List<Packet> inFlight = Collections.synchronizedList(new ArrayList<>());

    // player: the sender of a serverbound packet, the recipient of a clientbound one.
    private record Packet(UUID player, byte[] bytes) {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        // Registering an id twice replaces its codec here; Fabric's registry throws instead.
        codecs.put(type.id(), codec);
    }

    // Host side, for the two networking classes: encode and queue ...
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(UUID player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("payload type not registered for this direction: " + id);
        ByteBuf buf = new RegistryFriendlyByteBuf();
        ByteBufCodecs.STRING_UTF8.encode(buf, id.toString());
        codec.encode(buf, payload);
        inFlight.add(new Packet(player, ByteBufUtil.getBytes(buf)));
    }

    // ... then take out the packets of the matching players, oldest first, and decode each with its id's codec.
    @SuppressWarnings("unchecked")
    public void receive(Predicate<UUID> player, BiConsumer<UUID, CustomPacketPayload> handler) {
        List<Packet> taken = new ArrayList<>();
        inFlight.removeIf(p -> player.test(p.player()) && taken.add(p));
        for (Packet p : taken) {
            ByteBuf buf = new RegistryFriendlyByteBuf().writeBytes(p.bytes());
            Identifier id = Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf));
            CustomPacketPayload payload = (CustomPacketPayload) codecs.get(id).decode((B) buf);
            if (buf.isReadable()) throw new IllegalStateException(id + ": codec left " + buf.readableBytes() + " bytes unread");
            handler.accept(p.player(), payload);
        }
    }
}
