package net.beltaza.textures.lib.gui;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

/**
 * A chest menu; {@link MenuListener} keeps its items in place and passes clicks on.
 */
public interface Menu extends InventoryHolder {
    /**
     * A click in the menu itself.
     *
     * @param slot the raw slot in the top inventory
     */
    void click(Player player, int slot);
}
