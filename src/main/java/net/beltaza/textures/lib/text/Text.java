package net.beltaza.textures.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Text from the config files: colour codes, %placeholders% and clickable links.
 */
public final class Text {
    /** The codes after '&amp;' that become '§' codes: colours, formats and reset. */
    private static final String CODES = "0123456789abcdefklmnor";

    /** Checked once: whether Spigot's rich chat is there. */
    private static final boolean RICH = detectRich();

    private Text() {
    }

    private static boolean detectRich() {
        try {
            Class.forName("org.bukkit.entity.Player$Spigot");
            Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Turns &amp; colour and format codes into § codes; null stays null. */
    public static String chat(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == '&' && CODES.indexOf(code) >= 0) {
                chars[i] = '§';
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    /**
     * Replaces each %key% with its value in one pass, so a value that holds %other% is not filled again.
     * Unknown %words% stay for PlaceholderAPI; null text stays null.
     */
    public static String apply(String text, Map<String, String> values) {
        if (text == null || values == null || values.isEmpty() || text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('%', i);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) {
                break;
            }
            String value = values.get(text.substring(open + 1, close));
            if (value == null) {
                // The closing % may open the next placeholder, as in "100% %name%".
                out.append(text, i, close);
                i = close;
            } else {
                out.append(text, i, open).append(value);
                i = close + 1;
            }
        }
        return out.append(text, i, text.length()).toString();
    }

    /** An item name with its codes converted. */
    public static String item(String name) {
        return chat(name);
    }

    /** Lore lines with their codes converted. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                out.add(chat(line));
            }
        }
        return out;
    }

    /** Whether clickable chat lines can be sent. */
    public static boolean reich() {
        return RICH;
    }

    /**
     * Sends the line; a player with rich chat can click it to open the url. Everyone else gets the plain line.
     *
     * @param hover the mouseover, or null/empty for none
     */
    public static void sendLink(CommandSender sender, String line, String url, String hover) {
        if (RICH && sender instanceof Player player) {
            Rich.sendLink(player, line, url, hover);
        } else {
            sender.sendMessage(line);
        }
    }

    /** Holds the component calls, so they are only linked on servers that have rich chat. */
    private static final class Rich {
        private Rich() {
        }

        static void sendLink(Player player, String line, String url, String hover) {
            // Every part the line splits into at colour codes gets the click, so the whole line is the link.
            BaseComponent[] parts = TextComponent.fromLegacyText(line);
            for (BaseComponent part : parts) {
                part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                if (hover != null && !hover.isEmpty()) {
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{
                        new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(hover))}));
                }
            }
            player.spigot().sendMessage(parts);
        }
    }
}
