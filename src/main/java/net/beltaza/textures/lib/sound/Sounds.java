package net.beltaza.textures.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The sounds named in a config section, played by key.
 */
public final class Sounds {
    /** Key to sound name, e.g. "deny" to "entity.villager.no". */
    private final Map<String, String> byKey = new HashMap<>();

    /** A null section gives a silent set. */
    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String sound = section.getString(key, "");
            if (sound != null && !sound.isBlank()) {
                byKey.put(key, sound.trim());
            }
        }
    }

    /** Plays the sound of the key to the player alone; an empty or missing key plays nothing. */
    public void play(Player player, String key) {
        String sound = byKey.get(key);
        if (sound == null) {
            return;
        }
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
