package io.github.velbetra.rewinding.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.client.gui.QuickPanelScreen;
import io.github.velbetra.rewinding.client.gui.ThumbnailCache;
import io.github.velbetra.rewinding.client.gui.WorldStatesScreen;
import io.github.velbetra.rewinding.client.network.ClientNetworkHandlers;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side entry point: registers the client network handlers, loads the client prefs, registers the
 * quick-panel and browser keybinds, and polls the shortcut chord each client tick.
 */
public class RewindingClient implements ClientModInitializer {

	/**
	 * Both keybinds appear under one "rewinding:main" category in the controls screen.
	 */
	private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Rewinding.id("main"));

	/** Bound in onInitializeClient; accessed each end-client-tick. */
	private static KeyMapping openPanelKey;
	private static KeyMapping openBrowserKey;

	/** Tracks the chord's "is fully pressed" state so we only fire on the down-edge. */
	private boolean chordWasDown;

	@Override
	public void onInitializeClient() {
		ClientNetworkHandlers.register();
		// Pull a previously-bound chord from config/rewinding-client.json before any GUI opens.
		ClientRewindingState.load();
		// Server-pushed caches (config + manifests) and the thumbnail cache are wiped on disconnect,
		// on the client thread.
		ClientPlayConnectionEvents.DISCONNECT.register(
				(handler, client) -> client.execute(() -> {
					ClientRewindingState.resetOnDisconnect();
					ThumbnailCache.reset();
				}));

		openPanelKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.rewinding.quick_panel",
				GLFW.GLFW_KEY_B,
				CATEGORY));
		// Unbound by default; the user must assign a key before this opens anything.
		openBrowserKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.rewinding.open_browser",
				InputConstants.UNKNOWN.getValue(),
				CATEGORY));

		ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
	}

	private void onEndTick(Minecraft client) {
		// Draining consumeClick handles every queued press; only the first one opens a screen
		// because later passes see it already up.
		while (openPanelKey.consumeClick()) {
			// Only open when no other screen is up.
			if (client.gui.screen() == null) {
				client.setScreenAndShow(new QuickPanelScreen());
			}
		}
		while (openBrowserKey.consumeClick()) {
			if (client.gui.screen() == null) {
				client.setScreenAndShow(new WorldStatesScreen());
			}
		}
		pollChord(client);
	}

	/**
	 * Fires the user-bound shortcut action on every rising-edge transition of the (A,B) chord. Suppressed
	 * when no chord is bound (either key -1), when a screen is already up, or when the player isn't
	 * in-world.
	 */
	private void pollChord(Minecraft client) {
		// Without this, polling key -1 would query a key code that doesn't exist.
		if (ClientRewindingState.chordKeyA == -1 || ClientRewindingState.chordKeyB == -1) {
			return;
		}
		// Read raw key state for both chord keys.
		boolean rawDown = InputConstants.isKeyDown(client.getWindow(), ClientRewindingState.chordKeyA)
				&& InputConstants.isKeyDown(client.getWindow(), ClientRewindingState.chordKeyB);
		// The action fires only on the press edge. Holding both keys fires once, and a press while
		// a screen is up is used up without firing.
		if (rawDown && !chordWasDown && client.player != null && client.gui.screen() == null) {
			runShortcutAction(client);
		}
		// Updated on every tick, even when suppressed, so closing a screen while still holding the
		// keys doesn't fire the action.
		chordWasDown = rawDown;
	}

	private void runShortcutAction(Minecraft client) {
		ClientRewindingState.ShortcutAction action = ClientRewindingState.shortcutActionOrNull();
		// An unset or unknown action name makes the chord do nothing.
		if (action == null) {
			return;
		}
		switch (action) {
			case RECORD_NOW -> ClientNetworkHandlers.trySend(new RewindingPayloads.RecordNow());
			case INSTANT_UNDO -> ClientNetworkHandlers.trySend(new RewindingPayloads.InstantUndo());
			case OPEN_BROWSER -> client.setScreenAndShow(new WorldStatesScreen());
			case OPEN_PANEL -> client.setScreenAndShow(new QuickPanelScreen());
			default -> { /* unknown action constant; ignore on keypress. */ }
		}
	}
}
