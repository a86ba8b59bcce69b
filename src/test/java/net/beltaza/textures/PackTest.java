/*
 * Each test starts a Host on a temporary folder, which writes the samples and builds
 * pack/SKTextures-pack.zip, then reads the zip, the log or textures list. The first test puts a
 * file into pack-extra before the start. The second starts twice and edits icons.yml, items.yml
 * and assignments.yml in between.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: what the built pack holds, and the numbers kept in data/assignments.yml. */
class PackTest {
    @TempDir
    File folder;

    /** A text file of the pack, without whitespace. */
    private static String json(ZipFile pack, String name) throws Exception {
        // Removes all whitespace so the checks do not depend on the builder's layout; a missing
        // entry makes getEntry return null, and getInputStream then throws.
        return new String(pack.getInputStream(pack.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", "");
    }

    @Test
    void packHoldsFontModelsAndExtras() throws Exception {
        byte[] extra = "{\"sktextures.hello\": \"Hello\"}".getBytes(StandardCharsets.UTF_8);
        // Written before the start, so the build takes it into the pack; the byte comparison at
        // the end checks it arrives unchanged.
        Files.write(Host.data(folder, "pack-extra/assets/sktextures/lang/en_us.json").toPath(), extra);
        try (Host host = new Host(folder, false); ZipFile pack = new ZipFile(host.data("pack/SKTextures-pack.zip"))) {
            assertTrue(json(pack, "pack.mcmeta").contains("\"pack_format\":34"));
            String font = json(pack, "assets/minecraft/font/default.json");
            // Splitting on the marker gives one piece more than there are bitmap providers, so 4
            // pieces means 3 providers, one per sample icon.
            assertEquals(4, font.split("\"type\":\"bitmap\"").length, font);
            // heart has glyph U+E001, since coin holds U+E000, with ascent 7 and height 8.
            assertTrue(font.contains("\"file\":\"sktextures:font/heart.png\",\"ascent\":7,\"height\":8,\"chars\":[\"\uE001\"]"), font);
            // ruby appears as a predicate in the models/item file, while heart's menu picture,
            // icon_heart, appears as threshold 20002 in items/paper.json.
            assertTrue(json(pack, "assets/minecraft/models/item/paper.json").contains(
                "{\"predicate\":{\"custom_model_data\":10001},\"model\":\"sktextures:item/ruby\"}"));
            assertTrue(json(pack, "assets/minecraft/items/paper.json").contains(
                "{\"threshold\":20002,\"model\":{\"type\":\"minecraft:model\",\"model\":\"sktextures:item/icon_heart\"}}"));
            // wand is on STICK, and its model uses the handheld parent.
            assertTrue(json(pack, "assets/minecraft/items/stick.json").contains("\"model\":\"sktextures:item/wand\""));
            assertTrue(json(pack, "assets/sktextures/models/item/wand.json").contains("minecraft:item/handheld"));
            for (String png : new String[] {"font/heart", "item/icon_heart", "item/ruby"}) {
                assertTrue(pack.getEntry("assets/sktextures/textures/" + png + ".png") != null, png);
            }
            assertEquals(128, ImageIO.read(pack.getInputStream(pack.getEntry("pack.png"))).getWidth());
            assertArrayEquals(extra, pack.getInputStream(pack.getEntry("assets/sktextures/lang/en_us.json")).readAllBytes());
        }
    }

    @Test
    void keepsNumbersAcrossARestartAndSkipsBadEntries() throws Exception {
        // A first start writes the samples and data/assignments.yml, so the edits below change
        // files that already exist.
        new Host(folder, false).close();
        // apple sorts first: numbered afresh it would take coin's character.
        Files.copy(Host.data(folder, "icons/heart.png").toPath(), Host.data(folder, "icons/apple.png").toPath());
        // The appended lines depend on the sample files ending inside their icons: and items:
        // maps, with the same two-space indent.
        Files.writeString(Host.data(folder, "icons.yml").toPath(), "  ghost: ghost.png\n", StandardOpenOption.APPEND);
        Files.writeString(Host.data(folder, "items.yml").toPath(), "  rock:\n    material: STONE\n", StandardOpenOption.APPEND);
        File data = Host.data(folder, "data/assignments.yml");
        // Replaces star's saved glyph with text that is not hex, so star is warned about and given
        // a new glyph.
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("star: E002", "star: zz"));
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            assertTrue(log.contains("[WARNING] [SKTextures] icons.yml: 'ghost' wants icons/ghost.png, which does not exist - skipped."), log);
            assertTrue(log.contains("[WARNING] [SKTextures] items.yml: 'rock' is on STONE."), log);
            assertTrue(log.contains("[WARNING] [SKTextures] assignments.yml: glyph of 'star' is not a hex number."), log);
            String list = host.run("textures list").replaceAll("§.", "");
            // coin and heart keep their numbers; apple gets U+E003, and star gets U+E004 rather
            // than its old E002, while star keeps model 20003 and apple takes 20004.
            for (String kept : new String[] {"apple U+E003, model 20004", "coin U+E000, model 20001", "heart U+E001, model 20002",
                "star U+E004, model 20003", "ruby on PAPER, model 10001", "wand on STICK, model 10002"}) {
                assertTrue(list.contains(kept), list);
            }
            assertFalse(list.contains("ghost") || list.contains("rock"), list);
        }
    }
}
