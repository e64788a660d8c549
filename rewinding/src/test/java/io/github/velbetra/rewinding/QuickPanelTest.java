/*
 * Drives the quick panel as a player would through ClientUi. The server config is set, the panel
 * opened, widgets clicked or typed into and Apply pressed. The tests then check the written
 * config.json, the log's recording flag, the redrawn panel and the feedback messages.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.ClientUi.MC;
import static io.github.velbetra.rewinding.ClientUi.openPanel;
import static io.github.velbetra.rewinding.ClientUi.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.velbetra.rewinding.client.ClientRewindingState;
import io.github.velbetra.rewinding.config.RewindingConfig;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J9 settings and J4 Record Now, through the quick panel. */
class QuickPanelTest {

    @Test
    void panelShowsServerSettingsAndApplyClampsSavesAndEchoesThem() throws Exception {
        try (TestGame game = new TestGame()) {
            RewindingConfig config = game.state().config();
            // These server-side values must be what the panel shows once it opens.
            config.autoSaveIntervalTicks = 1200;
            config.instantUndoWindowTicks = 40;
            openPanel(game);
            assertTrue(shown().containsAll(List.of("editbox [Auto-save interval (ticks)] \"1200\"",
                    "editbox [Instant Undo window (ticks)] \"40\"", "checkbox (x) [Record block changes]")));

            // Record block changes starts checked, so this click turns recording off, while the
            // next click turns Auto-save on.
            MC.click("Record block changes");
            MC.click("Auto-save");
            // 99 is over the range and is expected to be clamped to 32. The empty interval field
            // keeps the current 1200, and 100 is saved as given.
            MC.typeInto("Region radius (chunks)", "99");
            MC.typeInto("Auto-save interval (ticks)", "");
            MC.typeInto("Instant Undo window (ticks)", "100");
            MC.click("Apply");
            game.tick(1);

            JsonObject saved = JsonParser.parseString(Files.readString(game.root().resolve("config.json"))).getAsJsonObject();
            assertEquals(32, saved.get("regionRadiusChunks").getAsInt());
            assertEquals(1200, saved.get("autoSaveIntervalTicks").getAsInt());
            assertEquals(100, saved.get("instantUndoWindowTicks").getAsInt());
            assertTrue(saved.get("autoSaveEnabled").getAsBoolean());
            // Turning recording off reaches the log itself, not only the file.
            assertFalse(game.state().log().isRecordingEnabled());
            // The panel redraws with the clamped and kept values, so it shows what the server
            // accepted.
            assertTrue(shown().containsAll(List.of("editbox [Region radius (chunks)] \"32\"",
                    "editbox [Auto-save interval (ticks)] \"1200\"", "checkbox ( ) [Record block changes]",
                    "checkbox (x) [Auto-save]")));
            assertEquals(List.of("Rewinding settings applied"), MC.player.overlay);
        }
    }

    @Test
    void recordNowReportsInChatAndRefreshesTheList() {
        try (TestGame game = new TestGame()) {
            openPanel(game);
            // The list starts empty and holds one manual entry after a single tick, so Record now
            // refreshes it without reopening the panel.
            assertEquals(List.of(), ClientRewindingState.manifests);
            MC.click("Record now");
            game.tick(1);
            assertEquals(List.of("Saved 25 chunks (25 new blobs, 0 reused)"), MC.player.chat);
            assertEquals(1, game.state().snapshots().manifestIndex().count());
            assertEquals("manual", ClientRewindingState.manifests.get(0).name());
        }
    }
}
