/*
 * Resolves PlaceholderAPI requests against the plugin's catalog: the request text is lowercased,
 * then tried as "count", as an exact icon name, and then under the raw_, model_icon_ and model_
 * prefixes in that order, with the first match returning its value.
 */
package net.beltaza.textures;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * {@code %sktextures_…%}.
 */
public final class TexturesPlaceholders extends PlaceholderExpansion {
    private final TexturesPlugin plugin;

    /**
     * Private, so instances only come from register().
     */
    private TexturesPlaceholders(TexturesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Haengt die Expansion bei PlaceholderAPI ein.
     *
     * @param plugin das Plugin
     * @return ob PAPI die Expansion angenommen hat
     */
    static boolean register(TexturesPlugin plugin) {
        return new TexturesPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "sktextures";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Bleibt bei {@code /papi reload} eingehaengt.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Ohne {@code %sktextures_…%} davor: {@code count}, ein Iconname, {@code raw_<icon>}, {@code model_icon_<icon>} und
     * {@code model_<item>}.
     */
    @Override
    public String onRequest(OfflinePlayer viewer, String params) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        String key = params.toLowerCase(Locale.ROOT);
        Catalog catalog = plugin.catalog();

        if (key.equals("count")) {
            return String.valueOf(catalog.icons().size());
        }
        // An exact icon name is tried before any prefix, so an icon named "raw_x" wins over the
        // raw lookup of "x".
        Icon icon = catalog.icons().get(key);
        if (icon != null) {
            return plugin.placeholderShape(icon);
        }
        if (key.startsWith("raw_")) {
            Icon raw = catalog.icons().get(key.substring(4));
            if (raw != null) {
                return raw.glyph();
            }
        }
        // Tried before model_; if no icon matches, "model_icon_x" falls through and is looked up
        // as the item "icon_x".
        if (key.startsWith("model_icon_")) {
            Icon modelIcon = catalog.icons().get(key.substring(11));
            if (modelIcon != null) {
                return String.valueOf(modelIcon.model());
            }
        }
        if (key.startsWith("model_")) {
            CustomItem item = catalog.items().get(key.substring(6));
            if (item != null) {
                return String.valueOf(item.model());
            }
        }
        // Null tells PlaceholderAPI the placeholder is unknown.
        return null;
    }
}
