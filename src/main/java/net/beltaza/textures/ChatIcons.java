package net.beltaza.textures;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Turns {@code :name:} in chat into the icon.
 */
final class ChatIcons implements Listener {

    /** A name between colons. Upper case is allowed and lower-cased, so :Heart: finds heart. */
    private static final Pattern TOKEN = Pattern.compile(":([A-Za-z0-9_-]{1,48}):");

    private final TexturesPlugin plugin;

    ChatIcons(TexturesPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.chatEnabled() || !event.getPlayer().hasPermission("sktextures.chat")) {
            return;
        }
        String message = event.getMessage();
        // Cheap way out for the usual message without any icon.
        if (message.indexOf(':') < 0) {
            return;
        }
        Map<String, Icon> icons = plugin.catalog().icons();
        String format = plugin.chatFormat();
        int limit = plugin.chatLimit();
        Matcher matcher = TOKEN.matcher(message);
        StringBuilder out = new StringBuilder();
        int copied = 0;
        int from = 0;
        int replaced = 0;
        while (replaced < limit && matcher.find(from)) {
            Icon icon = icons.get(matcher.group(1).toLowerCase(Locale.ROOT));
            if (icon == null || !icon.chat()) {
                // The closing colon may open the next name, as in "12:30:heart:".
                from = matcher.end() - 1;
                continue;
            }
            out.append(message, copied, matcher.start()).append(format.replace("%icon%", icon.glyph()));
            copied = matcher.end();
            from = copied;
            replaced++;
        }
        if (replaced == 0) {
            return;
        }
        event.setMessage(out.append(message, copied, message.length()).toString());
    }
}
