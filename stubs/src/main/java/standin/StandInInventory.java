// Part of the stand-in host for the plugin's build and tests (stubs/), not a Minecraft server:
// inventories (a created one, a player's own, the crafting one) and the view of a player's open inventory.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;

    StandInInventory(int size, InventoryHolder holder, String title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String title() { return title; }

    @Override public int getSize() { return slots.length; }

    /** The stack in the slot itself (changing it changes the slot, as on Bukkit), or null when empty. */
    @Override public ItemStack getItem(int index) { return slots[index]; }

    /** Keeps a copy, as Bukkit does. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Fills similar stacks up to the max stack size first, then empty slots; the leftovers by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int amount = item.getType().isAir() ? 0 : item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                ItemStack here = slots[slot];
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(amount, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    slots[slot] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override public void clear() { Arrays.fill(slots, null); }

    @Override public InventoryHolder getHolder() { return holder; }

    /** "  slot 3: PAPER x1 ..." per filled slot, or "  (empty)". */
    List<String> slotLines() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                lines.add("  slot " + slot + ": " + describe(slots[slot]));
            }
        }
        return lines.isEmpty() ? List.of("  (empty)") : lines;
    }

    /** e.g. PAPER x1 model=10001 name="§fRuby" lore=["§7a", "§7b"] data={sktextures:item=ruby} (absent parts left out). */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            if (meta.hasCustomModelData()) {
                text.append(" model=").append(meta.getCustomModelData());
            }
            if (meta.hasDisplayName()) {
                text.append(" name=\"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                text.append(" lore=").append(meta.getLore().stream().map(line -> "\"" + line + "\"")
                    .collect(Collectors.joining(", ", "[", "]")));
            }
            if (meta instanceof ItemMeta.Data data && !data.values().isEmpty()) {
                text.append(" data=").append(data.values());
            }
        }
        return text.toString();
    }

    /** A player's own 36 slots; no holder, as the stand-in's HumanEntity is no InventoryHolder. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {
        OfPlayer() {
            super(36, null, "Inventory");
        }
    }

    /** What a player sees: the top inventory, then the player's own. */
    public static final class View implements InventoryView {
        private final HumanEntity player;
        private final StandInInventory top;
        private final Inventory bottom;

        View(HumanEntity player, StandInInventory top, Inventory bottom) {
            this.player = player;
            this.top = top;
            this.bottom = bottom;
        }

        @Override public Inventory getTopInventory() { return top; }

        @Override public Inventory getBottomInventory() { return bottom; }

        @Override public HumanEntity getPlayer() { return player; }

        @Override public String getTitle() { return top.title(); }
    }
}
