package net.beltaza.textures.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A menu read from its file: title, the rows of symbols, and the item behind each symbol.
 */
public final class MenuConfig {
    /** The file named in warnings. */
    private static final String FILE = "menu-icons.yml";

    /**
     * One item of the menu file, its texts still raw.
     *
     * @param type the {@code type:} value in lower case, "" when none
     */
    public record Item(String type, Material material, String name, List<String> lore) {
    }

    /** Which symbol sits in which slot. */
    public static final class Layout {
        private final String symbols;

        private Layout(String symbols) {
            this.symbols = symbols;
        }

        /** Rows times 9. */
        public int size() {
            return symbols.length();
        }

        /** The symbol of the slot; a space outside the menu. */
        public char symbolAt(int slot) {
            return slot >= 0 && slot < symbols.length() ? symbols.charAt(slot) : ' ';
        }

        /** The slots holding the symbol, in order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length(); slot++) {
                if (symbols.charAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    private final String title;
    private final Layout layout;
    private final Map<String, Item> items;

    private MenuConfig(String title, Layout layout, Map<String, Item> items) {
        this.title = title;
        this.layout = layout;
        this.items = items;
    }

    /** Reads title, rows and items under path; anything unusable is warned about and left out. */
    public static MenuConfig load(ConfigurationSection yaml, String path, Logger log) {
        String title = yaml.getString(path + ".title", "");
        return new MenuConfig(title == null ? "" : title, readLayout(yaml, path, log), readItems(yaml, path, log));
    }

    private static Layout readLayout(ConfigurationSection yaml, String path, Logger log) {
        List<String> rows = yaml.getStringList(path + ".rows");
        if (rows.size() > 6) {
            log.warning(FILE + ": " + path + ".rows has " + rows.size() + " rows - a chest holds 6. The rest is dropped.");
            rows = rows.subList(0, 6);
        }
        if (rows.isEmpty()) {
            // One blank row, so the menu still opens.
            log.warning(FILE + ": " + path + ".rows is empty - using one blank row.");
            rows = List.of("         ");
        }
        StringBuilder symbols = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i) == null ? "" : rows.get(i);
            if (row.length() != 9) {
                log.warning(FILE + ": row " + (i + 1) + " of " + path + ".rows has " + row.length()
                        + " symbols, not 9 - " + (row.length() < 9 ? "padded with spaces." : "cut to 9."));
                row = row.length() < 9 ? row + " ".repeat(9 - row.length()) : row.substring(0, 9);
            }
            symbols.append(row);
        }
        return new Layout(symbols.toString());
    }

    private static Map<String, Item> readItems(ConfigurationSection yaml, String path, Logger log) {
        Map<String, Item> items = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(path + ".items");
        if (section == null) {
            return items;
        }
        for (String key : section.getKeys(false)) {
            if (!key.equals("entry") && key.length() != 1) {
                log.warning(FILE + ": '" + key + "' is not a usable item - the key must be entry or a single symbol. Skipped.");
                continue;
            }
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                log.warning(FILE + ": '" + key + "' is not a usable item - it needs its own section. Skipped.");
                continue;
            }
            String materialName = entry.getString("material", "PAPER");
            Material material = materialName == null ? null
                    : Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
            if (material == null || material.isAir() || !material.isItem()) {
                log.warning(FILE + ": '" + key + "' has material '" + materialName + "', which is not an item. Skipped.");
                continue;
            }
            String type = entry.getString("type", "");
            String name = entry.getString("name", "");
            items.put(key, new Item(type == null ? "" : type.trim().toLowerCase(Locale.ROOT), material,
                    name == null ? "" : name, List.copyOf(entry.getStringList("lore"))));
        }
        return items;
    }

    /** The title, raw. */
    public String title() {
        return title;
    }

    public Layout layout() {
        return layout;
    }

    /** The item for a symbol or {@code entry}; null when missing. */
    public Item item(String key) {
        return items.get(key);
    }
}
