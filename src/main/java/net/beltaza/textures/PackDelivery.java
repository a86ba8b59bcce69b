package net.beltaza.textures;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.textures.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Pushes the pack to players, and notices when a client could not take it.
 */
final class PackDelivery implements Listener {

    /**
     * One fixed id. Offering the same id again replaces what was offered.
     */
    static final UUID PACK_ID = UUID.nameUUIDFromBytes("SKTextures".getBytes(StandardCharsets.UTF_8));

    /** Placeholder in a pack URL, replaced with the address the player joined with. */
    static final String HOST = "%host%";

    /**
     * A null fallback means the url is sent unchanged, with no placeholder substitution.
     */
    record Target(String url, String sha1, byte[] hash, String fallback, boolean withPort) {

        /**
         * The address this player is sent.
         *
         * <p>Without a fallback the url is used as it is; otherwise {@link #HOST} is replaced with the
         * address the player connected to, or with the fallback when that is not known.</p>
         */
        String urlFor(Player player) {
            if (fallback == null) {
                return url;
            }
            String address = joinAddress(player, withPort);
            // Every occurrence of the placeholder is replaced.
            return url.replace(HOST, address == null ? fallback : address);
        }
    }

    /**
     * {@code Player.getVirtualHost}, looked up reflectively because not every server has it; {@code null}
     * when it is missing.
     */
    private static final Method VIRTUAL_HOST = findVirtualHost();

    private static Method findVirtualHost() {
        try {
            Method method = Player.class.getMethod("getVirtualHost");
            // The method is kept only when it returns an InetSocketAddress, which joinAddress
            // relies on.
            return InetSocketAddress.class.isAssignableFrom(method.getReturnType()) ? method : null;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /** Whether the server can tell which address a player joined with. */
    static boolean knowsJoinAddress() {
        return VIRTUAL_HOST != null;
    }

    /**
     * The host (and, with {@code withPort}, the port) a player connected with, ready to put into a URL, or
     * {@code null} when the server cannot say or the value does not look like a plain host name or address.
     */
    static String joinAddress(Player player, boolean withPort) {
        if (VIRTUAL_HOST == null) {
            return null;
        }
        try {
            Object virtual = VIRTUAL_HOST.invoke(player);
            // A null result from the call also ends here.
            if (!(virtual instanceof InetSocketAddress address)) {
                return null;
            }
            // getHostString gives the name or literal as it was given, without a reverse lookup.
            String hostname = address.getHostString();
            if (hostname == null) {
                return null;
            }
            int port = address.getPort();
            // The port is checked only when it goes into the URL.
            if (withPort && (port < 1 || port > 65535)) {
                return null;
            }
            // A trailing dot names the same host.
            String host = hostname.trim();
            if (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            // Brackets are removed here and added back by urlHost where needed.
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            // Only characters of host names and IPv4/IPv6 addresses are accepted.
            if (host.isEmpty() || host.length() > 253 || !host.matches("[A-Za-z0-9.:-]+")) {
                return null;
            }
            // "example.org" with port 25565 gives "example.org:25565"; "::1" gives "[::1]:25565".
            return withPort ? urlHost(host) + ":" + port : urlHost(host);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Brackets a v6 literal so it survives re-embedding in an authority URL; v4 and hostnames pass as-is. */
    static String urlHost(String host) {
        // A host that is already bracketed passes unchanged.
        boolean literal = host.indexOf(':') >= 0 && !host.startsWith("[");
        return literal ? "[" + host + "]" : host;
    }

    /** The hashes of builds whose download failure has already been logged. */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final TexturesPlugin plugin;

    /**
     * Written by the build thread and read by everything else.
     *
     * <p>The target is published whole, so url and hash always belong to the same build.</p>
     */
    private volatile Target target;

    PackDelivery(TexturesPlugin plugin) {
        this.plugin = plugin;
    }

    Target target() {
        return target;
    }

    /**
     * @return whether the pack changed - coming into being counts - which is what makes re-pushing it to
     * players worthwhile.
     */
    boolean setTarget(Target next) {
        Target previous = target;
        target = next;
        // Clearing the target never triggers a push.
        if (next == null) {
            return false;
        }
        // A new hash triggers a re-push even when the url stays the same.
        return previous == null
                || !Objects.equals(previous.url(), next.url())
                || !Objects.equals(previous.sha1(), next.sha1())
                || !Objects.equals(previous.fallback(), next.fallback())
                || previous.withPort() != next.withPort();
    }

    /**
     * Offers the current pack to every online player.
     * @return how many players it was offered to.
     */
    int sendToAll() {
        // Read once so every player in this round gets the same build, even if a new one is
        // published meanwhile.
        Target current = target;
        if (current == null) {
            return 0;
        }
        // A copy, because the online collection can change while the loop runs.
        List<Player> players = List.copyOf(Bukkit.getOnlinePlayers());
        for (Player player : players) {
            // The task runs later on the player's own scheduler; send() checks the player is still
            // online by then.
            Scheduler.atEntity(plugin, player, () -> send(player, current));
        }
        return players.size();
    }

    /**
     * MONITOR: runs after other handlers and only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Target current = target;
        if (current != null && plugin.sendOnJoin()) {
            Player player = event.getPlayer();
            Scheduler.atEntity(plugin, player, () -> send(player, current));
        }
    }

    private void send(Player player, Target current) {
        if (!player.isOnline()) {
            return;
        }
        String prompt = plugin.packPrompt();
        boolean force = plugin.packForce();
        String url = current.urlFor(player);
        try {
            // The fixed id makes a repeated offer replace the earlier one rather than add another.
            player.addResourcePack(PACK_ID, url, current.hash(), prompt, force);
        } catch (NoSuchMethodError | UnsupportedOperationException e) {
            // Servers without pack ids
            player.setResourcePack(url, current.hash(), prompt, force);
        }
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        UUID id;
        try {
            id = event.getID();
        } catch (NoSuchMethodError e) {
            // Servers without pack ids only know this pack
            id = PACK_ID;
        }
        // Status events for packs sent by other plugins are ignored.
        if (!PACK_ID.equals(id)) {
            return;
        }
        Player player = event.getPlayer();
        PlayerResourcePackStatusEvent.Status status = event.getStatus();
        plugin.getLogger().fine(player.getName() + ": pack " + status);
        switch (status) {
            case DECLINED -> plugin.message(player, "pack-declined");
            case FAILED_DOWNLOAD, INVALID_URL -> {
                plugin.message(player, "pack-failed");
                Target current = target;
                // Logged once per build
                if (current != null && reported.add(current.sha1())) {
                    plugin.getLogger().warning(player.getName() + " could not download the pack from "
                            + current.urlFor(player) + " (" + status + "). " + plugin.downloadAdvice());
                }
            }
            default -> {
            }
        }
    }
}
