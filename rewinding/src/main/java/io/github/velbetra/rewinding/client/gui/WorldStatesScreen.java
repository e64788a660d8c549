/*
 * Lists the saved rewind points held in ClientRewindingState.manifests and lets the player
 * restore, delete or preview the selected one, each by sending a payload. Button states follow the
 * list selection: SaveEntryList.setSelected calls onSelectionChanged, which enables the buttons
 * and disarms the two-click delete. refreshEntries rebuilds the rows from the shared manifest list
 * while keeping the selection by id. Thumbnails come from ThumbnailCache; rows and the preview
 * request a missing image once per hash, and the preview overlay swallows the next click or key to
 * close.
 */
package io.github.velbetra.rewinding.client.gui;

import io.github.velbetra.rewinding.client.ClientRewindingState;
import io.github.velbetra.rewinding.client.network.ClientNetworkHandlers;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/**
 * The World States browser: a scrollable list of rewind points with per-item thumbnails,
 * restore/delete, and a preview overlay.
 */
public class WorldStatesScreen extends Screen {
    /**
     * Wall times are formatted in the machine's default time zone, so the same save shows
     * different clock times on differently configured systems.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private SaveEntryList list;
    private Button restoreButton;
    private Button deleteButton;
    private Button previewButton;

    /**
     * Non-null means the full-screen preview is open and intercepts all clicks and keys.
     */
    private String previewHash;
    /** Two-click guard for the destructive Delete: the first click arms it, the second applies. */
    private boolean deleteArmed;

    /** Guards the one-shot fetch of the saves list, sent on the first init of this screen. */
    private boolean requestedList;

    public WorldStatesScreen() {
        super(Component.translatable("rewinding.gui.browser.title"));
    }

    @Override
    protected void init() {
        // The list spans y 30 to height - 30 with 26-pixel rows, leaving the bottom strip for the
        // buttons at height - 26.
        list = new SaveEntryList(minecraft, width, height - 60, 30);
        addRenderableWidget(list);

        final int y = height - 26;
        // Three 100-wide buttons with 5-pixel gaps centered on width / 2: they cover -155..-55,
        // -50..50 and 55..155 relative to the center.
        restoreButton = addRenderableWidget(Button.builder(
                Component.translatable("rewinding.gui.browser.restore"), b -> restoreSelected())
                .bounds(width / 2 - 155, y, 100, 20).build());
        deleteButton = addRenderableWidget(Button.builder(
                Component.translatable("rewinding.gui.browser.delete"), b -> deleteSelected())
                .bounds(width / 2 - 50, y, 100, 20).build());
        previewButton = addRenderableWidget(Button.builder(
                Component.translatable("rewinding.gui.browser.preview"), b -> previewSelected())
                .bounds(width / 2 + 55, y, 100, 20).build());

        // Runs after the buttons exist so onSelectionChanged can set their state.
        refreshEntries();

        if (!requestedList) {
            requestedList = true;
            ClientNetworkHandlers.trySend(new RewindingPayloads.RequestManifestList());
        }
    }

    /** Rebuilds the list entries from the client cache, keeping the current selection if possible. */
    public void refreshEntries() {
        // Matched by id, not by Entry object, because every Entry is recreated; if that id is
        // gone, reselect stays null and the selection clears.
        String selectedId = list.getSelected() == null ? null : list.getSelected().summary().id();
        list.clear();
        SaveEntryList.Entry reselect = null;
        for (RewindingPayloads.ManifestSummary summary : ClientRewindingState.manifests) {
            SaveEntryList.Entry entry = list.addSummary(summary);
            if (summary.id().equals(selectedId)) {
                reselect = entry;
            }
        }
        list.setSelected(reselect);
        // setSelected already ran this; either call disarms a pending delete, so any refresh
        // cancels an armed Delete.
        onSelectionChanged();
    }

