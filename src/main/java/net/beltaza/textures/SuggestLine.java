package net.beltaza.textures;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;

final class SuggestLine {
    private SuggestLine() {
    }

    /**
     * Schickt die Zeile; ein Klick darauf schlaegt den Befehl im Chat vor.
     *
     * @param player    der Spieler, der die Zeile bekommt
     * @param display   die angezeigte Zeile
     * @param command   der volle, klickbare Befehl
     * @param hoverText der Mouseover, oder null
     */
    static void send(Player player, String display, String command, String hoverText) {
        // fromLegacyText splits the line at colour codes. Every part gets the click event so the
        // whole line suggests the command.
        BaseComponent[] parts = TextComponent.fromLegacyText(display);
        for (BaseComponent part : parts) {
            part.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
            // Null or empty hover text leaves the parts without a mouseover.
            if (hoverText != null && !hoverText.isEmpty()) {
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[]{new Text(TextComponent.fromLegacyText(hoverText))}));
            }
        }
        player.spigot().sendMessage(parts);
    }
}
