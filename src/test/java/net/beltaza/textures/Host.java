package net.beltaza.textures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import standin.StandInServer;

/**
 * The stand-in server in a folder, with this plugin taken from the test classpath - as a server owner
 * runs it. Files put into {@link #data(String)} before the start are what the owner left there.
 */
final class Host implements AutoCloseable {
    final File folder;
    final StandInServer server;

    /** Starts on a free game port; with placeholderApi, PlaceholderAPI's jar lies in plugins/. */
    Host(File folder, boolean placeholderApi) throws IOException {
        this.folder = folder;
        new File(folder, "plugins").mkdirs();
        File properties = new File(folder, "server.properties");
        if (!properties.exists()) {
            Files.writeString(properties.toPath(), "server-ip=\nserver-port=0\n");
        }
        if (placeholderApi) {
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/PlaceholderAPI.jar")))) {
                jar.putNextEntry(new ZipEntry("plugin.yml"));
                jar.write("name: PlaceholderAPI\nversion: 2.11.6\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin\n"
                    .getBytes(StandardCharsets.UTF_8));
            }
        }
        server = new StandInServer(folder, List.of(TexturesPlugin.class.getProtectionDomain().getCodeSource().getLocation()),
            new PrintStream(OutputStream.nullOutputStream())).start();
    }

    /** A file in plugins/SKTextures/. */
    static File data(File folder, String path) {
        File file = new File(folder, "plugins/SKTextures/" + path);
        file.getParentFile().mkdirs();
        return file;
    }

    File data(String path) {
        return data(folder, path);
    }

    /** Runs one console line and waits for what it started off the main thread; returns what was printed. */
    String run(String line) {
        server.clearOutput();
        server.run(line);
        server.awaitIdle();
        return String.join("\n", server.output());
    }

    /** Everything printed since the start or the last {@link #run}. */
    String output() {
        return String.join("\n", server.output());
    }

    @Override
    public void close() {
        server.stop();
    }
}
