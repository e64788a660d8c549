/*
 * Shows a small centered panel that edits the rewinding config and binds a two-key shortcut, in
 * one of two views chosen by listeningForChord. Each normal init reads ClientRewindingState.config
 * into checkboxes and text fields and remembers that snapshot in builtFrom; Apply parses the
 * fields and sends them together as one SetConfig, while refreshFromServer rebuilds the widgets
 * once the shared config no longer equals the snapshot. Set shortcut switches to a capture view
 * where keyPressed collects two distinct key codes, and its Apply writes them with the chosen
 * action into ClientRewindingState and saves. Every switch between views goes through
 * rebuildWidgets, which re-runs init, so init must pick the view from the flag.
 */
package io.github.velbetra.rewinding.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.velbetra.rewinding.client.ClientRewindingState;
import io.github.velbetra.rewinding.client.network.ClientNetworkHandlers;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The lightweight quick panel: a few config toggles plus buttons to open the browser or record
 * immediately. Changes are applied with the <b>Apply</b> button (sent as
 * {@link RewindingPayloads.SetConfig}) rather than on every keystroke.
 */
public class QuickPanelScreen extends Screen {
    /**
     * Fixed panel size in GUI pixels; left and top are derived from it in init so the box is
     * centered.
     */
    private static final int WIDTH = 230;
    private static final int HEIGHT = 224;

    /**
     * Top-left corner of the panel, recomputed on every init so a resize re-centers it; all widget
     * and text positions are offsets from it.
     */
    private int left;
    private int top;

    private Checkbox recordingBox;
    private Checkbox autoSaveBox;
    private EditBox autoSaveIntervalBox;
    private Checkbox regionScopeBox;
    private EditBox regionRadiusBox;
    private Checkbox preDeathBox;
    private EditBox instantUndoWindowBox;
    /**
     * Y at which renderShortcutSummary draws the bound keys, set at the end of the normal layout
     * and read only outside capture mode.
     */
    private int shortcutSummaryY;

    // Shortcut capture mode.
    private boolean listeningForChord;
    /**
     * -1 means no key captured yet; a chord is complete only when both are set, which is also the
     * condition for enabling the capture view's Apply button.
     */
    private int pendingChordKeyA = -1;
    private int pendingChordKeyB = -1;
    private Button applyShortcutButton;
    private Button actionButton;
    /**
     * Starts at INSTANT_UNDO unless the constructor finds a saved action.
     */
    private ClientRewindingState.ShortcutAction shortcutAction = ClientRewindingState.ShortcutAction.INSTANT_UNDO;
    /**
     * Limits the request in init to once per screen object, because init runs again on every
     * resize and every rebuildWidgets call.
     */
    private boolean requestedFreshConfig;
    /** The config snapshot this widget set was built from; a change triggers a rebuild and re-population. */
    private RewindingPayloads.ConfigState builtFrom;

    public QuickPanelScreen() {
        super(Component.translatable("rewinding.gui.panel.title"));
        // A null result means no saved action, so the INSTANT_UNDO default stays.
        ClientRewindingState.ShortcutAction bound = ClientRewindingState.shortcutActionOrNull();
        if (bound != null) {
            this.shortcutAction = bound;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the panel is open.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent dark backdrop covering only the panel area.
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, 0xC0101010);
    }

