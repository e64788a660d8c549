/*
 * Checks what starting a world sets up. A fresh world gets a config file with default values, the
 * object and manifest folders, recording switched on, and a server receiver the client can send
 * to. A hand-edited config is clamped into range when the server starts and written back that way.
 * An unparsable config loads as all defaults without a server.
 */
package io.github.velbetra.rewinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.velbetra.rewinding.config.RewindingConfig;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;

/** J1: the host loads the mod and starts a world. */
class StartTest {

    @Test
    void newWorldGetsDefaultConfigStoreAndRegisteredParts() throws Exception {
        try (TestGame game = new TestGame()) {
            Path config = game.root().resolve("config.json");
            JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            assertTrue(json.get("recordingEnabled").getAsBoolean());
            assertFalse(json.get("autoSaveEnabled").getAsBoolean());
            assertEquals(6000, json.get("autoSaveIntervalTicks").getAsInt());
            assertEquals(8, json.get("regionRadiusChunks").getAsInt());
            assertEquals(20, json.get("instantUndoWindowTicks").getAsInt());
            assertFalse(json.has("path"));
            assertTrue(Files.isDirectory(game.root().resolve("objects")));
            assertTrue(Files.isDirectory(game.root().resolve("manifests")));
            assertTrue(game.state().log().isRecordingEnabled());
            // canSend needs a client player, which the TestGame constructor joins, and a server
            // receiver for the type, so this passes only once the mod has registered its server
            // handlers.
            assertTrue(ClientPlayNetworking.canSend(RewindingPayloads.RecordNow.TYPE));
        }
    }

    @Test
    void handEditedConfigIsClampedAndMalformedOneGivesDefaults() throws Exception {
        // The world folder is made before the game so the config can be written ahead of server
        // start, forcing the load to read the hand-edited file.
        Path world = TestGame.newWorld();
        Path config = world.resolve("rewinding").resolve("config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"recordingEnabled\": false, \"autoSaveIntervalTicks\": 5,"
                + " \"regionRadiusChunks\": 99, \"instantUndoWindowTicks\": -3}");
        try (TestGame game = new TestGame(world)) {
            RewindingConfig c = game.state().config();
            // Traced: interval 5 is raised to 200, radius 99 is cut to 32, window -3 is raised to
            // 1.
            assertEquals(200, c.autoSaveIntervalTicks);
            assertEquals(32, c.regionRadiusChunks);
            assertEquals(1, c.instantUndoWindowTicks);
            // The false recordingEnabled in the file reaches the live log, not just the config
            // object.
            assertFalse(game.state().log().isRecordingEnabled());
            // The clamped values are saved back to disk, not only held in memory.
            assertTrue(Files.readString(config).contains("\"regionRadiusChunks\": 32"));
        }
        // The game is closed by now, so the broken file is loaded directly with no server
        // involved.
        Files.writeString(config, "{ not json");
        RewindingConfig fallback = RewindingConfig.load(config);
        assertEquals(6000, fallback.autoSaveIntervalTicks);
        assertTrue(fallback.recordingEnabled);
    }
}
