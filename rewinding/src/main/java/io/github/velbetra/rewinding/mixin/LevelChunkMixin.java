/*
 * Hooks the end of LevelChunk.setBlockState and forwards each real server-side block change, with
 * its previous and new state, to the block-change log held by the server's RewindingState.
 */
package io.github.velbetra.rewinding.mixin;

import io.github.velbetra.rewinding.RewindingState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The server-side block-change choke point: world mutations funnel through
 * {@code LevelChunk#setBlockState}. Client levels are skipped.
 * Replay writes are dropped separately by BlockChangeLog.beginReplay/endReplay.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void rewinding$recordChange(BlockPos pos, BlockState newState, int flags,
            CallbackInfoReturnable<BlockState> cir) {
        // The return value is the state that was replaced; null or the very same state means
        // nothing changed.
        BlockState old = cir.getReturnValue();
        if (old == null || old == newState) {
            return;
        }
        // Cast through Object because the mixin class is not a LevelChunk at compile time.
        Level level = ((LevelChunk) (Object) this).getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Null when no state exists for this server, in which case nothing is recorded.
        RewindingState state = RewindingState.get(serverLevel.getServer());
        if (state != null) {
            state.log().record(serverLevel, pos.immutable(), old, newState);
        }
    }
}
