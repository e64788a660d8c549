// Stand-in for Minecraft's InventoryMenu: counts the syncs sent to the client.
package net.minecraft.world.inventory;

public class InventoryMenu {
    public int broadcasts;

    public void broadcastChanges() {
        broadcasts++;
    }
}
