package net.beltaza.textures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Assembles the resource pack from the catalog's icons and items.
 */
final class PackBuilder {

    /** Every file is stamped with this instant so two builds over the same files produce the same zip byte for byte. */
    private static final LocalDateTime FIXED_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    /**
     * The pack format written as {@code pack_format} and {@code min_format}, and the lower end of
     * {@code supported_formats}.
     */
    static final int MIN_FORMAT = 34;

    /** The size above which clients refuse to download a pack (250 MiB). */
    private static final long CLIENT_LIMIT = 250L << 20;

    /** The settings that shape the pack file itself. */
    record Options(String description, String iconName, int maxFormat) {
    }

    /** Which model number an item's PNG answers to on a given base item. */
    private record Picture(int model, String ref) {
    }

    /** The finished pack, ready to write out and serve. */
    record Pack(byte[] zip, String sha1, int entries) {

        /**
         * Turns the 40-character hex digest back into the 20 raw bytes that go to clients with the
         * pack URL.
         */
        byte[] hash() {
            return HexFormat.of().parseHex(sha1);
        }
    }

    private PackBuilder() {
    }

    /**
     * Builds the pack.
     *
     * Files in {@code extra} are added to the generated ones; they never replace a file the plugin builds,
     * except {@code pack.png}.
     */
    static Pack build(Catalog catalog, Options options, File extra, Logger log) throws IOException {
        // Sorted by path, so the zip's entry order, and with it its hash, depends only on which
        // files there are and not on the order they were added.
        TreeMap<String, byte[]> files = new TreeMap<>();

        files.put("pack.mcmeta", utf8(mcmeta(options)));

        // Icon images are re-encoded once and used for the font, the icon items and the thumbnail.
        Map<String, byte[]> cleaned = new TreeMap<>();
        for (Icon icon : catalog.icons().values()) {
            cleaned.put(icon.name(), cleaned(icon.png(), "icons/" + icon.file(), log));
        }

        // The font and the icon textures it points at
        if (!catalog.icons().isEmpty()) {
            files.put("assets/minecraft/font/default.json", utf8(font(catalog)));
            catalog.icons().values().forEach(icon -> files.put(
                    "assets/sktextures/textures/font/" + icon.name() + ".png",
                    cleaned.get(icon.name())));
        }

        // The pictures each base item dispatches to
        Map<String, List<Picture>> carried = new TreeMap<>();
        // Whether each base item is held like a tool
        Map<String, Boolean> inHand = new TreeMap<>();

        for (CustomItem item : catalog.items().values()) {
            files.put("assets/sktextures/textures/item/" + item.id() + ".png",
                    cleaned(item.png(), "items/" + item.file(), log));
            files.put("assets/sktextures/models/item/" + item.id() + ".json",
                    utf8(flatModel(item.handheld(), "sktextures:item/" + item.id())));

            // Every item on the same base item joins one dispatch list for that base.
            carried.computeIfAbsent(item.base(), k -> new ArrayList<>())
                    .add(new Picture(item.model(), "sktextures:item/" + item.id()));
            // Each item on the same base writes this again, so the last item in catalog order
            // decides.
            inHand.put(item.base(), Library.handheld(item.material()));
        }

        // Icons are also available as items on the icon base item.
        String base = Icon.BASE.getKey().getKey();
        for (Icon icon : catalog.icons().values()) {
            files.put("assets/sktextures/textures/item/icon_" + icon.name() + ".png",
                    cleaned.get(icon.name()));
            files.put("assets/sktextures/models/item/icon_" + icon.name() + ".json",
                    utf8(flatModel(false, "sktextures:item/icon_" + icon.name())));
            // Icons share the list of any custom items that use the same base item.
            carried.computeIfAbsent(base, k -> new ArrayList<>())
                    .add(new Picture(icon.model(), "sktextures:item/icon_" + icon.name()));
            inHand.put(base, Library.handheld(Icon.BASE));
        }

        for (Map.Entry<String, List<Picture>> entry : carried.entrySet()) {
            String material = entry.getKey();
            List<Picture> pictures = entry.getValue();
            // steps() emits thresholds in list order, so they must ascend for each range to end
            // where the next begins. The sort is stable, so equal numbers keep catalog order.
            pictures.sort((a, b) -> Integer.compare(a.model(), b.model()));
            // Every key in carried was also put into inHand in the same loop, so this never
            // unboxes null.
            boolean handheld = inHand.get(material);

            // The legacy overrides model and the item model definition both describe the same dispatch.
            files.put("assets/minecraft/models/item/" + material + ".json",
                    utf8(legacyModel(material, handheld, pictures)));
            files.put("assets/minecraft/items/" + material + ".json",
                    utf8(itemDefinition(material, pictures)));

            // A copy of the vanilla model under its own name. The minecraft path now holds the
            // overrides file, and the -1 steps point here so they don't point back at that file.
            files.put("assets/sktextures/models/item/vanilla/" + material + ".json",
                    utf8(flatModel(handheld, "minecraft:item/" + material)));
        }

        // Extras come after every generated file, so the containsKey check there sees all of them.
        // The thumbnail comes after the extras, so a supplied pack.png is never overwritten.
        boolean suppliedIcon = addExtras(files, extra, log);

        if (!suppliedIcon) {
            // Null when there are no icons or the image can't be decoded; the pack then has no
            // pack.png.
            byte[] thumb = packPicture(catalog, cleaned, options.iconName());
            if (thumb != null) {
                files.put("pack.png", thumb);
            }
        }

        byte[] zip = zip(files);

        // Only a warning: the pack is still returned and served.
        if (zip.length > CLIENT_LIMIT) {
            log.warning("The pack is " + size(zip.length) + " - clients refuse to download more than "
                    + size(CLIENT_LIMIT) + ". Take something out of pack-extra/.");
        }

        // The entry count includes extras and pack.png.
        return new Pack(zip, sha1(zip), files.size());
    }

