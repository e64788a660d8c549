/*
 * Sends three ActionResult payloads straight from the server and ticks once so the client handles
 * them. It then reads the local player's chat, overlay and message lists.
 */
package io.github.velbetra.rewinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.network.RewindingPayloads.ActionResult;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

/** J13: every ActionResult reaches the player translated, in chat or on the action bar, red on failure. */
class FeedbackTest {

    @Test
    void actionResultsAreTranslatedAndRoutedByOverlayAndSuccess() {
        try (TestGame game = new TestGame()) {
            // The arguments 3, 2 and 1 fill the translated template in order, giving "Saved 3
            // chunks (2 new blobs, 1 reused)".
            ServerPlayNetworking.send(game.player, ActionResult.of(true, "rewinding.msg.saved", 3, 2, 1));
            ServerPlayNetworking.send(game.player, ActionResult.overlayOf(true, "rewinding.msg.config_applied"));
            ServerPlayNetworking.send(game.player, ActionResult.of(false, "rewinding.msg.no_permission"));
            game.tick(1);
            LocalPlayer p = TestGame.CLIENT.player;
            assertEquals(List.of("Saved 3 chunks (2 new blobs, 1 reused)",
                    "Only the world owner or an operator may do that"), p.chat);
            assertEquals(List.of("Rewinding settings applied"), p.overlay);
            // messages holds at least three entries, so it takes the overlay line as well as chat.
            // Index 2 is the third one sent, the failed no_permission result, and only it carries
            // red.
            assertTrue(p.messages.get(0).getStyle().isEmpty());
            assertTrue(p.messages.get(2).getStyle().contains(ChatFormatting.RED));
        }
    }
}
