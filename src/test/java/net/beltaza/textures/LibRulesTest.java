/*
 * Tests the shared library classes directly: Text code conversion and placeholder filling, Sounds
 * played to a joined player, and MenuConfig loading with its warnings. Only the Sounds test needs
 * a running Host, because the sounds a player hears show up in the server's output.
 */
package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.textures.lib.gui.MenuConfig;
import net.beltaza.textures.lib.sound.Sounds;
import net.beltaza.textures.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibRulesTest {
    @TempDir
    File folder;

    @Test
    void textTurnsCodesAndFillsValuesOnce() {
        // "&L" becomes §l because codes are lowercased, and "&z" is no code, so it stays. In "&&b"
        // only the second '&' comes before a code, giving "&§b". The trailing '&' has nothing
        // after it and is left.
        assertEquals("§aHi §lA &z &§b 5&", Text.chat("&aHi &LA &z &&b 5&"));
        assertNull(Text.chat(null));
        // %name% becomes "%count%" and is not filled again. In "100% %name%" the key between the
        // two % signs is " ", which is unknown, so its closing % opens %name%. %unknown% stays as
        // written.
        assertEquals("%count% has 3, 100% %count% %unknown%",
            Text.apply("%name% has %count%, 100% %name% %unknown%", Map.of("name", "%count%", "count", "3")));
    }

    @Test
    void soundsPlayOnlyNamedKeys() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // The deny value is trimmed of its spaces, and the blank key is dropped at load.
        yaml.loadFromString("deny: ' entity.villager.no '\nblank: ''\n");
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            Player steve = host.server.player("Steve");
            // Clearing after the join leaves only the lines from the play calls to compare.
            host.server.clearOutput();
            Sounds sounds = new Sounds(yaml);
            sounds.play(steve, "missing");
            sounds.play(steve, "blank");
            new Sounds(null).play(steve, "deny");
            sounds.play(steve, "deny");
            // Missing and blank keys and a null section play nothing, so a single line at volume
            // and pitch 1 is all that is printed.
            assertEquals(List.of("[Steve] sound entity.villager.no volume 1.0 pitch 1.0"), host.server.output());
        }
    }

    @Test
    void menuConfigWarnsAndSkipsWhatItCannotUse() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("m:\n  rows: ['#<', '1', '2', '3', '4', '5', '6']\n  items:\n"
            + "    '<': {type: Previous, material: arrow}\n    x: {material: DIRTT}\n    y: {material: AIR}\n"
            + "    w: {material: WATER}\n    ab: {material: PAPER}\n    z: PAPER\n");
        // A handler on an anonymous logger collects the warnings; parent handlers are off, so
        // nothing reaches the console.
        List<String> warnings = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        MenuConfig config = MenuConfig.load(yaml, "m", log);
        // The type is lowercased and the material is matched ignoring case; name and lore default
        // to empty.
        assertEquals(new MenuConfig.Item("previous", Material.ARROW, "", List.of()), config.item("<"));
        // Each of these is skipped: an unknown material, two materials that are not items, a
        // two-letter key, a plain value instead of a section, and a key never defined.
        for (String key : List.of("x", "y", "w", "ab", "z", "q")) {
            assertNull(config.item(key), key);
        }
        // Only six of the seven rows are kept, 6 * 9 = 54 slots. '<' in row "#<" sits in slot 1,
        // and slot 2 holds the padding space.
        assertEquals(54, config.layout().size());
        assertEquals(List.of(1), config.layout().slotsOf('<'));
        assertEquals(' ', config.layout().symbolAt(2));
        String all = String.join("\n", warnings);
        assertTrue(all.contains("'x' has material 'DIRTT', which is not an item. Skipped."), all);
        assertTrue(all.contains("'y' has material 'AIR'") && all.contains("'w' has material 'WATER'"), all);
        assertTrue(all.contains("'ab' is not a usable item") && all.contains("'z' is not a usable item"), all);
        assertTrue(all.contains("m.rows has 7 rows - a chest holds 6"), all);
        assertTrue(all.contains("row 1 of m.rows has 2 symbols, not 9 - padded with spaces."), all);
    }
}
