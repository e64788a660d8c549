/*
 * Drives the auto-save and pre-death snapshot paths through a TestGame. Each test ticks the server
 * and changes world or player state, then reads back the manifests the snapshot store indexed,
 * picking them out by their trigger string. The restore test sends a RestoreManifest as the client
 * does. It then checks that every polled player field comes back, undoing the edits made after the
 * poll.
 */
package io.github.velbetra.rewinding;

import static io.github.velbetra.rewinding.client.network.ClientNetworkHandlers.trySend;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velbetra.rewinding.network.RewindingPayloads.InstantUndo;
import io.github.velbetra.rewinding.network.RewindingPayloads.RestoreManifest;
import io.github.velbetra.rewinding.save.SnapshotManifest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J10 auto-save and J11 pre-death capture, with the restore of the player state it holds (J7). */
class AutoSaveAndDeathTest {

    /**
     * Returns the indexed manifests whose trigger equals the given string, in index order. The
     * list is empty when none match, so a size of zero means no snapshot of that kind was written.
     */
    private static List<SnapshotManifest> withTrigger(TestGame game, String trigger) {
        return game.state().snapshots().manifestIndex().all().stream().filter(m -> m.trigger.equals(trigger)).toList();
    }

    @Test
    void autoSaveComesAfter200CountedTicksAndWaitsOutARewind() {
        try (TestGame game = new TestGame()) {
            game.state().config().autoSaveEnabled = true;
            game.state().config().autoSaveIntervalTicks = 200;
            // 199 ticks leave the 200-tick interval one tick short, so no auto snapshot may exist
            // yet.
            game.tick(199);
            assertEquals(0, withTrigger(game, "auto").size());
            // Five stone placements give the undo five changes to replay, keeping a rewind running
            // across the next ticks.
            for (int x = 0; x < 5; x++) game.level.setBlock(new BlockPos(x, 4, 5), Blocks.STONE.defaultBlockState(), 3);
            trySend(new InstantUndo());
            game.tick(4); // the rewind runs one change a tick
            // The tick count is past 200 here, but with the rewind still running no auto snapshot
            // may appear.
            assertEquals(0, withTrigger(game, "auto").size());
            // The fifth tick ends the five-change rewind, and exactly one auto snapshot is
            // expected right after it.
            game.tick(1);
            List<SnapshotManifest> autos = withTrigger(game, "auto");
            assertEquals(1, autos.size());
            assertEquals("minecraft:overworld", autos.get(0).dimension);
            // The auto snapshot covers the overworld and 25 chunks, the same chunk count the
            // Record Now tests report.
            assertEquals(25, autos.get(0).chunks.size());
        }
    }

    @Test
    void deathSavesTheLastPolledStateWhichRestoreBringsBack() {
        try (TestGame game = new TestGame()) {
            ServerPlayer p = game.player;
            p.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
            p.getInventory().setSelectedSlot(2);
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET, 1));
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 1));
            p.experienceLevel = 5;
            p.getFoodData().setFoodLevel(15);
            p.setHealth(18);
            // Every field below is changed after this poll. A restore that returns the earlier
            // values therefore shows the manifest holds the polled state, not the state at death.
            game.tick(100); // polled here
            p.teleportTo(8.5, 4, 8.5);
            p.getInventory().setItem(4, ItemStack.EMPTY);
            p.getInventory().setSelectedSlot(0);
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            p.removeAllEffects();
            p.experienceLevel = 0;
            p.getFoodData().setFoodLevel(3);
            p.setGameMode(GameType.CREATIVE);
            // Damage of 100 kills the player at 18 health. The pre_death manifest must exist as
            // soon as hurt returns, since no tick runs before it is read.
            p.hurt(new DamageSource("generic"), 100f);
            SnapshotManifest m = withTrigger(game, "pre_death").get(0);
            assertEquals("steve", m.name);
            assertEquals("region", m.scope);
            assertEquals(18f, m.playerState.health);
            // Health 18 and x 0.5 are the polled values, not the teleported 8.5 position.
            assertEquals(0.5, m.playerState.x);

            trySend(new RestoreManifest(m.id));
            // One tick is enough for the restore to put back position, vitals, game mode, selected
            // slot, inventory, armour and effect.
            game.tick(1);
            assertEquals(0.5, p.getX());
            assertEquals(18f, p.getHealth());
            assertEquals(15, p.getFoodData().getFoodLevel());
            assertEquals(5, p.experienceLevel);
            // Creative, set after the poll, is undone back to the survival mode held at the poll.
            assertEquals(GameType.SURVIVAL, p.gameMode());
            assertEquals(2, p.getInventory().getSelectedSlot());
            assertEquals(Items.DIAMOND, p.getInventory().getItem(4).getItem());
            assertEquals(3, p.getInventory().getItem(4).getCount());
            assertEquals(Items.DIAMOND_HELMET, p.getItemBySlot(EquipmentSlot.HEAD).getItem());
            // removeAllEffects cleared every effect after the poll, so an effect present here came
            // from the restore.
            assertEquals(MobEffects.SPEED, p.getActiveEffects().iterator().next().getEffect());
        }
    }

    @Test
    void aDeathAfterRespawnBeforeThePollSavesThisLifeNotTheEarlierOne() {
        try (TestGame game = new TestGame()) {
            game.player.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
            game.tick(100); // polled here
            // This first death is captured from the poll taken at tick 100.
            game.player.hurt(new DamageSource("generic"), 100f);
            ServerPlayer respawned = game.server.getPlayerList().respawn(game.player);
            respawned.getInventory().setItem(4, new ItemStack(Items.APPLE, 1));
            // The respawned player dies with no tick in between, so no new poll has run for this
            // life.
            respawned.hurt(new DamageSource("generic"), 100f);
            List<SnapshotManifest> deaths = withTrigger(game, "pre_death");
            assertEquals(2, deaths.size());
            // Exactly one of the two manifests holds the apple. The second death is therefore
            // saved from the current life, not from the earlier poll of the old player.
            assertEquals(1, deaths.stream().filter(m -> m.playerState.inventorySnbt.contains("apple")).count());
        }
    }
}
