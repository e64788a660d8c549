/*
 * Defines each custom packet the mod exchanges: a record per message, its Type id prefixed c2s_ or
 * s2c_ under the mod's namespace, and a StreamCodec whose field order is the wire layout. Client
 * requests carry at most one string, or a full config in SetConfig; server messages carry the
 * manifest list, thumbnail bytes, the current config and action feedback. registerTypes binds each
 * Type to its codec for its direction, which the networking API needs before these payloads can be
 * sent or received. ManifestSummary is only an element of ManifestList and is not registered.
 */
package io.github.velbetra.rewinding.network;

import io.github.velbetra.rewinding.Rewinding;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The protocol surface: one spot for the packet IDs, records, and codecs of
 * every payload.
 */
public final class RewindingPayloads {
    private RewindingPayloads() {}

    // -- Client to Server ---------------------------------------------------

    /** Request the list of manifests. */
    public record RequestManifestList() implements CustomPacketPayload {
        /**
         * The id string must be identical on client and server, since the Type is how an incoming
         * packet finds its codec and receiver.
         */
        public static final Type<RequestManifestList> TYPE =
                new Type<>(Rewinding.id("c2s_request_manifest_list"));
        /**
         * A unit codec writes no bytes and decodes to this one shared instance, which works
         * because the record has no fields.
         */
        public static final StreamCodec<ByteBuf, RequestManifestList> CODEC =
                StreamCodec.unit(new RequestManifestList());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask the server to record a snapshot now. */
    public record RecordNow() implements CustomPacketPayload {
        public static final Type<RecordNow> TYPE =
                new Type<>(Rewinding.id("c2s_record_now"));
        /**
         * As with RequestManifestList, the packet's arrival is the whole request.
         */
        public static final StreamCodec<ByteBuf, RecordNow> CODEC =
                StreamCodec.unit(new RecordNow());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Restore the snapshot with this id. */
    public record RestoreManifest(String id) implements CustomPacketPayload {
        public static final Type<RestoreManifest> TYPE =
                new Type<>(Rewinding.id("c2s_restore_manifest"));
        /**
         * composite writes id as a length-prefixed UTF-8 string and rebuilds the record through
         * its canonical constructor.
         */
        public static final StreamCodec<ByteBuf, RestoreManifest> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RestoreManifest::id,
                RestoreManifest::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Delete the snapshot with this id. */
    public record DeleteManifest(String id) implements CustomPacketPayload {
        public static final Type<DeleteManifest> TYPE =
                new Type<>(Rewinding.id("c2s_delete_manifest"));
        /**
         * Same single-string layout as RestoreManifest; only the Type tells a delete from a
         * restore, so swapping the two ids would swap the actions.
         */
        public static final StreamCodec<ByteBuf, DeleteManifest> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, DeleteManifest::id,
                DeleteManifest::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Request a snapshot's thumbnail by its image hash. */
    public record RequestThumbnail(String hash) implements CustomPacketPayload {
        public static final Type<RequestThumbnail> TYPE =
                new Type<>(Rewinding.id("c2s_request_thumbnail"));
        /**
         * hash is the ManifestSummary.imageHash of the wanted image; the client receiver hands the
         * returned bytes to its cache under ThumbnailData.hash.
         */
        public static final StreamCodec<ByteBuf, RequestThumbnail> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RequestThumbnail::hash,
                RequestThumbnail::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // -- Server to Client ---------------------------------------------------

    /** Manifest summary; the thumbnail itself comes via {@link ThumbnailData}. */
    public record ManifestSummary(String id, String name, String trigger,
                                  String scope, long wallTimeEpochMs, String imageHash) {
        /**
         * Fields go on the wire in exactly this order, five strings around one long; reordering
         * them makes a peer using the other order misread every field.
         */
        public static final StreamCodec<ByteBuf, ManifestSummary> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ManifestSummary::id,
                ByteBufCodecs.STRING_UTF8, ManifestSummary::name,
                ByteBufCodecs.STRING_UTF8, ManifestSummary::trigger,
                ByteBufCodecs.STRING_UTF8, ManifestSummary::scope,
                ByteBufCodecs.LONG, ManifestSummary::wallTimeEpochMs,
                ByteBufCodecs.STRING_UTF8, ManifestSummary::imageHash,
                ManifestSummary::new);
    }

