// Stand-in for Minecraft's ObjectSelectionList: rows of equal height with one selected row, scrolled by whole pixels.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int ROW_WIDTH = 220;
    private static final int TOP_PADDING = 4;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private int scroll;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        layout();
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
        scroll = 0;
    }

    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    /** Scrolls just enough for the entry's whole row to be in view. */
    public void scrollTo(E entry) {
        int top = TOP_PADDING + entries.indexOf(entry) * itemHeight;
        scroll = Math.max(Math.min(scroll, top), top + itemHeight - getHeight());
        layout();
    }

    private void layout() {
        for (int i = 0; i < entries.size(); i++) {
            Entry<?> entry = entries.get(i);
            // Row width is fixed at 220 here, whereas Minecraft's list takes it from
            // getRowWidth(), which subclasses may override.
            entry.contentX = getX() + (getWidth() - ROW_WIDTH) / 2 + 2;
            entry.contentY = rowTop(i);
        }
    }

    private int rowTop(int i) {
        return getY() + TOP_PADDING + i * itemHeight - scroll;
    }

    private boolean visible(int i) {
        return rowTop(i) >= getY() && rowTop(i) + itemHeight <= getY() + getHeight();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        int i = Math.floorDiv((int) event.y() - getY() - TOP_PADDING + scroll, itemHeight);
        return i >= 0 && i < entries.size() && visible(i) && entries.get(i).mouseClicked(event, doubled);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.note("list " + getX() + "," + getY() + " " + getWidth() + "x" + getHeight() + ", " + entries.size() + " rows");
        for (int i = 0; i < entries.size(); i++) {
            // Only rows lying wholly inside the list are drawn in this stub, while Minecraft also
            // draws partly scrolled rows, clipped to the list.
            if (visible(i)) {
                graphics.note("row " + i + (entries.get(i) == selected ? " selected" : ""));
                // hovered is always false in this stub, while Minecraft passes whether the mouse
                // is over the row.
                entries.get(i).extractContent(graphics, mouseX, mouseY, false, partialTick);
            }
        }
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int contentX;
        private int contentY;

        public int getContentX() {
            return contentX;
        }

        public int getContentY() {
            return contentY;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
            return false;
        }

        public abstract Component getNarration();
    }
}