    private void onSelectionChanged() {
        if (restoreButton == null) {
            return; // buttons not created yet
        }
        SaveEntryList.Entry selected = list.getSelected();
        restoreButton.active = selected != null;
        deleteButton.active = selected != null;
        // An empty image hash means the point has no thumbnail, so there is nothing to preview.
        previewButton.active = selected != null && !selected.summary().imageHash().isEmpty();
        // Any selection change disarms a pending delete.
        if (deleteArmed) {
            deleteArmed = false;
            deleteButton.setMessage(Component.translatable("rewinding.gui.browser.delete"));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);

        if (previewHash != null) {
            graphics.fill(0, 0, width, height, 0xD0000000);
            ThumbnailCache.Loaded tex = ThumbnailCache.get(previewHash);
            if (tex != null) {
                // Square fit: on an 854x480 screen size is 440, drawn at (207, 20); the whole
                // texture is stretched into that square whatever its aspect ratio.
                final int size = Math.min(width, height) - 40;
                final int x = (width - size) / 2;
                final int y = (height - size) / 2;
                graphics.blit(RenderPipelines.GUI_TEXTURED, tex.id(), x, y,
                        0f, 0f, tex.width(), tex.height(), size, size, tex.width(), tex.height());
            } else {
                graphics.centeredText(font, Component.translatable("rewinding.gui.browser.preview_loading"),
                        width / 2, height / 2, 0xFFA0A0A0);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (previewHash != null) {
            previewHash = null; // click anywhere closes the overlay
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (previewHash != null) {
            // Any key, Esc included, only closes the overlay, so Esc does not close the browser
            // while previewing.
            previewHash = null;
            return true;
        }
        return super.keyPressed(event);
    }

    private void restoreSelected() {
        SaveEntryList.Entry selected = list.getSelected();
        if (selected == null) {
            return;
        }
        String id = selected.summary().id();
        // Close the screen first, then ask the server to restore.
        Minecraft.getInstance().setScreenAndShow(null);
        ClientNetworkHandlers.trySend(new RewindingPayloads.RestoreManifest(id));
    }

    private void deleteSelected() {
        SaveEntryList.Entry selected = list.getSelected();
        if (selected == null) {
            return;
        }
        // The first click only arms; since any selection change disarms, the second click always
        // deletes the same entry that armed it.
        if (!deleteArmed) {
            deleteArmed = true;
            deleteButton.setMessage(Component.translatable("rewinding.gui.browser.delete_confirm"));
            return;
        }
        deleteArmed = false;
        deleteButton.setMessage(Component.translatable("rewinding.gui.browser.delete"));
        // Nothing is removed locally; the row stays until refreshEntries runs on an updated
        // manifest list.
        ClientNetworkHandlers.trySend(new RewindingPayloads.DeleteManifest(selected.summary().id()));
    }

    private void previewSelected() {
        SaveEntryList.Entry selected = list.getSelected();
        if (selected == null || selected.summary().imageHash().isEmpty()) {
            return;
        }
        previewHash = selected.summary().imageHash();
        // The && order means alreadyRequested, which marks the hash, runs only for images not yet
        // loaded; the shared mark keeps the preview and the row from requesting the same hash
        // twice.
        if (ThumbnailCache.get(previewHash) == null && !ThumbnailCache.alreadyRequested(previewHash)) {
            ClientNetworkHandlers.trySend(new RewindingPayloads.RequestThumbnail(previewHash));
        }
    }

    /** One row per rewind point: thumbnail + name + metadata line. */
    public class SaveEntryList extends ObjectSelectionList<SaveEntryList.Entry> {
        SaveEntryList(Minecraft minecraft, int width, int height, int y0) {
            // Each row is 26 pixels tall, room for the 24-pixel thumbnail and the two text lines
            // at y + 2 and y + 13.
            super(minecraft, width, height, y0, 26);
        }

        Entry addSummary(RewindingPayloads.ManifestSummary summary) {
            Entry entry = new Entry(summary);
            addEntry(entry);
            return entry;
        }

        void clear() {
            clearEntries();
        }

        @Override
        public void setSelected(Entry entry) {
            // Overridden so every selection path, row clicks and refreshEntries alike, updates the
            // buttons.
            super.setSelected(entry);
            onSelectionChanged();
        }

        public class Entry extends ObjectSelectionList.Entry<Entry> {
            private final RewindingPayloads.ManifestSummary summary;

            Entry(RewindingPayloads.ManifestSummary summary) {
                this.summary = summary;
            }

            RewindingPayloads.ManifestSummary summary() {
                return summary;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                    boolean hovered, float partialTick) {
                final int x = getContentX();
                final int y = getContentY();

                // Thumbnail (request it lazily the first time this row is seen).
                if (!summary.imageHash().isEmpty()) {
                    ThumbnailCache.Loaded tex = ThumbnailCache.get(summary.imageHash());
                    // Requested when the row is drawn; a failed decode leaves tex null, and with
                    // the hash already marked it is not requested again until ThumbnailCache.reset
                    // clears the set.
                    if (tex == null && !ThumbnailCache.alreadyRequested(summary.imageHash())) {
                        ClientNetworkHandlers.trySend(new RewindingPayloads.RequestThumbnail(summary.imageHash()));
                    }
                    if (tex != null) {
                        graphics.blit(RenderPipelines.GUI_TEXTURED, tex.id(), x, y,
                                0f, 0f, tex.width(), tex.height(), 24, 24, tex.width(), tex.height());
                    }
                }

                // wallTimeEpochMs is read as milliseconds since the epoch.
                String time = TIME_FORMAT.format(Instant.ofEpochMilli(summary.wallTimeEpochMs()));
                graphics.text(font, summary.name() + "  (" + time + ")", x + 28, y + 2, 0xFFFFFFFF);
                graphics.text(font, "[" + summary.trigger() + "] [" + summary.scope() + "]",
                        x + 28, y + 13, 0xFFA0A0A0);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
                // Selecting through the list's override keeps the buttons in sync; returning true
                // consumes the click.
                SaveEntryList.this.setSelected(this);
                return true;
            }

            @Override
            public Component getNarration() {
                // Narration reads only the name, not the time or the trigger and scope tags.
                return Component.literal(summary.name());
            }
        }
    }
}
