// Stand-in for Minecraft's EditBox: a one-line text field; typed characters go to its end, Backspace removes the last.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * There is no cursor or length limit: characters only append and Backspace only removes the last
 * one, unlike Minecraft's EditBox. The font is ignored.
 */
public class EditBox extends AbstractWidget {
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_BACKSPACE || !active) {
            return false;
        }
        value = value.isEmpty() ? value : value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (active) {
            value += c;
        }
        return active;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.note("editbox " + describe() + " \"" + value + "\"");
    }
}
