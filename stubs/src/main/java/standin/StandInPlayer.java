// Part of the stand-in host for the plugin's build and tests (stubs/), not a Minecraft server:
// a player, whose client is the output: everything it receives is printed as "[Name] ...".
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress virtualHost;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final StandInInventory.OfPlayer inventory;
    private final StandInInventory.View crafting;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            rich(components);
        }
    };
    private volatile StandInInventory.View open;
    private volatile boolean online = true;
    private volatile UUID lastPackId;

    StandInPlayer(StandInServer server, String name, InetSocketAddress virtualHost) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.virtualHost = virtualHost;
        this.inventory = new StandInInventory.OfPlayer();
        this.crafting = new StandInInventory.View(this, new StandInInventory(5, null, "Crafting"), inventory);
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public boolean isOnline() { return online; }

    /** After quit or stop: its entity tasks retire. */
    void gone() {
        online = false;
        open = null;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            for (String line : message.split("\r?\n", -1)) {
                server.print("[" + name + "] " + line);
            }
        }
    }

    /** What `perm` set; else plugin.yml's default for a player, who is never op. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        return set != null ? set : server.getPluginManager().permissionDefault(node);
    }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }

    @Override public Location getLocation() { return new Location(server.world(), 0.5, 64, 0.5); }

    @Override public World getWorld() { return server.world(); }

    @Override public EntityScheduler getScheduler() { return server.schedulerOf(this, this::isOnline); }

    /**
     * Every player counts as visible here, unlike Bukkit, where a player hidden with hidePlayer
     * gives false.
     */
    @Override public boolean canSee(Player player) { return true; }

    @Override public InetSocketAddress getVirtualHost() { return virtualHost; }

    @Override public Spigot spigot() { return spigot; }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sendRaw("sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        lastPackId = id;
        sendRaw("pack offer id=" + id + " url=" + url + " hash=" + (hash == null ? "null" : HexFormat.of().formatHex(hash))
            + " prompt=" + prompt + " force=" + force);
    }

    /** Without an id of its own the offer gets the one Paper gives it: the name UUID of the url. */
    @Override
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        addResourcePack(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), url, hash, prompt, force);
    }

    /** The id of the last pack offered, or null. */
    public UUID lastPackId() { return lastPackId; }

    private void sendRaw(String line) { server.print("[" + name + "] " + line); }

    /** The legacy text of all parts, then each distinct click and hover action. */
    private void rich(BaseComponent... parts) {
        StringBuilder line = new StringBuilder(BaseComponent.toLegacyText(parts));
        Set<String> actions = new LinkedHashSet<>();
        for (BaseComponent part : parts) {
            collect(part, actions);
        }
        actions.forEach(action -> line.append(' ').append(action));
        sendMessage(line.toString());
    }

    private static void collect(BaseComponent part, Set<String> actions) {
        if (part.getClickEvent() != null) {
            actions.add("{click " + part.getClickEvent().getAction() + " \"" + part.getClickEvent().getValue() + "\"}");
        }
        HoverEvent hover = part.getHoverEvent();
        if (hover != null) {
            StringBuilder text = new StringBuilder();
            for (Content content : hover.getContents()) {
                Object value = content instanceof Text shown ? shown.getValue() : content;
                text.append(value instanceof BaseComponent[] many ? BaseComponent.toLegacyText(many)
                    : value instanceof BaseComponent one ? one.toLegacyText() : String.valueOf(value));
            }
            actions.add("{hover \"" + text + "\"}");
        }
        if (part.getExtra() != null) {
            part.getExtra().forEach(child -> collect(child, actions));
        }
    }

    // ---- Inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }

    /** Opening a new inventory closes the open one first. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventory.View view = new StandInInventory.View(this, (StandInInventory) top, inventory);
        open = view;
        sendRaw("opened \"" + view.getTitle() + "\" (" + top.getSize() + " slots)");
        return view;
    }

    /** The open view, or the player's own (a 5-slot crafting inventory on top) when none is. */
    @Override
    public StandInInventory.View getOpenInventory() {
        StandInInventory.View view = open;
        return view != null ? view : crafting;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is called, unlike Bukkit, which calls it when an open inventory
        // is closed this way.
        StandInInventory.View view = open;
        if (view != null) {
            open = null;
            sendRaw("closed \"" + view.getTitle() + "\"");
        }
    }

    /** A click on a raw slot of the open view; when nobody cancels it, the item goes to the (imagined) cursor. */
    public void click(int rawSlot) {
        StandInInventory.View view = getOpenInventory();
        int top = view.getTopInventory().getSize();
        int size = top + view.getBottomInventory().getSize();
        if (rawSlot < 0 || rawSlot >= size) {
            server.print("Slot " + rawSlot + " is outside the view (0-" + (size - 1) + ").");
            return;
        }
        InventoryClickEvent event = server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot));
        if (event.isCancelled()) {
            sendRaw("click on slot " + rawSlot + " cancelled");
            return;
        }
        Inventory clicked = rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
        int index = rawSlot < top ? rawSlot : rawSlot - top;
        ItemStack item = clicked.getItem(index);
        if (item == null) {
            sendRaw("clicked empty slot " + rawSlot);
            return;
        }
        clicked.setItem(index, null);
        sendRaw("took " + StandInInventory.describe(item) + " from slot " + rawSlot);
    }

    /** Prints the open view and the player's own inventory, slot by slot. */
    public void look() {
        StandInInventory.View view = getOpenInventory();
        int top = view.getTopInventory().getSize();
        server.print(name + "'s view \"" + view.getTitle() + "\" (" + top + " slots):");
        ((StandInInventory) view.getTopInventory()).slotLines().forEach(server::print);
        server.print(name + "'s inventory (36 slots; raw slot = " + top + " + slot):");
        inventory.slotLines().forEach(server::print);
    }
}
