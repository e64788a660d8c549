// Stand-in for Minecraft's PlayerList: online players and operators; join and respawn place a player on the ground at x 0.5, z 0.5.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<NameAndId> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The chunks within 2 of spawn are made with flat ground (stone y 0-2, grass y 3) written straight into the sections. */
    public ServerPlayer join(String name) {
        // Every player joins the overworld at a fixed spawn, unlike Minecraft, which uses saved
        // player data and the world spawn.
        ServerLevel level = server.overworld();
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) != null) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                PalettedContainer<BlockState> states = chunk.getSections()[-chunk.getMinSectionY()].getStates();
                for (int i = 0; i < 1024; i++) {
                    states.getAndSet(i & 15, i >> 8, i >> 4 & 15, (i >> 8 < 3 ? Blocks.STONE : Blocks.GRASS_BLOCK).defaultBlockState());
                }
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(level, new GameProfile(id, name));
        placeAtSpawn(level, player);
        players.add(player);
        return player;
    }

    /** A fresh player with the dead one's profile takes its place at spawn, with no disconnect. */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, dead.getGameProfile());
        placeAtSpawn(level, player);
        players.set(players.indexOf(dead), player);
        return player;
    }

    /** Stands the player on the ground at x 0.5, z 0.5. */
    private static void placeAtSpawn(ServerLevel level, ServerPlayer player) {
        player.teleportTo(0.5, level.getChunk(0, 0).getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0) + 1, 0.5);
    }

    /** Fires DISCONNECT while the player is still listed, then removes it. */
    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
    }

    public void op(ServerPlayer player) {
        ops.add(player.nameAndId());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
