// Stand-in for Fabric API's KeyMappingHelper: registers a key mapping with the stand-in client.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        KeyMapping.ALL.add(mapping);
        return mapping;
    }
}
