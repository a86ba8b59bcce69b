package net.beltaza.textures.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Online players as a sender may know them.
 */
public final class Players {
    private Players() {
    }

    /** Names of the online players the sender can see - all of them for the console. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Tab completion must not reveal vanished players.
            if (!(sender instanceof Player viewer) || viewer.canSee(other)) {
                names.add(other.getName());
            }
        }
        return names;
    }
}
