package net.beltaza.textures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.beltaza.textures.lib.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the two picture folders and gives every entry a stable place: icons get a character in the
 * font and a model number for their picture, items get a model number.
 *
 * <p>Two source folders: <code>icons/</code>, described by <code>icons.yml</code>, and
 * <code>items/</code>, described by <code>items.yml</code>. Files dropped into <code>icons/</code>
 * without an entry become icons as well.
 *
 * <p>Every assignment is remembered in <code>data/assignments.yml</code>. Delete an item and its
 * number is not handed to the next one - players may still hold the old item.
 */
final class Library {

    /** An icon or item name: lowercase letters, digits, underscore, dash. */
    static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,48}");

    /** Icons get one character each, counting up from the start of the Private Use Area. */
    private static final int FIRST_GLYPH = 0xE000;
    /** End of the Private Use Area - 6400 characters in total. */
    private static final int LAST_GLYPH = 0xF8FF;

    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Item types that are refused as a base for custom items: a picture on them would change how
     * every item of the type looks. The families behind a prefix or suffix are recognised in
     * <code>special(Material)</code>.
     */
    private static final Set<String> SPECIAL = Set.of(
            "BOW", "CROSSBOW", "SHIELD", "TRIDENT", "COMPASS", "RECOVERY_COMPASS", "CLOCK", "FISHING_ROD",
            "CARROT_ON_A_STICK", "WARPED_FUNGUS_ON_A_STICK", "ELYTRA", "POTION", "SPLASH_POTION",
            "LINGERING_POTION", "TIPPED_ARROW", "FILLED_MAP", "FIREWORK_STAR", "BUNDLE", "SPYGLASS",
            "BRUSH", "LIGHT", "DEBUG_STICK", "MACE", "GOAT_HORN", "WOLF_ARMOR", "LEATHER_HORSE_ARMOR");

    private final TexturesPlugin plugin;
    private final Logger log;
    /** The two picture folders. */
    private final File iconDir, itemDir;
    private final File dataFile;

    Library(TexturesPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.iconDir = new File(plugin.getDataFolder(), "icons");
        this.itemDir = new File(plugin.getDataFolder(), "items");
        this.dataFile = new File(plugin.getDataFolder(), "data/assignments.yml");
    }

    /** Fill <code>icons/</code> and <code>items/</code> with the shipped samples the first time. */
    void installDefaults() {
        copyDefaults("icons.yml", "icons", iconDir);
        copyDefaults("items.yml", "items", itemDir);
        // The hand-edited extra folder must exist so people discover it.
        new File(plugin.getDataFolder(), "pack-extra").mkdirs();
    }

    /**
     * Creates <code>dir</code> as a copy of <code>jar defaults/&lt;dir&gt;/</code> - but ONLY when the
     * folder does not exist yet. Deleting sample icons on purpose must not make them come back.
     * What is listed in the shipped <code>dir.yml</code> is what gets copied - exactly the samples,
     * however many files else the jar happens to hold.
     */
    private void copyDefaults(String listName, String section, File dir) {
        if (dir.exists())
            return;
        dir.mkdirs();
        YamlConfiguration list = new YamlConfiguration();
        try (InputStream in = plugin.getResource(listName)) {
            if (in == null)
                return; // a jar without sample list gets a folder without samples
            list.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException ex) {
            log.warning("Could not read the shipped " + listName + ": " + ex);
            return;
        }
        ConfigurationSection names = list.getConfigurationSection(section);
        if (names == null)
            return;
        int copied = 0;
        for (String name : names.getKeys(false)) {
            String file = names.getString(name + ".file", name + ".png");
            try (InputStream src = plugin.getResource("defaults/" + section + "/" + file)) {
                if (src == null)
                    continue;
                Files.copy(src, new File(dir, file).toPath());
                copied++;
            } catch (IOException ex) {
                log.warning("Could not copy the sample " + section + "/" + file + ": " + ex);
            }
        }
        log.info("Created " + section + "/ with " + copied + " sample picture(s).");
    }

    /**
     * Scans both folders, assigns glyphs (icons) and model numbers (icon pictures and items), reports
     * what is wrong and keeps every assignment stable.
     *
     * @param modelFloor     the lowest model number a new item is given
     * @param iconModelFloor icon pictures get model numbers from here up; automatic item numbers stay below it
     */
    Catalog scan(int modelFloor, int iconModelFloor) {
        Assignments assignments = Assignments.load(dataFile, log);

        // Every model number written by hand in items.yml is off limits for automatic numbering.
        ConfigFile itemsFile = ConfigFile.shared(plugin, "items.yml").load(false);
        ConfigurationSection itemSection = itemsFile.yaml().getConfigurationSection("items");
        if (itemSection != null) {
            for (String id : itemSection.getKeys(false)) {
                if (itemSection.isInt(id + ".model")) {
                    assignments.handWritten.add(itemSection.getInt(id + ".model"));
                }
            }
        }
        assignments.floorIconModel(iconModelFloor);
        assignments.keepItemsBelow(iconModelFloor);

        Map<String, Icon> icons = scanIcons(assignments);
        Map<String, CustomItem> items = scanItems(assignments, itemsFile, modelFloor, icons);

        if (assignments.changed)
            assignments.save(dataFile, log);
        return new Catalog(Collections.unmodifiableMap(icons), Collections.unmodifiableMap(items));
    }

    /** One icon as icons.yml wants it. */
    private record Wish(String file, int height, int ascent, boolean chat) {
    }

    /** The icons themselves: wish list first, then whatever is just dropped in <code>icons/</code>. */
    private Map<String, Icon> scanIcons(Assignments assignments) {
        ConfigurationSection listed =
                ConfigFile.shared(plugin, "icons.yml").load(false).yaml().getConfigurationSection("icons");

        Map<String, Wish> wishes = new TreeMap<>();
        Set<String> described = new HashSet<>();
        if (listed != null) {
            for (String raw : listed.getKeys(false)) {
                String name = raw.toLowerCase(Locale.ROOT);
                if (!NAME.matcher(name).matches()) {
                    log.warning("icons.yml: '" + raw + "' is not a usable name - letters a-z, digits, _ and - only. Skipped.");
                    continue;
                }
                // Full form (file/height/ascent/chat) or the one-liner "name: file.png".
                ConfigurationSection entry = listed.getConfigurationSection(raw);
                Wish wish;
                if (entry != null) {
                    wish = new Wish(entry.getString("file", name + ".png"), entry.getInt("height", 8),
                            entry.getInt("ascent", 7), entry.getBoolean("chat", true));
                } else {
                    String file = listed.getString(raw, name + ".png");
                    wish = new Wish(file != null && !file.isBlank() ? file : name + ".png", 8, 7, true);
                }
                wishes.put(name, wish);
                described.add(wish.file().toLowerCase(Locale.ROOT));
            }
        }
        // Everything dropped in the folder counts too. A file can only become an icon if its name
        // already fits; otherwise it has to be renamed.
        for (File png : pngsIn(iconDir)) {
            if (described.contains(png.getName().toLowerCase(Locale.ROOT)))
                continue;
            String name = png.getName().substring(0, png.getName().length() - 4).toLowerCase(Locale.ROOT);
            if (!NAME.matcher(name).matches()) {
                log.warning("icons/" + png.getName() + ": the file name cannot be an icon name - letters a-z, digits, _ and - only. Rename it. Skipped.");
                continue;
            }
            if (wishes.containsKey(name)) {
                log.warning("icons/" + png.getName() + " would be called '" + name + "', but icons.yml already gives that name to another file. Skipped.");
                continue;
            }
            wishes.put(name, new Wish(png.getName(), 8, 7, true));
        }

        Map<String, Icon> icons = new LinkedHashMap<>();
        for (Map.Entry<String, Wish> entry : wishes.entrySet()) {
            String name = entry.getKey();
            Wish wish = entry.getValue();
            byte[] png = readPng(new File(iconDir, wish.file()), "icons.yml: '" + name + "' wants icons/" + wish.file());
            if (png == null)
                continue;
            int height = wish.height();
            if (height < 1) {
                log.warning("icons.yml: '" + name + "' has height " + height + " - using 8.");
                height = 8;
            }
            int ascent = wish.ascent();
            if (ascent > height) {
                log.warning("icons.yml: '" + name + "' has ascent " + ascent + " above its height " + height + " - using " + height + ".");
                ascent = height;
            }
            int glyph = assignments.glyph(name);
            if (glyph < 0) {
                log.warning("No free character left for icon '" + name + "' - the Private Use Area (6400 characters) is used up. Skipped.");
                continue;
            }
            icons.put(name, new Icon(name, wish.file(), glyph, assignments.iconModel(name),
                    height, ascent, wish.chat(), png));
        }
        // Icon names that clash with the plugin's own placeholders.
        for (String reserved : List.of("count")) {
            if (icons.containsKey(reserved))
                log.warning("Icon '" + reserved + "': %sktextures_" + reserved + "% is taken by the plugin. Use %sktextures_raw_" + reserved + "% or rename the icon.");
        }
        return icons;
    }

    /** items.yml: one model number per item. */
    private Map<String, CustomItem> scanItems(Assignments assignments, ConfigFile itemsFile,
                                              int modelFloor, Map<String, Icon> icons) {
        ConfigurationSection section = itemsFile.yaml().getConfigurationSection("items");
        Map<String, CustomItem> items = new LinkedHashMap<>();
        if (section == null)
            return items;

        // Register the hand-written numbers first so automatic ones cannot take them.
        for (String id : section.getKeys(false)) {
            if (section.isInt(id + ".model"))
                assignments.seeModel(section.getInt(id + ".model"));
        }
        assignments.floorModel(modelFloor);

        boolean modelsAssigned = false;
        // Which (material, model) pair belongs to what, so a second claim on the same pair can be reported.
        Map<String, String> claims = new HashMap<>();
        // The icon pictures already occupy their model numbers on the base material.
        for (Icon icon : icons.values())
            claims.put(Icon.BASE.name() + ":" + icon.model(), "the picture of icon '" + icon.name() + "'");

        for (String raw : section.getKeys(false)) {
            String id = raw.toLowerCase(Locale.ROOT);
            ConfigurationSection entry = section.getConfigurationSection(raw);
            if (entry == null || !NAME.matcher(id).matches()) {
                log.warning("items.yml: '" + raw + "' is not a usable item - the id may hold letters a-z, digits, _ and - only, and needs its own section. Skipped.");
                continue;
            }
            // The icon_ prefix is kept for the icon pictures.
            if (id.startsWith("icon_")) {
                log.warning("items.yml: '" + raw + "' - ids starting with icon_ are kept for the icon pictures. Rename it. Skipped.");
                continue;
            }
            if (items.containsKey(id)) {
                log.warning("items.yml: '" + raw + "' is there twice. The second one is skipped.");
                continue;
            }
            String materialName = entry.getString("material", Icon.BASE.name());
            Material material = materialName == null ? null
                    : Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
            if (material == null || material.isAir() || !material.isItem()) {
                log.warning("items.yml: '" + id + "' has material '" + materialName + "', which is not an item. Skipped.");
                continue;
            }
            // Blocks and items that change their own look would change every item of the type.
            if (material.isBlock() || special(material)) {
                log.warning("items.yml: '" + id + "' is on " + material.name() + ". The pack would change how EVERY "
                        + material.name() + " looks, so it is refused - use a flat item such as PAPER. Skipped.");
                continue;
            }

            int model;
            if (entry.isInt("model")) {
                model = entry.getInt("model"); // a number written by hand wins
                Integer known = assignments.models.get(id);
                if (known != null && known != model)
                    log.warning("items.yml: '" + id + "' moved from model " + known + " to " + model
                            + ". Items players already hold keep " + known + " and show as the plain "
                            + material.name() + " from now on.");
            } else {
                model = assignments.model(id);
                entry.set("model", model); // written back so the user sees the number
                modelsAssigned = true;
                log.info("items.yml: '" + id + "' gets model number " + model + " (written into the file).");
            }
            if (model < 1) {
                log.warning("items.yml: '" + id + "' has model " + model + " - it must be 1 or more. Skipped.");
                continue;
            }
            // One material and model number, one picture: a second item on the same pair is refused.
            String claim = claims.putIfAbsent(material.name() + ":" + model, "item '" + id + "'");
            if (claim != null) {
                log.warning("items.yml: '" + id + "' is " + material.name() + " with model " + model
                        + ", which already belongs to " + claim + " - only one picture can win. Give '" + id
                        + "' another number. Skipped.");
                continue;
            }
            assignments.rememberModel(id, model);

            String fileName = entry.getString("file", id + ".png");
            byte[] png = readPng(new File(itemDir, fileName), "items.yml: '" + id + "' wants items/" + fileName);
            if (png == null)
                continue;
            // An explicit setting wins; otherwise tools and weapons are held like tools.
            boolean handheld = entry.isSet("handheld") ? entry.getBoolean("handheld") : handheld(material);
            items.put(id, new CustomItem(id, fileName, material, model,
                    entry.getString("name", ""), List.copyOf(entry.getStringList("lore")), handheld, png));
        }
        if (modelsAssigned)
            itemsFile.save();
        return items;
    }

    /** A picture is only shipped when it is a readable PNG. Prints one sentence per problem and skips it. */
    private byte[] readPng(File file, String subject) {
        if (!file.isFile()) {
            log.warning(subject + ", which does not exist - skipped.");
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
                log.warning(subject + ", which is not a PNG - skipped.");
                return null;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1) {
                log.warning(subject + ", which cannot be read as a picture - skipped.");
                return null;
            }
            // Item pictures that are not a stack of square frames: shipped, but they may look stretched.
            if (file.getParentFile().equals(itemDir) && image.getHeight() % image.getWidth() != 0)
                log.warning(subject + ", which is " + image.getWidth() + "x" + image.getHeight()
                        + " - item textures should be square (16x16). It is used, but may look stretched.");
            return bytes;
        } catch (IOException ex) {
            log.warning(subject + ", which could not be read: " + ex.getMessage() + " - skipped.");
            return null;
        }
    }

    /** The <code>*.png</code> files directly in a folder, alphabetically - a deterministic order. */
    private static List<File> pngsIn(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files == null)
            return List.of();
        List<File> result = new ArrayList<>(Arrays.asList(files));
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result;
    }

    /** Would the pack change how every single item of the type looks? Then it is no item for this plugin. */
    static boolean special(Material material) {
        String name = material.name();
        return SPECIAL.contains(name)
                || name.startsWith("LEATHER_")
                || name.endsWith("_SPAWN_EGG") || name.endsWith("_BUNDLE") || name.endsWith("_SPEAR");
    }

    /** Should the item be held like a tool? Tools, weapons, sticks, rods and bones. */
    static boolean handheld(Material material) {
        String name = material.name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.equals("STICK")
                || name.equals("BLAZE_ROD") || name.equals("BREEZE_ROD") || name.equals("BONE");
    }

    /**
     * The remembered numbers in <code>data/assignments.yml</code>. Glyphs are stable once set - a
     * glyph is baked into every sign; models too, because handed-out items keep them.
     */
    private static final class Assignments {

        final Map<String, Integer> glyphs = new LinkedHashMap<>();
        final Map<String, Integer> models = new LinkedHashMap<>();       // item -> model number
        final Map<String, Integer> iconModels = new LinkedHashMap<>();   // icon -> picture model number
        /** Every model number written by hand in items.yml; automatic numbering skips them. */
        final Set<Integer> handWritten = new HashSet<>();
        int nextGlyph = FIRST_GLYPH, nextModel = 1, nextIconModel = 1;
        /** Everything at or above this number belongs to the icon pictures (items band below). */
        int itemCeiling = Integer.MAX_VALUE;
        private int storedNextModel = 1;
        boolean changed;

        /** A missing file is an empty Assignments (everything new); an unreadable one is fatal. */
        static Assignments load(File file, Logger log) {
            Assignments data = new Assignments();
            if (!file.isFile()) {
                data.changed = true; // the first save creates the file
                return data;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException ex) {
                // Fatal, not degraded: a fresh start would hand every sign and every item a foreign character.
                throw new IllegalStateException(file.getPath() + " cannot be read (" + ex.getMessage()
                        + "). It holds which icon has which character - restore it from a backup instead of deleting it.", ex);
            }
            ConfigurationSection glyphSection = yaml.getConfigurationSection("glyphs");
            if (glyphSection != null) {
                for (String name : glyphSection.getKeys(false)) {
                    try {
                        int glyph = Integer.parseInt(String.valueOf(glyphSection.get(name)).trim(), 16);
                        data.glyphs.put(name, glyph);
                        data.nextGlyph = Math.max(data.nextGlyph, glyph + 1);
                    } catch (NumberFormatException ex) {
                        log.warning(file.getName() + ": glyph of '" + name + "' is not a hex number.");
                    }
                }
            }
            ConfigurationSection modelSection = yaml.getConfigurationSection("models");
            if (modelSection != null) {
                for (String name : modelSection.getKeys(false)) {
                    int model = modelSection.getInt(name, -1);
                    if (model > 0) {
                        data.models.put(name, model);
                        data.nextModel = Math.max(data.nextModel, model + 1);
                    }
                }
            }
            ConfigurationSection iconModelSection = yaml.getConfigurationSection("icon-models");
            if (iconModelSection != null) {
                for (String name : iconModelSection.getKeys(false)) {
                    int model = iconModelSection.getInt(name, -1);
                    if (model > 0) {
                        data.iconModels.put(name, model);
                        data.nextIconModel = Math.max(data.nextIconModel, model + 1);
                    }
                }
            }
            // New numbers never fall below a number once issued.
            data.nextGlyph = Math.max(data.nextGlyph, parseHex(yaml.getString("next-glyph"), FIRST_GLYPH));
            data.storedNextModel = yaml.getInt("next-model", 1);
            data.nextModel = Math.max(data.nextModel, data.storedNextModel);
            data.nextIconModel = Math.max(data.nextIconModel, yaml.getInt("next-icon-model", 1));
            return data;
        }

        private static int parseHex(String value, int fallback) {
            try {
                return value == null ? fallback : Integer.parseInt(value.trim(), 16);
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }

        /** Known icon -> its character; new one -> next free character, forever. -1 when all are used. */
        int glyph(String icon) {
            Integer known = glyphs.get(icon);
            if (known != null)
                return known;
            if (nextGlyph > LAST_GLYPH)
                return -1;
            int glyph = nextGlyph++;
            glyphs.put(icon, glyph);
            changed = true;
            return glyph;
        }

        /**
         * Automatic item numbers stay below the icon pictures' band: the next free item number is
         * recounted from the remembered numbers under the ceiling only.
         */
        void keepItemsBelow(int ceiling) {
            itemCeiling = ceiling;
            int peak = 1;
            for (int model : models.values()) {
                if (model < ceiling)
                    peak = Math.max(peak, model + 1);
            }
            if (storedNextModel < ceiling)
                peak = Math.max(peak, storedNextModel);
            if (peak != nextModel) {
                nextModel = peak;
                changed = true;
            }
        }

        /** A number from items.yml: automatic numbering must stay clear of it. */
        void seeModel(int model) {
            if (model >= itemCeiling)
                return; // inside the icon pictures' band - outside the automatic item range
            if (model + 1 > nextModel) {
                nextModel = model + 1;
                changed = true;
            }
        }

        /** New item numbers stay at or above <code>floor</code>. */
        void floorModel(int floor) {
            if (nextModel < floor) {
                nextModel = floor;
                changed = true;
            }
        }

        /** Recorded for every item, hand-written numbers included. */
        void rememberModel(String item, int model) {
            Integer previous = models.put(item, model);
            if (previous == null || previous != model)
                changed = true;
            seeModel(model);
        }

        /** Known item -> its remembered number; new one -> next free, skipping taken numbers. */
        int model(String item) {
            Integer known = models.get(item);
            if (known != null)
                return known;
            // Skip numbers already taken by icon pictures or written by hand.
            while (iconModels.containsValue(nextModel) || handWritten.contains(nextModel))
                nextModel++;
            int model = nextModel++;
            models.put(item, model);
            changed = true;
            return model;
        }

        /** New icon picture numbers stay at or above <code>floor</code>. */
        void floorIconModel(int floor) {
            if (nextIconModel < floor) {
                nextIconModel = floor;
                changed = true;
            }
        }

        /**
         * An icon's picture model number - one of its own, never shared with an item or a number
         * written by hand.
         */
        int iconModel(String icon) {
            Integer known = iconModels.get(icon);
            if (known != null)
                return known;
            while (models.containsValue(nextIconModel) || handWritten.contains(nextIconModel))
                nextIconModel++;
            int model = nextIconModel++;
            iconModels.put(icon, model);
            changed = true;
            return model;
        }

        void save(File file, Logger log) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                    "Written by SKTextures - do not edit.",
                    "Which icon has which character and model number, and which item has which model number.",
                    "Deleting this file makes every icon and item number up for grabs again:",
                    "signs, holograms and items players already hold may then show the wrong picture."));
            // Glyphs are stored as 4-digit hex code points.
            Map<String, String> asHex = new LinkedHashMap<>();
            glyphs.forEach((name, glyph) -> asHex.put(name, String.format(Locale.ROOT, "%04X", glyph)));
            yaml.set("glyphs", asHex);
            yaml.set("models", models);
            yaml.set("icon-models", iconModels);
            // Written out so people can SEE where new characters continue from.
            yaml.set("next-glyph", String.format(Locale.ROOT, "%04X", nextGlyph));
            yaml.set("next-model", nextModel);
            yaml.set("next-icon-model", nextIconModel);
            try {
                file.getParentFile().mkdirs();
                File temp = new File(file.getParentFile(), file.getName() + ".tmp");
                yaml.save(temp);
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                changed = false;
            } catch (IOException ex) {
                // Not fatal: this run's numbers hold until the next restart.
                log.severe("Could not write " + file.getPath() + ": " + ex
                        + " - new icons keep their characters only until the next restart.");
            }
        }
    }
}
