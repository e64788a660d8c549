/*
 * Sends RecordNow, RestoreManifest and DeleteManifest as the client would and checks the results.
 * These are the chat lines, the manifest index, the manifest and blob files under the game root,
 * thumbnails, and the client's manifest list. The helpers read the chat, list the index and count
 * files by suffix in a folder tree.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.client.network.ClientNetworkHandlers.trySend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.client.ClientRewindingState;
import io.github.velbetra.rewinding.network.RewindingPayloads.DeleteManifest;
import io.github.velbetra.rewinding.network.RewindingPayloads.RecordNow;
import io.github.velbetra.rewinding.network.RewindingPayloads.RestoreManifest;
import io.github.velbetra.rewinding.save.SnapshotManifest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J4 Record Now, J7 restore and J8 delete, sent as the client sends them. */
class SnapshotTest {

    private static List<String> chat() {
        return TestGame.CLIENT.player.chat;
    }

    private static List<SnapshotManifest> manifests(TestGame game) {
        return game.state().snapshots().manifestIndex().all();
    }

    /**
     * Counts every file at any depth under dir whose path ends with suffix; the try block closes
     * the stream.
     */
    private static long count(Path dir, String suffix) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> f.toString().endsWith(suffix)).count();
        }
    }

    @Test
    void recordNowWritesDedupedBlobsManifestsAndThumbnails() throws Exception {
        try (TestGame game = new TestGame()) {
            trySend(new RecordNow());
            // Two full saves in one tick: the second finds all 25 chunk blobs already stored and
            // reuses them.
            trySend(new RecordNow());
            game.tick(1);
            game.state().config().regionScope = true;
            // Region scope with radius 1 saves the 3x3 chunks around chunk 0,0, so 9 chunks, all
            // reused.
            game.state().config().regionRadiusChunks = 1;
            trySend(new RecordNow());
            game.tick(1);
            assertEquals(List.of("Saved 25 chunks (25 new blobs, 0 reused)", "Saved 25 chunks (0 new blobs, 25 reused)",
                    "Saved 9 chunks (0 new blobs, 9 reused)"), chat());
            assertEquals(3, ClientRewindingState.manifests.size());
            assertEquals(3, count(game.root().resolve("manifests"), ".json"));
            // The two identical full saves leave one 5x5 thumbnail between them.
            assertEquals(25 + 2, count(game.root().resolve("objects"), ".nbt")); // blobs, a 5x5 and a 3x3 thumbnail
            SnapshotManifest region = manifests(game).get(2);
            assertEquals("region", region.scope);
            // Chunks -1 to 1 span blocks -16 to 31: chunk -1 starts at block -16 and chunk 1 ends
            // at block 31.
            assertEquals(-16, region.regionBounds.x1);
            assertEquals(31, region.regionBounds.z2);
            assertTrue(region.chunks.stream().allMatch(c -> Math.abs(c.x) <= 1 && Math.abs(c.z) <= 1));
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(
                    game.state().snapshots().getThumbnailBytes(region.imageRef)));
            // The thumbnail has one pixel per chunk, 3 by 3 for the 3x3 region.
            assertEquals(3, png.getWidth());
            assertEquals(3, png.getHeight());
        }
    }

    @Test
    void restoreSavesTheCurrentStateThenBringsBackBlocksAndChestItems() {
        try (TestGame game = new TestGame()) {
            // The test uses a chest, an air cell where stone will be placed, and a grass block at
            // y 3 that will be dug.
            BlockPos chest = new BlockPos(4, 4, 4), placed = new BlockPos(5, 4, 4), dug = new BlockPos(6, 3, 4);
            game.level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            ListTag items = new ListTag();
            items.add(new StringTag("diamond"));
            // Giving the chest an Items list means the restore must bring back block entity data
            // as well as block states.
            game.level.getBlockEntity(chest).data.put("Items", items);
            trySend(new RecordNow());
            game.tick(1);
            String id = ClientRewindingState.manifests.get(0).id();
            game.level.setBlock(placed, Blocks.STONE.defaultBlockState(), 3);
            game.level.setBlock(dug, Blocks.AIR.defaultBlockState(), 3);
            game.level.getBlockEntity(chest).data.remove("Items");
            trySend(new RestoreManifest(id));
            game.tick(3);
            assertEquals(List.of("Restoring the snapshot...",
                    "Rewind done: 2 applied, 0 conflicts skipped, 0 unloaded skipped, 0 lifted"), chat().subList(1, 3));
            assertTrue(game.level.getBlockState(placed).isAir());
            assertEquals(Blocks.GRASS_BLOCK, game.level.getBlockState(dug).getBlock());
            assertEquals(items.toString(), String.valueOf(game.level.getBlockEntity(chest).data.get("Items")));
            // The auto_before_restore snapshot holds the world as it was before: restoring it brings the stone back.
            SnapshotManifest before = manifests(game).get(1);
            assertEquals("auto_before_restore", before.trigger);
            assertEquals(25, before.chunks.size());
            trySend(new RestoreManifest(before.id));
            game.tick(3);
            // Restoring that snapshot undoes the first restore, bringing back the stone placed
            // after the manual save.
            assertEquals(Blocks.STONE, game.level.getBlockState(placed).getBlock());
        }
    }

    @Test
    void deleteRemovesTheManifestFileAndEntryOnce() {
        try (TestGame game = new TestGame()) {
            trySend(new RecordNow());
            trySend(new RecordNow());
            game.tick(1);
            String id = ClientRewindingState.manifests.get(0).id();
            Path file = game.state().snapshots().manifestIndex().find(id).filePath;
            assertTrue(Files.exists(file));
            trySend(new DeleteManifest(id));
            // The first id is deleted twice in one tick.
            trySend(new DeleteManifest(id));
            game.tick(1);
            assertEquals(List.of("Snapshot deleted", "No such snapshot to delete"), chat().subList(2, 4));
            assertFalse(Files.exists(file));
            assertEquals(1, manifests(game).size());
            assertEquals(1, ClientRewindingState.manifests.size());
            // The one manifest left on the server and in the client list is the other save.
            assertFalse(ClientRewindingState.manifests.get(0).id().equals(id));
        }
    }
}
