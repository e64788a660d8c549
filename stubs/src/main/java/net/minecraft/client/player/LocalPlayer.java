// Stand-in for Minecraft's LocalPlayer: keeps (and prints) the chat and action-bar lines it gets.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    /** Chat lines, as plain text. */
    public final List<String> chat = new ArrayList<>();
    /** Action-bar lines, as plain text. */
    public final List<String> overlay = new ArrayList<>();
    /** Every message of both kinds in arrival order, with its style. */
    public final List<Component> messages = new ArrayList<>();
    private final UUID uuid;
    private final String name;

    public LocalPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void sendSystemMessage(Component message) {
        receive("chat", chat, message);
    }

    public void sendOverlayMessage(Component message) {
        receive("overlay", overlay, message);
    }

    private void receive(String kind, List<String> lines, Component message) {
        String text = message.getString();
        lines.add(text);
        messages.add(message);
        System.out.println("[" + name + " " + kind + "] " + text
                + (message.getStyle().isEmpty() ? "" : " " + message.getStyle()));
    }
}
