// Stand-in for Minecraft's KeyEvent: a key press sent to a screen.
package net.minecraft.client.input;

/**
 * Only the key; Minecraft's KeyEvent also carries scancode and modifiers.
 */
public record KeyEvent(int key) {
}
