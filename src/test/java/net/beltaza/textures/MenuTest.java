/*
 * Drives the icon menu and the plugin's stop through a Host. Commands such as join, as, look and
 * click make a player act and report what it sees, and AdminCommandsTest.run returns that text.
 * The tests cover the menu's slots and clicks, paging, the permission and player checks, warnings
 * for a broken menu file, titles filled in through PlaceholderAPI, and that stop removes the
 * network hook, closes open menus and shuts the own-port web server.
 */
package net.beltaza.textures;

import static net.beltaza.textures.AdminCommandsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.papermc.paper.network.ChannelInitializeListenerHolder;
import net.kyori.adventure.key.Key;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @TempDir
    File folder;

    /** Writes a shipped file into the plugin folder with one text replaced, before the start. */
    private void shipped(String path, String from, String to) throws IOException {
        String text = new String(TexturesPlugin.class.getResourceAsStream("/" + path).readAllBytes(), StandardCharsets.UTF_8);
        // Fails when the shipped text no longer holds from; otherwise String.replace would write
        // an unchanged copy and the test would check nothing.
        assertTrue(text.contains(from), from);
        Files.writeString(Host.data(folder, path).toPath(), text.replace(from, to));
    }

    @Test
    void iconsMenuOffersIconsAndKeepsThemInPlace() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            assertTrue(run(host, "as Steve icons").contains("[Steve] opened \"Icons (1/1)\" (45 slots)"));
            String look = run(host, "look Steve");
            // coin fills slot 0 and heart slot 1, each a PAPER item with its picture's model and
            // its glyph before the name.
            assertTrue(look.contains("slot 0: PAPER x1 model=20001 name=\"\uE000 coin\""), look);
            assertTrue(look.contains("slot 1: PAPER x1 model=20002 name=\"\uE001 heart\""), look);

            // Clicking heart suggests ":heart: " for the chat, and the click is cancelled so the
            // item stays in the menu.
            String heart = run(host, "click Steve 1");
            assertTrue(heart.contains("{click SUGGEST_COMMAND \":heart: \"}"), heart);
            assertTrue(heart.contains("[Steve] click on slot 1 cancelled"), heart);
            // coin gives no chat suggestion and instead names the placeholder to use elsewhere.
            String coin = run(host, "click Steve 0");
            assertTrue(coin.contains("coin cannot be used in chat - elsewhere use %sktextures_coin%."), coin);
            // Slot 45 lies past the 45-slot menu (slots 0 to 44), and a click there is still
            // cancelled.
            assertTrue(run(host, "click Steve 45").contains("cancelled"));
            // Taking away sktextures.chat turns heart's suggestion into the same refusal that coin
            // gets.
            host.run("perm Steve sktextures.chat false");
            assertTrue(run(host, "click Steve 1").contains("heart cannot be used in chat"));

            // A reload closes the menus that players have open.
            assertTrue(run(host, "textures reload").contains("[Steve] closed \"Icons (1/1)\""));
        }
    }

    @Test
    void iconsMenuTurnsPages() throws Exception {
        // Forty more pictures are written straight into icons/, so the icons run past one page.
        for (int i = 0; i < 40; i++) {
            AdminCommandsTest.png(Host.data(folder, String.format("icons/i%02d.png", i)));
        }
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            assertTrue(run(host, "as Steve icons").contains("opened \"Icons (1/2)\""));
            String first = run(host, "look Steve");
            // Page one fills slots up to 35 and puts a next arrow in slot 43; slot 37, the back
            // arrow, stays empty on the first page.
            assertTrue(first.contains("slot 35: PAPER x1 model=20036") && first.contains("slot 43: ARROW"), first);
            assertFalse(first.contains("slot 37: ARROW"), first);

            // Page two continues the models at 20037, and as the last page it has no next arrow.
            assertTrue(run(host, "click Steve 43").contains("opened \"Icons (2/2)\""));
            String second = run(host, "look Steve");
            assertTrue(second.contains("slot 0: PAPER x1 model=20037") && second.contains("slot 3: PAPER"), second);
            assertFalse(second.contains("slot 4: PAPER") || second.contains("slot 43: ARROW"), second);
            // Slot 37 is the back arrow on page two.
            assertTrue(run(host, "click Steve 37").contains("opened \"Icons (1/2)\""));
        }
    }

    @Test
    void iconsNeedsPermissionAndAPlayer() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            // Without sktextures.use the player gets the permission message and a refusal sound,
            // and no menu opens.
            host.run("perm Steve sktextures.use false");
            String denied = run(host, "as Steve icons");
            assertTrue(denied.contains("[Steve] You do not have permission to do that."), denied);
            assertTrue(denied.contains("[Steve] sound entity.villager.no"), denied);
            assertFalse(denied.contains("opened"), denied);
            // From the console, where there is no player, the command is refused.
            assertTrue(run(host, "icons").contains("Only players can do that."));
        }
    }

    @Test
    void brokenMenuItemsAreWarnedAndSkipped() throws Exception {
        // PAPERR is not a material, so the entry item should be warned about twice: once as a bad
        // material and once as a missing entry.
        shipped("lang/EN/menu-icons.yml", "material: PAPER", "material: PAPERR");
        try (Host host = new Host(folder, false)) {
            String log = host.output();
            assertTrue(log.contains("'entry' has material 'PAPERR', which is not an item. Skipped."), log);
            assertTrue(log.contains("menu-icons.yml has no `entry:` item"), log);
            host.run("join Steve");
            host.run("as Steve icons");
            String look = run(host, "look Steve");
            // With entry skipped the icon still shows as PAPER with its model, but the line ends
            // there and carries no name.
            assertTrue(look.contains("slot 0: PAPER x1 model=20001\n"), look);
        }
    }

    @Test
    void menuTextsGoThroughPlaceholderApi() throws Exception {
        shipped("lang/EN/menu-icons.yml", "&8Icons &7(%page%/%pages%)", "Icons %sktextures_count%");
        try (Host host = new Host(folder, true)) {
            host.run("join Steve");
            // While PlaceholderAPI is in use, the plugin's own placeholder in the title resolves
            // to 3.
            assertTrue(run(host, "as Steve icons").contains("opened \"Icons 3\""));
            File config = host.data("config.yml");
            // Turning placeholderapi off in config.yml takes effect at the next opening without a
            // reload, and the placeholder then stays as written.
            Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("placeholderapi: true", "placeholderapi: false"));
            assertTrue(run(host, "as Steve icons").contains("opened \"Icons %sktextures_count%\""));
        }
    }

    @Test
    void stopClosesMenusAndWebServers() throws Exception {
        // The key under which the plugin registers its network hook with
        // ChannelInitializeListenerHolder in game-port mode.
        Key hook = Key.key("sktextures", "pack");
        // A subfolder of the temporary folder, so the second Host below starts on a fresh folder
        // with its own settings.
        try (Host host = new Host(new File(folder, "game"), false)) {
            assertTrue(ChannelInitializeListenerHolder.hasListener(hook));
            host.run("stop");
            assertFalse(ChannelInitializeListenerHolder.hasListener(hook));
        }

        int port;
        // Asks the system for a free port and releases it at once, so the plugin's own-port server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The from text includes the comment line between mode and port, so it must match the
        // shipped settings file exactly.
        shipped("lang/EN/settings.yml", "mode: game-port\n  # own-port only.\n  port: 8163",
            "mode: own-port\n  port: " + port);
        try (Host host = new Host(folder, false)) {
            // Keeps only the /pack/<name>.zip part of the printed URL and joins it to the loopback
            // address and the chosen port.
            String url = "http://127.0.0.1:" + port + host.run("textures url").replaceAll("(?s).*?(/pack/\\w+\\.zip).*", "$1");
            assertEquals(200, AdminCommandsTest.status(url));
            host.run("join Steve");
            host.run("as Steve icons");
            // Stop closes the open menu and shuts the web server, so a second request fails with
            // an IOException.
            assertTrue(run(host, "stop").contains("[Steve] closed \"Icons (1/1)\""));
            assertThrows(IOException.class, () -> AdminCommandsTest.status(url));
        }
    }
}
