package net.beltaza.textures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.beltaza.textures.lib.config.ConfigFile;
import net.beltaza.textures.lib.gui.MenuConfig;
import net.beltaza.textures.lib.gui.MenuListener;
import net.beltaza.textures.lib.gui.Menus;
import net.beltaza.textures.lib.platform.Players;
import net.beltaza.textures.lib.platform.Scheduler;
import net.beltaza.textures.lib.sound.Sounds;
import net.beltaza.textures.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Custom icons and items as a resource pack - built from folders, served over a built-in web server.
 */
public final class TexturesPlugin extends TexturesBase implements CommandExecutor, TabCompleter {

    /** Upper limit for /textures give: 36 stacks of 64. */
    private static final int MAX_GIVE = 2304;
    /**
     * The advice constants are chosen in deliveryTarget to match the path being served.
     */
    private static final String OWN_PORT_ADVICE = "Check webserver.public-address and that port is open to the outside (on a hosting panel: an extra port/allocation) - or set webserver.mode: game-port, which needs no extra port.";
    private static final String GAME_PORT_ADVICE = "The link points at the game port. Check webserver.public-address/public-port - behind a proxy (Velocity, BungeeCord, TCPShield) the address players join with is the proxy's, and it does not pass downloads on. Point public-address at this server's own game port, or use webserver.mode: own-port.";
    private static final String OVERRIDE_ADVICE = "Check that url-override opens the current zip in a browser - it has to be uploaded again after every change.";

    /** Finds the icons and items on disk. */
    private Library library;

    /**
     * Serves the pack on its own port when webserver.mode is own-port.
     */
    private PackServer server;

    /** Behind {@code webserver.mode: game-port}: serves the pack through the game port itself. */
    private GamePortHost gamePort;

    /** Sends the current pack to players. */
    private PackDelivery delivery;

    /** Set when settings.yml existed without {@code webserver.mode}: such a server keeps serving
     *  on its own port. Decided in {@link #onLoad()}. */
    private boolean upgradedSettings;

    /** What to advise on failed downloads - follows the path actually being served. */
    private volatile String downloadAdvice = OWN_PORT_ADVICE;
    private ConfigFile menuFile;
    private NamespacedKey itemKey;

    /** Volatile: replaced on reload, read from other threads. */
    private volatile Catalog catalog = Catalog.EMPTY;
    /**
     * This stays null until the first activate.
     */
    private volatile PackBuilder.Pack pack;

    /** Rejects a reload while another one is still building. */
    private final AtomicBoolean reloading = new AtomicBoolean();

    // Rendering and menu settings are cached: they are read per icon.
    private volatile MenuConfig menuConfig;
    private volatile char contentSymbol = '#';
    private volatile String chatOffWord = "&7not in chat";
    private volatile Sounds sounds;
    private volatile String placeholderFormat = "§f%icon%";
    private volatile boolean chatEnabled = true;
    private volatile String chatFormat = "§f%icon%";
    private volatile int chatLimit = 8;
    private volatile boolean sendOnJoin = true;
    private volatile String packPrompt;
    private volatile boolean packForce;

    /** Everything that goes into one build, read from the config beforehand. */
    private record BuildOptions(PackBuilder.Options pack, int modelStart, int iconModelStart) {}

    /** What one build produces. */
    private record Built(Catalog catalog, PackBuilder.Pack pack) {}

