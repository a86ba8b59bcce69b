/*
 * Checks how the plugin treats its config files at start and on reload. The cases are a language
 * with no shipped translation, a settings file with a YAML error, and a settings.yml from an older
 * install that is moved into lang/EN. Each test writes files into the data folder before the Host
 * starts. It then reads the log, the command output and the files left on disk.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: language folders, the file moved from the old place, new options, broken files, old installs on own-port. */
class ConfigFilesTest {
    @TempDir
    File folder;

    @Test
    void unshippedLanguageFallsBackToEnglishAndABrokenFileStaysUntilFixed() throws Exception {
        // DE is chosen, and its settings file is broken because the '[' is never closed.
        Files.writeString(Host.data(folder, "config.yml").toPath(), "language: DE\n");
        File broken = Host.data(folder, "lang/DE/settings.yml");
        byte[] bytes = "# mine\nprefix: [oops\n".getBytes();
        Files.write(broken.toPath(), bytes);
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            assertTrue(log.contains("[WARNING] [SKTextures] No DE translation shipped with this plugin - using English."), log);
            assertTrue(log.contains("[SEVERE] [SKTextures] lang/DE/settings.yml has a YAML error and was NOT loaded:"), log);
            // menu-icons.yml is still written into lang/DE from the English defaults.
            assertTrue(Files.readString(host.data("lang/DE/menu-icons.yml").toPath()).contains("content-symbol"));
            // The broken file was not loaded, so the usage line comes without a prefix.
            assertEquals("§7Usage: §f/textures reload|list|url|give <player> <item> [amount]", host.run("textures nonsense"));
            // The broken file stays byte for byte as the owner wrote it, comment included.
            assertArrayEquals(bytes, Files.readAllBytes(broken.toPath()));
            // Fixed and reloaded: the missing options are added and saved again.
            Files.writeString(broken.toPath(), "prefix: \"[T] \"\n");
            assertTrue(host.run("textures reload").contains("Added new options to lang/DE/settings.yml"));
            assertTrue(host.run("textures nonsense").startsWith("[T] §7Usage"));
        }
    }

    @Test
    void oldSettingsMoveKeepTheOwnersValuesAndStayOnTheOwnPort() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the plugin can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File old = Host.data(folder, "settings.yml");
        Files.writeString(old.toPath(), "# My own note\nprefix: \"[T] \"\nwebserver:\n  port: " + port + "\n");
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            assertTrue(log.contains("[INFO] [SKTextures] Moved settings.yml to lang/EN/settings.yml"), log);
            assertTrue(log.contains("[INFO] [SKTextures] Added new options to lang/EN/settings.yml (your values were kept)."), log);
            // The old file had no webserver.mode, so own-port is chosen and the pack stays on the
            // port from the file.
            assertTrue(log.contains("[INFO] [SKTextures] webserver.mode is set to own-port, so the pack is served as before."), log);
            assertTrue(host.run("textures url").contains(":" + port + "/pack/"));
            assertTrue(host.run("textures nonsense").startsWith("[T] §7Usage"));
        }
        assertFalse(old.exists());
        String moved = Files.readString(Host.data(folder, "lang/EN/settings.yml").toPath());
        // The moved file keeps the owner's comment and gains mode: own-port, plus the chat option
        // with its comment.
        assertTrue(moved.contains("# My own note") && moved.contains("mode: own-port") && moved.contains("# More icons than this in one message stay as written.\n  max-per-message: 8"), moved);
        try (Host host = new Host(folder, false)) {
            // Now that the mode is written in the file, a second start no longer logs the own-port
            // note.
            assertFalse(host.output().contains("webserver.mode is set"), host.output());
        }
    }
}
