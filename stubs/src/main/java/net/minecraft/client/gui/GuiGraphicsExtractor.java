// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is drawn; each call is recorded as a line of text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
        lines.add(String.format("fill %d,%d %d,%d #%08X", x0, y0, x1, y1, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        // The font and the colour are dropped; only the position and the text are recorded.
        lines.add("text " + x + "," + y + " " + text);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        lines.add("centered " + x + "," + y + " " + text.getString());
    }

    /** Draws a srcWidth x srcHeight region at (u, v) of a texWidth x texHeight texture as width x height at x, y. */
    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int srcWidth, int srcHeight,
            int width, int height, int texWidth, int texHeight) {
        lines.add("blit " + texture + " " + x + "," + y + " " + width + "x" + height
                + " from " + texWidth + "x" + texHeight);
    }

    /** A line drawn by a stand-in widget. */
    public void note(String line) {
        lines.add(line);
    }

    public List<String> lines() {
        return lines;
    }
}
