package io.github.velbetra.rewinding.example;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.standin.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.glfw.GLFW;

/**
 * Plays the game's part for Rewinding on the stand-in host: loads the mod, starts an integrated
 * server on a world folder (the first argument, else a new temporary one) with one player and its
 * client, opens the quick panel, records a snapshot, opens the browser, then stops.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        Path world = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("rewinding-world");
        // The game directory is a new temporary folder on every run. Only the world folder can be
        // reused, by passing it as the first argument.
        Minecraft client = new Minecraft(Files.createTempDirectory("rewinding-game"));
        StandInLoader.loadMods();

        MinecraftServer server = new MinecraftServer(world);
        server.start();
        ServerPlayer player = server.getPlayerList().join("Steve");
        server.setSingleplayerOwner(player);
        client.joinWorld(player.getUUID(), "Steve");

        // Places oak planks at x = 2, 3 and 4 (y 4, z 2), so the world has three changed blocks
        // before the snapshot is recorded.
        for (int x = 2; x <= 4; x++) {
            player.level().setBlock(new BlockPos(x, 4, 2), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        client.pressKey(GLFW.GLFW_KEY_B);
        client.releaseKey(GLFW.GLFW_KEY_B);
        // Each action is followed by two ticks of both sides, so its effect has been processed
        // before the next step or printout.
        tick(server, client, 2);
        client.printScreen();

        client.click("Record now");
        tick(server, client, 2);
        client.click("Open World States");
        tick(server, client, 2);
        client.printScreen();

        client.disconnect();
        server.getPlayerList().remove(player);
        server.stop();
        System.out.println("world folder: " + world.toAbsolutePath());
    }

    /**
     * Runs n rounds, each made of one server tick followed by one client tick.
     */
    private static void tick(MinecraftServer server, Minecraft client, int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            client.tick();
        }
    }
}
