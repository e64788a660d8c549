// Stand-in for Minecraft's MinecraftServer: an overworld and a nether on a world folder, ticked by the caller.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Thread thread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private NameAndId owner;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public void start() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        // Only SERVER_STARTED fires; with Fabric a real server fires SERVER_STARTING first.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tickServer() {
        ServerPlayNetworking.runQueued(this);
        levels.values().forEach(ServerLevel::tick);
        // No START_SERVER_TICK fires here, unlike Fabric, which fires it before the levels tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        // Nothing is saved and SERVER_STOPPED never fires, unlike a real Fabric server.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return player.equals(owner);
    }

    public void setSingleplayerOwner(ServerPlayer player) {
        owner = player.nameAndId();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }
}