    /** The server's list of manifests. */
    public record ManifestList(List<ManifestSummary> entries) implements CustomPacketPayload {
        public static final Type<ManifestList> TYPE =
                new Type<>(Rewinding.id("s2c_manifest_list"));
        /**
         * A VarInt count precedes the entries, each written with ManifestSummary.CODEC; decoding
         * yields a mutable ArrayList, which the client stores as-is in its shared state.
         */
        public static final StreamCodec<ByteBuf, ManifestList> CODEC = StreamCodec.composite(
                ByteBufCodecs.collection(ArrayList::new, ManifestSummary.CODEC),
                ManifestList::entries,
                ManifestList::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Response to {@link RequestThumbnail}: the raw PNG bytes. */
    public record ThumbnailData(String hash, byte[] pngBytes) implements CustomPacketPayload {
        public static final Type<ThumbnailData> TYPE =
                new Type<>(Rewinding.id("s2c_thumbnail_data"));
        /**
         * BYTE_ARRAY writes a VarInt length and then the bytes; the record keeps the array itself,
         * so its equals and hashCode compare the array by identity.
         */
        public static final StreamCodec<ByteBuf, ThumbnailData> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ThumbnailData::hash,
                ByteBufCodecs.BYTE_ARRAY, ThumbnailData::pngBytes,
                ThumbnailData::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // -- Instant Undo --------------------------------------------------------

    /** Request an Instant Undo. */
    public record InstantUndo() implements CustomPacketPayload {
        public static final Type<InstantUndo> TYPE =
                new Type<>(Rewinding.id("c2s_instant_undo"));
        /**
         * A unit codec like RequestManifestList: the packet's arrival is the whole request.
         */
        public static final StreamCodec<ByteBuf, InstantUndo> CODEC =
                StreamCodec.unit(new InstantUndo());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Replace the mod config. */
    public record SetConfig(boolean recordingEnabled, boolean autoSaveEnabled,
                            int autoSaveIntervalTicks, boolean regionScope,
                            int regionRadiusChunks, boolean preDeathCaptureEnabled,
                            int instantUndoWindowTicks) implements CustomPacketPayload {
        public static final Type<SetConfig> TYPE =
                new Type<>(Rewinding.id("c2s_set_config"));
        /**
         * Booleans take one byte each and the ints are VarInts, so small values stay short: 6000
         * fits in two bytes, while a negative int takes five.
         */
        public static final StreamCodec<ByteBuf, SetConfig> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SetConfig::recordingEnabled,
                ByteBufCodecs.BOOL, SetConfig::autoSaveEnabled,
                ByteBufCodecs.VAR_INT, SetConfig::autoSaveIntervalTicks,
                ByteBufCodecs.BOOL, SetConfig::regionScope,
                ByteBufCodecs.VAR_INT, SetConfig::regionRadiusChunks,
                ByteBufCodecs.BOOL, SetConfig::preDeathCaptureEnabled,
                ByteBufCodecs.VAR_INT, SetConfig::instantUndoWindowTicks,
                SetConfig::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The server's mod config, as shown by the quick panel. */
    public record ConfigState(boolean recordingEnabled, boolean autoSaveEnabled,
                              int autoSaveIntervalTicks, boolean regionScope,
                              int regionRadiusChunks, boolean preDeathCaptureEnabled,
                              int instantUndoWindowTicks) implements CustomPacketPayload {
        /**
         * Mirrors SetConfig field for field, so a received state can be edited and sent back with
         * the same layout; RewindingConfig.toState builds it in this order.
         */
        public static final Type<ConfigState> TYPE =
                new Type<>(Rewinding.id("s2c_config_state"));
        public static final StreamCodec<ByteBuf, ConfigState> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ConfigState::recordingEnabled,
                ByteBufCodecs.BOOL, ConfigState::autoSaveEnabled,
                ByteBufCodecs.VAR_INT, ConfigState::autoSaveIntervalTicks,
                ByteBufCodecs.BOOL, ConfigState::regionScope,
                ByteBufCodecs.VAR_INT, ConfigState::regionRadiusChunks,
                ByteBufCodecs.BOOL, ConfigState::preDeathCaptureEnabled,
                ByteBufCodecs.VAR_INT, ConfigState::instantUndoWindowTicks,
                ConfigState::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Feedback for a request, rendered on the client by translation key.
     *
     * <p>{@code overlay} selects the delivery: the action bar when true,
     * the chat otherwise.
     */
    public record ActionResult(boolean success, boolean overlay, String key,
                               List<String> args) implements CustomPacketPayload {
        public static final Type<ActionResult> TYPE =
                new Type<>(Rewinding.id("s2c_action_result"));
        /**
         * args are a VarInt-counted list of strings, because arbitrary objects have no codec; the
         * client rebuilds a translatable component from key and these strings.
         */
        public static final StreamCodec<ByteBuf, ActionResult> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ActionResult::success,
                ByteBufCodecs.BOOL, ActionResult::overlay,
                ByteBufCodecs.STRING_UTF8, ActionResult::key,
                ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8), ActionResult::args,
                ActionResult::new);

        /** Chat feedback. */
        public static ActionResult of(boolean success, String key, Object... args) {
            // String.valueOf turns each argument into text, with null becoming "null"; e.g.
            // of(false, "some.key", 3) sends args ["3"] with overlay false.
            return new ActionResult(success, false, key,
                    Arrays.stream(args).map(String::valueOf).toList());
        }

        /** Action-bar feedback. */
        public static ActionResult overlayOf(boolean success, String key, Object... args) {
            // Same conversion as of, but with overlay set so the client shows the message on the
            // action bar.
            return new ActionResult(success, true, key,
                    Arrays.stream(args).map(String::valueOf).toList());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Registers both payload directions with the shared type registry. */
    public static void registerTypes() {
        // The seven request records go into the serverbound registry; their codecs are typed on
        // plain ByteBuf and are still accepted, since RegistryFriendlyByteBuf is a ByteBuf.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        c2s.register(RequestManifestList.TYPE, RequestManifestList.CODEC);
        c2s.register(RecordNow.TYPE, RecordNow.CODEC);
        c2s.register(RestoreManifest.TYPE, RestoreManifest.CODEC);
        c2s.register(DeleteManifest.TYPE, DeleteManifest.CODEC);
        c2s.register(RequestThumbnail.TYPE, RequestThumbnail.CODEC);
        c2s.register(InstantUndo.TYPE, InstantUndo.CODEC);
        c2s.register(SetConfig.TYPE, SetConfig.CODEC);
        // The four server-to-client payloads; each has a receiver in
        // ClientNetworkHandlers.register.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        s2c.register(ManifestList.TYPE, ManifestList.CODEC);
        s2c.register(ThumbnailData.TYPE, ThumbnailData.CODEC);
        s2c.register(ConfigState.TYPE, ConfigState.CODEC);
        s2c.register(ActionResult.TYPE, ActionResult.CODEC);
    }
}
