package io.github.velbetra.rewinding.save;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velbetra.rewinding.Rewinding;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Captures and re-applies the restorable player state stored in a snapshot
 * (position, dimension, health/hunger, inventory, effects).
 *
 * <ul>
 *   <li>{@code inventory} and {@code effects} serialize to/from a list tag
 *       through {@code TagValueOutput}/{@code TagValueInput} using
 *       {@code ItemStackWithSlot.CODEC} and {@code MobEffectInstance.CODEC}.</li>
 * </ul>
 *
 * <p>NBT is stored as SNBT text inside the manifest JSON.
 */
public final class PlayerStateCodec {

    private PlayerStateCodec() {}

    /**
     * Snapshot the restorable state of {@code player}. The returned state holds
     * no reference back into live game objects.
     */
    public static SnapshotManifest.PlayerState capture(ServerPlayer player) {
        SnapshotManifest.PlayerState state = new SnapshotManifest.PlayerState();
        state.uuid = player.getUUID().toString();
        // Name and UUID are stored here but apply() never reads them.
        state.name = player.getGameProfile().name();
        state.x = player.getX();
        state.y = player.getY();
        state.z = player.getZ();
        // The dimension is recorded only; apply() teleports into whichever level the caller
        // passes.
        state.dimension = player.level().dimension().identifier().toString();
        state.health = player.getHealth();
        state.food = player.getFoodData().getFoodLevel();

        TagValueOutput invOut = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, player.level().registryAccess());
        player.getInventory().save(invOut.list("Items", ItemStackWithSlot.CODEC));
        // The SNBT is a whole compound with an "Items" list, which apply() reads by the same key.
        state.inventorySnbt = invOut.buildResult().toString();

        TagValueOutput fxOut = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, player.level().registryAccess());
        ValueOutput.TypedOutputList<net.minecraft.world.effect.MobEffectInstance> fxList =
                fxOut.list("Effects", net.minecraft.world.effect.MobEffectInstance.CODEC);
        for (net.minecraft.world.effect.MobEffectInstance effect : player.getActiveEffects()) {
            fxList.add(effect);
        }
        state.effectsSnbt = fxOut.buildResult().toString();
        return state;
    }

    /**
     * Re-apply a snapshot's player state onto {@code player} in {@code level}.
     */
    public static void apply(ServerLevel level, ServerPlayer player, SnapshotManifest.PlayerState state) {
        // Position and level, keeping the player's current rotation.
        player.teleportTo(level, state.x, state.y, state.z, Set.of(),
                player.getYRot(), player.getXRot(), false);

        // Health and food are set before SNBT parsing, so they apply even if the inventory or
        // effects fail.
        player.setHealth(state.health);
        player.getFoodData().setFoodLevel(state.food);

        try {
            if (state.inventorySnbt != null) {
                CompoundTag invTag = TagParser.parseCompoundFully(state.inventorySnbt);
                ValueInput invIn = TagValueInput.create(
                        ProblemReporter.DISCARDING, level.registryAccess(), invTag);
                // Loading from an empty list still replaces the inventory contents.
                player.getInventory().load(invIn.listOrEmpty("Items", ItemStackWithSlot.CODEC));
            }
            if (state.effectsSnbt != null) {
                CompoundTag fxTag = TagParser.parseCompoundFully(state.effectsSnbt);
                ValueInput fxIn = TagValueInput.create(
                        ProblemReporter.DISCARDING, level.registryAccess(), fxTag);
                // Existing effects are cleared only once the effects SNBT has parsed; a parse
                // failure leaves them as they were.
                player.removeAllEffects();
                for (net.minecraft.world.effect.MobEffectInstance effect
                        : fxIn.listOrEmpty("Effects", net.minecraft.world.effect.MobEffectInstance.CODEC)) {
                    player.addEffect(effect);
                }
            }
        } catch (CommandSyntaxException e) {
            Rewinding.LOGGER.error("[rewinding] failed to restore player state NBT", e);
        }
    }
}