    static String mcmeta(Options options) {
        String description = Json.component(options.description());
        // Clamped so the range never ends below its start: maxFormat 0 gives [34, 34].
        int max = Math.max(MIN_FORMAT, options.maxFormat());
        return "{\n"
                + "  \"pack\": {\n"
                + "    \"description\": " + description + ",\n"
                + "    \"pack_format\": " + MIN_FORMAT + ",\n"
                + "    \"supported_formats\": [" + MIN_FORMAT + ", " + max + "],\n"
                + "    \"min_format\": " + MIN_FORMAT + ",\n"
                + "    \"max_format\": " + max + "\n"
                + "  }\n"
                + "}\n";
    }

    /**
     * Re-encodes a PNG; when that fails, the original bytes are used and a warning names the file.
     */
    private static byte[] cleaned(byte[] png, String source, Logger log) {
        // RuntimeException is caught too, so one odd image doesn't stop the whole build.
        try {
            return PngCleaner.clean(png);
        } catch (IOException | RuntimeException e) {
            log.warning(source + " could not be re-encoded ("
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                    + ") - it goes into the pack exactly as it is. If it does not show in game, open it in an image editor and save it again as a plain PNG.");
            return png;
        }
    }

    /**
     * Merges the files dropped into {@code pack-extra/}.
     * @return whether it supplied {@code pack.png}, which makes the generated one redundant.
     */
    private static boolean addExtras(TreeMap<String, byte[]> files, File extra, Logger log) throws IOException {
        // No directory means no extras, and the generated pack.png is used.
        if (extra == null || !extra.isDirectory()) {
            return false;
        }
        Path root = extra.toPath();
        List<Path> found;
        try (Stream<Path> walk = Files.walk(root)) {
            // Collected first so the walk's stream is closed before any file is read. Sorting
            // fixes the order of warnings.
            found = walk.filter(Files::isRegularFile).sorted().toList();
        }

        boolean suppliedIcon = false;
        for (Path file : found) {
            // relativize uses the OS separator, but zip entry names need '/': "assets\x\y.png"
            // becomes "assets/x/y.png".
            String name = root.relativize(file).toString().replace('\\', '/');

            // Bookkeeping left behind by the OS
            String bare = file.getFileName().toString();
            // Only the file's own name is tested; a file inside a folder whose name starts with a
            // dot is still taken.
            if (bare.startsWith(".") || bare.equalsIgnoreCase("Thumbs.db") || bare.equalsIgnoreCase("desktop.ini")) {
                continue;
            }

            // No pack.png exists in the map yet at this point. Returning true stops the thumbnail
            // from being generated.
            if (name.equals("pack.png")) {
                files.put(name, Files.readAllBytes(file));
                suppliedIcon = true;
                continue;
            }

            // The path match is exact and case-sensitive; a generated file always wins.
            if (files.containsKey(name)) {
                // The plugin builds this one itself; the extra file is left out.
                log.warning("pack-extra/" + name + " is a file the plugin builds itself - yours is left out. Rename it, or change the icon/item that produces it.");
                continue;
            }

            files.put(name, Files.readAllBytes(file));
        }
        return suppliedIcon;
    }

