/*
 * Drives the World States browser as a player would, through the shared test client. Snapshots are
 * saved straight through the state's snapshot service, then the browser is opened by its key or by
 * the panel button. Each test checks the rendered screen lines and the payloads the client sent.
 * The tests cover the listing, its refresh while open, the thumbnail preview, restore, and the
 * two-step delete. Each test runs inside its own TestGame so the world and the queued packets are
 * thrown away afterwards.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.ClientUi.MC;
import static io.github.velbetra.rewinding.ClientUi.openPanel;
import static io.github.velbetra.rewinding.ClientUi.press;
import static io.github.velbetra.rewinding.ClientUi.sent;
import static io.github.velbetra.rewinding.ClientUi.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.client.gui.WorldStatesScreen;
import io.github.velbetra.rewinding.network.RewindingPayloads;
import io.github.velbetra.rewinding.save.SnapshotManifest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J5 browser, J6 preview, J7 restore and J8 delete, as a player clicks them. */
class WorldStatesTest {

    /**
     * Lets tests make both kinds of snapshot; either way only the manifest is kept, as that is
     * what the browser lists.
     */
    private static SnapshotManifest save(TestGame game, String name, String trigger, boolean region) throws Exception {
        var snapshots = game.state().snapshots();
        return (region ? snapshots.saveRegion(game.level, name, trigger, game.player, 1)
                : snapshots.saveFull(game.server, game.level, name, trigger)).manifest();
    }

    /**
     * The click only queues work; one tick runs a server tick and then a client tick, so a request
     * from the click can be handled and answered before the asserts.
     */
    private static void openBrowser(TestGame game) {
        openPanel(game);
        MC.click("Open World States");
        game.tick(1);
    }

    /**
     * Row labels are the rendered lines tagged "text "; substring(5) drops that tag, e.g. "text
     * alpha  (...)" becomes "alpha  (...)".
     */
    private static List<String> rowTexts() {
        return shown().stream().filter(l -> l.startsWith("text ")).map(l -> l.substring(5)).toList();
    }

    @Test
    void browserKeyListsEverySnapshotAndOneRecordedWhileOpen() throws Exception {
        try (TestGame game = new TestGame()) {
            SnapshotManifest alpha = save(game, "alpha", "manual", false);
            SnapshotManifest steve = save(game, "steve", "pre_death", true);
            // The client is static and shared by every test in the JVM, so the binding is reset in
            // finally even if the press fails.
            MC.bindKey("key.rewinding.open_browser", GLFW.GLFW_KEY_O);
            try {
                press(GLFW.GLFW_KEY_O);
                game.tick(2);
            } finally {
                MC.bindKey("key.rewinding.open_browser", GLFW.GLFW_KEY_UNKNOWN);
            }
            // Row times use the system zone, so the expected strings are built with the same
            // pattern rather than fixed.
            DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
            // Each snapshot gives two rows, its name with its time and then its trigger and kind
            // tags; alpha comes before steve in save order.
            assertEquals(List.of("alpha  (" + time.format(Instant.ofEpochMilli(alpha.wallTimeEpochMs)) + ")",
                    "[manual] [full]",
                    "steve  (" + time.format(Instant.ofEpochMilli(steve.wallTimeEpochMs)) + ")",
                    "[pre_death] [region]"), rowTexts());

            // Recording while the browser is open grows the list from 4 to 6 rows, with the new
            // snapshot's name row at index 4, after the older ones.
            ClientPlayNetworking.send(new RewindingPayloads.RecordNow());
            game.tick(1);
            assertEquals(6, rowTexts().size());
            assertTrue(rowTexts().get(4).startsWith("manual  ("));
        }
    }

    @Test
    void previewFetchesTheThumbnailOnceAndAClickOrKeyClosesIt() throws Exception {
        try (TestGame game = new TestGame()) {
            String hash = save(game, "alpha", "manual", false).imageRef;
            openBrowser(game);
            MC.click("alpha");
            MC.click("Preview");
            MC.screenLines();
            // After one render, exactly one payload has gone out: a thumbnail request carrying the
            // manifest's imageRef.
            assertEquals(List.of(new RewindingPayloads.RequestThumbnail(hash)), sent());
            game.tick(1);

            // The reply handled on that tick leaves exactly one texture loaded.
            assertEquals(1, MC.getTextureManager().textures().size());
            // The texture id uses the hash's first 16 characters; the line records the drawn size
            // and the source image's size.
            String overlay = "blit rewinding:thumb/" + hash.substring(0, 16) + " 200x200 from 5x5";
            assertTrue(shown().contains(overlay), String.join("\n", shown()));
            // While the preview is up, a click on Restore only closes the overlay; the click
            // counts as handled and the browser stays open.
            assertTrue(MC.click("Restore"));
            assertFalse(shown().contains(overlay));
            assertInstanceOf(WorldStatesScreen.class, MC.gui.screen());

            MC.click("Preview");
            assertTrue(shown().contains(overlay));
            // Any key, here A, also closes it, and no new thumbnail request is sent for the second
            // preview.
            press(GLFW.GLFW_KEY_A);
            assertFalse(shown().contains(overlay));
            assertEquals(List.of(), sent());
        }
    }

    @Test
    void restoreClosesTheBrowserAndPutsTheBlocksBack() throws Exception {
        try (TestGame game = new TestGame()) {
            save(game, "alpha", "manual", false);
            BlockPos pos = new BlockPos(2, 4, 2);
            // Stone is placed after the save, so restoring the snapshot should turn this block
            // back to air.
            game.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            openBrowser(game);
            // With no row selected, Restore does nothing and reports the click as unhandled.
            assertFalse(MC.click("Restore"));
            MC.click("alpha");
            MC.click("Restore");
            // Restore closes the browser at once, before any tick runs.
            assertNull(MC.gui.screen());
            // The restore needs ticks to finish; 80 is enough for this small world, and its first
            // chat line announces the restore.
            game.tick(80);
            assertEquals("Restoring the snapshot...", MC.player.chat.get(0));
            assertTrue(game.level.getBlockState(pos).isAir());
        }
    }

    @Test
    void deleteNeedsASecondClickThatASelectionChangeDisarms() throws Exception {
        try (TestGame game = new TestGame()) {
            save(game, "alpha", "manual", false);
            save(game, "beta", "manual", false);
            openBrowser(game);
            MC.click("alpha");
            // The first click only arms the delete, relabelling the button Confirm delete.
            MC.click("Delete");
            assertTrue(shown().contains("button [Confirm delete]"));
            // Changing the selection disarms it, and a new Delete click arms again without sending
            // anything.
            MC.click("beta");
            assertTrue(shown().contains("button [Delete]"));
            MC.click("Delete");
            assertTrue(sent().stream().noneMatch(p -> p instanceof RewindingPayloads.DeleteManifest));
            // Only the confirming click sends the delete, for beta, the row selected at that
            // moment.
            MC.click("Confirm delete");
            game.tick(1);

            assertEquals(List.of("Snapshot deleted"), MC.player.chat);
            try (Stream<Path> files = Files.list(game.root().resolve("manifests"))) {
                // Manifest files end in "-<name>.json", so only alpha's file remains.
                assertEquals(List.of(true), files.map(f -> f.toString().endsWith("-alpha.json")).toList());
            }
            // The list refreshes to alpha's two rows without reopening the browser.
            assertEquals(2, rowTexts().size());
            assertTrue(rowTexts().get(0).startsWith("alpha"));
        }
    }
}
