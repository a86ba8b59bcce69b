/*
 * Checks how the plugin reads icons.yml and items.yml. Each test writes these files into a
 * temporary plugin folder, starts a Host on it, and then inspects the log, the rewritten files and
 * the output of commands. badEntriesAreWarnedAndSkipped breaks one rule per entry and expects a
 * warning for each, while the good entries still load. numbersStayAcrossRestarts starts twice and
 * compares the numbers kept in data/assignments.yml.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {
    @TempDir
    File folder;

    /**
     * Writes text at the path Host.data resolves against the temporary folder, before any Host
     * starts, so that the start reads it.
     */
    void put(String path, String text) throws Exception {
        Files.writeString(Host.data(folder, path).toPath(), text);
    }

    void png(String path) throws Exception {
        // Copies the heart.png resource, so the target is a real PNG rather than the text that put
        // writes for the not-a-PNG cases; Files.copy fails if the target already exists.
        Files.copy(getClass().getResourceAsStream("/defaults/icons/heart.png"), Host.data(folder, path).toPath());
    }

    String read(Host host, String path) throws Exception {
        return Files.readString(host.data(path).toPath());
    }

    @Test
    void badEntriesAreWarnedAndSkipped() throws Exception {
        // bad name has a space, ghost's file is never written and fake's file holds text, so heart
        // is the only icon left.
        put("icons.yml", "icons:\n  heart: heart.png\n  bad name: x.png\n  ghost: ghost.png\n  fake: fake.png\n");
        png("icons/heart.png");
        put("icons/fake.png", "no picture");
        // Reserves model 20001 for heart's picture before the start; clash then collides with it.
        put("data/assignments.yml", "icon-models:\n  heart: 20001\n");
        put("items.yml", "items:\n  bad item: {}\n  icon_x: {}\n  ruby: {}\n  Ruby: {}\n  water: {material: WATER}\n"
            + "  nope: {material: NOPE}\n  stone: {material: STONE}\n  bow: {material: BOW}\n"
            + "  hat: {material: LEATHER_HELMET}\n  zero: {model: 0}\n  a: {material: STICK, model: 10001}\n"
            + "  b: {material: STICK, model: 10001, file: a.png}\n  far: {material: STICK, model: 25000, file: a.png}\n"
            + "  clash: {model: 20001, file: a.png}\n  lost: {model: 7}\n  text: {model: 8}\n");
        png("items/ruby.png");
        png("items/a.png");
        put("items/text.png", "no picture");
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            for (String warning : new String[] {
                "icons.yml: 'bad name' is not a usable name",
                "'ghost' wants icons/ghost.png, which does not exist",
                "'fake' wants icons/fake.png, which is not a PNG",
                "items.yml: 'bad item' is not a usable item",
                "'icon_x' - ids starting with icon_ are kept",
                "'Ruby' is there twice",
                "'water' has material 'WATER', which is not an item",
                "'nope' has material 'NOPE', which is not an item",
                "'stone' is on STONE.", "'bow' is on BOW.", "'hat' is on LEATHER_HELMET.",
                "'zero' has model 0 - it must be 1 or more",
                "'b' is STICK with model 10001, which already belongs to item 'a'",
                "'clash' is PAPER with model 20001, which already belongs to the picture of icon 'heart'",
                "'lost' wants items/lost.png, which does not exist",
                "'text' wants items/text.png, which is not a PNG"}) {
                assertTrue(log.contains(warning), warning + "\n" + log);
            }
            // Automatic: above the hand-written 10001, below icon-model-start despite 25000.
            assertTrue(read(host, "items.yml").contains("model: 10002"), read(host, "items.yml"));
            // Removes each § colour code (the sign plus one character) so the counts can be
            // matched as plain text.
            String list = host.run("textures list").replaceAll("\u00a7.", "");
            // Of the four icons only heart remains, and of the items only ruby, a and far, which
            // raise no warning.
            assertTrue(list.contains("Icons (1)") && list.contains("Items (3)"), list);
        }
    }

    @Test
    void numbersStayAcrossRestarts() throws Exception {
        try (Host host = new Host(folder, false)) {
            String data = read(host, "data/assignments.yml");
            assertTrue(data.contains("heart: E001") && data.contains("wand: 10002"), data);
        }
        // Second start: star and coin leave icons.yml, coin's picture is deleted, wand leaves
        // items.yml and gem is new.
        put("icons.yml", "icons:\n  heart: heart.png\n  apple: heart.png\n");
        Host.data(folder, "icons/coin.png").delete();
        put("items.yml", "items:\n  ruby: {model: 10001}\n  gem: {file: ruby.png}\n");
        try (Host host = new Host(folder, false)) {
            String data = read(host, "data/assignments.yml");
            // apple is not given coin's E000 or star's E002, even though both have left icons.yml;
            // it gets the next number after them.
            assertTrue(data.contains("heart: E001") && data.contains("apple: E003"), data);
            assertTrue(data.contains("gem: 10003"), data);
            assertTrue(read(host, "items.yml").contains("model: 10003"));
        }
    }
}
