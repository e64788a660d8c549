// Stand-in for Minecraft's ChatFormatting: only the colour Rewinding uses.
package net.minecraft;

public enum ChatFormatting {
    RED
}