    @Override
    protected void init() {
        left = (this.width - WIDTH) / 2;
        // Clamped to at least 2 so a window shorter than the panel, say height 200, gives top 2
        // instead of (200 - 224) / 2 = -12.
        top = Math.max(2, (this.height - HEIGHT) / 2);

        if (!requestedFreshConfig) {
            requestedFreshConfig = true;
            ClientNetworkHandlers.trySend(new RewindingPayloads.RequestManifestList());
        }

        // rebuildWidgets lands here too, so while capturing only the capture view's buttons are
        // built.
        if (listeningForChord) {
            initChordCapture();
            return;
        }

        final RewindingPayloads.ConfigState c = ClientRewindingState.config;
        // Taken from the same reference the widgets are filled from, so refreshFromServer compares
        // against exactly the values shown.
        this.builtFrom = c;
        final int x = left + 10;
        int y = top + 20;
        // Rows step 18 pixels from top + 20, so the seven config rows span top + 20 to top + 128,
        // the button rows follow at top + 148, 168 and 188, and the summary text lands at top +
        // 208, inside the 224-pixel height.
        final int rowH = 18;

        recordingBox = addRenderableWidget(
                Checkbox.builder(Component.translatable("rewinding.gui.panel.recording"), font)
                        .pos(x, y).selected(c.recordingEnabled()).build());
        y += rowH;

        autoSaveBox = addRenderableWidget(
                Checkbox.builder(Component.translatable("rewinding.gui.panel.auto_save"), font)
                        .pos(x, y).selected(c.autoSaveEnabled()).build());
        y += rowH;
        autoSaveIntervalBox = addRenderableWidget(new EditBox(font, x, y, 80, 16,
                Component.translatable("rewinding.gui.panel.auto_save_interval")));
        autoSaveIntervalBox.setValue(Integer.toString(c.autoSaveIntervalTicks()));
        y += rowH;

        regionScopeBox = addRenderableWidget(
                Checkbox.builder(Component.translatable("rewinding.gui.panel.region_scope"), font)
                        .pos(x, y).selected(c.regionScope()).build());
        y += rowH;
        regionRadiusBox = addRenderableWidget(new EditBox(font, x, y, 80, 16,
                Component.translatable("rewinding.gui.panel.region_radius")));
        regionRadiusBox.setValue(Integer.toString(c.regionRadiusChunks()));
        y += rowH;

        preDeathBox = addRenderableWidget(
                Checkbox.builder(Component.translatable("rewinding.gui.panel.pre_death"), font)
                        .pos(x, y).selected(c.preDeathCaptureEnabled()).build());
        y += rowH;
        instantUndoWindowBox = addRenderableWidget(new EditBox(font, x, y, 80, 16,
                Component.translatable("rewinding.gui.panel.undo_window")));
        instantUndoWindowBox.setValue(Integer.toString(c.instantUndoWindowTicks()));
        y += rowH + 2;

        addRenderableWidget(Button.builder(Component.translatable("rewinding.gui.panel.apply"),
                btn -> applyConfig()).bounds(x, y, 100, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("rewinding.gui.panel.record_now"),
                btn -> recordNow()).bounds(x + 110, y, 100, 18).build());
        y += 20;
        addRenderableWidget(Button.builder(Component.translatable("rewinding.gui.panel.open_browser"),
                btn -> Minecraft.getInstance().setScreenAndShow(new WorldStatesScreen()))
                .bounds(x, y, 210, 18).build());
        y += 20;

        actionButton = addRenderableWidget(Button.builder(actionLabel(), btn -> cycleShortcutAction())
                .bounds(x, y, 115, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("rewinding.gui.panel.set_shortcut"),
                btn -> beginListening()).bounds(x + 120, y, 90, 18).build());
        y += 20;
        shortcutSummaryY = y;
    }

    /** Shortcut-capture view: a modal "press the keys" prompt with Apply + Cancel. */
    private void initChordCapture() {
        final int x = left + 10;
        // Placed below the prompt text drawn by renderChordCapture, whose last line is at top +
        // 95.
        int y = top + 130;
        applyShortcutButton = addRenderableWidget(Button.builder(
                Component.translatable("rewinding.gui.panel.apply"), btn -> applyChord())
                .bounds(x, y, 100, 18).build());
        // On a resize during capture the pending keys survive, so Apply comes back enabled if both
        // are already set.
        applyShortcutButton.active = pendingChordKeyA != -1 && pendingChordKeyB != -1;
        addRenderableWidget(Button.builder(Component.translatable("rewinding.gui.panel.shortcut_cancel"),
                btn -> cancelChordCapture()).bounds(x + 110, y, 100, 18).build());
    }

