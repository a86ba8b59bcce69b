// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit;

import java.util.Locale;

/** The materials that the shipped files, the menu and the tests use. */
public enum Material {
    AIR(false, false, 64), STONE(true, true, 64), DIRT(true, true, 64),
    PAPER(false, true, 64), STICK(false, true, 64), BOOK(false, true, 64), ARROW(false, true, 64),
    NETHER_STAR(false, true, 64), EMERALD(false, true, 64), BONE(false, true, 64), BLAZE_ROD(false, true, 64),
    DIAMOND_SWORD(false, true, 1), IRON_AXE(false, true, 1), BOW(false, true, 1), SHIELD(false, true, 1),
    LEATHER_HELMET(false, true, 1), COMPASS(false, true, 64), DIAMOND_HORSE_ARMOR(false, true, 1),
    ENDER_PEARL(false, true, 16), BARRIER(true, true, 64),
    GRAY_STAINED_GLASS_PANE(true, true, 64), BLACK_STAINED_GLASS_PANE(true, true, 64),
    WATER(true, false, 64);

    private final boolean block;
    private final boolean item;
    private final int maxStack;

    Material(boolean block, boolean item, int maxStack) {
        this.block = block;
        this.item = item;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }

    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStack; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** By name, with or without the minecraft: namespace, any case; null when unknown. */
    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring(10);
        }
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
