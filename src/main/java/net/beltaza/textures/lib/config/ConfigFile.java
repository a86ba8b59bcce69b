package net.beltaza.textures.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A config file in the plugin folder that takes its defaults from the plugin jar and picks up new options on load without
 * touching a value the owner set.
 *
 * <b>Languages.</b> Files with text live under {@code lang/<language>/}; the language is set by {@code language} in the
 * plugin's {@code config.yml}.
 */
public class ConfigFile {
    /** Used when config.yml names no language. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file in the plugin folder that holds the language setting. */
    private static final String CONFIG_FILE = "config.yml";

    /** The language per plugin name, read once. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Plugins and languages already warned about a missing translation. */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();

    /**
     * Files already reported as sitting in the plugin folder root where they are no longer read.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;

    /** Whether the file failed to parse on the last load; it is then not written. */
    private boolean kaputt;

    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {
        // Files are localized by default and live under lang/<language>/.
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // Language DE with path settings.yml gives lang/DE/settings.yml. On first use, language()
        // may create config.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file directly in the plugin folder, not under a language folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** The plugin's language, read from its config.yml on first use. */
    public static String language(Plugin plugin) {
        // liesSprache runs inside computeIfAbsent, so it must never call language() for the same
        // plugin. Nothing removes entries, so a later edit of language in config.yml is not seen
        // here.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    /** Reads the language from config.yml, creating the file first if it is missing. */
    private static String liesSprache(Plugin plugin) {
        File configFile = new File(plugin.getDataFolder(), CONFIG_FILE);
        if (!configFile.exists()) {
            plugin.getDataFolder().mkdirs();
            // Read before config.yml is written, so a language from an old settings.yml can be
            // carried over.
            String old = alteSprache(plugin);
            if (imJar(plugin, CONFIG_FILE)) {
                plugin.saveResource(CONFIG_FILE, false);
            } else {
                schreibeStandardConfig(plugin, configFile);
            }
            // This only runs on a freshly created config.yml, never on one the owner already had.
            if (old != null) {
                setzeSprache(plugin, configFile, old);
            }
        }
        String language = YamlConfiguration.loadConfiguration(configFile).getString("language", DEFAULT_LANGUAGE);
        // The value is trimmed and upper-cased, so " de " becomes DE, and a blank value falls back
        // to EN. The result names the lang folder.
        return language != null && !language.isBlank() ? language.trim().toUpperCase(Locale.ROOT) : DEFAULT_LANGUAGE;
    }

    /** Writes the old language setting into a freshly created config.yml. */
    private static void setzeSprache(Plugin plugin, File configFile, String language) {
        try {
            String content = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
            // This relies on the literal line "language: EN". If the shipped config.yml spells it
            // differently, nothing is replaced.
            Files.writeString(configFile.toPath(), content.replace("language: EN", "language: " + language),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e + " - set language: "
                    + language + " in config.yml yourself.");
        }
    }

    /** Writes the built-in config.yml when the jar ships none. */
    private static void schreibeStandardConfig(Plugin plugin, File configFile) {
        String content = "# =====================================================================\n"
                + "#  Language / Sprache\n"
                + "# =====================================================================\n"
                + "#  EN  everything this plugin writes, and every comment in its config\n"
                + "#      files, is English.  ->  lang/EN/\n"
                + "#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen\n"
                + "#      Konfigurationsdateien ist deutsch.  ->  lang/DE/\n"
                + "#\n"
                + "#  Change this BEFORE you configure anything. Switching later creates\n"
                + "#  the other folder from scratch - your settings do not move across.\n"
                + "#\n"
                + "#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt\n"
                + "#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.\n"
                + "# =====================================================================\n"
                + "language: EN\n"
                + "\n"
                + "# =====================================================================\n"
                + "#  Menus / Menues\n"
                + "# =====================================================================\n"
                + "menus:\n"
                + "  #  Hand every menu name, lore line and title to PlaceholderAPI once\n"
                + "  #  our own %placeholders% are filled in. That is what makes another\n"
                + "  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,\n"
                + "  #  %luckperms_prefix% - work in any menu file of this plugin.\n"
                + "  #  Needs PlaceholderAPI installed; without it this does nothing.\n"
                + "  #  Costs nothing on lines that hold no percent sign.\n"
                + "  #\n"
                + "  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an\n"
                + "  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt\n"
                + "  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei\n"
                + "  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.\n"
                + "  placeholderapi: true\n";
        try {
            Files.writeString(configFile.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Without the file, the language read afterwards falls back to EN.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf EN.");
        }
    }

    /**
     * Like {@link #load(boolean)}, but the given sections belong to the owner: once they hold something, no defaults are
     * added inside them.
     */
    public ConfigFile load(boolean fillDefaults, String... sections) {
        // The sections stay on this instance, so later load(boolean) calls, such as a reload,
        // still respect them.
        this.eigeneAbschnitte = sections == null ? new String[0] : sections;
        return load(fillDefaults);
    }

    /**
     * Whether a key lies in one of the owner's sections.
     *
     * @param key     a key from the default file
     * @param eigene  the owner's filled sections
     * @return yes, when the key is one of them or lies below one
     */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        for (String prefix : eigene) {
            // Matching on prefix + "." keeps a section "menu" from covering "menus.title".
            if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Files whose new options were already reported and saved in this process.
     */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Whether the path is set and, if it is a section, not empty.
     *
     * @param key a path in the loaded file
     * @return yes, when it holds something
     */
    private boolean istBelegt(String key) {
        if (!config.contains(key)) {
            return false;
        }
        ConfigurationSection section = config.getConfigurationSection(key);
        // An empty section counts as unset, so defaults may be added into it again.
        return section == null || !section.getKeys(false).isEmpty();
    }

    /** The owner's sections that currently hold something. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> gefuellt = new HashSet<>();
        for (String pfad : eigeneAbschnitte) {
            if (istBelegt(pfad)) {
                gefuellt.add(pfad);
            }
        }
        return gefuellt;
    }

    private String[] eigeneAbschnitte = new String[0];

    /** Loads the file, copying it from the jar first if it is missing; with fillDefaults, missing options are added. */
    public ConfigFile load(boolean fillDefaults) {
        // Runs before the existence check, so a file just moved to lang/EN is used instead of
        // being recreated from the jar.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String source = quelle();
            if (source != null) {
                schreibe(source);
            }
        }

        config = new YamlConfiguration();
        // Cleared on each load, so a file the owner has fixed is filled and saved again.
        kaputt = false;
        try {
            // With neither a file nor a jar resource, the configuration stays empty.
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // While this is set, ergaenze() and save() are skipped, so the owner's broken file is
            // never overwritten.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe(
                    "Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // Stattdessen die Standardwerte aus dem Jar laden, damit das Plugin weiterlaufen kann.
            String source = quelle();
            if (source != null) {
                try (InputStream jar = plugin.getResource(source)) {
                    if (jar != null) {
                        config.load(new InputStreamReader(jar, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        if (fillDefaults && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /** The jar resource for this file: the own language, else English, else the plain path, else null. */
    private String quelle() {
        // With language DE the order is lang/DE/x, then lang/EN/x (warned once per plugin and
        // language), then x at the jar root.
        if (imJar(plugin, realPath)) {
            return realPath;
        }
        String english = "lang/EN/" + path;
        if (!realPath.equals(english) && imJar(plugin, english)) {
            String name = plugin.getName() + "/" + language(plugin);
            if (GEWARNT.add(name)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English. "
                        + "Set language: EN in config.yml to silence this.");
            }
            return english;
        }
        if (imJar(plugin, path)) {
            return path;
        }
        return null;
    }

    /** Whether the plugin jar holds the resource; the stream opened to find out is closed again. */
    private static boolean imJar(Plugin plugin, String resource) {
        InputStream in = plugin.getResource(resource);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private void schreibe(String source) {
        // saveResource writes only to the resource's own path and does not overwrite. Any other
        // source is copied under realPath.
        if (source.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(source)) {
            if (in != null) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /** Adds missing options from the jar and saves once per process if any were added. */
    private void ergaenze() {
        boolean added = ergaenzeAus(quelle());
        // Options that only the English default has are added as well.
        String english = "lang/EN/" + path;
        // This way a translated file also receives keys that only the English default has,
        // together with their English comments.
        if (!english.equals(quelle())) {
            added |= ergaenzeAus(english);
        }

        // Evaluated before the check, so the first call marks the file even when nothing was
        // added. Later loads in this process only fill the in-memory config and never save.
        boolean first = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (added && first) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** Adds the options of the given jar resource that the file lacks; returns whether any were added. */
    private boolean ergaenzeAus(String source) {
        if (source == null) {
            return false;
        }
        InputStream jar = plugin.getResource(source);
        if (jar == null) {
            return false;
        }
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(jar, StandardCharsets.UTF_8));
        // Recomputed for each source, so a section filled by the first pass counts as the owner's
        // during the English pass.
        Set<String> eigene = vorhandeneEigeneAbschnitte();

        boolean added = false;
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped and leaves copied one by one, so values already in a section
            // stay. Empty default sections are never added.
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            if (config.contains(key)) {
                continue;
            }
            if (gehoertDemKaeufer(key, eigene)) {
                continue;
            }
            config.set(key, defaults.get(key));
            config.setComments(key, defaults.getComments(key));
            added = true;
        }
        return added;
    }

    /** The language an old settings.yml in the plugin folder named, unless it is EN. */
    private static String alteSprache(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) {
            return null;
        }
        String legacy = YamlConfiguration.loadConfiguration(old).getString("language");
        if (legacy == null || legacy.isBlank()) {
            return null;
        }
        String value = legacy.trim().toUpperCase(Locale.ROOT);
        // EN returns null because a fresh config.yml needs no carried-over language for it.
        return value.equals(DEFAULT_LANGUAGE) ? null : value;
    }

    /** Moves a file from the plugin folder root to lang/EN/, unless one is already there. */
    private void holeAlteDatei() {
        // Shared files do not sit under a language folder, so there is nothing to move.
        if (realPath.equals(path)) {
            return;
        }
        File legacy = new File(plugin.getDataFolder(), path);
        if (!legacy.isFile()) {
            return;
        }
        // The old file always goes to lang/EN, whatever language is set. Other languages start
        // from the jar.
        File target = new File(plugin.getDataFolder(), "lang/EN/" + path);
        if (target.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit " + realPath
                        + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            target.getParentFile().mkdirs();
            // If the file system cannot move atomically, this throws and the old file stays where
            // it is.
            Files.move(legacy.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in lang/EN/"
                        + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e + " - starting from the packaged defaults.");
        }
    }

    /** The loaded configuration. */
    public YamlConfiguration yaml() {
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath
                    + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** The path as given, without the language folder. */
    public String path() {
        return path;
    }

    /**
     * The actual path under plugins/&lt;name&gt;/, including the language folder.
     */
    public String realPath() {
        return realPath;
    }
}
