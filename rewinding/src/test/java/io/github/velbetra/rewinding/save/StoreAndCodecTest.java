/*
 * Tests the save layer's parts directly, without the UI. It checks the object store's
 * content-based dedup and its hash validation. It checks that the manifest scan tolerates bad
 * files, that chunk blobs are version-checked, and how snapshot names are cleaned. Most tests work
 * in a JUnit temp folder; only the codec test needs a running TestGame to supply a real chunk.
 */
package io.github.velbetra.rewinding.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The save layer's rules and error paths: dedup and hash checks, malformed manifests, blob version, names. */
class StoreAndCodecTest {
    /**
     * JUnit gives each test a fresh, empty folder.
     */
    @TempDir
    Path dir;

    /**
     * A single-key tag, so equal strings give equal content and so equal hashes.
     */
    private static CompoundTag tag(String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("s", value);
        return tag;
    }

    @Test
    void objectStoreDedupsByContentAndRejectsInvalidHashes() throws IOException {
        ObjectStore store = new ObjectStore(dir);
        // Putting the same content twice is reported as not new and yields the same hash;
        // different content yields a different hash.
        ObjectStore.PutResult first = store.put(tag("a"));
        ObjectStore.PutResult again = store.put(tag("a"));
        assertTrue(first.wasNew());
        assertFalse(again.wasNew());
        assertEquals(first.hash(), again.hash());
        assertNotEquals(first.hash(), store.put(tag("b")).hash());
        assertEquals("a", store.get(first.hash()).getString("s").orElseThrow());
        String h = first.hash();
        // "./ab/<hash>" leads to the stored blob, but is no hash.
        for (String bad : Arrays.asList("./" + h.substring(0, 2) + "/" + h, h.toUpperCase(), h.substring(1), null)) {
            assertFalse(store.contains(bad));
            assertThrows(IOException.class, () -> store.get(bad));
        }
    }

    @Test
    void scanSkipsMalformedManifests() throws IOException {
        // Of the four files, only good.json survives the scan; broken JSON, a missing id and a
        // literal null are skipped instead of failing it.
        Files.writeString(dir.resolve("good.json"), "{\"id\": \"a\", \"chunks\": []}");
        Files.writeString(dir.resolve("broken.json"), "{ not json");
        Files.writeString(dir.resolve("no-id.json"), "{\"chunks\": []}");
        Files.writeString(dir.resolve("null.json"), "null");
        ManifestIndex index = ManifestIndex.scan(dir);
        assertEquals(List.of("a"), index.all().stream().map(m -> m.id).toList());
        // A manifest written without a name reads back as "unnamed".
        assertEquals("unnamed", index.find("a").name);
    }

    @Test
    void chunkBlobsReadBackAtVersion1Only() throws IOException {
        try (TestGame game = new TestGame()) {
            // Round trip on chunk 0,0: in the first section, position 0,3,0 reads back as a grass
            // block.
            CompoundTag blob = ChunkSnapshotCodec.write(game.level, game.level.getChunk(0, 0));
            assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(),
                    ChunkSnapshotCodec.read(blob).sectionsByY().get(0).get(0, 3, 0));
            // Changing only the version field to 2 makes read throw, so version 1 is the only one
            // accepted.
            blob.putInt("v", 2);
            assertThrows(IOException.class, () -> ChunkSnapshotCodec.read(blob));
        }
    }

    @Test
    void namesAreSanitisedIntoShortFileSafeFragments() {
        // Traced: letters are lowercased, and the apostrophe, both spaces and # each become "-",
        // giving "steve-s-base--1". "../etc" maps each of its three leading characters to "-". An
        // empty name falls back to "manual", and 40 characters are cut to 32.
        assertEquals("steve-s-base--1", SnapshotService.sanitizeName("Steve's Base #1"));
        assertEquals("---etc", SnapshotService.sanitizeName("../etc"));
        assertEquals("manual", SnapshotService.sanitizeName(""));
        assertEquals("x".repeat(32), SnapshotService.sanitizeName("X".repeat(40)));
    }
}
