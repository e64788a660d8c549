/*
 * Exercises Instant Undo end to end and the ring buffer on its own. The world tests place blocks,
 * send InstantUndo as the client would and tick, then check the blocks and the chat and overlay
 * reports. Progress is checked mid-run as well as at the end, since the replay is spread over
 * ticks. The buffer test drives append and the two pop methods directly, with a cursor that each
 * successful pop fills.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.client.network.ClientNetworkHandlers.trySend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.core.BlockChangeCursor;
import io.github.velbetra.rewinding.core.BlockChangeRingBuffer;
import io.github.velbetra.rewinding.network.RewindingPayloads.InstantUndo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J3 Instant Undo, and what its replay rests on: the ring buffer, skips, deferral and lift. */
class InstantUndoTest {

    /**
     * Reads the block type at a position in the test level, for comparison with Blocks constants.
     */
    private static Block at(TestGame game, int x, int y, int z) {
        return game.level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /**
     * Returns the newest chat line; throws if the chat is empty.
     */
    private static String lastChat() {
        List<String> chat = TestGame.CLIENT.player.chat;
        return chat.get(chat.size() - 1);
    }

    @Test
    void undoRevertsTheWindowsChangesNewestFirstOverTicks() {
        try (TestGame game = new TestGame()) {
            game.level.setBlock(new BlockPos(0, 4, 8), Blocks.DIRT.defaultBlockState(), 3);
            // 25 ticks put the dirt placement outside the 20-tick window, so the undo must leave
            // it in place.
            game.tick(25); // the dirt falls out of the 20-tick window
            for (int x = 0; x < 29; x++) game.level.setBlock(new BlockPos(x, 4, 3), Blocks.STONE.defaultBlockState(), 3);
            // 29 stones plus glass over the first one make 30 recorded changes, with x=0 changed
            // twice.
            game.level.setBlock(new BlockPos(0, 4, 3), Blocks.GLASS.defaultBlockState(), 3);
            trySend(new InstantUndo());
            // After 20 ticks, 20 of 30 changes are applied newest first: the glass back to stone,
            // then the stones from x=28 down to x=10. So x=28 is air while x=1 is still stone.
            game.tick(20);
            assertEquals(List.of("Rewinding 30 changes..."), TestGame.CLIENT.player.chat);
            assertEquals(List.of("Rewinding: 20 of 30 applied"), TestGame.CLIENT.player.overlay);
            assertEquals(Blocks.AIR, at(game, 28, 4, 3));
            assertEquals(Blocks.STONE, at(game, 1, 4, 3));
            // Ten more ticks finish the remaining 10 changes, and the done line reports all 30
            // with nothing skipped.
            game.tick(10);
            assertEquals("Rewind done: 30 applied, 0 conflicts skipped, 0 unloaded skipped, 0 lifted", lastChat());
            // Newest first: glass back to stone, then stone back to air.
            for (int x = 0; x < 29; x++) assertEquals(Blocks.AIR, at(game, x, 4, 3));
            assertEquals(Blocks.DIRT, at(game, 0, 4, 8));
        }
    }

    @Test
    void ringBufferDropsOldestOnOverflowAndPopsOnlyWithinTheHorizon() {
        // Capacity 4 with six appends drops the entries for ticks 1 and 2, leaving ticks 3 to 6.
        // The last argument is the packed position.
        BlockChangeRingBuffer buffer = new BlockChangeRingBuffer(4);
        for (int t = 1; t <= 6; t++) buffer.append(t, 0, 1, t);
        assertEquals(4, buffer.size());
        assertEquals(3, buffer.oldestTick());
        BlockChangeCursor c = new BlockChangeCursor();
        // popNewestIf with horizon 5 takes ticks 6 and 5 but refuses 4, so the horizon is
        // inclusive and the refused entry stays.
        assertTrue(buffer.popNewestIf(5, c));
        assertEquals(6, c.packedPos);
        assertTrue(buffer.popNewestIf(5, c));
        assertFalse(buffer.popNewestIf(5, c));
        // popNewest has no horizon: it takes tick 4, then 3, then reports the buffer empty.
        assertTrue(buffer.popNewest(c));
        assertEquals(4, c.tick);
        assertTrue(buffer.popNewest(c));
        assertFalse(buffer.popNewest(c));
    }

    @Test
    void changesOverwrittenSinceOrInUnmadeChunksAreSkipped() {
        try (TestGame game = new TestGame()) {
            game.level.setBlock(new BlockPos(2, 4, 2), Blocks.STONE.defaultBlockState(), 3);
            game.level.setBlock(new BlockPos(3, 4, 2), Blocks.STONE.defaultBlockState(), 3);
            // With recording off for the dirt, the log still holds stone as the after state at
            // (3,4,2). Finding dirt there makes that entry a conflict, so it is skipped.
            game.state().log().setRecordingEnabled(false);
            game.level.setBlock(new BlockPos(3, 4, 2), Blocks.DIRT.defaultBlockState(), 3);
            game.state().log().setRecordingEnabled(true);
            // A change recorded directly at (500,4,500) falls in chunk 31,31 (500 >> 4). That
            // chunk is not loaded, so the undo skips it without generating the chunk.
            game.state().log().record(game.level, new BlockPos(500, 4, 500),
                    Blocks.AIR.defaultBlockState(), Blocks.STONE.defaultBlockState());
            trySend(new InstantUndo());
            game.tick(5);
            // Of three entries only the stone at (2,4,2) is reverted: one applied, one conflict,
            // one unloaded.
            assertEquals("Rewind done: 1 applied, 1 conflicts skipped, 1 unloaded skipped, 0 lifted", lastChat());
            assertEquals(Blocks.AIR, at(game, 2, 4, 2));
            assertEquals(Blocks.DIRT, at(game, 3, 4, 2));
            assertNull(game.level.getChunkSource().getChunkNow(31, 31));
        }
    }

    @Test
    void playerInACellToFillDefersItAndIsLiftedAfter60Ticks() {
        try (TestGame game = new TestGame()) {
            // Clearing (0,3,0) is the only recorded change. With the player standing in that cell,
            // refilling it is deferred.
            game.level.setBlock(new BlockPos(0, 3, 0), Blocks.AIR.defaultBlockState(), 3);
            game.player.teleportTo(0.5, 3, 0.5);
            trySend(new InstantUndo());
            // For 60 ticks the cell stays air and the player stays at y 3. On the 61st the block
            // is filled and the player is lifted to y 4, the top of the restored block.
            game.tick(60);
            assertEquals(Blocks.AIR, at(game, 0, 3, 0));
            assertEquals(3, game.player.getY());
            game.tick(1);
            assertEquals(Blocks.GRASS_BLOCK, at(game, 0, 3, 0));
            assertEquals(4, game.player.getY());
            assertEquals("Rewind done: 1 applied, 0 conflicts skipped, 0 unloaded skipped, 1 lifted", lastChat());
        }
    }
}
