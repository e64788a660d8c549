// Stand-in for Minecraft's ServerLevel: finds players in a box; sounds, level events and neighbour updates are only noted.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(chunks);
    /** One line per levelEvent, playSound and updateNeighborsAt call. */
    public final List<String> notes = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void tick() {
        // Only the game time advances; Minecraft also ticks entities and chunks here.
        gameTime++;
    }

    /** Players in this level whose position lies in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        // Only players are searched, by position, where Minecraft tests every entity's bounding
        // box against the box.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() == this && type.isInstance(p) && box.contains(p.getX(), p.getY(), p.getZ())) found.add(type.cast(p));
        }
        return found;
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        notes.add("levelEvent " + type + " " + pos + " " + data);
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        notes.add("playSound " + sound.location() + " " + pos);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        notes.add("updateNeighborsAt " + pos);
    }
}
