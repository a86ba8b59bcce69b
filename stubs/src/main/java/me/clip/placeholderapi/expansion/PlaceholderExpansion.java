package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

// Stand-in for PlaceholderAPI's expansion type (stubs/).
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** From now on %identifier_params% is answered by onRequest. */
    public boolean register() { return PlaceholderAPI.register(this); }
}
