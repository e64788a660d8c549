package io.github.velbetra.rewinding.save;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velbetra.rewinding.Rewinding;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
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
 *
 * Captures rewindable player state into a {@link SnapshotManifest.PlayerState}
 * and applies it back: health, hunger, XP, position, selected slot, main
 * inventory, equipped slots, status effects and game mode. Items and effects
 * are NBT-encoded via vanilla's {@link ItemStack#CODEC} and
 * {@link MobEffectInstance#CODEC}.
 */
public final class PlayerStateCodec {

    /** Equipment slots persisted, keyed by slot name. */
    private static final EquipmentSlot[] RESTORED_EQUIPMENT_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
        EquipmentSlot.OFFHAND
    };

    private PlayerStateCodec() {}

    /**
     * Snapshot the restorable state of {@code player}. The returned state holds
     * no reference back into live game objects.
     */
    /** Snapshots {@code player}'s rewindable state into a fresh
     * {@link SnapshotManifest.PlayerState}. Returns a populated record; never null. */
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
        state.experienceLevel = player.experienceLevel;
        state.totalExperience = player.totalExperience;
        state.experienceProgress = player.experienceProgress;
        // The mode is stored by name, which apply resolves again through GameType.byName.
        state.gameMode = player.gameMode().getName();
        state.selectedSlot = player.getInventory().getSelectedSlot();
        TagValueOutput invOut = TagValueOutput.createWithContext(
            ProblemReporter.DISCARDING,
            player.level().registryAccess()
        );
        // The inventory is wrapped in an "Items" list so apply can read it back under the same
        // key.
        player.getInventory().save(invOut.list("Items", ItemStackWithSlot.CODEC));
        // The SNBT is a whole compound with an "Items" list, which apply() reads by the same key.
        state.inventorySnbt = invOut.buildResult().toString();

        // Encode each rewindable equipment slot via vanilla's
        // ItemStack.CODEC and stash the bundle as a single SNBT string.
        // Empty stacks skip the write, then decode falls back to ItemStack.EMPTY.
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, player.level().registryAccess());
        CompoundTag equipment = new CompoundTag();
        for (EquipmentSlot slot : RESTORED_EQUIPMENT_SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                // Keys are the slot names, which apply reads back with the same
                // RESTORED_EQUIPMENT_SLOTS order.
                equipment.store(slot.getName(), ItemStack.CODEC, ops, stack);
            }
        }
        state.equipmentSnbt = equipment.toString();

        // Status effects
        TagValueOutput fxOut = TagValueOutput.createWithContext(
            ProblemReporter.DISCARDING,
            player.level().registryAccess()
        );
        ValueOutput.TypedOutputList<MobEffectInstance> fxList =
            fxOut.list("Effects", MobEffectInstance.CODEC);
        for (MobEffectInstance effect : player.getActiveEffects()) {
            fxList.add(effect);
        }
        // The "Effects" list is added to fxOut and then serialized as SNBT text.
        state.effectsSnbt = fxOut.buildResult().toString();

        return state;
    }

    /**
     * Re-apply a snapshot's player state onto {@code player} in {@code level}.
     */
    /** Applies {@code state} onto {@code player}. Position is teleported
     * within {@code level}; the other components are applied on the player
     * itself. The SNBT and boxed fields are skipped when null. */
    public static void apply(ServerLevel level, ServerPlayer player, SnapshotManifest.PlayerState state) {
        // An empty relative-flags set makes x/y/z absolute. The current rotation is kept.
        // Position and level, keeping the player's current rotation.
        player.teleportTo(
            level,
            state.x, state.y, state.z,
            Set.of(),
            player.getYRot(), player.getXRot(),
            false
        );
        // Food is set before SNBT parsing, so it applies even if the inventory or
        // effects fail.
        player.getFoodData().setFoodLevel(state.food);
        // A parse failure in one SNBT field skips all the later SNBT fields inside this try. XP,
        // game mode and slot are still applied after the catch.
        try {
            if (state.inventorySnbt != null) {
                CompoundTag invTag = TagParser.parseCompoundFully(state.inventorySnbt);
                ValueInput invIn = TagValueInput.create(
                    ProblemReporter.DISCARDING,
                    level.registryAccess(),
                    invTag
                );
                // Loading from an empty list still replaces the inventory contents.
                player.getInventory().load(invIn.listOrEmpty("Items", ItemStackWithSlot.CODEC));
            }
            // Equipped slots
            if (state.equipmentSnbt != null) {
                CompoundTag equipment = TagParser.parseCompoundFully(state.equipmentSnbt);
                RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, level.registryAccess());
                for (EquipmentSlot slot : RESTORED_EQUIPMENT_SLOTS) {
                    // A slot missing from the tag means nothing was equipped there.
                    ItemStack stack = equipment.read(slot.getName(), ItemStack.CODEC, ops).orElse(ItemStack.EMPTY);
                    player.setItemSlot(slot, stack);
                }
            }
            // Status effects: clear the current ones, then add the saved ones.
            if (state.effectsSnbt != null) {
                CompoundTag fxTag = TagParser.parseCompoundFully(state.effectsSnbt);
                ValueInput fxIn = TagValueInput.create(
                    ProblemReporter.DISCARDING,
                    level.registryAccess(),
                    fxTag
                );
                // Effects are cleared only when effectsSnbt is present. A null field leaves the
                // current effects untouched.
                // Existing effects are cleared only once the effects SNBT has parsed; a parse
                // failure leaves them as they were.
                player.removeAllEffects();
                for (MobEffectInstance effect : fxIn.listOrEmpty("Effects", MobEffectInstance.CODEC)) {
                    player.addEffect(effect);
                }
            }
        } catch (CommandSyntaxException e) {
            // Unparseable SNBT is logged; the remaining fields are still applied.
            Rewinding.LOGGER.error("[rewinding] failed to restore player state NBT", e);
        }
        // Health comes after equipment and effects, which can change the max it is clamped to.
        player.setHealth(state.health);
        // XP. Only resend the XP packet when the snapshot actually restored
        // those fields, so snapshots without XP don't push values to the client.
        if (state.experienceLevel != null) player.experienceLevel = state.experienceLevel;
        if (state.totalExperience != null) player.totalExperience = state.totalExperience;
        if (state.experienceProgress != null) {
            // Progress is clamped to 0..1, the range of the fraction toward the next level.
            player.experienceProgress = Math.clamp(state.experienceProgress, 0f, 1f);
        }
        if (state.experienceLevel != null || state.totalExperience != null || state.experienceProgress != null) {
            player.connection.send(new ClientboundSetExperiencePacket(
                player.experienceProgress, player.totalExperience, player.experienceLevel
            ));
        }
        // Game mode
        if (state.gameMode != null) {
            // An unknown mode name falls back to GameType.DEFAULT_MODE rather than failing.
            player.setGameMode(GameType.byName(state.gameMode, GameType.DEFAULT_MODE));
        }
        // Hotbar position. Set the inventory's selected slot and
        // send ClientboundSetHeldSlotPacket so the client HUD updates.
        if (state.selectedSlot != null) {
            // The saved slot is clamped to the hotbar range, so an out-of-range value on disk
            // cannot select a non-hotbar slot.
            int clamped = Math.clamp(state.selectedSlot, 0, Inventory.getSelectionSize() - 1);
            player.getInventory().setSelectedSlot(clamped);
            player.connection.send(new ClientboundSetHeldSlotPacket(clamped));
        }
        // Push the inventory + equipment changes to the client.
        player.inventoryMenu.broadcastChanges();
    }
}
