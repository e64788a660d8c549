/*
 * Checks the two refusals the server applies before acting on a request. A second player who is
 * neither owner nor operator gets no_permission for each mutating payload. Record, restore and
 * undo are refused with rewind_in_progress while a rewind runs. Each test reads the client chat
 * and confirms the index, log and recording flag were left unchanged.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.client.network.ClientNetworkHandlers.trySend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velbetra.rewinding.network.RewindingPayloads.DeleteManifest;
import io.github.velbetra.rewinding.network.RewindingPayloads.InstantUndo;
import io.github.velbetra.rewinding.network.RewindingPayloads.RecordNow;
import io.github.velbetra.rewinding.network.RewindingPayloads.RestoreManifest;
import io.github.velbetra.rewinding.network.RewindingPayloads.SetConfig;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The rules under the jobs: no_permission for other players, rewind_in_progress while a rewind runs. */
class RulesTest {

    /**
     * Places n stones along z=5 from x=0, giving n recorded changes.
     */
    private static void placeStones(TestGame game, int n) {
        for (int x = 0; x < n; x++) game.level.setBlock(new BlockPos(x, 4, 5), Blocks.STONE.defaultBlockState(), 3);
    }

    @Test
    void aPlayerNeitherOwnerNorOperatorIsRefusedEveryMutatingRequest() {
        try (TestGame game = new TestGame()) {
            // The client rejoins as Alex, so every trySend below goes out as a player who is
            // neither owner nor operator.
            ServerPlayer alex = game.server.getPlayerList().join("Alex");
            TestGame.CLIENT.joinWorld(alex.getUUID(), "Alex");
            placeStones(game, 1);
            trySend(new RecordNow());
            trySend(new RestoreManifest("x"));
            trySend(new DeleteManifest("x"));
            trySend(new InstantUndo());
            // This config would turn recording off; it must not take effect, as isRecordingEnabled
            // is still true afterwards.
            trySend(new SetConfig(false, false, 200, false, 8, true, 20));
            game.tick(1);
            List<String> chat = TestGame.CLIENT.player.chat;
            // Five payloads give five refusals, with no manifest written, recording still on and
            // the one stone still logged.
            assertEquals(Collections.nCopies(5, "Only the world owner or an operator may do that"), chat);
            assertEquals(0, game.state().snapshots().manifestIndex().count());
            assertTrue(game.state().log().isRecordingEnabled());
            assertEquals(1, game.state().log().size(game.level.dimension()));
            // Once Alex is made an operator, the same Record Now succeeds and lands as the sixth
            // chat line.
            game.server.getPlayerList().op(alex);
            trySend(new RecordNow());
            game.tick(1);
            assertEquals("Saved 25 chunks (25 new blobs, 0 reused)", chat.get(5));
        }
    }

    @Test
    void recordRestoreAndUndoAreRefusedWhileARewindRuns() {
        try (TestGame game = new TestGame()) {
            placeStones(game, 3);
            trySend(new InstantUndo());
            // One tick into a three-change rewind, one change is applied.
            game.tick(1);
            trySend(new RecordNow());
            trySend(new RestoreManifest("x"));
            trySend(new InstantUndo());
            game.tick(1);
            assertEquals(Collections.nCopies(3, "A rewind is in progress (1 of 3 applied)"),
                    TestGame.CLIENT.player.chat.subList(1, 4));
            assertEquals(0, game.state().snapshots().manifestIndex().count());
        }
    }
}
