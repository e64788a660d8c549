/*
 * Checks that a setBlock in the overworld adds one entry to that dimension's ring buffer, holding
 * the packed position, the before and after state ids and the level's game time. It also checks
 * that nothing is added for an unchanged state, while recording is off, or between beginReplay and
 * endReplay.
 */
package io.github.velbetra.rewinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velbetra.rewinding.core.BlockChangeCursor;
import io.github.velbetra.rewinding.core.BlockChangeLog;
import io.github.velbetra.rewinding.core.BlockChangeRingBuffer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J2: block changes in a server level reach the log through the mixin on LevelChunk.setBlockState. */
class RecordingTest {

    @Test
    void setBlockIsRecordedUnlessRecordingIsOffOrARewindReplays() {
        try (TestGame game = new TestGame()) {
            // Five ticks advance the game time before the change, and the entry's tick must match
            // the level's time.
            game.tick(5);
            BlockPos pos = new BlockPos(3, 4, 3);
            game.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            BlockChangeLog log = game.state().log();
            BlockChangeRingBuffer buffer = log.bufferFor(Level.OVERWORLD);
            assertEquals(1, buffer.size());
            assertEquals(0, log.size(Level.NETHER));
            BlockChangeCursor c = new BlockChangeCursor();
            // popNewest removes the entry, leaving the buffer empty for the checks that follow.
            buffer.popNewest(c);
            assertEquals(pos.asLong(), c.packedPos);
            assertEquals(Block.getId(Blocks.AIR.defaultBlockState()), c.before);
            assertEquals(Block.getId(Blocks.STONE.defaultBlockState()), c.after);
            assertEquals(game.level.getGameTime(), c.tick);

            // Setting the same state again changes nothing and records nothing.
            game.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            // The buffer was emptied by the pop above, so size 0 shows the repeated set added
            // nothing.
            assertEquals(0, buffer.size());

            log.setRecordingEnabled(false);
            game.level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
            log.setRecordingEnabled(true);
            // In replay mode the setBlock below must not be logged, so a rewind's own writes never
            // become new changes.
            log.beginReplay();
            game.level.setBlock(pos, Blocks.GLASS.defaultBlockState(), 3);
            log.endReplay();
            assertEquals(0, buffer.size());
        }
    }
}
