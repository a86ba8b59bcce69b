/*
 * Tests PackBuilder and PngCleaner directly, without a Host. Catalogs are built in memory, the zip
 * returned by PackBuilder.build is unpacked into a map from entry name to text, and the JSON is
 * checked with regular expressions. Warnings are caught by a Logger whose log method appends each
 * message to a list, and a keyed PNG is assembled byte by byte to test colour keys.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import java.util.regex.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackRulesTest {
    @TempDir
    File extra;

    final List<String> warnings = new ArrayList<>();
    /**
     * Each record that reaches log(LogRecord) is kept only as its bare message, without level or
     * filled-in parameters.
     */
    final Logger log = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            warnings.add(record.getMessage());
        }
    };

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static CustomItem item(String id, int model, byte[] png) {
        // A PAPER item whose file is id + ".png" and whose picture is the given bytes; the
        // remaining arguments are fixed empty or false.
        return new CustomItem(id, id + ".png", Material.PAPER, model, "", List.of(), false, png);
    }

    Map<String, String> build(Catalog catalog, File extra) throws IOException {
        Map<String, String> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
            PackBuilder.build(catalog, new PackBuilder.Options("d", "", 34), extra, log).zip()));
        // Each entry is read as ISO-8859-1, which maps every byte to one char, so binary entries
        // such as PNGs become text without decoding errors.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            files.put(entry.getName(), new String(zip.readAllBytes(), "ISO-8859-1"));
        return files;
    }

    /**
     * Joins group 1 and group 2 of each match as "a=b", separated by spaces and in order of
     * appearance, or gives an empty string when nothing matches; for example "custom_model_data":
     * 5}, "model": "sktextures:item/p5 gives 5=sktextures:item/p5.
     */
    static String pairs(String json, String regex) {
        StringBuilder found = new StringBuilder();
        for (Matcher m = Pattern.compile(regex).matcher(json); m.find(); )
            found.append(m.group(1)).append('=').append(m.group(2)).append(' ');
        return found.toString().trim();
    }

    @Test
    void dispatchStepsBackToVanillaAfterEachGap() throws IOException {
        byte[] png = png(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        Map<String, CustomItem> items = new LinkedHashMap<>();
        // Models are added out of order (9, 5, 6) so the expected output also shows they get
        // sorted.
        for (int model : new int[] {9, 5, 6})
            items.put("p" + model, item("p" + model, model, png));
        Map<String, String> files = build(new Catalog(Map.of(), items), null);
        String s = "sktextures:item/";
        // Each entry holds from its number upward until the next one. So 5 and 6, being
        // consecutive, need no step between them, but vanilla must return at 7 and at 10;
        // otherwise 7 and 8 would show p6 and everything from 10 on would show p9.
        assertEquals("5=" + s + "p5 6=" + s + "p6 7=" + s + "vanilla/paper 9=" + s + "p9 10=" + s + "vanilla/paper",
            pairs(files.get("assets/minecraft/models/item/paper.json"), "custom_model_data\": (\\d+)}, \"model\": \"([^\"]+)"));
        assertEquals("5=" + s + "p5 6=" + s + "p6 7=minecraft:item/paper 9=" + s + "p9 10=minecraft:item/paper",
            pairs(files.get("assets/minecraft/items/paper.json"), "threshold\": (\\d+), \"model\": \\{[^}]*\"model\": \"([^\"]+)"));
        // The models/item file reaches vanilla through sktextures:item/vanilla/paper, a model that
        // itself refers to minecraft:item/paper.
        assertTrue(files.get("assets/sktextures/models/item/vanilla/paper.json").contains("\"minecraft:item/paper\""));
    }

    @Test
    void extrasNeverReplaceGeneratedFilesButPackPng() throws IOException {
        byte[] png = png(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        Icon icon = new Icon("heart", "heart.png", 0xE000, 20001, 8, 7, true, png);
        // The extras offer their own pack.mcmeta and pack.png: the built pack.mcmeta wins with a
        // warning, while pack.png comes from the extras.
        Files.writeString(new File(extra, "pack.mcmeta").toPath(), "mine");
        Files.writeString(new File(extra, "pack.png").toPath(), "my picture");
        new File(extra, "assets").mkdir();
        Files.writeString(new File(extra, "assets/extra.txt").toPath(), "extra");
        Map<String, String> files = build(new Catalog(Map.of("heart", icon), Map.of()), extra);
        assertTrue(files.get("pack.mcmeta").contains("pack_format"));
        // The list holds exactly this one message, so neither pack.png nor assets/extra.txt raises
        // a warning.
        assertEquals(List.of("pack-extra/pack.mcmeta is a file the plugin builds itself - yours is left out. "
            + "Rename it, or change the icon/item that produces it."), warnings);
        assertEquals("my picture", files.get("pack.png"));
        assertEquals("extra", files.get("assets/extra.txt"));
    }

    /** The PNG with a tRNS chunk (colour key) spliced in before the first IDAT, right after IHDR. */
    static byte[] keyed(BufferedImage image, int... key) throws IOException {
        byte[] png = png(image);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        // The length counts only the data, which is two bytes per key value: a zero high byte,
        // then the value as low byte, so each value must fit in 0 to 255.
        out.writeInt(key.length * 2);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("tRNS".getBytes("ISO-8859-1"));
        for (int value : key) {
            body.write(0);
            body.write(value);
        }
        // The CRC covers the chunk type and data but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        out.write(body.toByteArray());
        out.writeInt((int) crc.getValue());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // 33 bytes are the 8-byte signature plus IHDR (4 length + 4 type + 13 data + 4 CRC), and
        // PNG puts IHDR first, so the new chunk lands right after it.
        all.write(png, 0, 33);
        all.write(chunk.toByteArray());
        all.write(png, 33, png.length - 33);
        return all.toByteArray();
    }

    @Test
    void colourKeyBecomesTransparency() throws IOException {
        // 4-bit grey: Java's own reader leaves this key alone, so the cleaner has to apply it.
        byte[] ramp = new byte[16];
        // Index i becomes grey i*17, so 0..15 spans 0..255; index 3 is 0x33 and index 9 is 0x99.
        for (int i = 0; i < 16; i++)
            ramp[i] = (byte) (i * 17);
        BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, ramp, ramp, ramp));
        // Pixel 0 gets index 3, the key used below, and pixel 1 gets index 9.
        grey.getRaster().setSamples(0, 0, 2, 1, 0, new int[] {3, 9});
        BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
        // 0x0A141E is red 10, green 20, blue 30, which matches the key passed below.
        rgb.setRGB(0, 0, 0x0A141E);
        rgb.setRGB(1, 0, 0x28323C);
        BufferedImage cleanGrey = ImageIO.read(new ByteArrayInputStream(PngCleaner.clean(keyed(grey, 3))));
        BufferedImage cleanRgb = ImageIO.read(new ByteArrayInputStream(PngCleaner.clean(keyed(rgb, 10, 20, 30))));
        // Each keyed pixel loses all alpha, and the other pixel stays opaque with its colour: 9*17
        // = 153 = 0x99, so 0xFF999999.
        assertEquals(0, cleanGrey.getRGB(0, 0) >>> 24);
        assertEquals(0xFF999999, cleanGrey.getRGB(1, 0));
        assertEquals(0, cleanRgb.getRGB(0, 0) >>> 24);
        assertEquals(0xFF28323C, cleanRgb.getRGB(1, 0));
    }
}
