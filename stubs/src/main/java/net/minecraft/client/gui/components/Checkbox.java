// Stand-in for Minecraft's Checkbox: a box and its label; a click toggles it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    private Checkbox(int x, int y, int width, Component message, boolean selected) {
        super(x, y, width, 17, message);
        this.selected = selected;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    protected void onClick() {
        selected = !selected;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.note("checkbox " + (selected ? "(x) " : "( ) ") + describe());
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Checkbox build() {
            // The width is 21 plus the label at six pixels per character, e.g. "Save" gives 21 +
            // 24 = 45, and the height is fixed at 17.
            return new Checkbox(x, y, 21 + font.width(message.getString()), message, selected);
        }
    }
}
