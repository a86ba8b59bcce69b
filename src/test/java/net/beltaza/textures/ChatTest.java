package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: :name: in chat; job 14: the PlaceholderAPI values. Samples: coin U+E000 (not in chat), heart U+E001, star U+E002. */
class ChatTest {
    @TempDir
    File folder;

    @Test
    void chatIcons() throws Exception {
        File settings = Host.data(folder, "lang/EN/settings.yml");
        Files.writeString(settings.toPath(), "webserver:\n  mode: game-port\nchat:\n  max-per-message: 2\n");
        try (Host host = new Host(folder, false)) {
            host.run("join Steve");
            // "30" is no icon, so its closing colon opens :Heart:; coin is not for chat; the third icon is over the limit.
            assertEquals("<Steve> at 12:30§f\uE001 :coin: §f\uE002 :heart:", host.run("chat Steve at 12:30:Heart: :coin: :star: :heart:"));
            host.run("perm Steve sktextures.chat false");
            assertEquals("<Steve> hi :heart:", host.run("chat Steve hi :heart:"));
            host.run("perm Steve sktextures.chat true");
            Files.writeString(settings.toPath(), "chat:\n  enabled: false\n");
            host.run("textures reload");
            assertEquals("<Steve> hi :heart:", host.run("chat Steve hi :heart:"));
        }
    }

    @Test
    void placeholders() throws Exception {
        try (Host host = new Host(new File(folder, "without"), false)) {
            assertEquals(2, host.output().split("PlaceholderAPI is not installed").length, host.output());
        }
        try (Host host = new Host(folder, true)) {
            host.run("join Steve");
            assertEquals("3 §f\uE001 \uE002 20002 10001 %sktextures_nothing%", host.run("papi Steve %sktextures_count% "
                + "%sktextures_heart% %sktextures_raw_star% %sktextures_model_icon_heart% %sktextures_model_ruby% %sktextures_nothing%"));
        }
    }
}
