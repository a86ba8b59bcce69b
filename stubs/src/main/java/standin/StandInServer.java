// Part of the stand-in host for the plugin's build and tests (stubs/), not a Minecraft server:
// the server itself, its console, its scheduler (one main thread and an async pool) and its game port.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The stand-in server. {@code java -jar standin.jar} runs it in the current folder with standard input as its console;
 * a test makes one with {@link #StandInServer(File, List, PrintStream)}, calls {@link #start()}, drives it with
 * {@link #run(String)} and reads {@link #output()}.
 */
public final class StandInServer implements Server, BukkitScheduler, GlobalRegionScheduler, AsyncScheduler,
        AutoCloseable {
    private static final long WAIT_SECONDS = 10;
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private static final Map<String, String> VERBS = new LinkedHashMap<>();

    static {
        VERBS.put("join", "join <player> [host:port]");
        VERBS.put("quit", "quit <player>");
        VERBS.put("perm", "perm <player> <node> true|false");
        VERBS.put("as", "as <player> <command line>");
        VERBS.put("chat", "chat <player> <message>");
        VERBS.put("tab", "tab <player|console> <partial command line>");
        VERBS.put("click", "click <player> <raw slot>");
        VERBS.put("look", "look <player>");
        VERBS.put("pack", "pack <player> <status>");
        VERBS.put("papi", "papi <player> <text>");
        VERBS.put("help", "help");
        VERBS.put("stop", "stop");
    }

    private final File folder;
    private final List<URL> extraPlugins;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = new StandInLogger("Server", "");
    private final Plugins plugins = new Plugins(this);
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger taskIds = new AtomicInteger();
    private final ExecutorService mainThread;
    private final ExecutorService asyncPool;
    private final ConsoleCommandSender console = new Console();
    private final World world = new StandInWorld();
    private volatile Thread main;
    private volatile boolean stopped;
    private String ip = "";
    private int port = 25565;
    private EventLoopGroup netty;

    /**
     * @param folder       the working folder: server.properties, plugins/ and the plugins' data folders
     * @param extraPlugins more plugin locations (a folder or jar holding plugin.yml and classes), e.g. target/classes
     * @param out          where every line goes besides {@link #output()}
     */
    public StandInServer(File folder, List<URL> extraPlugins, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.extraPlugins = List.copyOf(extraPlugins);
        this.out = out;
        mainThread = Executors.newSingleThreadExecutor(run -> {
            Thread thread = new Thread(run, "Server thread");
            thread.setDaemon(true);
            main = thread;
            return thread;
        });
        AtomicInteger count = new AtomicInteger();
        asyncPool = Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "Craft Scheduler Thread - " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(""), List.of(), stdout);
        try {
            server.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (!server.stopped && (line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    server.run(line);
                }
            }
        } catch (RuntimeException e) {
            server.logger.log(Level.SEVERE, "The server failed", e);
        } finally {
            server.stop();
        }
        System.exit(0);
    }

    /** Reads server.properties, loads the plugins, opens the game port and enables the plugins. */
    public StandInServer start() {
        readProperties();
        Bukkit.setServer(this);
        logger.info("Stand-in server (not a Minecraft server) starting in " + folder);
        try {
            onMain(() -> {
                plugins.load(new File(folder, "plugins"), extraPlugins);
                bind();
                plugins.enableAll();
            });
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
        logger.info("Done. Console verbs: " + String.join(", ", VERBS.keySet()) + "; any other line is a command.");
        return this;
    }

    private void readProperties() {
        File file = new File(folder, "server.properties");
        Properties properties = new Properties();
        try {
            new File(folder, "plugins").mkdirs();
            if (file.isFile()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
                    properties.load(reader);
                }
            } else {
                // A missing server.properties is written with only these two keys, where a real
                // server writes its full set of defaults.
                Files.writeString(file.toPath(), "server-ip=\nserver-port=25565\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ip = properties.getProperty("server-ip", "").trim();
        port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
    }

    /** The game port; as on Paper, the listeners run after the server's own handler is in the pipeline. */
    private void bind() {
        netty = new NioEventLoopGroup(2, new DefaultThreadFactory("standin-netty", true));
        InetSocketAddress at = ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
        try {
            Channel channel = new ServerBootstrap().group(netty).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast("packet_handler", new GameHandler());
                        ChannelInitializeListenerHolder.callListeners(channel);
                    }
                }).bind(at).syncUninterruptibly().channel();
            port = ((InetSocketAddress) channel.localAddress()).getPort();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Failed to bind to " + (ip.isEmpty() ? "*" : ip) + ":" + port + ": " + e, e);
        }
        logger.info("Game port open on " + (ip.isEmpty() ? "*" : ip) + ":" + port);
    }

    /** Stands in for the game protocol: echoes every byte, so a test sees that game traffic passes untouched. */
    private final class GameHandler extends ChannelInboundHandlerAdapter {
        private boolean seen;

        @Override
        public void channelRead(ChannelHandlerContext context, Object message) {
            if (!seen) {
                seen = true;
                logger.info("Game connection from " + address(context.channel().remoteAddress()));
            }
            if (message instanceof ByteBuf) {
                context.writeAndFlush(message);
            } else {
                ReferenceCountUtil.release(message);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
            context.close();
        }
    }

    private static String address(SocketAddress address) {
        return address instanceof InetSocketAddress inet && inet.getAddress() != null
            ? inet.getAddress().getHostAddress() + ":" + inet.getPort() : String.valueOf(address);
    }

    /** Disables the plugins in reverse order, closes the game port and the threads. Safe to call twice. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        logger.info("Stopping the server");
        try {
            onMain(() -> {
                plugins.disableAll();
                synchronized (players) {
                    players.values().forEach(StandInPlayer::gone);
                    players.clear();
                }
            });
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Disabling the plugins failed", e);
        }
        if (netty != null) {
            netty.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
        asyncPool.shutdown();
        mainThread.shutdown();
        try {
            if (!asyncPool.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncPool.shutdownNow();
            }
            if (Thread.currentThread() != main) {
                mainThread.awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        plugins.close();
        logger.info("Server stopped");
    }

    @Override
    public void close() {
        stop();
    }

    public boolean isStopped() { return stopped; }

    // ---- Test-facing API ----

    /** Runs one console line on the main thread and waits for it; returns the lines printed meanwhile. */
    public String run(String line) {
        if (stopped) {
            throw new IllegalStateException("The server is stopped.");
        }
        int from;
        synchronized (output) {
            from = output.size();
        }
        onMain(() -> {
            try {
                console(line.replace("\r", ""));
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "The console line '" + line + "' failed", e);
            }
        });
        synchronized (output) {
            return String.join("\n", output.subList(Math.min(from, output.size()), output.size()));
        }
    }

    /** Waits (at most 10 s, then throws) until neither the main thread nor the async pool has work pending. */
    public void awaitIdle() {
        if (Thread.currentThread() == main) {
            throw new IllegalStateException("awaitIdle() on the main thread would wait for itself");
        }
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (pending.get() > 0) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("Still busy after " + WAIT_SECONDS + " s: " + pending.get() + " task(s)");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every line printed so far (a copy). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** The online player of that name (any case), or null. */
    public StandInPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public Plugin plugin(String name) { return plugins.getPlugin(name); }

    public ConsoleCommandSender console() { return console; }

    public World world() { return world; }

    public File folder() { return folder; }

    /** Prints one line (or several, split at line breaks) to the output. */
    public void print(String text) {
        synchronized (output) {
            for (String line : text.split("\r?\n", -1)) {
                out.println(line);
                output.add(line);
            }
        }
    }

    // ---- Console ----

    private void console(String line) {
        String verb = line.stripLeading().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        try {
            verb(line, verb);
        } catch (NumberFormatException e) {
            print("Usage: " + VERBS.get(verb));
        }
    }

    private void verb(String line, String verb) {
        String[] words = line.stripLeading().split(" ", 3);
        String name = words.length > 1 ? words[1].trim() : "";
        String rest = words.length > 2 ? words[2] : "";
        if (!VERBS.containsKey(verb)) {
            plugins.dispatch(console, line.strip());
            return;
        }
        boolean needsRest = !List.of("join", "quit", "look", "help", "stop").contains(verb);
        if ((name.isEmpty() && !verb.equals("help") && !verb.equals("stop")) || (needsRest && rest.isBlank()
                && !verb.equals("tab"))) {
            print("Usage: " + VERBS.get(verb));
            return;
        }
        if (verb.equals("help")) {
            VERBS.values().forEach(usage -> print("  " + usage));
            print("  any other line: a command run as the console");
            return;
        }
        if (verb.equals("stop")) {
            stop();
            return;
        }
        if (verb.equals("join")) {
            join(name, rest.trim());
            return;
        }
        if (verb.equals("tab") && name.equalsIgnoreCase("console")) {
            complete(console, rest);
            return;
        }
        if (verb.equals("papi") && !plugins.isEnabled("PlaceholderAPI")) {
            print("PlaceholderAPI is not loaded.");
            return;
        }
        StandInPlayer player = player(name);
        if (player == null) {
            print("No player named " + name + " online.");
            return;
        }
        switch (verb) {
            // Leaving calls no PlayerQuitEvent, unlike Bukkit, where listeners hear of every quit;
            // only the open view is closed and the player's entity tasks retire.
            case "quit" -> {
                player.closeInventory();
                player.gone();
                players.remove(name.toLowerCase(Locale.ROOT));
                print(player.getName() + " left the game");
            }
            case "perm" -> {
                String[] node = rest.trim().split(" +");
                if (node.length != 2 || !List.of("true", "false").contains(node[1].toLowerCase(Locale.ROOT))) {
                    print("Usage: " + VERBS.get(verb));
                    return;
                }
                player.setPermission(node[0], Boolean.parseBoolean(node[1].toLowerCase(Locale.ROOT)));
                print("Set " + node[0] + " to " + node[1].toLowerCase(Locale.ROOT) + " for " + player.getName() + ".");
            }
            case "as" -> plugins.dispatch(player, rest.strip().startsWith("/") ? rest.strip().substring(1) : rest.strip());
            case "chat" -> chat(player, rest);
            case "tab" -> complete(player, rest);
            case "click" -> player.click(Integer.parseInt(rest.trim()));
            case "look" -> player.look();
            case "pack" -> pack(player, rest.trim());
            case "papi" -> print(PlaceholderAPI.setPlaceholders(player, rest));
            default -> throw new IllegalStateException(verb);
        }
    }

    private void join(String name, String address) {
        if (player(name) != null) {
            print(name + " is already online.");
            return;
        }
        InetSocketAddress host = InetSocketAddress.createUnresolved("127.0.0.1", port);
        if (!address.isEmpty()) {
            int colon = address.lastIndexOf(':');
            host = colon < 0 ? InetSocketAddress.createUnresolved(address, 25565)
                : InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        StandInPlayer player = new StandInPlayer(this, name, host);
        players.put(name.toLowerCase(Locale.ROOT), player);
        // Only PlayerJoinEvent is called; the login events a real server calls before it
        // (AsyncPlayerPreLoginEvent, PlayerLoginEvent) are never called here, so no listener can
        // refuse the join.
        plugins.callEvent(new PlayerJoinEvent(player));
        print(name + " joined the game");
    }

    /** The chat event is asynchronous on a real server, so it runs in the async pool; the line waits for it. */
    private void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
            new LinkedHashSet<Player>(getOnlinePlayers()));
        try {
            CompletableFuture.runAsync(() -> plugins.callEvent(event), asyncPool).get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.log(Level.SEVERE, "The chat event failed", e);
            return;
        }
        if (!event.isCancelled()) {
            // The line is printed once to the output with the player's name, where Bukkit formats
            // it with the display name and sends it to each recipient in the event; the recipients
            // set has no effect here.
            print(String.format(event.getFormat(), player.getName(), event.getMessage()));
        }
    }

    private void complete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> found = plugins.tabComplete(sender, line);
        print("Completions: " + (found.isEmpty() ? "(none)" : String.join(", ", found)));
    }

    private void pack(StandInPlayer player, String statusName) {
        PlayerResourcePackStatusEvent.Status status;
        try {
            status = PlayerResourcePackStatusEvent.Status.valueOf(statusName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            print("Unknown pack status " + statusName + ". One of: "
                + java.util.Arrays.toString(PlayerResourcePackStatusEvent.Status.values()));
            return;
        }
        if (player.lastPackId() == null) {
            print(player.getName() + " has not been offered a pack.");
            return;
        }
        plugins.callEvent(new PlayerResourcePackStatusEvent(player, player.lastPackId(), status));
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) {
            if (message != null) {
                print(message);
            }
        }

        @Override public boolean hasPermission(String name) { return true; }

        @Override public String getName() { return "CONSOLE"; }
    }

    // ---- Threads ----

    private void onMain(Runnable work) {
        if (Thread.currentThread() == main) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        if (!submit(mainThread, () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, null)) {
            throw new IllegalStateException("The server is stopped.");
        }
        try {
            done.get(3 * WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("The main thread is still busy after " + 3 * WAIT_SECONDS + " s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Counts the work for awaitIdle(); false when the server is stopped. */
    private boolean submit(ExecutorService executor, Runnable work, Task task) {
        pending.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    work.run();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, task == null ? "A task failed" : "Plugin " + task.plugin.getName() + " v"
                        + task.plugin.getDescription().getVersion() + " generated an exception while executing task "
                        + task.id, e);
                } finally {
                    pending.decrementAndGet();
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            pending.decrementAndGet();
            return false;
        }
    }

    /** A disabled plugin's tasks do not run; like Bukkit, a disabled plugin cannot schedule. */
    private Task schedule(boolean async, Plugin plugin, Consumer<Task> body) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException,
            // so code catching the one will not catch the other.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(taskIds.incrementAndGet(), plugin);
        submit(async ? asyncPool : mainThread, () -> {
            if (!task.cancelled && plugin.isEnabled()) {
                body.accept(task);
            }
        }, task);
        return task;
    }

    private static final class Task implements BukkitTask, ScheduledTask {
        private final int id;
        private final Plugin plugin;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin) {
            this.id = id;
            this.plugin = plugin;
        }

        @Override public int getTaskId() { return id; }

        @Override public void cancel() { cancelled = true; }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(false, plugin, t -> task.run()); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(true, plugin, t -> task.run()); }

    @Override
    public void execute(Plugin plugin, Runnable run) { schedule(false, plugin, t -> run.run()); }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(true, plugin, task::accept); }

    /** An entity's scheduler: the main thread, while the entity is there; retired runs instead once it is gone. */
    EntityScheduler schedulerOf(Entity entity, java.util.function.BooleanSupplier there) {
        return (plugin, task, retired) -> !there.getAsBoolean() ? null : schedule(false, plugin, t -> {
            if (there.getAsBoolean()) {
                task.accept(t);
            } else if (retired != null) {
                retired.run();
            }
        });
    }

    // ---- Server ----

    @Override public Logger getLogger() { return logger; }

    @Override public Plugins getPluginManager() { return plugins; }

    @Override public BukkitScheduler getScheduler() { return this; }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override public AsyncScheduler getAsyncScheduler() { return this; }

    @Override public int getPort() { return port; }

    @Override public String getIp() { return ip; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(size, owner, title);
    }

    /** A logger printing "[LEVEL] prefix message" (and the stack trace) to the output; FINE and below are not printed. */
    Logger newLogger(String name, String prefix) { return new StandInLogger(name, prefix); }

    private final class StandInLogger extends Logger {
        private final String prefix;

        StandInLogger(String name, String prefix) {
            super(name, null);
            this.prefix = prefix;
            setUseParentHandlers(false);
            setLevel(Level.INFO);
        }

        @Override
        public void log(LogRecord record) {
            if (!isLoggable(record.getLevel())) {
                return;
            }
            StringBuilder text = new StringBuilder("[").append(record.getLevel().getName()).append("] ").append(prefix)
                .append(FORMAT.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                text.append('\n').append(trace.toString().stripTrailing());
            }
            print(text.toString());
        }
    }

    private final class StandInWorld implements World {
        @Override public String getName() { return "world"; }

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            // Bukkit's dropItemNaturally adds a small random offset and spawns an item entity;
            // here the copy is only printed at the exact location, and the returned Item is not
            // kept by the world.
            ItemStack stack = item.clone();
            print("[world] dropped " + StandInInventory.describe(stack) + " at " + location.getX() + " "
                + location.getY() + " " + location.getZ());
            return new Item() {
                @Override public ItemStack getItemStack() { return stack; }
                @Override public Location getLocation() { return location; }
                @Override public World getWorld() { return StandInWorld.this; }
                // The dropped item's tasks keep running until the server stops, since here it is
                // never picked up and never despawns.
                @Override public EntityScheduler getScheduler() { return schedulerOf(this, () -> !stopped); }
                @Override public void sendMessage(String message) { }
                @Override public boolean hasPermission(String name) { return false; }
                @Override public String getName() { return "Item"; }
            };
        }
    }
}
