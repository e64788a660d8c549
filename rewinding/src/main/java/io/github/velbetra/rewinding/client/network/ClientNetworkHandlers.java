/*
 * Bridges the client side of the mod's network protocol: incoming server payloads are written into
 * static fields of ClientRewindingState or handed to ThumbnailCache, and the matching screen, if
 * it is the open one, is told to update from them. Outgoing requests go through trySend, which
 * first checks that the connected server has announced the payload type.
 */
package io.github.velbetra.rewinding.client.network;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.client.ClientRewindingState;
import io.github.velbetra.rewinding.client.gui.QuickPanelScreen;
import io.github.velbetra.rewinding.client.gui.ThumbnailCache;
import io.github.velbetra.rewinding.client.gui.WorldStatesScreen;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Registers every S2C receiver (populating {@link ClientRewindingState}) and
 * provides {@link #trySend} for C2S calls. If the server does not accept our
 * payloads, sending is skipped and the payload is only logged at debug.
 */
public final class ClientNetworkHandlers {
    private ClientNetworkHandlers() {}

    public static void trySend(CustomPacketPayload payload) {
        // canSend is false when the server never announced this payload type, for example a server
        // without the mod, so the request is dropped rather than sent to a peer that cannot decode
        // it.
        if (ClientPlayNetworking.canSend(payload.type())) {
            ClientPlayNetworking.send(payload);
        } else {
            Rewinding.LOGGER.debug("[rewinding] dropped {} — server does not accept it", payload.type().id());
        }
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(RewindingPayloads.ManifestList.TYPE, (payload, ctx) -> {
            // The shared list is replaced before the screen is refreshed, so the new entries are
            // already in place when refreshEntries runs; with any other screen open, only the
            // stored list changes.
            ClientRewindingState.manifests = payload.entries();
            var current = Minecraft.getInstance().gui.screen();
            if (current instanceof WorldStatesScreen screen) {
                screen.refreshEntries();
            }
        });
        // The bytes are passed on together with the hash they answer, the same string the client
        // sent in RequestThumbnail.
        ClientPlayNetworking.registerGlobalReceiver(RewindingPayloads.ThumbnailData.TYPE, (payload, ctx) -> {
            ThumbnailCache.accept(payload.hash(), payload.pngBytes());
        });
        ClientPlayNetworking.registerGlobalReceiver(RewindingPayloads.ConfigState.TYPE, (payload, ctx) -> {
            ClientRewindingState.config = payload;
            var current = Minecraft.getInstance().gui.screen();
            if (current instanceof QuickPanelScreen screen) {
                screen.refreshFromServer();
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(RewindingPayloads.ActionResult.TYPE, (payload, ctx) -> {
            // Args arrive as strings and fill the translation's placeholders; on failure a copy is
            // tinted red and logged at warn, and the log entry is written even when no player
            // exists to see the message.
            Component text = Component.translatable(payload.key(), payload.args().toArray());
            if (!payload.success()) {
                text = text.copy().withStyle(ChatFormatting.RED);
                Rewinding.LOGGER.warn("[rewinding] {}", text.getString());
            }
            var player = ctx.client().player;
            if (player != null) {
                // overlay selects the action bar over chat; ActionResult.overlayOf sets it and
                // ActionResult.of clears it.
                if (payload.overlay()) {
                    player.sendOverlayMessage(text);
                } else {
                    player.sendSystemMessage(text);
                }
            }
        });
    }
}
