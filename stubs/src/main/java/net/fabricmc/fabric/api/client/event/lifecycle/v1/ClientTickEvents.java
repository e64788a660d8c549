// Stand-in for Fabric API's ClientTickEvents: fired at the end of each stand-in client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(ls -> client -> ls.forEach(l -> l.onEndTick(client)));

    public interface EndTick { void onEndTick(Minecraft client); }
}
