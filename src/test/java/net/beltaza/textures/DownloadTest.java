package net.beltaza.textures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-6: the pack served on its own port, through the game port, by a link of yours, and offered on join. */
class DownloadTest {
    @TempDir
    File folder;

    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static HttpResponse<byte[]> send(String method, String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The sha1 of the build in the pack line of the log. */
    private static String sha1(String log) {
        Matcher pack = Pattern.compile("Pack ([0-9a-f]{40}) ").matcher(log);
        assertTrue(pack.find(), log);
        return pack.group(1);
    }

    private void settings(File in, String yaml) throws Exception {
        Files.writeString(Host.data(in, "lang/EN/settings.yml").toPath(), yaml);
    }

    @Test
    void ownPort() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings(folder, "webserver:\n  mode: own-port\n  port: " + port + "\n");
        // Big enough that a client that reads nothing holds its download open.
        byte[] big = new byte[8 << 20];
        new Random(1).nextBytes(big);
        Files.write(Host.data(folder, "pack-extra/big.bin").toPath(), big);
        try (Host host = new Host(folder, false)) {
            String url = "http://127.0.0.1:" + port + "/pack/" + sha1(host.output()) + ".zip";
            byte[] zip = Files.readAllBytes(host.data("pack/SKTextures-pack.zip").toPath());
            HttpResponse<byte[]> get = send("GET", url);
            assertEquals(200, get.statusCode());
            assertArrayEquals(zip, get.body());
            HttpResponse<byte[]> head = send("HEAD", url);
            assertEquals(200, head.statusCode());
            assertEquals(String.valueOf(zip.length), head.headers().firstValue("Content-Length").orElse(""));
            assertEquals(404, send("GET", url.replace(".zip", "0.zip")).statusCode());
            assertEquals(405, send("POST", url).statusCode());
            // Two downloads running and 64 waiting: one more is refused and closed, not left hanging.
            List<Socket> clients = new ArrayList<>();
            try {
                for (int i = 0; i < 67; i++) {
                    if (i == 66) {
                        Thread.sleep(500);
                    }
                    Socket client = new Socket();
                    clients.add(client);
                    client.setReceiveBufferSize(4096);
                    client.connect(new InetSocketAddress("127.0.0.1", port));
                    client.getOutputStream().write(("GET " + URI.create(url).getPath() + " HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
                }
                clients.get(66).setSoTimeout(5000);
                int answer;
                try {
                    answer = clients.get(66).getInputStream().read();
                } catch (SocketException reset) {
                    answer = -1;
                }
                assertEquals(-1, answer);
            } finally {
                for (Socket client : clients) {
                    client.close();
                }
            }
        }
    }

    @Test
    void gamePortServesThePackAndPassesGameTrafficOn() throws Exception {
        try (Host host = new Host(folder, false)) {
            int port = host.server.getPort();
            String url = "http://127.0.0.1:" + port + "/pack/" + sha1(host.output()) + ".zip";
            HttpResponse<byte[]> get = send("GET", url);
            assertEquals(200, get.statusCode());
            assertArrayEquals(Files.readAllBytes(host.data("pack/SKTextures-pack.zip").toPath()), get.body());
            assertEquals(404, send("GET", url.replace(".zip", "0.zip")).statusCode());
            assertEquals(405, send("POST", url).statusCode());
            // A handshake, and bytes that look like the start of "POST " until the second packet.
            for (String[] parts : new String[][] {{"\u0010\u0000\u00fd\u0005"}, {"P", "OTATO\n"}}) {
                try (Socket game = new Socket("127.0.0.1", port)) {
                    game.setSoTimeout(5000);
                    game.setTcpNoDelay(true);
                    OutputStream out = game.getOutputStream();
                    for (String part : parts) {
                        out.write(part.getBytes("ISO-8859-1"));
                        out.flush();
                        Thread.sleep(200);
                    }
                    String sent = String.join("", parts);
                    assertEquals(sent, new String(game.getInputStream().readNBytes(sent.length()), "ISO-8859-1"));
                }
            }
        }
    }

    @Test
    void urlOverrideAndWebServerOff() throws Exception {
        settings(folder, "url-override: \"https://cdn.example.org/p-%sha1%.zip\"\n");
        try (Host host = new Host(folder, false)) {
            String sha1 = sha1(host.output());
            assertTrue(host.run("join Steve").contains("url=https://cdn.example.org/p-" + sha1 + ".zip"));
        }
        File off = new File(folder, "off");
        settings(off, "webserver:\n  mode: game-port\n  enabled: false\n");
        try (Host host = new Host(off, false)) {
            assertFalse(host.run("join Steve").contains("pack offer"));
            assertTrue(host.run("textures url").contains("The pack is not sent to players"));
        }
    }

    @Test
    void joinOffersThePackAndAnswersTheClient() throws Exception {
        // With webserver.mode, as a file without it counts as an old install that keeps its own port (job 15).
        settings(folder, "webserver:\n  mode: game-port\nsend:\n  prompt: Icons inside\n  force: true\n");
        try (Host host = new Host(folder, false)) {
            String sha1 = sha1(host.output());
            String offer = host.run("join Steve play.example.net:25570");
            assertTrue(offer.contains("url=http://play.example.net:25570/pack/" + sha1 + ".zip hash=" + sha1
                + " prompt=Icons inside force=true"), offer);
            assertTrue(host.run("pack Steve DECLINED").contains("[Steve] §eYou declined the resource pack"));
            String failed = host.run("pack Steve FAILED_DOWNLOAD") + host.run("pack Steve FAILED_DOWNLOAD");
            assertEquals(2, failed.split("could not be downloaded").length - 1, failed);
            assertEquals(1, failed.split("\\[WARNING\\] \\[SKTextures\\] Steve could not download the pack from "
                + "http://play.example.net:25570/").length - 1, failed);
            settings(folder, "send:\n  on-join: false\n");
            host.run("textures reload");
            host.run("quit Steve");
            assertFalse(host.run("join Steve").contains("pack offer"));
        }
    }
}
