/*
 * Builds a paged chest menu of the catalog's icons from the menu config and sends clicks back to
 * the plugin. open() reads the config and catalog once, works out the page count from the content
 * slots, and fills those slots with icon stacks and the other slots with configured controls,
 * recording each in iconAt or controlAt. click() reads those two maps, so they always describe the
 * page last opened. The previous and next buttons change the page and call open() again, which
 * clamps it into range.
 */
package net.beltaza.textures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.textures.lib.gui.Menu;
import net.beltaza.textures.lib.gui.MenuConfig;
import net.beltaza.textures.lib.gui.Menus;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * /icons: every icon as an item, a page at a time, laid out by menu-icons.yml. A click offers the icon.
 */
final class IconsMenu implements Menu {

    private final Player player;
    private final TexturesPlugin plugin;
    /**
     * Zero-based page index; clicks or a reload can leave it out of range until open() clamps it.
     */
    private int page;
    private Inventory inventory;

    /** What the slots of the open page do: the icon shown there, or the control type. */
    private final Map<Integer, Icon> iconAt = new HashMap<>();
    /**
     * Both maps are cleared and refilled on every open(). Content slots are skipped when controls
     * are placed, so a slot appears in at most one of the two maps.
     */
    private final Map<Integer, String> controlAt = new HashMap<>();

    IconsMenu(Player player, TexturesPlugin plugin) {
        this.player = player;
        this.plugin = plugin;
    }

    /** Lays out the current page and opens it. */
    void open() {
        // Read once: a reload may replace them meanwhile.
        MenuConfig config = plugin.menuConfig();
        List<Icon> icons = new ArrayList<>(plugin.catalog().icons().values());
        boolean placeholderApi = Menus.placeholderApi(plugin);
        var layout = config.layout();

        List<Integer> slots = layout.slotsOf(plugin.contentSymbol());
        // Rounds the division up: 45 icons over 28 slots gives (45 + 27) / 28 = 2 pages. No icons,
        // or a layout with no content slots, still gives one page.
        int pages = slots.isEmpty() ? 1 : Math.max(1, (icons.size() + slots.size() - 1) / slots.size());
        // Keeps the page valid after the catalog shrinks: page 3 with 2 pages becomes page 1, the
        // last one.
        page = Math.max(0, Math.min(page, pages - 1));
        Map<String, String> values = Map.of("page", String.valueOf(page + 1), "pages", String.valueOf(pages),
                "count", String.valueOf(icons.size()));

        // The menu is the holder, which is how MenuListener recognises the inventory and passes
        // clicks back here.
        Inventory menu = Bukkit.createInventory(this, layout.size(), Menus.text(player, config.title(), values, placeholderApi));
        iconAt.clear();
        controlAt.clear();

        MenuConfig.Item entry = config.item("entry");
        // Icons for a page start at page times the slot count, so page 1 with 28 slots starts at
        // icon 28. On the last page the loop stops early and the remaining content slots stay
        // empty.
        for (int i = 0; i < slots.size() && page * slots.size() + i < icons.size(); i++) {
            Icon icon = icons.get(page * slots.size() + i);
            iconAt.put(slots.get(i), icon);
            Map<String, String> iconValues = plugin.iconValues(icon);
            // Without an entry item the stack is plain paper with no name or lore, but it still
            // gets the model number below.
            ItemStack stack = entry == null ? new ItemStack(Icon.BASE)
                    : stack(Icon.BASE, entry, iconValues, placeholderApi);
            // The model number is what makes the picture show.
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setCustomModelData(icon.model());
                stack.setItemMeta(meta);
            }
            menu.setItem(slots.get(i), stack);
        }

        MenuConfig.Item filler = filler(config);
        for (int slot = 0; slot < layout.size(); slot++) {
            char symbol = layout.symbolAt(slot);
            if (symbol == plugin.contentSymbol()) {
                continue;
            }
            MenuConfig.Item item = config.item(String.valueOf(symbol));
            if (item == null) {
                continue;
            }
            // A page button with nowhere to go shows the filler instead.
            boolean shown = switch (item.type()) {
                case "previous" -> page > 0;
                case "next" -> page < pages - 1;
                default -> true;
            };
            if (!shown) {
                item = filler;
            }
            // When no filler exists, a hidden page button leaves its slot empty and unrecorded, so
            // clicking there does nothing.
            if (item != null) {
                // Recorded under the item's own type, so a filler standing in for a hidden button
                // records "filler" and its click is ignored.
                controlAt.put(slot, item.type());
                menu.setItem(slot, stack(item.material(), item, values, placeholderApi));
            }
        }
        inventory = menu;
        player.openInventory(menu);
    }

    /** The first item of type filler in the layout, or null. */
    private static MenuConfig.Item filler(MenuConfig config) {
        var layout = config.layout();
        for (int slot = 0; slot < layout.size(); slot++) {
            MenuConfig.Item item = config.item(String.valueOf(layout.symbolAt(slot)));
            if (item != null && item.type().equals("filler")) {
                return item;
            }
        }
        return null;
    }

    private ItemStack stack(Material material, MenuConfig.Item item, Map<String, String> values, boolean placeholderApi) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        if (!item.name().isEmpty()) {
            meta.setDisplayName(Menus.text(player, item.name(), values, placeholderApi));
        }
        if (!item.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : item.lore()) {
                lore.add(Menus.text(player, line, values, placeholderApi));
            }
            meta.setLore(lore);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    public void click(Player player, int slot) {
        Icon icon = iconAt.get(slot);
        if (icon != null) {
            // Icon slots are checked before controls.
            plugin.offer(player, icon);
            return;
        }
        String type = controlAt.get(slot);
        if (type == null) {
            return;
        }
        switch (type) {
            case "previous" -> {
                // open() lays out the new page and clamps it, so a stale click cannot push the
                // page out of range.
                page--;
                open();
            }
            case "next" -> {
                page++;
                open();
            }
            case "close" -> player.closeInventory();
            default -> {
                // Filler and decoration do nothing.
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
