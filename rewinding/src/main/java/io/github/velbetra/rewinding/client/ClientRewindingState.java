package io.github.velbetra.rewinding.client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.config.RewindingConfig;
import io.github.velbetra.rewinding.network.RewindingPayloads;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side state holder: the server-pushed config and manifest list, cleared on disconnect via a
 * handler in {@link io.github.velbetra.rewinding.client.RewindingClient}.
 *
 * Also holds the user-bound shortcut chord (two GLFW keycodes + an action), loaded from
 * {@code <game>/config/rewinding-client.json} on mod-client init and persisted via {@link #save()}.
 */
public final class ClientRewindingState {

	/**
	 * One shared, stateless Gson instance is enough for both load() and save().
	 */
	private static final Gson GSON = new Gson();

	private ClientRewindingState() {}

	/**
	 * Defaults to a fresh config's state, so screens opened before the server pushes anything
	 * still have values to show.
	 */
	public static RewindingPayloads.ConfigState config = new RewindingConfig().toState();

	public static List<RewindingPayloads.ManifestSummary> manifests = List.of();

	/** Drop server-pushed caches at disconnect. */
	public static void resetOnDisconnect() {
		// Same defaults as the initial value, so nothing from the previous server carries over.
		config = new RewindingConfig().toState();
		manifests = List.of();
	}

	/**
	 * Two GLFW keycodes plus the action they fire. {@code -1} on either slot disables the shortcut (no key
	 * bound). Read every END_CLIENT_TICK by {@link RewindingClient}.
	 */
	public static int chordKeyA = -1;
	/**
	 * -1 on either slot turns the chord off; load() turns any negative stored value into -1.
	 */
	public static int chordKeyB = -1;

	/**
	 * Action name (one of the {@link ShortcutAction} constants), stored as a string; an unknown value
	 * means "no action".
	 */
	public static String chordAction;

	/** The set of actions a chord can fire. */
	public enum ShortcutAction {
		/**
		 * Constant names are persisted as strings, so renaming one unbinds chords already saved
		 * under the old name.
		 */
		RECORD_NOW, INSTANT_UNDO, OPEN_BROWSER, OPEN_PANEL
	}

	/**
	 * Parse {@link #chordAction} back to the enum, returning {@code null} for missing or unknown values.
	 */
	public static ShortcutAction shortcutActionOrNull() {
		if (chordAction == null) {
			return null;
		}
		try {
			// valueOf throws on a name it doesn't know; that becomes null here instead of an
			// error.
			return ShortcutAction.valueOf(chordAction);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** On-disk form of the client prefs; the chord defaults to unbound. */
	private static final class Prefs {
		int chordKeyA = -1;
		int chordKeyB = -1;
		String chordAction;
	}

	/** Read the prefs file if present; an unreadable file is logged and ignored. */
	public static void load() {
		Path path = prefsPath();
		// A missing file keeps the unbound defaults and nothing is logged.
		if (!Files.exists(path)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			Prefs prefs = GSON.fromJson(reader, Prefs.class);
			// Gson returns null for an empty file, which leaves the current values as they are.
			if (prefs == null) {
				return;
			}
			// Negative key codes from disk become -1, so only -1 means unbound.
			chordKeyA = prefs.chordKeyA >= 0 ? prefs.chordKeyA : -1;
			chordKeyB = prefs.chordKeyB >= 0 ? prefs.chordKeyB : -1;
			chordAction = prefs.chordAction;
			// If the on-disk action name doesn't match any current enum constant, drop it rather than failing.
			if (chordAction != null && shortcutActionOrNull() == null) {
				Rewinding.LOGGER.warn("[rewinding] ignoring unknown shortcut action '{}' in client prefs", chordAction);
				chordAction = null;
			}
		} catch (IOException | JsonSyntaxException e) {
			Rewinding.LOGGER.warn("[rewinding] ignoring unreadable client prefs: {}", e.getMessage());
		}
	}

	/** Persist the current chord binding. Best-effort: a write failure logs but doesn't propagate. */
	public static void save() {
		Prefs prefs = new Prefs();
		prefs.chordKeyA = chordKeyA;
		prefs.chordKeyB = chordKeyB;
		prefs.chordAction = chordAction;
		try {
			Path path = prefsPath();
			// Creates config/ on first save so the writer doesn't fail on a missing directory.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(prefs, writer);
			}
		} catch (IOException e) {
			Rewinding.LOGGER.warn("[rewinding] failed to persist client prefs: {}", e.getMessage());
		}
	}

	private static Path prefsPath() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("rewinding-client.json");
	}
}
