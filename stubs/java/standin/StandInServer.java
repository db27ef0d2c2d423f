/*
 * Stand-in for the Paper server that hosts FancyPanel (see README): it loads the plugin from the
 * classpath, runs a 20-tick main thread, reads console commands from standard input (a line ending
 * in Tab prints the command's tab completions instead) and simulates one world and the players that
 * `join <name>` puts on it and `chat <name> /<command>` types for. It is no game server.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final String MINECRAFT_VERSION = "1.21.4";
    private static final String COMMANDS = "Console commands: stop, join <name>, chat <name> /<command>, and those of the plugins.";
    private static final long TICK_NANOS = 50_000_000L;
    private static final int[] TPS_WINDOWS = {1200, 6000, 18000}; // 1, 5 and 15 minutes of ticks

    private final File root;
    private final InputStream consoleInput;
    private final Runnable onStopped;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<SimPlayer> players = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final long[] tickStarts = new long[TPS_WINDOWS[2] + 1];
    private long ticks = 0;
    private final SimWorld world;
    private final Console console = new Console();
    private volatile boolean running = false;
    private Thread mainThread;

    /** Starts the stand-in in the working directory; the optional argument is the remote services' catalog. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) RemoteServices.startOrWarn(Path.of(args[0]));
        new StandInServer(new File("").getAbsoluteFile(), System.in, () -> System.exit(0)).start();
    }

    public StandInServer(File root, InputStream consoleInput, Runnable onStopped) {
        this.root = root;
        this.consoleInput = consoleInput;
        this.onStopped = onStopped;
        this.world = new SimWorld(new File(root, "world"));
    }

    public void start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        java.util.logging.Logger julRoot = java.util.logging.Logger.getLogger("");
        for (Handler h : julRoot.getHandlers()) julRoot.removeHandler(h);
        julRoot.addHandler(new Log4jHandler());
        world.folder.mkdirs();

        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the classpath");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);

        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        log(Level.INFO, "Enabling " + description.getName() + " v" + description.getVersion());
        callSyncMethod(plugin, () -> {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                log(Level.ERROR, "Error enabling " + plugin.getName() + ": " + e);
                plugin.setEnabled(false);
            }
            return null;
        }).get();
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        log(Level.INFO, "Done! Stand-in server for Minecraft " + MINECRAFT_VERSION + " in " + root + ". " + COMMANDS);
    }

    /** Disables the plugins, ends the main thread, then runs the stop action (exit, in main()). */
    public void shutdown() {
        if (!running) return;
        if (Thread.currentThread() != mainThread) {
            try {
                callSyncMethod(null, () -> { shutdown(); return null; }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                log(Level.WARN, "Shutdown did not finish: " + e);
            }
            return;
        }
        log(Level.INFO, "Stopping server");
        for (JavaPlugin plugin : plugins) {
            log(Level.INFO, "Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException e) {
                log(Level.ERROR, "Error disabling " + plugin.getName() + ": " + e);
            }
        }
        running = false;
        async.shutdownNow();
        onStopped.run();
    }

    public boolean isRunning() {
        return running;
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            synchronized (tickStarts) {
                tickStarts[(int) (ticks++ % tickStarts.length)] = now;
            }
            Runnable task;
            while (running && (task = mainQueue.poll()) != null) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log(Level.ERROR, "Task failed on the main thread: " + e);
                }
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime(); // behind: don't try to catch up
            }
        }
        // Anything left waiting (a future) is answered by running it here.
        mainQueue.forEach(Runnable::run);
    }

    private void readConsole() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(consoleInput, StandardCharsets.UTF_8))) {
            String line;
            while (running && (line = reader.readLine()) != null) {
                String commandLine = line;
                if (commandLine.endsWith("\t")) runTask(null, () -> tabComplete(commandLine));
                else if (!commandLine.isBlank()) runTask(null, () -> dispatchCommand(console, commandLine));
            }
        } catch (IOException ignored) {
        }
    }

    /** What the console does on Tab: prints the completions of the line's last word (the words before are the arguments). */
    private void tabComplete(String line) {
        String[] parts = line.substring(0, line.length() - 1).stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = parts.length > 1 ? command(parts[0].toLowerCase()) : null;
        List<String> completions = command == null ? List.of()
                : command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        console.sendMessage(completions.isEmpty() ? "No completions" : "Completions: " + String.join(" ", completions));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    private static void log(Level level, String message) {
        LogManager.getRootLogger().log(level, message);
    }

    // ---- Server ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.strip().replaceFirst("^/", "").split(" ");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (sender instanceof ConsoleCommandSender && label.equals("stop")) {
            shutdown();
            return true;
        }
        if (sender instanceof ConsoleCommandSender && label.equals("join") && args.length == 1) {
            players.add(new SimPlayer(args[0]));
            log(Level.INFO, args[0] + " joined the game");
            return true;
        }
        if (sender instanceof ConsoleCommandSender && label.equals("chat") && args.length >= 2) {
            Player player = getPlayerExact(args[0]);
            String typed = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (player == null) sender.sendMessage(args[0] + " is not online.");
            else if (!typed.startsWith("/")) sender.sendMessage("Usage: chat <name> /<command line>");
            else dispatchCommand(player, typed);
            return true;
        }
        PluginCommand command = command(label);
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        sender.sendMessage("Unknown command. " + COMMANDS);
        return false;
    }

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT_VERSION + "-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return MINECRAFT_VERSION; }
    @Override public String getIp() { return ""; }
    @Override public int getPort() { return 25565; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public boolean hasWhitelist() { return false; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public int getViewDistance() { return 10; }
    @Override public int getSimulationDistance() { return 10; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Ticks per second the main thread really reached over the last 1, 5 and 15 minutes. */
    @Override
    public double[] getTPS() {
        double[] tps = new double[TPS_WINDOWS.length];
        synchronized (tickStarts) {
            for (int i = 0; i < tps.length; i++) {
                long n = Math.min(TPS_WINDOWS[i], ticks - 1);
                if (n < 1) {
                    tps[i] = 20.0;
                    continue;
                }
                long last = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
                long first = tickStarts[(int) ((ticks - 1 - n) % tickStarts.length)];
                tps[i] = n * 1e9 / (last - first);
            }
        }
        return tps;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void restart() {
                shutdown();
            }
        };
    }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    // ---- BukkitScheduler ----

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here, so a null or disabled plugin's task is queued like
        // any other. Bukkit's scheduler rejects those with an exception and returns a BukkitTask
        // that can cancel the task. callSyncMethod below ignores its plugin the same way.
        mainQueue.add(task);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // No task handle is returned, so this timer cannot be cancelled on its own and runs until
        // shutdown stops the pool. Bukkit returns a BukkitTask that can cancel it.
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        mainQueue.add(future);
        return future;
    }

    // ---- The host's parts ----

    /** The server console: what it is sent goes to log4j's root logger. */
    private static final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { log(Level.INFO, ChatColor.stripColor(message)); }
    }

    /** Hands java.util.logging records (the plugins' loggers) to log4j's root logger. */
    private static final class Log4jHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            int value = record.getLevel().intValue();
            Level level = value >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                    : value >= java.util.logging.Level.WARNING.intValue() ? Level.WARN : Level.INFO;
            String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
            log(level, name + formatter.formatMessage(record));
        }

        @Override public void flush() {}
        @Override public void close() {}
    }

    private final class SimWorld implements World {
        private final File folder;

        SimWorld(File folder) {
            this.folder = folder;
        }

        @Override public String getName() { return "world"; }
        @Override public File getWorldFolder() { return folder; }
        /**
         * This is always empty, whereas a real world returns the chunks it has loaded.
         */
        @Override public Chunk[] getLoadedChunks() { return new Chunk[0]; }
        @Override public List<Entity> getEntities() { return List.copyOf(players); }
    }

    /** A simulated online player; operators hold every permission. */
    private final class SimPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private volatile GameMode gameMode = GameMode.SURVIVAL;
        private volatile boolean op = false;

        SimPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        /**
         * Ping, health and level are fixed values here, while a real player's change with the
         * connection and the game.
         */
        @Override public int getPing() { return 0; }
        @Override public GameMode getGameMode() { return gameMode; }
        @Override public void setGameMode(GameMode mode) { gameMode = mode; }
        @Override public boolean isOp() { return op; }
        @Override public void setOp(boolean op) { this.op = op; }
        @Override public World getWorld() { return world; }
        @Override public double getHealth() { return 20.0; }
        @Override public int getLevel() { return 0; }
        /**
         * Only operators hold any permission here. Bukkit also grants non-operators the
         * permissions whose default is true and checks each permission's own default and grants.
         */
        @Override public boolean hasPermission(String permission) { return op; }

        @Override
        public void sendMessage(String message) {
            log(Level.INFO, "[-> " + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public void kick(Component message) {
            players.remove(this);
            String reason = message instanceof TextComponent text ? text.content() : String.valueOf(message);
            log(Level.INFO, name + " was kicked: " + reason);
        }
    }
}
