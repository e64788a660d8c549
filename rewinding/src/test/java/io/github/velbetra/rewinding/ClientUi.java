package io.github.velbetra.rewinding;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.lwjgl.glfw.GLFW;

/** The player's side of the client tests: open the panel, read what a screen shows, see what the client sent. */
final class ClientUi {
    static final Minecraft MC = TestGame.CLIENT;

    private ClientUi() {}

    /** Presses B in game; the panel opens on the next client tick and shows the server's reply on the one after. */
    static void openPanel(TestGame game) {
        MC.pressKey(GLFW.GLFW_KEY_B);
        MC.releaseKey(GLFW.GLFW_KEY_B);
        game.tick(2);
    }

    /** Holds each key down, then lets them all go. */
    static void press(int... keys) {
        // Every key goes down before any comes up, so a combination is seen as held together.
        for (int key : keys) MC.pressKey(key);
        for (int key : keys) MC.releaseKey(key);
    }

    /** The screen's drawn lines without their positions, e.g. "text alpha" or "button [Apply] inactive". */
    static List<String> shown() {
        // Drops the first coordinate pair, minus signs included: "text 3,-7 alpha" becomes "text
        // alpha".
        return MC.screenLines().stream().map(l -> l.replaceFirst(" -?\\d+,-?\\d+", "")).toList();
    }

    /** The payloads the client has sent since the server last ticked; they stay on their way. */
    static List<CustomPacketPayload> sent() {
        List<CustomPacketPayload> sent = new ArrayList<>();
        // Draining the queue takes the payloads off it, so each one is sent again and still
        // reaches the server.
        PayloadTypeRegistry.serverboundPlay().receive(uuid -> true, (uuid, payload) -> sent.add(payload));
        sent.forEach(ClientPlayNetworking::send);
        return sent;
    }
}
