package net.beltaza.textures;

import java.util.List;

import org.bukkit.Material;

/**
 * One custom item: a picture shown on a vanilla material with its own model number.
 *
 * @param name     the display name, raw with &amp; codes; "" for none
 * @param handheld whether it is held like a tool
 */
record CustomItem(String id, String file, Material material, int model, String name, List<String> lore,
                  boolean handheld, byte[] png) {

    /** The material's key as the pack's file names use it, e.g. {@code paper}. */
    String base() {
        return material.getKey().getKey();
    }
}