    private static byte[] zip(TreeMap<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                // Without a fixed stamp the current time is recorded, so every build would hash
                // differently and clients would download it again.
                entry.setTimeLocal(FIXED_TIME);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the zip stream, which writes the central
        // directory. Earlier bytes would not be a complete archive.
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    //  Files
    // ------------------------------------------------------------------

    /**
     * The default font with one bitmap provider per icon.
     */
    private static String font(Catalog catalog) {
        StringBuilder sb = new StringBuilder("{\n  \"providers\": [\n");
        List<String> lines = new ArrayList<>();
        for (Icon icon : catalog.icons().values()) {
            lines.add("    {\"type\": \"bitmap\", \"file\": " + Json.quote("sktextures:font/" + icon.name() + ".png")
                    + ", \"ascent\": " + icon.ascent() + ", \"height\": " + icon.height()
                    + ", \"chars\": [" + Json.quote(icon.glyph()) + "]}");
        }
        // Joining puts no comma after the last provider. build() only calls this when icons exist.
        sb.append(String.join(",\n", lines));
        return sb.append("\n  ]\n}\n").toString();
    }

    private static String flatModel(boolean handheld, String layer0) {
        return "{\n"
                + "  \"parent\": " + Json.quote(handheld ? "minecraft:item/handheld" : "minecraft:item/generated") + ",\n"
                + "  \"textures\": {\n"
                + "    \"layer0\": " + Json.quote(layer0) + "\n"
                + "  }\n"
                + "}\n";
    }

    /**
     * The {@code (value, picture index)} steps of a base item's dispatch. After each picture whose next
     * number is not taken, a step with index {@code -1} returns to the vanilla model.
     */
    private static List<int[]> steps(List<Picture> pictures) {
        // The set lets each picture check whether the next number belongs to another picture.
        Set<Integer> wanted = new HashSet<>();
        for (Picture picture : pictures) {
            wanted.add(picture.model());
        }
        List<int[]> steps = new ArrayList<>();
        for (int i = 0; i < pictures.size(); i++) {
            int value = pictures.get(i).model();
            steps.add(new int[] {value, i});
            // The MAX_VALUE guard stops value + 1 from wrapping to MIN_VALUE. Models 5, 6, 9 give
            // (5,0), (6,1), (7,-1), (9,2), (10,-1), so 7-8 and 10 upward show the vanilla item.
            if (value < Integer.MAX_VALUE && !wanted.contains(value + 1)) {
                steps.add(new int[] {value + 1, -1});
            }
        }
        return steps;
    }

    private static String legacyModel(String material, boolean handheld, List<Picture> pictures) {
        List<String> entries = new ArrayList<>();
        for (int[] step : steps(pictures)) {
            // Index -1 is the vanilla copy written in build().
            String model = step[1] < 0 ? "sktextures:item/vanilla/" + material : pictures.get(step[1]).ref();
            entries.add("    {\"predicate\": {\"custom_model_data\": " + step[0] + "}, \"model\": " + Json.quote(model) + "}");
        }
        return "{\n"
                + "  \"parent\": " + Json.quote(handheld ? "minecraft:item/handheld" : "minecraft:item/generated") + ",\n"
                + "  \"textures\": {\n"
                + "    \"layer0\": " + Json.quote("minecraft:item/" + material) + "\n"
                + "  },\n"
                + "  \"overrides\": [\n"
                + String.join(",\n", entries) + "\n"
                + "  ]\n"
                + "}\n";
    }

    /**
     * The same dispatch as {@link #legacyModel}, written as an item model definition under
     * {@code minecraft:items/}: a {@code range_dispatch} on custom model data with one threshold per step,
     * falling back to the vanilla model.
     */
    private static String itemDefinition(String material, List<Picture> pictures) {
        // Serves both as the fallback for values below the first threshold and as the model for -1
        // steps.
        String plain = "{\"type\": \"minecraft:model\", \"model\": " + Json.quote("minecraft:item/" + material) + "}";
        List<String> entries = new ArrayList<>();
        for (int[] step : steps(pictures)) {
            String model = step[1] < 0 ? plain
                    : "{\"type\": \"minecraft:model\", \"model\": " + Json.quote(pictures.get(step[1]).ref()) + "}";
            entries.add("      {\"threshold\": " + step[0] + ", \"model\": " + model + "}");
        }
        return "{\n"
                + "  \"model\": {\n"
                + "    \"type\": \"minecraft:range_dispatch\",\n"
                + "    \"property\": \"minecraft:custom_model_data\",\n"
                + "    \"index\": 0,\n"
                + "    \"entries\": [\n"
                + String.join(",\n", entries) + "\n"
                + "    ],\n"
                + "    \"fallback\": " + plain + "\n"
                + "  }\n"
                + "}\n";
    }

    // ------------------------------------------------------------------
    //  The thumbnail
    // ------------------------------------------------------------------

    /**
     * The pack icon: the chosen icon, or the first one, scaled to 128x128.
     *
     * <p>Nearest-neighbour scaling keeps a pixel-art icon crisp.</p>
     */
    private static byte[] packPicture(Catalog catalog, Map<String, byte[]> cleaned, String chosen) throws IOException {
        if (catalog.icons().isEmpty()) {
            return null;
        }
        // Names are matched lower-cased. A null or unmatched name falls back to the first icon in
        // the catalog's order.
        Icon icon = catalog.icons().get(chosen == null ? "" : chosen.toLowerCase(Locale.ROOT));
        if (icon == null) {
            icon = catalog.icons().values().iterator().next();
        }

        // These may be the original bytes if re-encoding failed. ImageIO.read gives null when no
        // reader accepts them.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(cleaned.get(icon.name())));
        if (source == null) {
            return null;
        }

        int size = 128;
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Nearest-neighbour: for a 16-pixel source, output x 0-7 read source x 0 and x
                // 120-127 read x 15.
                picture.setRGB(x, y, source.getRGB(x * source.getWidth() / size, y * source.getHeight() / size));
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    static String sha1(byte[] data) {
        try {
            // Lower-case hex, 40 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is part of every JVM", e);
        }
    }

    /**
     * Binary units with a dot decimal in every locale: 1536 gives "1.5 KB".
     */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
