/*
 * Tests the two-key shortcut from capture in the quick panel, through the prefs file, to firing in
 * game and loading back. ClientRewindingState holds the keys and action in static fields shared
 * across tests, so unbind clears them and deletes the file after each one. hold keeps Ctrl and R
 * down across ticks, unlike press, which releases them at once.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.ClientUi.MC;
import static io.github.velbetra.rewinding.ClientUi.openPanel;
import static io.github.velbetra.rewinding.ClientUi.press;
import static io.github.velbetra.rewinding.ClientUi.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import io.github.velbetra.rewinding.client.ClientRewindingState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J12: the two-key shortcut, set in the quick panel and kept in the client prefs. */
class ShortcutTest {
    /**
     * The client prefs file under the game directory, the same path for every test in the run.
     */
    private static final Path PREFS = MC.gameDirectory.toPath().resolve("config/rewinding-client.json");
    private static final int CTRL = GLFW.GLFW_KEY_LEFT_CONTROL;
    private static final int R = GLFW.GLFW_KEY_R;

    /**
     * Resets the static chord fields and removes the file, so a binding from one test can neither
     * fire nor load in the next.
     */
    @AfterEach
    void unbind() throws Exception {
        Files.deleteIfExists(PREFS);
        ClientRewindingState.chordKeyA = -1;
        ClientRewindingState.chordKeyB = -1;
        ClientRewindingState.chordAction = null;
    }

    private static void hold(boolean down) {
        for (int key : new int[] {CTRL, R}) {
            if (down) MC.pressKey(key); else MC.releaseKey(key);
        }
    }

    @Test
    void setChordIsSavedAndFiresItsActionOnceOnlyInGame() throws Exception {
        try (TestGame game = new TestGame()) {
            openPanel(game);
            // Each click moves the action on a step, from Instant Undo through World States and
            // Quick panel to Record now, the action saved below.
            MC.click("Shortcut: Instant Undo");
            MC.click("Shortcut: World States");
            MC.click("Shortcut: Quick panel");
            MC.click("Set shortcut");
            // Apply cannot be clicked before two keys are captured, so click returns false.
            assertFalse(MC.click("Apply"));
            press(CTRL, R);
            assertTrue(shown().contains("centered LEFT_CONTROL + R"));
            MC.click("Apply");
            assertTrue(shown().contains("centered Shortcut: LEFT_CONTROL + R"));
            // Apply wrote both key codes and the action's enum name to the prefs file.
            var prefs = JsonParser.parseString(Files.readString(PREFS)).getAsJsonObject();
            assertEquals(CTRL, prefs.get("chordKeyA").getAsInt());
            assertEquals(R, prefs.get("chordKeyB").getAsInt());
            assertEquals("RECORD_NOW", prefs.get("chordAction").getAsString());

            // Held with the panel open, the chord does nothing; Escape then closes the screen and
            // the chat is still empty.
            hold(true);
            game.tick(2);
            hold(false);
            game.tick(1);
            press(GLFW.GLFW_KEY_ESCAPE);
            assertNull(MC.gui.screen());
            assertEquals(List.of(), MC.player.chat);
            hold(true);
            game.tick(3);
            hold(false);
            // Three ticks held in game give exactly one save line, so the chord fires once per
            // hold, not once a tick.
            assertEquals(List.of("Saved 25 chunks (25 new blobs, 0 reused)"), MC.player.chat);
        }
    }

    @Test
    void captureRestartsOnAThirdKeyAndEscCancelsIt() {
        try (TestGame game = new TestGame()) {
            openPanel(game);
            MC.click("Set shortcut");
            // The repeated A is not taken as a second key, so the pair captured is A + B.
            press(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_B);
            assertTrue(shown().contains("centered A + B"));
            // A third key restarts capture with C as the first key, and Apply goes inactive until
            // a second key arrives.
            press(GLFW.GLFW_KEY_C);
            assertTrue(shown().containsAll(List.of("centered C + ?", "button [Apply] inactive")));
            // Escape cancels capture, leaving key A at -1 and no prefs file written.
            press(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(shown().containsAll(List.of("button [Set shortcut]", "centered No shortcut bound")));
            assertEquals(-1, ClientRewindingState.chordKeyA);
            assertFalse(Files.exists(PREFS));
        }
    }

    @Test
    void prefsWithAnUnknownActionOrNegativeKeysLoadUnbound() throws Exception {
        Files.createDirectories(PREFS.getParent());
        // An unknown action name loads as a null action even though key B still loads as R.
        Files.writeString(PREFS, "{\"chordKeyA\": 341, \"chordKeyB\": 82, \"chordAction\": \"DANCE\"}");
        ClientRewindingState.load();
        assertEquals(R, ClientRewindingState.chordKeyB);
        assertNull(ClientRewindingState.chordAction);
        // A negative key A loads as -1 even with a known action.
        Files.writeString(PREFS, "{\"chordKeyA\": -7, \"chordKeyB\": 82, \"chordAction\": \"RECORD_NOW\"}");
        ClientRewindingState.load();
        assertEquals(-1, ClientRewindingState.chordKeyA);
        try (TestGame game = new TestGame()) {
            // With key A unbound after the second load, the panel reports no shortcut.
            openPanel(game);
            assertTrue(shown().contains("centered No shortcut bound"));
        }
    }
}
