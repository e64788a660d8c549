package io.github.velbetra.rewinding;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.standin.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Plays the host's part for the tests: one client and the mod loaded once per JVM (as the game
 * does), then a fresh server on its own world folder, with the client's player as its owner.
 */
public final class TestGame implements AutoCloseable {
    /**
     * There is one client per JVM, so every test shares its static state.
     */
    public static final Minecraft CLIENT;

    static {
        try {
            CLIENT = new Minecraft(Files.createTempDirectory("rewinding-game"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The mods load once, after the client exists.
        StandInLoader.loadMods();
    }

    public final Path world;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final ServerLevel level;

    public TestGame() {
        this(newWorld());
    }

    /** Starts a server on {@code world}, joins "Steve" as the single-player owner and connects the client. */
    public TestGame(Path world) {
        this.world = world;
        server = new MinecraftServer(world);
        server.start();
        player = server.getPlayerList().join("Steve");
        // Steve is the single-player owner; any other player needs operator rights to change
        // anything.
        server.setSingleplayerOwner(player);
        level = player.level();
        // The client connects only after the server has started and the owner is set.
        CLIENT.joinWorld(player.getUUID(), "Steve");
    }

    public static Path newWorld() {
        try {
            return Files.createTempDirectory("rewinding-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path root() {
        return world.resolve("rewinding");
    }

    public RewindingState state() {
        return RewindingState.get(server);
    }

    /** Runs {@code n} server ticks, each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            CLIENT.tick();
        }
    }

    @Override
    public void close() {
        CLIENT.disconnect();
        // The players are copied to an array first, because remove changes the list being
        // iterated.
        for (ServerPlayer p : server.getPlayerList().getPlayers().toArray(ServerPlayer[]::new)) {
            server.getPlayerList().remove(p);
        }
        // The server stops only after every player has been removed.
        server.stop();
        // Packets still on their way belong to this game only.
        PayloadTypeRegistry.serverboundPlay().receive(uuid -> true, (uuid, payload) -> {});
        PayloadTypeRegistry.clientboundPlay().receive(uuid -> true, (uuid, payload) -> {});
    }
}
