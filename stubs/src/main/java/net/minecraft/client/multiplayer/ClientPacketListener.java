// Stand-in for Minecraft's ClientPacketListener: the client's connection while in a world; holds nothing.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