    private Component actionLabel() {
        // Builds a key such as rewinding.gui.panel.action.instant_undo from the enum name;
        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        return Component.translatable("rewinding.gui.panel.action."
                + shortcutAction.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Rebuilds the widgets when the client's config differs from the snapshot they were built
     * from, so their values reflect the current config. Skipped while capturing a shortcut.
     */
    public void refreshFromServer() {
        if (listeningForChord) {
            return;
        }
        // When the config equals the snapshot nothing is rebuilt, so text typed but not yet
        // applied stays in the fields.
        if (ClientRewindingState.config.equals(builtFrom)) {
            return;
        }
        rebuildWidgets();
    }

    /** Cycles which action the shortcut triggers and persists the choice (chord preserved as-is). */
    private void cycleShortcutAction() {
        ClientRewindingState.ShortcutAction[] values = ClientRewindingState.ShortcutAction.values();
        // Wraps around: with n actions the last ordinal n - 1 goes to 0, so repeated clicks visit
        // every action in declaration order.
        shortcutAction = values[(shortcutAction.ordinal() + 1) % values.length];
        // Saved immediately, independent of the config Apply; the stored keys in
        // ClientRewindingState are left as they are.
        ClientRewindingState.chordAction = shortcutAction.name();
        ClientRewindingState.save();
        // Only the label changes, so no rebuild is needed and the other fields keep any unsaved
        // text.
        actionButton.setMessage(actionLabel());
    }

    private void beginListening() {
        listeningForChord = true;
        // Clearing both keys starts each capture empty, which leaves the capture Apply disabled
        // until two keys are pressed.
        pendingChordKeyA = -1;
        pendingChordKeyB = -1;
        rebuildWidgets();
    }

    private void cancelChordCapture() {
        listeningForChord = false;
        pendingChordKeyA = -1;
        pendingChordKeyB = -1;
        // Cleared together with the flag since the normal view has no such button.
        applyShortcutButton = null;
        rebuildWidgets();
    }

    private void applyChord() {
        // Checks again even though the button is disabled until both keys are set.
        if (pendingChordKeyA == -1 || pendingChordKeyB == -1) {
            return;
        }
        // Keys and action are written together and saved once, so the saved shortcut pairs these
        // two keys with the action shown during capture.
        ClientRewindingState.chordKeyA = pendingChordKeyA;
        ClientRewindingState.chordKeyB = pendingChordKeyB;
        ClientRewindingState.chordAction = shortcutAction.name();
        ClientRewindingState.save();
        listeningForChord = false;
        pendingChordKeyA = -1;
        pendingChordKeyB = -1;
        applyShortcutButton = null;
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (listeningForChord) {
            int key = event.key();
            // Esc is handled here before super.keyPressed, so it cancels the capture instead of
            // closing; shouldCloseOnEsc also returns false while capturing.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                cancelChordCapture();
                return true;
            }
            // Trace: with nothing pending, pressing A sets A; pressing A again is ignored;
            // pressing B completes A+B; a further key C restarts the chord as C with the second
            // slot empty.
            if (pendingChordKeyA == -1 || pendingChordKeyB != -1) {
                // Start a new chord from this key.
                pendingChordKeyA = key;
                pendingChordKeyB = -1;
            } else if (key != pendingChordKeyA) {
                // Second, distinct key completes the chord.
                pendingChordKeyB = key;
            }
            // A repeat of the first key while the second is still unset is ignored.
            if (applyShortcutButton != null) {
                applyShortcutButton.active = pendingChordKeyA != -1 && pendingChordKeyB != -1;
            }
            // Every key is consumed while capturing, so none reaches the widgets or the default
            // screen handling.
            return true;
        }
        return super.keyPressed(event);
    }

    /** Esc should cancel an in-progress capture, not close the screen. */
    @Override
    public boolean shouldCloseOnEsc() {
        return !listeningForChord;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets and backdrop draw first so the text drawn afterwards sits on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (listeningForChord) {
            renderChordCapture(graphics);
        } else {
            renderShortcutSummary(graphics);
        }
    }

    private void renderChordCapture(GuiGraphicsExtractor graphics) {
        final int cx = left + WIDTH / 2;
        graphics.centeredText(font, Component.translatable("rewinding.gui.panel.shortcut_title"),
                cx, top + 20, 0xFFFFFFFF);
        graphics.centeredText(font, actionLabel(), cx, top + 40, 0xFFA0A0A0);
        graphics.centeredText(font, Component.translatable("rewinding.gui.panel.shortcut_prompt"),
                cx, top + 70, 0xFFFFFFFF);
        graphics.centeredText(font, keysLabel(), cx, top + 95, 0xFF80FF80);
    }

    private Component keysLabel() {
        return Component.translatable("rewinding.gui.panel.shortcut_keys",
                keyName(pendingChordKeyA), keyName(pendingChordKeyB));
    }

    private void renderShortcutSummary(GuiGraphicsExtractor graphics) {
        // Both keys must be set to show the binding; a single set key still shows the unbound
        // text.
        Component summary = (ClientRewindingState.chordKeyA != -1 && ClientRewindingState.chordKeyB != -1)
                ? Component.translatable("rewinding.gui.panel.shortcut_bound",
                        keyName(ClientRewindingState.chordKeyA), keyName(ClientRewindingState.chordKeyB))
                : Component.translatable("rewinding.gui.panel.shortcut_unbound");
        graphics.centeredText(font, summary, left + WIDTH / 2, shortcutSummaryY, 0xFFA0A0A0);
    }

    private static Component keyName(int code) {
        // -1 is the unset marker used for every chord key; any other code is looked up as a
        // keyboard key symbol to get its display name.
        return code == -1
                ? Component.translatable("rewinding.gui.panel.shortcut_key_unset")
                : InputConstants.Type.KEYSYM.getOrCreate(code).getDisplayName();
    }

    private void applyConfig() {
        // Each field falls back to the current config value when it does not parse: " 40 " trims
        // to 40, while "", "abc" or "99999999999" (beyond int range) throw NumberFormatException
        // and keep the old value; any int, negatives included, is sent as typed.
        int autoSaveInterval = parseOr(autoSaveIntervalBox.getValue(), ClientRewindingState.config.autoSaveIntervalTicks());
        int regionRadius = parseOr(regionRadiusBox.getValue(), ClientRewindingState.config.regionRadiusChunks());
        int undoWindow = parseOr(instantUndoWindowBox.getValue(), ClientRewindingState.config.instantUndoWindowTicks());
        // Nothing in ClientRewindingState is changed here; only the payload is sent.
        ClientNetworkHandlers.trySend(new RewindingPayloads.SetConfig(
                recordingBox.selected(),
                autoSaveBox.selected(),
                autoSaveInterval,
                regionScopeBox.selected(),
                regionRadius,
                preDeathBox.selected(),
                undoWindow));
    }

    private static int parseOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void recordNow() {
        // Sends the bare request; it carries none of the panel's field values.
        ClientNetworkHandlers.trySend(new RewindingPayloads.RecordNow());
    }
}