    @Override
    public void onLoad() {
        // The file is read straight from disk here, before start() works with config().
        File settings = new ConfigFile(this, "settings.yml").file();
        // An install from before the language folders still has it in the plugin folder; start() moves it.
        if (!settings.isFile()) { settings = new File(getDataFolder(), "settings.yml"); }
        if (!settings.isFile()) { return; }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(settings);
            // This is true only when the file exists, parses, and lacks webserver.mode. A fresh
            // install has no file, so it stays false and gets the game-port default.
            upgradedSettings = !yaml.contains("webserver.mode");
        } catch (IOException | InvalidConfigurationException ignored) {
            // Unreadable settings: nothing is upgraded.
        }
    }

    @Override
    protected void start() throws Exception {
        // createItem stores the item id under this key, so it is set before anything can give
        // items.
        itemKey = new NamespacedKey(this, "item");
        library = new Library(this);
        library.installDefaults();
        // This is loaded before applySettings, which reads the menu file.
        menuFile = new ConfigFile(this, "menu-icons.yml").load(true);
        // Once saved, webserver.mode exists, so the next onLoad no longer flags the settings and
        // this runs only once.
        if (upgradedSettings) {
            // Existing servers keep their own port; the choice is written down once.
            config().yaml().set("webserver.mode", "own-port");
            config().save();
            getLogger().info("webserver.mode is set to own-port, so the pack is served as before. "
                + "New since 1.0.3: webserver.mode: game-port serves it through the game port - no extra port to open.");
        }
        applySettings();
        // The server, game-port host and delivery must exist before activate, because
        // deliveryTarget starts and stops them.
        server = new PackServer(getLogger());
        gamePort = new GamePortHost(getLogger());
        delivery = new PackDelivery(this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ChatIcons(this), this);
        Bukkit.getPluginManager().registerEvents(delivery, this);
        bind("icons");
        bind("textures");

        // With false, start does not push the pack to players already online.
        activate(buildEverything(buildOptions()), false);
        // Tell whether placeholders work outside chat.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (TexturesPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %sktextures_<name>% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        } else {
            getLogger().info("PlaceholderAPI is not installed - icons work in chat (:name:) and the menu, but not in TAB or scoreboards.");
        }
    }

    @Override
    protected void stop() {
        // start may have failed before the servers were created, hence the null checks below.
        Menus.closeAll(this, holder -> holder instanceof IconsMenu);
        if (server != null) { server.stop(); }
        if (gamePort != null) { gamePort.stop(); }
    }

    /** Everything read from settings.yml / menu-icons.yml, cached - nothing below reads the
     *  config per icon. */
    private void applySettings() {
        var cfg = config().yaml();
        placeholderFormat = Text.chat(cfg.getString("placeholder.format", "&f%icon%"));
        chatEnabled = cfg.getBoolean("chat.enabled", true);
        chatFormat = Text.chat(cfg.getString("chat.format", "&f%icon%"));
        // A negative limit becomes 0.
        chatLimit = Math.max(0, cfg.getInt("chat.max-per-message", 8));
        sendOnJoin = cfg.getBoolean("send.on-join", true);
        String prompt = cfg.getString("send.prompt", "");
        // A blank prompt is stored as null, as packPrompt() documents.
        packPrompt = prompt == null || prompt.isBlank() ? null : Text.chat(prompt);
        packForce = cfg.getBoolean("send.force", false);
        sounds = new Sounds(cfg.getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);

        String symbol = menuFile.yaml().getString("menu.content-symbol", "#");
        // Only the first character counts, so "##" gives '#', and an empty value gives '#' as
        // well.
        contentSymbol = symbol == null || symbol.isEmpty() ? '#' : symbol.charAt(0);
        chatOffWord = menuFile.yaml().getString("menu.chat-off-word", "&7not in chat");
        MenuConfig newConfig = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        if (newConfig.item("entry") == null) {
            getLogger().warning("menu-icons.yml has no `entry:` item - /icons would open empty.");
        }
        if (newConfig.layout().slotsOf(contentSymbol).isEmpty()) {
            getLogger().warning("menu-icons.yml has no '" + contentSymbol + "' in its layout - there is nowhere to draw the icons.");
        }
        // The new config is published only after it has been loaded and checked.
        menuConfig = newConfig;
    }

    private BuildOptions buildOptions() {
        var cfg = config().yaml();
        return new BuildOptions(
            new PackBuilder.Options(
                Text.chat(cfg.getString("pack.description", "SKTextures")),
                cfg.getString("pack.icon", ""),
                cfg.getInt("pack.max-format", 99)),
            Math.max(1, cfg.getInt("pack.model-start", 10001)),
            Math.max(1, cfg.getInt("pack.icon-model-start", 20001)));
    }

    /** Scans and builds - safe off the main thread. */
    private Built buildEverything(BuildOptions options) throws IOException {
        Catalog built = library.scan(options.modelStart(), options.iconModelStart());
        PackBuilder.Pack builtPack = PackBuilder.build(
            built, options.pack(), new File(getDataFolder(), "pack-extra"), getLogger());
        writeZip(builtPack);
        return new Built(built, builtPack);
    }

    /** The built pack on disk - the file to hand out by hand when the web server is off. */
    private File zipFile() {
        return new File(getDataFolder(), "pack/SKTextures-pack.zip");
    }

    /** Leaves an unchanged zip alone; otherwise writes a temp file and moves it into place. */
    private void writeZip(PackBuilder.Pack builtPack) throws IOException {
        File file = zipFile();
        // Identical bytes mean nothing is written, so the zip on disk keeps its timestamp. This
        // reads the whole old file into memory to compare.
        if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), builtPack.zip())) {
            return;
        }
        // The result is not checked. If the folder cannot be made, Files.write below throws an
        // IOException instead.
        file.getParentFile().mkdirs();
        // The new zip goes to SKTextures-pack.zip.tmp first, so the old zip stays whole until the
        // new one is complete.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temp.toPath(), builtPack.zip());
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Installs a finished build and points the delivery at it.
     * @return how many players were sent the pack again - 0 unless {@code resend}.
     */
    private int activate(Built built, boolean resend) {
        catalog = built.catalog();
        pack = built.pack();
        // A null target leaves the delivery with nothing to send.
        var target = deliveryTarget(built.pack());
        boolean servedNow = delivery.setTarget(target);
        getLogger().info("Pack " + built.pack().sha1() + " (" + PackBuilder.size(built.pack().zip().length) + ", "
            + built.pack().entries() + " files): "
            + built.catalog().icons().size() + " icons, "
            + built.catalog().items().size() + " items"
            + (target == null ? " - not sent to players." : " - served at " + shownUrl(target))
            + (Scheduler.folia() ? " (Folia)" : ""));
        // Only a reload sends the new pack to players already online.
        if (resend && servedNow && sendOnJoin) {
            return delivery.sendToAll();
        }
        return 0;
    }

    /**
     * Where players download the pack from: the url-override, the game port or the own web server;
     * null when it is not sent.
     *
     * <p>Without a public address the host is filled in per player where possible - see
     * {@link PackDelivery}.
     */
    private PackDelivery.Target deliveryTarget(PackBuilder.Pack builtPack) {
        var cfg = config().yaml();

        // url-override wins over every webserver setting, and both servers are stopped. It is
        // trimmed, and each %sha1% in it becomes the build's sha1.
        String override = cfg.getString("url-override", "");
        if (override != null && !override.isBlank()) {
            server.stop();
            gamePort.stop();
            downloadAdvice = OVERRIDE_ADVICE;
            return new PackDelivery.Target(override.trim().replace("%sha1%", builtPack.sha1()), builtPack.sha1(), builtPack.hash(), null, false);
        }

        // Returning null means the pack is built and written but not sent to anyone.
        if (!cfg.getBoolean("webserver.enabled", true)) {
            server.stop();
            gamePort.stop();
            getLogger().info("Web server off and no url-override: the pack is built but not sent. "
                + "To hand it out yourself, upload plugins/" + getName() + "/pack/SKTextures-pack.zip "
                + "and set in server.properties: resource-pack=<your link>  resource-pack-sha1=" + builtPack.sha1());
            return null;
        }

        // A value of 0 or less means public-port is not set.
        int publicPort = cfg.getInt("webserver.public-port", 0);
        // An unknown mode falls back to game-port.
        boolean viaGamePort = wantsGamePort(cfg.getString("webserver.mode", "game-port"));
        // If the game port cannot be hooked, serve on the own port instead.
        if (viaGamePort && !gamePort.start()) {
            getLogger().warning("webserver.mode is game-port, but this server cannot be hooked into - "
                + "serving the pack on webserver.port instead. Set webserver.mode: own-port to silence this.");
            viaGamePort = false;
        }
        String urlPath;
        int urlPort;
        if (viaGamePort) {
            server.stop();
            gamePort.publish(builtPack.zip(), builtPack.sha1());
            urlPath = gamePort.path();
            // For example, with public-port 0 and the server on 25565, the link uses 25565.
            urlPort = publicPort > 0 ? publicPort : Bukkit.getPort();
        } else {
            gamePort.stop();
            int port = cfg.getInt("webserver.port", 8163);
            // If the own server does not start, the pack is not sent, and downloadAdvice keeps its
            // previous value.
            if (!server.start(cfg.getString("webserver.bind", ""), port)) {
                return null;
            }
            server.publish(builtPack.zip(), builtPack.sha1());
            urlPath = server.path();
            urlPort = publicPort > 0 ? publicPort : port;
        }
        downloadAdvice = viaGamePort ? GAME_PORT_ADVICE : OWN_PORT_ADVICE;
        // The link's port is public-port when set, else the port actually served.
        String origin = ":" + urlPort + urlPath;

        String address = cfg.getString("webserver.public-address", "");
        if (address != null && !address.isBlank()) {
            // A configured public-address takes precedence over server-ip.
            return new PackDelivery.Target("http://" + PackDelivery.urlHost(address.trim()) + origin, builtPack.sha1(), builtPack.hash(), null, false);
        }
        // An empty string means server-ip is not set in server.properties.
        String ip = Bukkit.getIp() == null ? "" : Bukkit.getIp().trim();
        if (isPublicIp(ip)) {
            return new PackDelivery.Target("http://" + PackDelivery.urlHost(ip) + origin, builtPack.sha1(), builtPack.hash(), null, false);
        }
        // Nothing configured, or a private address: the host is filled in from the address the
        // player joined with where that is known, otherwise this fallback is used.
        boolean unknownIp = ip.isEmpty();
        // This fallback is used only where the join address is unknown: server-ip, or localhost
        // when that is empty.
        String host = PackDelivery.urlHost(unknownIp ? "localhost" : ip);
        if (viaGamePort) {
            // Behind a proxy the join address is the proxy's, which does not pass downloads on.
            String proxy = PackDelivery.knowsJoinAddress() ? proxyInFront() : null;
            if (proxy != null) {
                getLogger().warning("webserver.mode is game-port and this server runs behind " + proxy + ": "
                    + "players get the pack from the address they joined with, which is the proxy's. "
                    + "Velocity, BungeeCord and TCPShield do not pass downloads on (a plain TCP tunnel like playit.gg does). "
                    + "Set webserver.public-address and public-port to an address that reaches this server's game port directly, "
                    + "or use mode: own-port with public-address.");
            } else if (!PackDelivery.knowsJoinAddress() && unknownIp) {
                getLogger().warning("webserver.public-address and server-ip are empty, so the pack link points at localhost - "
                    + "set webserver.public-address to your domain or IP.");
            }
            // In game-port mode, %host% stands for host and port together, so the fallback carries
            // the port and withPort is true.
            return new PackDelivery.Target("http://" + PackDelivery.HOST + urlPath, builtPack.sha1(), builtPack.hash(), host + ":" + urlPort, true);
        }
        if (unknownIp) {
            if (PackDelivery.knowsJoinAddress()) {
                getLogger().warning("webserver.public-address is empty: players download the pack from the address they joined with, port " + urlPort + ". "
                    + "On a hosting panel add " + urlPort + " as an extra port (allocation) and open it, set webserver.public-address/public-port - "
                    + "or set webserver.mode: game-port, which needs no extra port.");
            } else {
                getLogger().warning("webserver.public-address and server-ip are empty, so the pack link points at localhost - "
                    + "set webserver.public-address to your domain or IP and open port " + urlPort + " (on a hosting panel: an extra port/allocation).");
            }
        }
        // In own-port mode, %host% is the host alone, and the port comes from origin.
        return new PackDelivery.Target("http://" + PackDelivery.HOST + origin, builtPack.sha1(), builtPack.hash(), host, false);
    }

    /**
     * Reads {@code webserver.mode}: anything but own-port means game-port, with a warning for
     * unknown values.
     */
    private boolean wantsGamePort(String rawMode) {
        // Case and surrounding spaces are ignored, so "Own-Port " counts as own-port. A null value
        // becomes "", which warns and selects game-port.
        String mode = rawMode == null ? "" : rawMode.trim().toLowerCase(Locale.ROOT);
        if (mode.equals("own-port")) { return false; }
        if (!mode.equals("game-port")) {
            getLogger().warning("webserver.mode: '" + rawMode + "' is neither game-port nor own-port - using game-port.");
        }
        return true;
    }

    /**
     * Names the proxy this server runs behind, read from {@code config/paper-global.yml} and
     * {@code spigot.yml}; null when there is none or the files cannot be read.
     */
    private static String proxyInFront() {
        // Both paths are relative to the working directory. Velocity is checked first, then
        // BungeeCord, then the PROXY protocol.
        try {
            var paperGlobal = YamlConfiguration.loadConfiguration(new File("config", "paper-global.yml"));
            if (paperGlobal.getBoolean("proxies.velocity.enabled")) { return "Velocity"; }
            var spigot = YamlConfiguration.loadConfiguration(new File("spigot.yml"));
            if (spigot.getBoolean("settings.bungeecord")) { return "BungeeCord"; }
            return paperGlobal.getBoolean("proxies.proxy-protocol")
                ? "a PROXY-protocol frontend (proxies.proxy-protocol)" : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Only a literal IP that is not any-local, loopback, site-local or link-local counts as public. */
    private static boolean isPublicIp(String ip) {
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*")) { return false; }
        try {
            java.net.InetAddress address = java.net.InetAddress.getByName(ip);
            return !address.isAnyLocalAddress() && !address.isLoopbackAddress()
                && !address.isSiteLocalAddress() && !address.isLinkLocalAddress();
        } catch (java.net.UnknownHostException ignored) {
            return false;
        }
    }

    /** A line a confused admin would copy into a browser needs real values, not {@code %host%}. */
    private static String shownUrl(PackDelivery.Target target) {
        // With no fallback, the URL is already complete.
        if (target.fallback() == null) { return target.url(); }
        // Where the join address is unknown, the fallback is what players actually get, so it is
        // shown.
        if (!PackDelivery.knowsJoinAddress()) { return target.url().replace(PackDelivery.HOST, target.fallback()); }
        return target.url().replace(PackDelivery.HOST,
            target.withPort() ? "<address:port the player joined with>" : "<address the player joined with>");
    }

    /**
     * Reloads settings and the menu on the main thread, builds the pack asynchronously and
     * installs it in {@link #finishReload}.
     */
    private void reload(CommandSender sender) {
        // Only one reload runs at a time. The guard is released exactly once on every path: in
        // finishReload, or in one of the two catch blocks below when finishReload will never run.
        if (!reloading.compareAndSet(false, true)) {
            message(sender, "reload-busy");
            return;
        }
        try {
            reloadConfigFile();
            menuFile.load(true);
            applySettings();
            // Open icon menus were laid out with the settings just replaced, so they are closed.
            Menus.closeAll(this, holder -> holder instanceof IconsMenu);

            // The build itself runs off the main thread.
            BuildOptions options = buildOptions();
            Scheduler.async(this, () -> {
                Built built;
                try {
                    built = buildEverything(options);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Building the pack failed", e);
                    built = null;
                }
                // A second, effectively final copy of the result is needed because the lambda
                // below cannot capture built, which is assigned in two places.
                Built result = built;
                try {
                    Scheduler.global(this, () -> finishReload(sender, result));
                } catch (RuntimeException e) {
                    // finishReload will never run - release the guard here.
                    reloading.set(false);
                }
            });
        } catch (RuntimeException e) {
            // The hand-over has not happened yet - finishReload is the only other release.
            reloading.set(false);
            // The exception is rethrown only after the guard is free, so a later reload is not
            // locked out.
            throw e;
        }
    }

    /**
     * Runs on the global thread. The finally block releases the reload guard even if activating or
     * messaging throws.
     */
    private void finishReload(CommandSender sender, Built built) {
        try {
            if (built == null) { message(sender, "reload-failed"); return; }
            int resent = activate(built, true);
            message(sender, "reloaded", Map.of(
                "icons", String.valueOf(built.catalog().icons().size()),
                "items", String.valueOf(built.catalog().items().size()),
                "sha1", built.pack().sha1().substring(0, 8)));
            if (resent > 0) { message(sender, "resent", Map.of("count", String.valueOf(resent))); }
        } finally {
            reloading.set(false);
        }
    }

    // - Accessors for the menu and the chat filter -----------------------------

    Catalog catalog() { return catalog; }

    MenuConfig menuConfig() { return menuConfig; }

    char contentSymbol() { return contentSymbol; }

    boolean chatEnabled() { return chatEnabled; }

    String chatFormat() { return chatFormat; }

    int chatLimit() { return chatLimit; }

    boolean sendOnJoin() { return sendOnJoin; }

    /** null when no prompt is set. */
    String packPrompt() { return packPrompt; }

    boolean packForce() { return packForce; }

    /** Advice for failed downloads, matching the path being served. */
    String downloadAdvice() { return downloadAdvice; }

    /** Renders a glyph into the configured placeholder format. */
    String placeholderShape(Icon icon) {
        return placeholderFormat.replace("%icon%", icon.glyph());
    }

    /** The values message strings draw on for one icon. */
    Map<String, String> iconValues(Icon icon) {
        return iconValues(icon, chatOffWord);
    }

    /** Same, with the word shown for icons that cannot be used in chat. */
    private Map<String, String> iconValues(Icon icon, String chatOff) {
        Map<String, String> values = new HashMap<>();
        values.put("name", icon.name());
        values.put("glyph", "&f" + icon.glyph());      // White: otherwise the text around it dyes it.
        values.put("raw", icon.glyph());
        values.put("codepoint", icon.codepointText());
        values.put("model", String.valueOf(icon.model()));
        // Icons not usable in chat show the chat-off word instead of :name:.
        values.put("chat", icon.chat() ? ":" + icon.name() + ":" : chatOff);
        return values;
    }

    /** The click that offers the reference without sending it. */
    void offer(Player player, Icon icon) {
        Map<String, String> values = iconValues(icon);
        // The PlaceholderAPI reference is offered next to the chat form.
        values.put("placeholder", "%sktextures_" + icon.name() + "%");
        // The chat form is suggested only when the icon, the server and the player's permission
        // all allow it.
        if (!icon.chat() || !chatEnabled || !player.hasPermission("sktextures.chat")) {
            message(player, "not-in-chat", values);
            return;
        }
        String command = line("suggest", values);
        // A null line means nothing is sent.
        if (command == null) { return; }
        if (Text.reich()) {
            SuggestLine.send(player, command, ":" + icon.name() + ": ", bare("suggest-hover", values));
        } else {
            player.sendMessage(command); // Without rich text the line is sent plainly.
        }
    }

    /**
     * A missing command is logged, and the plugin keeps running without it.
     */
    private void bind(String label) {
        PluginCommand command = getCommand(label);
        if (command == null) {
            getLogger().severe("Command /" + label + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }
    private static final List<String> ADMIN_WORDS = List.of("reload", "give", "list", "url");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("icons")) {
            if (!(sender instanceof Player player)) {
                message(sender, "players-only");
                return true;
            }
            if (!player.hasPermission("sktextures.use")) {
                message(player, "no-permission");
                sounds.play(player, "deny");
                return true;
            }
            new IconsMenu(player, this).open();
            return true;
        }

        if (!sender.hasPermission("sktextures.admin")) {
            message(sender, "no-permission");
            return true;
        }
        // Lowercased, so "RELOAD" works too.
        String what = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (!ADMIN_WORDS.contains(what)) {
            message(sender, "usage");
            return true;
        }
        switch (what) {
            case "reload" -> reload(sender);
            case "list" -> list(sender);
            case "url" -> url(sender);
            case "give" -> give(sender, args);
            default -> message(sender, "usage"); // Not reached because of the check above.
        }
        return true;
    }

    private void list(CommandSender sender) {
        // The volatile field is read once, so a reload finishing mid-list cannot mix two catalogs.
        Catalog all = catalog;
        String chatOff = config().yaml().getString("messages.list-chat-off", "placeholder only");
        message(sender, "list-icons", Map.of("count", String.valueOf(all.icons().size())));
        for (Icon icon : all.icons().values()) {
            String line = bare("list-icon", iconValues(icon, chatOff));
            if (line != null) { sender.sendMessage(line); }
        }
        message(sender, "list-items", Map.of("count", String.valueOf(all.items().size())));
        for (CustomItem item : all.items().values()) {
            String line = bare("list-item", Map.of("id", item.id(), "material", item.material().name(),
                "model", String.valueOf(item.model())));
            if (line != null) { sender.sendMessage(line); }
        }
    }

    private void url(CommandSender sender) {
        // This is read once for the same reason, and it is null until the first activate.
        PackBuilder.Pack current = pack;
        PackDelivery.Target target = delivery.target();
        if (target == null) {
            message(sender, "url-none");
        } else {
            // A player sees the address that is really live for them.
            String shown = sender instanceof Player player ? target.urlFor(player) : shownUrl(target);
            String shownLine = line("url", Map.of("url", shown));
            if (shownLine != null) { Text.sendLink(sender, shownLine, shown, null); }
        }
        if (current != null) {
            message(sender, "url-hash", Map.of("sha1", current.sha1(), "size", PackBuilder.size(current.zip().length)));
        }
        message(sender, "url-file", Map.of("file", "plugins/" + getName() + "/pack/SKTextures-pack.zip"));
    }

    /** Gives a custom item - for testing without the menu. */
    private void give(CommandSender sender, String[] args) {
        if (args.length < 3) {
            message(sender, "usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            message(sender, "unknown-player", Map.of("player", args[1]));
            return;
        }
        // Item ids are looked up in lowercase.
        CustomItem item = catalog.items().get(args[2].toLowerCase(Locale.ROOT));
        if (item == null) {
            message(sender, "unknown-item", Map.of("item", args[2]));
            return;
        }
        int amount = 1;
        if (args.length >= 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException ignored) {
                amount = -1; // Not a number - caught by the check below, the same way.
            }
            // The accepted range is 1 to MAX_GIVE. The raw argument is echoed back, so "abc"
            // reports as typed.
            if (amount < 1 || amount > MAX_GIVE) {
                message(sender, "bad-amount", Map.of("amount", args[3]));
                return;
            }
        }
        Map<String, String> values = Map.of(
            "amount", String.valueOf(amount), "item", item.name().isEmpty() ? item.id() : item.name(), "player", target.getName());
        // The item and message are built on the sender's thread, and the task clones the template
        // for each chunk.
        ItemStack template = createItem(item);
        String received = line("received", values);
        // The target may be on another region than the sender - hand out on the player's thread.
        final int finalAmount = amount;
        Scheduler.atEntity(this, target, () -> {
            // The player may have left between the command and this task.
            if (!target.isOnline()) { return; }
            int left = finalAmount;
            // The floor of 1 keeps a zero stack size from looping forever. For example, 100 of a
            // 64-stack item gives chunks of 64 and 36.
            int stack = Math.max(1, template.getMaxStackSize());
            while (left > 0) {
                ItemStack chunk = template.clone();
                chunk.setAmount(Math.min(left, stack));
                left -= chunk.getAmount();
                // Full inventory: drop at the player's feet.
                for (ItemStack lost : target.getInventory().addItem(chunk).values()) {
                    target.getWorld().dropItemNaturally(target.getLocation(), lost);
                }
            }
            if (received != null) { target.sendMessage(received); }
            sounds.play(target, "given");
        });
        // The sender is told at once, before the items are actually handed out.
        message(sender, "given", values);
    }

    /** Builds the item stack with name, lore, model data and its id. */
    ItemStack createItem(CustomItem custom) {
        ItemStack stack = new ItemStack(custom.material());
        ItemMeta meta = stack.getItemMeta();
        // Without meta (for example AIR), the stack carries no model data and no id.
        if (meta == null) { return stack; }
        if (!custom.name().isEmpty()) { meta.setDisplayName(Text.item(custom.name())); }
        if (!custom.lore().isEmpty()) { meta.setLore(Text.lore(custom.lore())); }
        meta.setCustomModelData(custom.model());
        // The id lives in the item, not in the name: players rename things.
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, custom.id());
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // /icons has no arguments to complete, and non-admins get no suggestions.
        if (command.getName().equalsIgnoreCase("icons") || !sender.hasPermission("sktextures.admin") || args.length == 0) {
            return List.of();
        }
        // Only options starting with the last typed word are kept, ignoring case.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(ADMIN_WORDS);
        } else if (args[0].equalsIgnoreCase("give")) {
            if (args.length == 2) {
                options.addAll(Players.visibleNames(sender));
            } else if (args.length == 3) {
                options.addAll(catalog.items().keySet());
            } else if (args.length == 4) {
                options.addAll(List.of("1", "16", "64"));
            }
        }
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) { matches.add(option); }
        }
        return matches;
    }
}
