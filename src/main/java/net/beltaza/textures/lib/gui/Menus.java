package net.beltaza.textures.lib.gui;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.beltaza.textures.lib.text.Text;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Helpers around menus: closing them and filling their texts.
 */
public final class Menus {
    private Menus() {
    }

    /** Closes the open menus whose holder matches, e.g. before their settings are replaced. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> match) {
        // A copy, because closing can change who is online in between.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            InventoryView view = player.getOpenInventory();
            if (view != null && view.getTopInventory() != null && match.test(view.getTopInventory().getHolder())) {
                player.closeInventory();
            }
        }
    }

    /** Whether menu texts go through PlaceholderAPI: config.yml {@code menus.placeholderapi} (default on) and PlaceholderAPI installed. */
    public static boolean placeholderApi(Plugin plugin) {
        boolean wanted = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"))
                .getBoolean("menus.placeholderapi", true);
        return wanted && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    /**
     * A menu text for the viewer: our values first, then PlaceholderAPI when the flag is set, then colour codes.
     * Null stays null.
     */
    public static String text(Player viewer, String raw, Map<String, String> values, boolean placeholderApi) {
        String text = Text.apply(raw, values);
        if (placeholderApi && text != null && text.indexOf('%') >= 0) {
            text = Papi.fill(viewer, text);
        }
        return Text.chat(text);
    }

    /** Holds the PlaceholderAPI call, so it is only linked when PlaceholderAPI is used. */
    private static final class Papi {
        private Papi() {
        }

        static String fill(Player viewer, String text) {
            return PlaceholderAPI.setPlaceholders(viewer, text);
        }
    }
}
