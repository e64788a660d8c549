// Stand-in for Minecraft's client: one headless client the tests and the example drive (join, tick, keys, screen clicks).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    /** Every screen is shown at this size. */
    public static final int SCREEN_WIDTH = 430;
    /**
     * Minecraft sizes a screen from the window and the GUI scale, so its size can differ from
     * this.
     */
    public static final int SCREEN_HEIGHT = 240;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    private ClientPacketListener connection;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();

    /** Makes this the client of getInstance(); presses counted for an earlier client are dropped. */
    public Minecraft(Path gameDir) {
        gameDirectory = gameDir.toFile();
        instance = this;
        KeyMapping.ALL.forEach(mapping -> mapping.clicks = 0);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Everything runs on the one host thread, so the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Shows the screen at the fixed size (running its init); null closes the open one. */
    public void setScreenAndShow(Screen screen) {
        gui.screen = screen;
        if (screen != null) {
            screen.init(this, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    // ---- host API ----

    public LocalPlayer joinWorld(UUID uuid, String name) {
        player = new LocalPlayer(uuid, name);
        connection = new ClientPacketListener();
        return player;
    }

    /** Runs packets queued for this client, then END_CLIENT_TICK (key mapping clicks are consumed there). */
    public void tick() {
        // No START_CLIENT_TICK fires here; on the real client, Fabric API fires it before each
        // tick and END_CLIENT_TICK after it.
        ClientPlayNetworking.runQueued(this);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Fires DISCONNECT, then leaves the world and closes any screen. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        player = null;
        connection = null;
        gui.screen = null;
    }

    /** Holds the key down; the open screen gets the key event, or, with none open, mappings bound to it count a click. */
    public void pressKey(int glfwKey) {
        window.setKeyDown(glfwKey, true);
        if (gui.screen != null) {
            gui.screen.keyPressed(new KeyEvent(glfwKey));
        } else {
            KeyMapping.ALL.stream().filter(mapping -> mapping.key == glfwKey).forEach(mapping -> mapping.clicks++);
        }
    }

    public void releaseKey(int glfwKey) {
        window.setKeyDown(glfwKey, false);
    }

    /** Binds the mapping of that name (e.g. "key.rewinding.open_browser") to a key, as the controls screen would. */
    public void bindKey(String mappingName, int glfwKey) {
        KeyMapping.ALL.stream().filter(mapping -> mapping.name.equals(mappingName)).forEach(mapping -> mapping.key = glfwKey);
    }

    /**
     * Clicks the middle of the widget whose label is exactly this text (or a list row whose narration is),
     * through the screen's mouseClicked. Returns whether the click was taken (an inactive button doesn't).
     */
    public boolean click(String label) {
        Screen screen = openScreen();
        for (AbstractWidget widget : screen.widgets()) {
            if (label.equals(widget.getMessage().getString())) {
                return screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                        widget.getY() + widget.getHeight() / 2.0), false);
            }
            if (widget instanceof ObjectSelectionList<?> list) {
                ObjectSelectionList.Entry<?> entry = entry(list, label);
                if (entry != null) {
                    return screen.mouseClicked(new MouseButtonEvent(entry.getContentX() + 1, entry.getContentY() + 1), false);
                }
            }
        }
        throw new IllegalArgumentException("nothing labelled '" + label + "' on the screen:\n" + String.join("\n", screenLines()));
    }

    private static <E extends ObjectSelectionList.Entry<E>> E entry(ObjectSelectionList<E> list, String label) {
        for (E entry : list.children()) {
            if (label.equals(entry.getNarration().getString())) {
                list.scrollTo(entry);
                return entry;
            }
        }
        return null;
    }

    /** Clicks the edit box with this label, empties it and types the text into it. */
    public void typeInto(String label, String text) {
        EditBox box = (EditBox) openScreen().widgets().stream()
                .filter(widget -> widget instanceof EditBox && label.equals(widget.getMessage().getString()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no edit box '" + label + "'"));
        click(label);
        box.setValue("");
        typeText(text);
    }

    /** Types characters into the focused widget of the open screen. */
    public void typeText(String text) {
        Screen screen = openScreen();
        for (char c : text.toCharArray()) {
            screen.charTyped(c);
        }
    }

    /** Draws the open screen (background, then the screen) and returns what was drawn; empty with no screen. */
    public List<String> screenLines() {
        Screen screen = gui.screen;
        if (screen == null) {
            return List.of();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, 0, 0, 0f);
        screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics.lines();
    }

    /** Prints the open screen's drawn lines to stdout and returns them as one string. */
    public String printScreen() {
        Screen screen = gui.screen;
        String text = screen == null ? "(no screen)"
                : "screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"\n"
                        + String.join("\n", screenLines());
        System.out.println(text);
        return text;
    }

    private Screen openScreen() {
        if (gui.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return gui.screen;
    }

    /** Holds the open screen. */
    public static final class Gui {
        private Screen screen;

        public Screen screen() {
            return screen;
        }
    }
}
