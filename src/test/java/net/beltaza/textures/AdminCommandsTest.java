/*
 * Drives the plugin's /textures command through a running test server and checks what gets
 * printed: reload reporting and resending, list, url, give with its argument checks, and tab
 * completion. Each test starts a fresh Host in its own temporary folder and joins a player where
 * one is needed. It then compares the console output after run has stripped the colour codes. The
 * png helper adds one more icon before a reload, and status fetches a link to prove the server
 * really serves it.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {
    @TempDir
    File folder;

    /** Runs a console line; the printed lines without colour codes. */
    static String run(Host host, String line) {
        // Removes each § together with the character after it, so "§7Usage" compares as "Usage".
        return host.run(line).replaceAll("§.", "");
    }

    static void png(File file) throws Exception {
        // An empty 8x8 transparent image is enough to raise the icon count on the next reload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    void reloadReportsAndResendsOnlyAChangedPack() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            // With nothing changed, a reload still reports its counts but neither offers the pack
            // to Steve nor reports a resend.
            String same = run(host, "textures reload");
            assertTrue(same.contains("Reloaded: 3 icons, 2 items, pack "), same);
            assertFalse(same.contains("pack offer") || same.contains("Sent the new pack"), same);

            png(host.data("icons/moon.png"));
            File zip = host.data("pack/SKTextures-pack.zip");
            // Putting a non-empty folder where the zip was makes writing the new pack fail, so the
            // failure message and the missing pack offer can be checked.
            zip.delete();
            new File(zip, "in-the-way").mkdirs();
            String failed = run(host, "textures reload");
            assertTrue(failed.contains("Building the pack failed - see the console. The old pack stays."), failed);
            assertFalse(failed.contains("pack offer"), failed);
            // The file must go before its folder, because Files.delete refuses a directory that is
            // not empty.
            Files.delete(new File(zip, "in-the-way").toPath());
            Files.delete(zip.toPath());

            String changed = run(host, "textures reload");
            // moon.png raises the icon count from 3 to 4, so the pack differs and goes to the one
            // online player.
            assertTrue(changed.contains("Reloaded: 4 icons, 2 items"), changed);
            assertTrue(changed.contains("Sent the new pack to 1 player(s)."), changed);
            assertTrue(changed.contains("[Steve] pack offer"), changed);

            // Two lines in one tick: the first build cannot finish on the main thread in between.
            host.server.clearOutput();
            host.server.runTask(host.server.plugin("SKTextures"), () -> {
                host.server.run("textures reload");
                host.server.run("textures reload");
            });
            // awaitIdle waits for the build the first line started; the clearOutput above keeps
            // the earlier reloads out of the count.
            host.server.awaitIdle();
            String busy = host.output();
            assertTrue(busy.contains("A reload is still running"), busy);
            // Splitting with limit -1 keeps trailing empty strings, so pieces minus one counts
            // every "Reloaded:", even one at the very end.
            assertEquals(1, busy.split("Reloaded:", -1).length - 1, busy);
        }
    }

    @Test
    void listShowsIconsAndItemsToAdminsOnly() throws Exception {
        try (Host host = new Host(folder, false)) {
            String list = run(host, "textures list");
            assertTrue(list.contains("Icons (3):"), list);
            // Each icon line gives its code point, custom model data and chat name, or
            // "placeholder only" when the icon is not used in chat.
            assertTrue(list.contains("heart U+E001, model 20002, chat: :heart:"), list);
            assertTrue(list.contains("coin U+E000, model 20001, chat: placeholder only"), list);
            // Items come in the order ruby then wand, each with its base material and model
            // number.
            assertTrue(list.contains("Items (2):\n- ruby on PAPER, model 10001\n- wand on STICK, model 10002"), list);
            host.run("join Steve");
            // Steve has no admin permission here, so the command is refused to him.
            assertTrue(run(host, "as Steve textures list").contains("[Steve] You do not have permission"));
        }
    }

    @Test
    void urlShowsLinkHashAndFile() throws Exception {
        try (Host host = new Host(folder, false)) {
            byte[] zip = Files.readAllBytes(host.data("pack/SKTextures-pack.zip").toPath());
            // The expected hash is the SHA-1 of the zip on disk, as lowercase hex.
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
            String url = run(host, "textures url");
            // The console joined with no address, so the link shows a placeholder where the host
            // and port go.
            assertTrue(url.contains("Pack link: http://<address:port the player joined with>/pack/" + sha1 + ".zip"), url);
            assertTrue(url.contains("SHA-1: " + sha1 + " (" + PackBuilder.size(zip.length) + ")"), url);
            assertTrue(url.contains("The zip: plugins/SKTextures/pack/SKTextures-pack.zip"), url);

            host.run("join Steve");
            host.run("perm Steve sktextures.admin true");
            String link = "http://127.0.0.1:" + host.server.getPort() + "/pack/" + sha1 + ".zip";
            String rich = run(host, "as Steve textures url");
            // The rich line carries an OPEN_URL click to that same link, and fetching it returns
            // 200.
            assertTrue(rich.contains("[Steve] Pack link: ") && rich.contains("{click OPEN_URL \"" + link + "\"}"), rich);
            assertEquals(200, status(link));
        }
    }

    @Test
    void giveSplitsIntoStacksAndDropsWhatDoesNotFit() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            String give = run(host, "textures give Steve ruby 100");
            assertTrue(give.contains("Gave 100x Ruby to Steve."), give);
            assertTrue(give.contains("[Steve] You received 100x Ruby."), give);
            assertTrue(give.contains("[Steve] sound entity.item.pickup"), give);
            String look = run(host, "look Steve");
            String ruby = " model=10001 name=\"Ruby\" lore=[\"A precious stone.\"] data={sktextures:item=ruby}";
            // 100 is split into stacks of 64: slots 0 and 1 hold 64 and 36, each with the item's
            // model, name, lore and item key.
            assertTrue(look.contains("slot 0: PAPER x64" + ruby) && look.contains("slot 1: PAPER x36" + ruby), look);

            // 2304 is the top amount, 36 stacks of 64; with 100 already held, the free room is 28
            // in slot 1 plus 34 empty slots of 64, so 2204 in all and 100 are dropped.
            String full = run(host, "textures give Steve ruby 2304");
            // Drops may come as several lines, so the amounts of all "dropped PAPER xN" lines are
            // summed.
            int dropped = Pattern.compile("dropped PAPER x(\\d+)").matcher(full).results()
                .mapToInt(m -> Integer.parseInt(m.group(1))).sum();
            assertEquals(100, dropped, full);
        }
    }

    @Test
    void giveAndTexturesRefuseBadInput() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            // Without an amount, one item is given.
            assertTrue(run(host, "textures give Steve ruby").contains("Gave 1x Ruby"));
            assertTrue(run(host, "textures give Steve").contains("Usage: /textures reload|list|url|give"));
            assertTrue(run(host, "textures what").contains("Usage: /textures"));
            assertTrue(run(host, "textures give Bob ruby").contains("No player named Bob is online."));
            assertTrue(run(host, "textures give Steve opal").contains("There is no item 'opal'"));
            // Amounts must lie from 1 to 2304: text, one past the top and zero all get the same
            // refusal.
            assertTrue(run(host, "textures give Steve ruby abc").contains("from 1 to 2304, not 'abc'."));
            assertTrue(run(host, "textures give Steve ruby 2305").contains("not '2305'."));
            assertTrue(run(host, "textures give Steve ruby 0").contains("not '0'."));
        }
    }

    @Test
    void tabCompletesForAdminsOnly() throws Exception {
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            // Completions come as subcommands first, then online player names, then item keys.
            assertTrue(host.run("tab console textures ").contains("Completions: reload, give, list, url"));
            assertTrue(host.run("tab console textures give ").contains("Completions: Steve"));
            assertTrue(host.run("tab console textures give Steve ").contains("Completions: ruby, wand"));
            // The prefix "W" still matches wand, so matching ignores case.
            assertTrue(host.run("tab console textures give Steve W").contains("Completions: wand"));
            // Without admin permission, Steve gets no completions.
            assertTrue(host.run("tab Steve textures ").contains("Completions: (none)"));
        }
    }
}
