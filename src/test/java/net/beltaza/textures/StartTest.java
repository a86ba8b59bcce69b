/*
 * Starts a Host on an empty temporary folder and checks the start: the enable message, the sample
 * files and folders it writes, a single pack build reported in the log, and that textures list
 * shows a sample icon.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    File folder;

    @Test
    void startsWithTheSamples() throws Exception {
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            assertTrue(log.contains("SKTextures 1.0.3 enabled."), log);
            for (String file : new String[] {"config.yml", "lang/EN/settings.yml", "lang/EN/menu-icons.yml", "icons.yml",
                "items.yml", "icons/heart.png", "icons/star.png", "icons/coin.png", "items/ruby.png", "items/wand.png",
                "pack/SKTextures-pack.zip"}) {
                assertTrue(host.data(file).isFile(), file);
            }
            assertTrue(host.data("pack-extra").isDirectory());
            // Splitting on the pack line gives two pieces only when it appears exactly once; 40
            // hex digits is the length of a SHA-1 hash.
            assertEquals(2, log.split("\\[INFO\\] \\[SKTextures\\] Pack [0-9a-f]{40} \\(").length, log);
            assertTrue(log.contains(": 3 icons, 2 items - served at http://"), log);
            assertTrue(host.run("textures list").contains("heart"));
        }
    }
}
