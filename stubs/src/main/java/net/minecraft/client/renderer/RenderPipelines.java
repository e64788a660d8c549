// Stand-in for Minecraft's RenderPipelines: nothing is rendered, a pipeline is only a name.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {}
}
