// Stand-in for Minecraft's Packet: a marker for what a connection is asked to send.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
