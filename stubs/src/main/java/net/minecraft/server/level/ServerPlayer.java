// Stand-in for Minecraft's ServerPlayer: connection, game mode and teleporting between levels.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getGameProfile().name());
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        boolean changed = mode != gameMode;
        gameMode = mode;
        return changed;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot, boolean resetCamera) {
        // Only fields change; no packet goes to the connection, unlike Minecraft, which tells the
        // client.
        this.level = level;
        teleportTo(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }
}
