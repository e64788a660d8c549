// Stand-in for Minecraft's AbstractWidget: a labelled box on a screen that can be clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Position and size are fixed once built; only the label can change.
 */
public abstract class AbstractWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** An active widget takes the click (and the focus); an inactive one ignores it. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // There is no bounds or button check, so any click reaching an active widget runs onClick
        // and returns true, whereas Minecraft's widget also requires the mouse to be over it.
        if (!active) {
            return false;
        }
        onClick();
        return true;
    }

    protected void onClick() {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** "x,y [label]" plus " inactive" when not active. */
    protected String describe() {
        return x + "," + y + " [" + message.getString() + "]" + (active ? "" : " inactive");
    }
}
