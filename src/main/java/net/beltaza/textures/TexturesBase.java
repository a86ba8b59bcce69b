package net.beltaza.textures;

import java.util.Map;

import net.beltaza.textures.lib.SKModule;
import net.beltaza.textures.lib.config.ConfigFile;
import net.beltaza.textures.lib.platform.Startup;
import net.beltaza.textures.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Grundlage fuer Module: Einstellungsdatei, Meldungen, Ein- und Ausschalten.
 */
public abstract class TexturesBase extends SKModule {
    private ConfigFile config;

    /**
     * Einschalten.
     *
     * @throws Exception — wenn etwas fehlt, ohne das es keinen Sinn hat, weiterzumachen
     */
    protected abstract void start() throws Exception;

    /**
     * Ausschalten.
     */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Loaded before start() so start can rely on config(). Missing default options are filled
        // in first.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // Erst melden, nachdem start() fehlerfrei durchgelaufen ist.
            Startup.melde(this);
        } catch (Exception e) {
            // Any exception from start() disables the plugin. realPath() points the log at the
            // file under its language folder.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        // The sections passed to an earlier load(boolean, String...) stay on the ConfigFile and
        // are still respected here.
        config.load(true);
    }

    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        return prefix == null ? "" : prefix;
    }

    /**
     * Die Meldung {@code messages.<key>} mit Prefix und eingesetzten Variablen, oder null, wenn sie leer ist.
     */
    public String line(String key, Map<String, String> variables) {
        String message = config.yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) {
            // An empty or missing message counts as switched off. Callers get null, and message()
            // sends nothing.
            return null;
        }
        // Variables are applied to prefix and message together, so placeholders in the prefix are
        // filled too.
        return Text.chat(Text.apply(prefix() + message, variables));
    }

    /** Wie {@link #line(String, Map)}, aber ohne Prefix. */
    public String bare(String key, Map<String, String> variables) {
        String message = config.yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) {
            return null;
        }
        return Text.chat(Text.apply(message, variables));
    }

    /** @see TexturesBase#line(String, Map) */
    public void message(CommandSender to, String key, Map<String, String> variables) {
        String line = line(key, variables);
        if (line != null) {
            to.sendMessage(line);
        }
    }

    /** @see TexturesBase#line(String, Map) */
    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }
}
