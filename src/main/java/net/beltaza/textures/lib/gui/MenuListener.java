package net.beltaza.textures.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.textures.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the items of open {@link Menu}s in place and hands clicks in them to the menu.
 */
public final class MenuListener implements Listener {
    /** The sounds per plugin name - set on every settings load, also before the listener exists. */
    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds whose "click" is played on a click in a menu; null plays none. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        if (sounds == null) {
            SOUNDS.remove(plugin.getName());
        } else {
            SOUNDS.put(plugin.getName(), sounds);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        // Cancelled for clicks in the player's own inventory too, so shift-clicks cannot move items in or out.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw < 0 || raw >= top.getSize() || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Sounds sounds = SOUNDS.get(plugin.getName());
        if (sounds != null) {
            sounds.play(player, "click");
        }
        menu.click(player, raw);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }
}
