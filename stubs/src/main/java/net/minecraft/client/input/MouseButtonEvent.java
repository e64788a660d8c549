// Stand-in for Minecraft's MouseButtonEvent: a click at a screen position.
package net.minecraft.client.input;

/**
 * No button here; Minecraft's MouseButtonEvent also says which button.
 */
public record MouseButtonEvent(double x, double y) {
}
