// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    /** The slot in the whole view: the top inventory first, then the player's own. */
    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : rawSlot < getView().getTopInventory().getSize()
            ? getView().getTopInventory() : getView().getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        int top = getView().getTopInventory().getSize();
        return clicked == null ? null : clicked.getItem(rawSlot < top ? rawSlot : rawSlot - top);
    }
}
