/*
 * Runs a JDK HttpServer inside the Minecraft server that serves the panel's web pages from the
 * classpath, plus a JSON REST API and a console event stream. start() binds the configured port
 * and registers one context per path. Every API path except login and logout goes through auth(),
 * which resolves the session cookie, checks the permission tier, runs the handler, records an
 * activity label and turns exceptions into 400 or 500 replies. Handlers delegate to service
 * objects built in the constructor, and world-changing work goes to the Bukkit scheduler so it
 * runs on the main thread. Request threads share three caches: the public IP, the storage scan and
 * the static assets.
 */
package dev.syvaren.fancypanel.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dev.syvaren.fancypanel.FancyPanel;
import dev.syvaren.fancypanel.auth.Permission;
import dev.syvaren.fancypanel.auth.SubUser;
import dev.syvaren.fancypanel.util.ActivityLog;
import dev.syvaren.fancypanel.util.ConsoleCapture;
import dev.syvaren.fancypanel.util.NetworkUtil;
import dev.syvaren.fancypanel.util.NotificationService;
import dev.syvaren.fancypanel.util.PasswordUtil;
import dev.syvaren.fancypanel.util.SystemStats;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Embedded HTTP server: static assets + all REST + SSE endpoints. */
public class PanelServer {

    /**
     * The owning plugin, used for config, logging, the scheduler and the shared services it
     * exposes (sub-users, activity log, console capture, notifications).
     */
    private final FancyPanel plugin;
    /**
     * Holds session tokens for every request thread; auth(), login and logout all go through this
     * single instance.
     */
    private final SessionManager sessionManager;
    /**
     * One Gson instance is shared by all request threads, which Gson's thread-safety allows.
     */
    private final Gson gson = new Gson();

    /**
     * Every file-manager endpoint resolves its client-supplied path through this service, which is
     * rooted at the server directory.
     */
    private final FileManagerService fileManager;
    /**
     * Supplies the CPU, RAM and disk numbers for the stats, server-info and storage endpoints, and
     * also performs the directory-size scans.
     */
    private final SystemStats systemStats;
    /**
     * Built on the file manager's root, so config discovery and file endpoints see the same
     * directory tree.
     */
    private final ConfigDiscoveryService configDiscovery;
    // Per-resource cache for the static panel assets, keyed by classpath resource path.
    // Each entry holds the bytes plus a precomputed content type and ETag.
    private final Map<String, CachedAsset> staticAssetCache = new ConcurrentHashMap<>();
    /**
     * Holds one static asset's bytes with its content type and quoted ETag; it is built once per
     * resource path and never changed after that.
     */
    private static final class CachedAsset {
        final byte[] data;
        final String contentType;
        final String etag;
        CachedAsset(byte[] data, String contentType, String etag) {
            this.data = data; this.contentType = contentType; this.etag = etag;
        }
    }
    // Live Modrinth/Hangar access - fetched on demand.
    private final ModrinthService modrinthService;
    /**
     * Used when a request's source is "hangar"; any other source value falls through to the
     * Modrinth service.
     */
    private final HangarService hangarService;
    /**
     * Lists, deletes and clears data for jars under the server root, using the live Bukkit plugin
     * manager for loaded-plugin state.
     */
    private final PluginManagerService pluginManagerService;
    // Server-software installer + updater.
    private final ServerSoftwareService serverSoftwareService;
    // Discord-webhook notifications.
    private final DiscordWebhookService discordWebhookService;

    /**
     * Created fresh by each successful start(); null until then.
     */
    private HttpServer server;
    /**
     * Created in start() alongside the server and shut down in stop(), so each start/stop cycle
     * gets its own pool.
     */
    private ExecutorService executor;
    // True while the HTTP server is bound and serving.
    private boolean running = false;

    // The public IP needs an outbound network fetch -- cache the result so the Server info
    // card isn't a blocking external call on every poll.
    private volatile String cachedPublicIp = null;
    /**
     * Epoch-millis time of the last resolve, compared against PUBLIC_IP_CACHE_MS in
     * resolvePublicIp().
     */
    private volatile long cachedPublicIpAt = 0;
    /**
     * 10 × 60 × 1000 = 600,000 ms, so a resolved address, or the "Unavailable" text, is reused for
     * ten minutes.
     */
    private static final long PUBLIC_IP_CACHE_MS = 10 * 60 * 1000;

    // Server Storage scans a potentially large server directory plus every world folder;
    // cache the whole response for 10 seconds so a burst of polls can't stack up blocking walks.
    private volatile String cachedStorageJson = null;
    /**
     * Epoch-millis time when cachedStorageJson was last built.
     */
    private volatile long cachedStorageAt = 0;
    /**
     * 10,000 ms: a poll arriving 9,999 ms after a build gets the cached JSON, and one arriving at
     * 10,000 ms triggers a rescan.
     */
    private static final long STORAGE_CACHE_MS = 10_000;

    /**
     * Wires up every service once. Sessions are loaded here, before start() can accept any
     * request.
     */
    public PanelServer(FancyPanel plugin) {
        this.plugin = plugin;
        this.sessionManager = new SessionManager(plugin);
        this.sessionManager.load();

        // The working directory is resolved once, and the file manager, stats, config discovery
        // and plugin manager services all hang off this directory.
        Path serverRoot = Path.of("").toAbsolutePath(); // plugin's working dir = server root
        this.fileManager = new FileManagerService(serverRoot);
        this.systemStats = new SystemStats(serverRoot.toFile());
        this.configDiscovery = new ConfigDiscoveryService(fileManager.getRoot());
        this.modrinthService = new ModrinthService();
        this.hangarService = new HangarService();
        this.pluginManagerService = new PluginManagerService(fileManager.getRoot(), plugin.getServer().getPluginManager());
        this.serverSoftwareService = new ServerSoftwareService();
        // Taken from the plugin rather than built here, so the panel and the rest of the plugin
        // use the same webhook configuration.
        this.discordWebhookService = plugin.getDiscordWebhookService();
    }

    /**
     * Reads the flag set by start() and cleared by stop().
     */
    public boolean isRunning() { return running; }
    public SessionManager getSessionManager() { return sessionManager; }

    /**
     * Does nothing if already running. A failed bind leaves running false, so start() can be
     * called again later.
     */
    public void start() {
        if (running) return;
        // The port comes from the plugin config and is read on each start, so a changed port takes
        // effect on the next start().
        int port = plugin.getConfigManager().getPort();
        try {
            // Binds the wildcard address on that port; a backlog of 0 lets the system choose the
            // queue length.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            // Only logs on bind failure; no executor or contexts are created, and the panel stays
            // off.
            plugin.getLogger().severe("FancyPanel could not bind to port " + port + ": " + e.getMessage());
            return;
        }
        // A cached pool grows as needed. This matters because each console-stream connection holds
        // a thread in a sleep loop for as long as the client stays connected; a small fixed pool
        // would fill with those streams and stop answering other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);

        // Static assets + the dedicated file-editor page
        server.createContext("/", this::handleStatic);
        // HttpServer routes by longest matching context path, so "/" only receives paths that no
        // other context claims, including unknown /api/ paths, which handleStatic answers with a
        // JSON 404.
        server.createContext("/editor/files", this::handleEditorPage);

        // Auth-free endpoints
        server.createContext("/api/login", this::handleLogin);
        // Logout is not wrapped by auth(), so a browser holding an expired or unknown token can
        // still have its cookie cleared.
        server.createContext("/api/logout", this::handleLogout);

        // Everything below requires a valid session
        server.createContext("/api/session", auth(this::handleSessionCheck, Permission.REGULAR));
        server.createContext("/api/stats", auth(this::handleStats, Permission.REGULAR));
        // Long-lived: this handler keeps its pool thread until the client disconnects or the pool
        // is shut down.
        server.createContext("/api/console/stream", auth(this::handleConsoleStream, Permission.REGULAR));
        server.createContext("/api/console/history", auth(this::handleConsoleHistory, Permission.REGULAR));
        // Console commands run with the server console's authority, which is why this endpoint
        // needs the DEV tier.
        server.createContext("/api/console/command", auth(this::handleConsoleCommand, Permission.DEV));
        server.createContext("/api/power/start", auth(this::handlePowerStart, Permission.DEV));
        server.createContext("/api/power/restart", auth(this::handlePowerRestart, Permission.DEV));
        server.createContext("/api/power/kill", auth(this::handlePowerKill, Permission.DEV));
        // Listing is open to REGULAR, while writing and mkdir need STAFF and rename needs OWNER;
        // the tiers below set who may change files.
        server.createContext("/api/files/list", auth(this::handleFilesList, Permission.REGULAR));
        // Files editor (read/write)
        server.createContext("/api/files/read", auth(this::handleFilesRead, Permission.REGULAR));
        server.createContext("/api/files/download", auth(this::handleFilesDownload, Permission.REGULAR));
        server.createContext("/api/files/write", auth(this::handleFilesWrite, Permission.STAFF));
        server.createContext("/api/files/mkdir", auth(this::handleFilesMkdir, Permission.STAFF));
        server.createContext("/api/files/rename", auth(this::handleFilesRename, Permission.OWNER));
        // Higher-risk file endpoints stay Developer only
        server.createContext("/api/files/delete", auth(this::handleFilesDelete, Permission.DEV));
        server.createContext("/api/files/upload", auth(this::handleFilesUpload, Permission.DEV));
        // Server-side URL download -- makes outbound requests and writes the result, so Owner only.
        server.createContext("/api/files/download-url", auth(this::handleFilesDownloadUrl, Permission.OWNER));
        // Subusers + activity (Owner)
        server.createContext("/api/users/list", auth(this::handleUsersList, Permission.OWNER));
        server.createContext("/api/users/add", auth(this::handleUsersAdd, Permission.OWNER));
        server.createContext("/api/users/edit", auth(this::handleUsersEdit, Permission.OWNER));
        server.createContext("/api/users/remove", auth(this::handleUsersRemove, Permission.OWNER));
        server.createContext("/api/activity/list", auth(this::handleActivityList, Permission.OWNER));
        // Player management (Owner)
        server.createContext("/api/players/list", auth(this::handlePlayersList, Permission.OWNER));
        server.createContext("/api/players/kick", auth(this::handlePlayersKick, Permission.OWNER));
        server.createContext("/api/players/gamemode", auth(this::handlePlayersGamemode, Permission.OWNER));
        server.createContext("/api/players/op", auth(this::handlePlayersOp, Permission.OWNER));
        // Server Info + config viewer
        server.createContext("/api/server/info", auth(this::handleServerInfo, Permission.REGULAR));
        // Startup tab -- reads/creates start.sh (Owner creates it, Regular and up can view it)
        server.createContext("/api/server/startup", auth(this::handleStartupInfo, Permission.REGULAR));
        // Longest-prefix routing sends "/api/server/startup/create" here rather than to the
        // read-only startup handler registered on the line above.
        server.createContext("/api/server/startup/create", auth(this::handleStartupCreate, Permission.OWNER));
        // Server Storage -- disk/folder breakdown (Regular and up can view)
        server.createContext("/api/server/storage", auth(this::handleServerStorage, Permission.REGULAR));
        server.createContext("/api/config/list", auth(this::handleConfigList, Permission.REGULAR));
        // Live Plugin Store (Modrinth + Hangar) + installed-plugin management
        server.createContext("/api/plugins/search", auth(this::handlePluginsSearch, Permission.REGULAR));
        server.createContext("/api/plugins/versions", auth(this::handlePluginsVersions, Permission.REGULAR));
        server.createContext("/api/plugins/installed", auth(this::handlePluginsInstalled, Permission.REGULAR));
        server.createContext("/api/plugins/install", auth(this::handlePluginsInstall, Permission.OWNER));
        server.createContext("/api/plugins/delete", auth(this::handlePluginsDelete, Permission.OWNER));
        server.createContext("/api/plugins/clear-data", auth(this::handlePluginsClearData, Permission.OWNER));
        // Server software installer + updater
        server.createContext("/api/software/list", auth(this::handleSoftwareList, Permission.OWNER));
        server.createContext("/api/software/versions", auth(this::handleSoftwareVersions, Permission.OWNER));
        server.createContext("/api/software/install", auth(this::handleSoftwareInstall, Permission.OWNER));
        // Notifications (update checks) + Discord webhook -- Developer only.
        server.createContext("/api/notifications/list", auth(this::handleNotificationsList, Permission.DEV));
        server.createContext("/api/notifications/dismiss", auth(this::handleNotificationsDismiss, Permission.DEV));
        server.createContext("/api/notifications/update", auth(this::handleNotificationsUpdate, Permission.DEV));
        server.createContext("/api/webhook/status", auth(this::handleWebhookStatus, Permission.DEV));
        server.createContext("/api/webhook/set", auth(this::handleWebhookSet, Permission.DEV));
        server.createContext("/api/webhook/test", auth(this::handleWebhookTest, Permission.DEV));
        server.createContext("/api/webhook/remove", auth(this::handleWebhookRemove, Permission.DEV));

        // Contexts must all be registered before start(); running is set only after the server is
        // serving.
        server.start();
        running = true;
        // Logs one URL per address that NetworkUtil reports, all on the configured panel port.
        for (String address : NetworkUtil.getReachableAddresses()) {
            plugin.getLogger().info("FancyPanel web panel available at http://" + address + ":" + port);
        }
    }

    /**
     * Does nothing unless running. After it finishes, start() can build a new server and pool.
     */
    public void stop() {
        if (!running) return;
        // A delay of 0 stops the listener without waiting for exchanges still in progress.
        server.stop(0);
        // shutdownNow interrupts pool threads. This ends each console stream's sleep loop, whose
        // finally block then unregisters the listener and closes the exchange.
        executor.shutdownNow();
        running = false;
        plugin.getLogger().info("FancyPanel web panel stopped.");
    }

    /** Handler that receives the already-authenticated session. */
    private interface AuthedHandler {
        /**
         * Like HttpHandler, but it also receives the session that auth() has already checked, so
         * handlers never look up the cookie themselves.
         */
        void handle(HttpExchange exchange, SessionManager.Session session) throws IOException;
    }

    /**
     * Builds the wrapper used for every protected context. Order: resolve cookie to session (401
     * if none), compare tier (403 if too low), run the handler, then log the action. A handler is
     * responsible for sending its own response; the wrapper only sends one when there is no
     * session, the tier is too low, or the handler throws.
     */
    private HttpHandler auth(AuthedHandler handler, Permission minimum) {
        return exchange -> {
            // A missing cookie yields whatever cookie() returns for an absent name; any token that
            // get() cannot map to a session is treated as unauthenticated.
            String token = HttpUtil.cookie(exchange, SessionManager.COOKIE_NAME);
            SessionManager.Session session = sessionManager.get(token);
            if (session == null) {
                HttpUtil.sendError(exchange, 401, "Not authenticated.");
                return;
            }
            // The 403 message includes the caller's tier name, for example "(REGULAR)", so the
            // browser can show why the action was refused.
            if (!session.permission.atLeast(minimum)) {
                HttpUtil.sendError(exchange, 403, "Your permission tier (" + session.permission + ") can't do that.");
                return;
            }
            try {
                handler.handle(exchange, session);
                // The lookup uses the exact request path. An action is logged whenever the handler
                // returns normally, including when the handler itself answered with a 4xx; a
                // request to a longer path under a registered context is not logged.
                String label = ACTIVITY_LABELS.get(exchange.getRequestURI().getPath());
                if (label != null) {
                    plugin.getActivityLog().log(session.username, session.permission, label);
                }
            } catch (SecurityException e) {
                // A SecurityException raised by a handler or a service it calls becomes a 400 that
                // carries the exception's message.
                HttpUtil.sendError(exchange, 400, e.getMessage());
            } catch (Exception e) {
                // Everything else becomes a 500, including JSON parse failures from malformed
                // request bodies and missing required fields that throw on access.
                plugin.getLogger().warning("FancyPanel request error: " + e.getMessage());
                HttpUtil.sendError(exchange, 500, "Internal error: " + e.getMessage());
            }
        };
    }

    // ── Shared action-name mapping for the Activity log ────────────────────────
    // Maps an authenticated endpoint's exact request path -> a compact "action" label recorded
    // (by auth()'s wrapper, above) together with the acting user and their permission tier
    // after the handler returns without throwing. Unmapped paths aren't logged.
    private static final Map<String, String> ACTIVITY_LABELS = Map.ofEntries(
            Map.entry("/api/console/command", "console.command"),
            Map.entry("/api/power/start", "power.start"),
            Map.entry("/api/power/restart", "power.restart"),
            Map.entry("/api/power/kill", "power.kill"),
            Map.entry("/api/files/list", "files.list"),
            Map.entry("/api/config/list", "config.list"),
            Map.entry("/api/files/read", "files.read"),
            Map.entry("/api/files/download", "files.download"),
            Map.entry("/api/files/write", "files.write"),
            Map.entry("/api/files/mkdir", "files.mkdir"),
            Map.entry("/api/files/rename", "files.rename"),
            Map.entry("/api/files/delete", "files.delete"),
            Map.entry("/api/files/upload", "files.upload"),
            Map.entry("/api/files/download-url", "files.download-url"),
            Map.entry("/api/users/list", "users.list"),
            Map.entry("/api/users/add", "users.add"),
            Map.entry("/api/users/edit", "users.edit"),
            Map.entry("/api/users/remove", "users.remove"),
            Map.entry("/api/players/kick", "players.kick"),
            Map.entry("/api/players/gamemode", "players.gamemode"),
            Map.entry("/api/players/op", "players.op"),
            Map.entry("/api/plugins/install", "plugins.install"),
            Map.entry("/api/plugins/delete", "plugins.delete"),
            Map.entry("/api/plugins/clear-data", "plugins.clear-data"),
            Map.entry("/api/software/install", "software.install"),
            Map.entry("/api/server/startup/create", "server.startup.create"),
            Map.entry("/api/notifications/dismiss", "notifications.dismiss"),
            Map.entry("/api/notifications/update", "notifications.update"),
            Map.entry("/api/webhook/set", "webhook.set"),
            Map.entry("/api/webhook/test", "webhook.test"),
            Map.entry("/api/webhook/remove", "webhook.remove")
    );

    // ── Auth ───────────────────────────────────────────────────────────────────

    private void handleLogin(HttpExchange exchange) throws IOException {
        // Login only accepts POST; any other method gets 405 before the body is read.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            HttpUtil.sendError(exchange, 405, "Use POST.");
            return;
        }
        // The body must be a JSON object. Because login is not wrapped by auth(), a parse failure
        // escapes to HttpServer instead of being turned into a JSON 500.
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // Both username and password are trimmed, so surrounding spaces typed by the user are
        // ignored.
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        String password = body.has("password") ? body.get("password").getAsString().trim() : "";
        // There is a single stored password hash for the whole panel; the username only selects
        // which sub-user, and so which tier, the session gets.
        String storedHash = plugin.getConfigManager().getStoredPasswordHash();
        // The password is checked before the username, so a wrong password gives 401 even when the
        // username is blank or unknown.
        if (!hashMatches(PasswordUtil.sha256(password), storedHash)) {
            HttpUtil.sendError(exchange, 401, "Wrong password.");
            return;
        }
        if (username.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Enter your username.");
            return;
        }
        // An unknown name is refused even with the right password, so only sub-users added through
        // the users endpoints can log in.
        Optional<SubUser> subUserOpt = plugin.getSubUserManager().get(username);
        if (subUserOpt.isEmpty()) {
            HttpUtil.sendError(exchange, 401, "No user named '" + username + "'.");
            return;
        }
        // The session takes the username as stored on the SubUser, not as typed, so logs and the
        // self-removal check see the stored spelling.
        String sessionUsername = subUserOpt.get().getUsername();
        Permission sessionPermission = subUserOpt.get().getPermission();
        // The session is created and the login is logged before the cookie is written.
        SessionManager.Session session = sessionManager.create(sessionUsername, sessionPermission);
        plugin.getActivityLog().log(sessionUsername, sessionPermission, "auth.login");
        respondWithSession(exchange, session);
    }

    /** Compares two password hashes in time independent of where they first differ. */
    private static boolean hashMatches(String computed, String stored) {
        // A null stored hash means no login can succeed.
        if (computed == null || stored == null) return false;
        // MessageDigest.isEqual compares the full byte length instead of stopping at the first
        // differing byte, which is why it is used here instead of String.equals.
        return java.security.MessageDigest.isEqual(
                computed.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the cookie and a JSON body with username and permission; handleSessionCheck returns
     * the same two fields, so the client can restore its state either way.
     */
    private void respondWithSession(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The TTL is in milliseconds and Max-Age is in seconds: a TTL of 3,600,000 ms gives
        // Max-Age=3600.
        long maxAgeSeconds = SessionManager.SESSION_TTL_MS / 1000;
        // HttpOnly hides the token from page scripts, and SameSite=Strict keeps the browser from
        // sending it on cross-site requests; Path=/ makes it cover the API and the pages.
        exchange.getResponseHeaders().add("Set-Cookie",
                SessionManager.COOKIE_NAME + "=" + session.token + "; Path=/; Max-Age=" + maxAgeSeconds + "; HttpOnly; SameSite=Strict");
        JsonObject resp = new JsonObject();
        resp.addProperty("username", session.username);
        resp.addProperty("permission", session.permission.name());
        HttpUtil.sendJson(exchange, 200, gson.toJson(resp));
    }

    /**
     * Used by the browser to check whether its cookie is still valid; reaching this point already
     * means auth() found a live session.
     */
    private void handleSessionCheck(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject resp = new JsonObject();
        resp.addProperty("username", session.username);
        resp.addProperty("permission", session.permission.name());
        HttpUtil.sendJson(exchange, 200, gson.toJson(resp));
    }

    /**
     * Logs the logout only if the token still maps to a session, but always invalidates the token
     * and expires the cookie.
     */
    private void handleLogout(HttpExchange exchange) throws IOException {
        String token = HttpUtil.cookie(exchange, SessionManager.COOKIE_NAME);
        SessionManager.Session session = sessionManager.get(token);
        if (session != null) {
            plugin.getActivityLog().log(session.username, session.permission, "auth.logout");
        }
        sessionManager.invalidate(token);
        // An empty value with Max-Age=0 tells the browser to drop the cookie at once.
        exchange.getResponseHeaders().add("Set-Cookie", SessionManager.COOKIE_NAME + "=; Path=/; Max-Age=0");
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    // ── Stats ──────────────────────────────────────────────────────────────────

    private void handleStats(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The dashboard's polled numbers. Every call reads them fresh from SystemStats and the
        // server, with no caching.
        JsonObject json = new JsonObject();
        json.addProperty("cpuProcess", systemStats.cpuProcessLoad());
        json.addProperty("cpuSystem", systemStats.cpuSystemLoad());
        json.addProperty("ramUsed", systemStats.ramUsedBytes());
        json.addProperty("ramMax", systemStats.ramMaxBytes());
        json.addProperty("diskUsed", systemStats.diskUsedBytes());
        json.addProperty("diskTotal", systemStats.diskTotalBytes());
        // -1 here means TPS could not be read on this server.
        json.addProperty("tps", getTps());
        json.addProperty("online", plugin.getServer().getOnlinePlayers().size());
        json.addProperty("maxPlayers", plugin.getServer().getMaxPlayers());
        HttpUtil.sendJson(exchange, 200, gson.toJson(json));
    }

    /** Last-minute TPS capped at 20, or -1 when it can't be read. */
    private double getTps() {
        try {
            // getTPS() is not in every server API. When the method is missing, NoSuchMethodError
            // is an Error, which the Throwable catch below turns into -1.
            double[] tps = plugin.getServer().getTPS();
            // Index 0 is used, and values above 20 are capped, so a reading of 20.03 is reported
            // as 20.0.
            return tps.length > 0 ? Math.min(20.0, tps[0]) : -1.0;
        } catch (Throwable t) {
            return -1.0;
        }
    }

    // ── Console SSE ────────────────────────────────────────────────────────────

    /**
     * Server-Sent Events stream. Sends the recent history first, then live lines.
     */
    private void handleConsoleStream(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The event-stream content type with no-cache lets a browser EventSource read the response
        // incrementally.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("Connection", "keep-alive");
        // A length of 0 makes HttpServer use chunked encoding, so the body can stay open and be
        // written piece by piece.
        exchange.sendResponseHeaders(200, 0); // 0 = chunked/streaming
        OutputStream out = exchange.getResponseBody();

        // Only the REGULAR tier gets IP addresses redacted; every higher tier sees console lines
        // unchanged, both in history and live.
        boolean redact = (session.permission == Permission.REGULAR);
        ConsoleCapture capture = plugin.getConsoleCapture();

        // Send existing history, then switch to live feed
        for (String line : capture.snapshot()) {
            // History is written before the listener is registered, so the client receives all of
            // the recorded history before any live line.
            writeSseLine(out, redact ? ConsoleCapture.redactIps(line) : line);
        }

        // accept() is called by ConsoleCapture rather than on this pool thread. A failed write
        // means the client has gone, so the listener removes itself instead of throwing into the
        // capture.
        Consumer<String> listener = new Consumer<>() {
            @Override
            public void accept(String line) {
                try {
                    writeSseLine(out, redact ? ConsoleCapture.redactIps(line) : line);
                } catch (IOException e) {
                    capture.removeListener(this); // client disconnected
                }
            }
        };
        capture.addListener(listener);

        // Keep the connection alive with a periodic comment until the client drops
        try {
            // Sleeps 15,000 ms between pings. A ping write to a closed connection throws
            // IOException, and an interrupt from stop() throws InterruptedException; both end the
            // loop.
            while (true) { Thread.sleep(15000); writeSseComment(out); }
        } catch (Exception ignored) {
        } finally {
            // The listener is removed here too, covering the case where the ping failed before any
            // live line did.
            capture.removeListener(listener);
            exchange.close();
        }
    }

    /**
     * Frames one SSE event: "a\nb" becomes "data: a\ndata: b\n\n", which the client reassembles as
     * one message with the newline kept.
     */
    private void writeSseLine(OutputStream out, String line) throws IOException {
        // SSE data lines must not contain raw newlines - split them if present.
        for (String part : line.split("\n")) {
            out.write(("data: " + part + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The blank line ends the event; without it the browser would keep buffering.
        out.write("\n".getBytes(StandardCharsets.UTF_8));
        // Flushing on each event pushes the chunk to the client instead of letting it sit in the
        // buffer.
        out.flush();
    }

    /**
     * A line beginning with ':' is an SSE comment, so the browser ignores it, but the write still
     * fails when the client has disconnected.
     */
    private void writeSseComment(OutputStream out) throws IOException {
        out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ── Command history ────────────────────────────────────────────────────────

    /** Returns the recorded console command history. */
    private void handleConsoleHistory(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Returns whatever the history service has recorded through handleConsoleCommand,
        // serialized by Gson.
        HttpUtil.sendJson(exchange, 200, gson.toJson(plugin.getConsoleHistoryService().getHistory()));
    }

    // ── Console command ────────────────────────────────────────────────────────

    private void handleConsoleCommand(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // POST only. The command text is taken as sent, without trimming, and only a blank command
        // is rejected.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            HttpUtil.sendError(exchange, 405, "Use POST.");
            return;
        }
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String command = body.has("command") ? body.get("command").getAsString() : "";
        if (command.isBlank()) {
            HttpUtil.sendError(exchange, 400, "No command given.");
            return;
        }
        // The command is recorded before it is scheduled, so it appears in history even if it
        // later fails on the main thread.
        plugin.getConsoleHistoryService().record(command);
        // Dispatch on the Bukkit main thread so we never touch the server from an HTTP thread
        plugin.getServer().getScheduler().runTask(plugin,
                () -> plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
        // The reply only confirms that the command was queued; any output shows up on the console
        // stream.
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    // ── Power controls ─────────────────────────────────────────────────────────

    private void handlePowerStart(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // A plugin can't launch a new JVM - it lives inside the JVM it would need to relaunch.
        HttpUtil.sendJson(exchange, 200, "{\"ok\":false,\"message\":\"The server is already running (a plugin can't start its own JVM). Use restart instead.\"}");
    }

    /**
     * Replies first, because restarting tears down this server and the reply would otherwise never
     * reach the client.
     */
    private void handlePowerRestart(HttpExchange exchange, SessionManager.Session session) throws IOException {
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        // Restart via Spigot's restart(), scheduled on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getServer().spigot().restart());
    }

    /**
     * Replies first, then a separate thread waits 300 ms so the response can be flushed before the
     * process ends.
     */
    private void handlePowerKill(HttpExchange exchange, SessionManager.Session session) throws IOException {
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        // A forced exit via Runtime.halt - the "power off" case, for when the server won't stop on its own.
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            // halt() ends the JVM with status 1 without running shutdown hooks, so plugins and
            // worlds get no shutdown step.
            Runtime.getRuntime().halt(1);
        }).start();
    }

    // ── File Manager ───────────────────────────────────────────────────────────

    private void handleFilesList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Without a "path" parameter the server root "." is listed; the entries are serialized as
        // the service returns them.
        String path = HttpUtil.queryParams(exchange).getOrDefault("path", ".");
        List<FileManagerService.Entry> entries = fileManager.list(path);
        HttpUtil.sendJson(exchange, 200, gson.toJson(entries));
    }

    private void handleFilesRead(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // An absent path becomes "" and is passed to readText unchanged; the service decides what
        // that resolves to.
        String path = HttpUtil.queryParams(exchange).getOrDefault("path", "");
        String content = fileManager.readText(path);
        JsonObject json = new JsonObject();
        json.addProperty("path", path);
        json.addProperty("content", content);
        HttpUtil.sendJson(exchange, 200, gson.toJson(json));
    }

    private void handleFilesDownload(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The whole file is read into memory before sending, so the response size equals the file
        // size.
        String path = HttpUtil.queryParams(exchange).getOrDefault("path", "");
        byte[] data = fileManager.readBytes(path);
        // The download name is the last segment of the resolved path: "plugins/x.jar" is offered
        // as "x.jar".
        String filename = fileManager.resolve(path).getFileName().toString();
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        HttpUtil.sendBytes(exchange, 200, "application/octet-stream", data);
    }

    /**
     * "path" is required; if it is missing, body.get returns null and the NPE surfaces as a 500
     * from auth(). An absent "content" writes an empty file.
     */
    private void handleFilesWrite(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String path = body.get("path").getAsString();
        String content = body.has("content") ? body.get("content").getAsString() : "";
        fileManager.write(path, content);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleFilesMkdir(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // "path" is required here too, and a missing field ends in a 500 through auth().
        fileManager.mkdir(body.get("path").getAsString());
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleFilesDelete(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // The path is passed straight to the service, which decides how directories are handled;
        // "path" is required.
        fileManager.delete(body.get("path").getAsString());
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleFilesRename(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String path = body.get("path").getAsString();
        String newName = body.get("newName").getAsString();
        // The service returns the entry's new path, which is sent back so the browser can update
        // its view without relisting.
        String newPath = fileManager.rename(path, newName);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("path", newPath);
        HttpUtil.sendJson(exchange, 200, gson.toJson(o));
    }

    /**
     * Handles a multipart/form-data file upload from the File Manager's upload dialog.
     * Expected form fields: "path" (target directory, relative to server root) and
     * "file" (the uploaded file itself). Parsed with plain string/byte manipulation.
     */
    private void handleFilesUpload(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The Content-Type must contain multipart/form-data; it also supplies the boundary that
        // separates the parts.
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("multipart/form-data")) {
            HttpUtil.sendError(exchange, 400, "Expected multipart/form-data.");
            return;
        }
        // Takes everything after "boundary=" to the end of the header and adds the "--" prefix
        // used in the body: "multipart/form-data; boundary=XyZ" gives "--XyZ".
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // The whole upload is held in memory, first as bytes and then as the Latin-1 string built
        // below.
        byte[] body = HttpUtil.readAll(exchange.getRequestBody());
        // ISO-8859-1 round-trips arbitrary bytes losslessly, so binary file content
        // isn't corrupted by a UTF-8 decode before we extract the raw byte range below.
        String bodyStr = new String(body, StandardCharsets.ISO_8859_1);

        String targetDir = ".";
        String uploadedName = null;
        byte[] fileBytes = null;

        // Splitting on the quoted delimiter also yields the preamble and the closing "--" tail;
        // neither has a Content-Disposition, so both are skipped.
        for (String part : bodyStr.split(java.util.regex.Pattern.quote(boundary))) {
            if (!part.contains("Content-Disposition")) continue;
            // Part headers end at the first blank line (CRLF CRLF); the 4 added below skips those
            // separator bytes.
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            // The CRLF that comes before the next delimiter belongs to the framing, not to the
            // content, so it is trimmed off.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);

            // A later "path" part overrides an earlier one, and the directory defaults to "." when
            // none is sent.
            if (headers.contains("name=\"path\"")) {
                targetDir = content.trim();
            } else if (headers.contains("name=\"file\"")) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("filename=\"(.*?)\"").matcher(headers);
                // The file name is taken as written in the filename="..." header attribute.
                if (m.find()) uploadedName = m.group(1);
                // Encoding back with ISO-8859-1 gives exactly the bytes that were decoded, so
                // binary content comes through unchanged.
                fileBytes = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }

        // An empty file is accepted, since its bytes are non-null; only a missing file part or a
        // blank name is refused.
        if (uploadedName == null || fileBytes == null || uploadedName.isBlank()) {
            HttpUtil.sendError(exchange, 400, "No file part found in upload.");
            return;
        }

        // A target of "." puts the file at the root; target "plugins" with name "x.jar" gives
        // "plugins/x.jar".
        String relativePath = (targetDir.equals(".") ? "" : targetDir + "/") + uploadedName;
        fileManager.writeBytes(relativePath, fileBytes);
        // The path is JSON-escaped because this reply is built by string concatenation, not by
        // Gson.
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true,\"path\":\"" + HttpUtil.jsonEscape(relativePath) + "\"}");
    }

    /**
     * Fetches a file from a URL the user types in and saves it into the server directory.
     */
    private void handleFilesDownloadUrl(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // POST only. Missing or JSON-null fields fall back to "" for url and filename and to "."
        // for path.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            HttpUtil.sendError(exchange, 405, "Use POST.");
            return;
        }
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String url = body.has("url") && !body.get("url").isJsonNull() ? body.get("url").getAsString().trim() : "";
        String path = body.has("path") && !body.get("path").isJsonNull() ? body.get("path").getAsString().trim() : ".";
        String filename = body.has("filename") && !body.get("filename").isJsonNull() ? body.get("filename").getAsString().trim() : "";

        if (url.isBlank()) {
            HttpUtil.sendError(exchange, 400, "No URL given.");
            return;
        }
        if (filename.isBlank()) {
            HttpUtil.sendError(exchange, 400, "No filename given.");
            return;
        }

        // This handler catches its own errors rather than leaving them to auth(): a
        // SecurityException becomes a 400, and a fetch or write IOException becomes a 502 meaning
        // the remote side failed.
        try {
            fileManager.downloadFromUrl(url, path, filename);
            // The path is built the same way as for uploads, with a blank path treated like ".":
            // path "plugins", filename "a.jar" gives "plugins/a.jar".
            String relativePath = (path.isBlank() || path.equals(".") ? "" : path + "/") + filename;
            HttpUtil.sendJson(exchange, 200, "{\"ok\":true,\"path\":\"" + HttpUtil.jsonEscape(relativePath) + "\"}");
        } catch (SecurityException e) {
            HttpUtil.sendError(exchange, 400, e.getMessage());
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, e.getMessage());
        }
    }

    // ── Subusers ───────────────────────────────────────────────────────────────

    private void handleUsersList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Serializes the SubUser objects exactly as Gson reflects their fields.
        List<SubUser> users = plugin.getSubUserManager().all();
        HttpUtil.sendJson(exchange, 200, gson.toJson(users));
    }

    /**
     * The blank-name check comes before the duplicate check. The permission string, or "" when
     * absent, is passed to Permission.fromString, which decides the tier for unknown input.
     */
    private void handleUsersAdd(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        Permission permission = Permission.fromString(body.has("permission") ? body.get("permission").getAsString() : "");
        if (username.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Username can't be blank.");
            return;
        }
        // Duplicate names are refused with 400, so addUser is only ever called for a name that
        // exists() reports as new.
        if (plugin.getSubUserManager().exists(username)) {
            HttpUtil.sendError(exchange, 400, "A user named '" + username + "' already exists.");
            return;
        }
        plugin.getSubUserManager().addUser(username, permission);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    /**
     * Uses the same fromString mapping as add. An unknown user gets 404, and the last-Owner guard
     * runs before any change is made.
     */
    private void handleUsersEdit(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        Permission permission = Permission.fromString(body.has("permission") ? body.get("permission").getAsString() : "");
        Optional<SubUser> existing = plugin.getSubUserManager().get(username);
        if (existing.isEmpty()) {
            HttpUtil.sendError(exchange, 404, "No user named '" + username + "'.");
            return;
        }
        // Demoting the sole remaining Owner is equivalent to deleting them -- there would be
        // no one left able to undo it.
        if (existing.get().getPermission() == Permission.OWNER
                && permission != Permission.OWNER
                && plugin.getSubUserManager().countOwners() <= 1) {
            HttpUtil.sendError(exchange, 400, "Can't change the last remaining Owner's permission - add another Owner first.");
            return;
        }
        // With two Owners, countOwners() is 2, so one of them may be demoted; the guard only
        // refuses when this user is the only Owner left.
        plugin.getSubUserManager().setPermission(username, permission);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    /**
     * The self-removal check ignores case and runs before the lookup, so even a differently-cased
     * spelling of the caller's own name is refused.
     */
    private void handleUsersRemove(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        if (username.equalsIgnoreCase(session.username)) {
            HttpUtil.sendError(exchange, 400, "You can't remove the account you're currently logged in as.");
            return;
        }
        Optional<SubUser> existing = plugin.getSubUserManager().get(username);
        if (existing.isEmpty()) {
            HttpUtil.sendError(exchange, 404, "No user named '" + username + "'.");
            return;
        }
        // Last-Owner safeguard, enforced server-side so removing the only Owner can never
        // lock the whole panel out.
        if (existing.get().getPermission() == Permission.OWNER
                && plugin.getSubUserManager().countOwners() <= 1) {
            HttpUtil.sendError(exchange, 400, "Can't remove the last remaining Owner account.");
            return;
        }
        plugin.getSubUserManager().removeUser(username);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    // ── Activity ───────────────────────────────────────────────────────────────

    private void handleActivityList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Returns the entries that auth() and login/logout have recorded, in the order recent()
        // gives them.
        List<ActivityLog.Entry> entries = plugin.getActivityLog().recent();
        HttpUtil.sendJson(exchange, 200, gson.toJson(entries));
    }

    // ── Player management ──────────────────────────────────────────────────────

    private void handlePlayersList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Builds one JSON object per online player with name, UUID, ping, game mode, op flag,
        // world, health and level.
        JsonArray arr = new JsonArray();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getUniqueId().toString());
            o.addProperty("ping", p.getPing());
            o.addProperty("gamemode", p.getGameMode().name());
            o.addProperty("op", p.isOp());
            o.addProperty("world", p.getWorld().getName());
            o.addProperty("health", p.getHealth());
            o.addProperty("level", p.getLevel());
            arr.add(o);
        }
        HttpUtil.sendJson(exchange, 200, gson.toJson(arr));
    }

    /**
     * A reason that is absent or blank falls back to the default text; the username is trimmed and
     * must not be blank.
     */
    private void handlePlayersKick(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        String reason = body.has("reason") && !body.get("reason").getAsString().isBlank()
                ? body.get("reason").getAsString() : "Kicked by an administrator.";
        if (username.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Username can't be blank.");
            return;
        }
        // The reason is passed as a plain-text Adventure Component.
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        // Runs on the main thread after the reply has been sent. The player is looked up by exact
        // name when the task runs, so an offline or misspelled name does nothing, yet the client
        // still got ok.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player target = plugin.getServer().getPlayerExact(username);
            if (target != null) target.kick(Component.text(reason));
        });
    }

    private void handlePlayersGamemode(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        // Upper-cased with the root locale, so "creative" maps to GameMode.CREATIVE whatever the
        // server's default locale is.
        String gamemodeRaw = body.has("gamemode") ? body.get("gamemode").getAsString().trim().toUpperCase(java.util.Locale.ROOT) : "";
        GameMode gamemode;
        try {
            // The mode is validated before the username, so a bad mode is reported even when the
            // username is also blank.
            gamemode = GameMode.valueOf(gamemodeRaw);
        } catch (IllegalArgumentException e) {
            HttpUtil.sendError(exchange, 400, "Unknown game mode: " + gamemodeRaw);
            return;
        }
        if (username.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Username can't be blank.");
            return;
        }
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        // As with kick, the change happens later on the main thread, and an offline player is
        // silently skipped.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player target = plugin.getServer().getPlayerExact(username);
            if (target != null) target.setGameMode(gamemode);
        });
    }

    private void handlePlayersOp(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString().trim() : "";
        // An absent "op" field counts as false, so the request de-ops the player.
        boolean op = body.has("op") && body.get("op").getAsBoolean();
        if (username.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Username can't be blank.");
            return;
        }

        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        // Same exact-name lookup on the main thread; an offline target returns without changing
        // anything.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player target = plugin.getServer().getPlayerExact(username);
            if (target == null) return;
            target.setOp(op);
        });
    }

    // ── Config manager + plugin hub (Modrinth + Hangar, live API) ──────────────

    private void handleConfigList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Each call runs a fresh discovery and serializes the groups as the service returns them.
        List<ConfigDiscoveryService.Group> groups = configDiscovery.discover();
        HttpUtil.sendJson(exchange, 200, gson.toJson(groups));
    }

    // ── Live Plugin Store (Modrinth or Hangar) ────────────────────────────────

    private void handlePluginsSearch(HttpExchange exchange, SessionManager.Session session) throws IOException {
        Map<String, String> params = HttpUtil.queryParams(exchange);
        String query = params.getOrDefault("q", "");
        // Any value other than "hangar" (compared without case) goes to Modrinth, including
        // misspelled sources.
        String source = params.getOrDefault("source", "modrinth"); // "modrinth" or "hangar"
        // The default page size is 24; a non-numeric "limit" is ignored and the default kept.
        int limit = 24;
        try { if (params.containsKey("limit")) limit = Integer.parseInt(params.get("limit")); } catch (NumberFormatException ignored) {}

        try {
            List<? extends PluginSourceModels.SearchHit> hits = "hangar".equalsIgnoreCase(source)
                    ? hangarService.search(query, limit)
                    : modrinthService.search(query, limit);
            HttpUtil.sendJson(exchange, 200, gson.toJson(hits));
        } catch (IOException e) {
            // Network failures become 502 and name whichever source was asked, matching the branch
            // taken above.
            HttpUtil.sendError(exchange, 502, "Could not reach " + ("hangar".equalsIgnoreCase(source) ? "Hangar" : "Modrinth") + ": " + e.getMessage());
        }
    }

    private void handlePluginsVersions(HttpExchange exchange, SessionManager.Session session) throws IOException {
        Map<String, String> params = HttpUtil.queryParams(exchange);
        // "id" has no default: a missing or blank id is refused before any network call.
        String projectId = params.get("id");
        String source = params.getOrDefault("source", "modrinth");
        if (projectId == null || projectId.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Missing 'id' query parameter.");
            return;
        }
        try {
            List<? extends PluginSourceModels.VersionInfo> versions = "hangar".equalsIgnoreCase(source)
                    ? hangarService.listVersions(projectId)
                    : modrinthService.listVersions(projectId);
            HttpUtil.sendJson(exchange, 200, gson.toJson(versions));
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Could not reach " + ("hangar".equalsIgnoreCase(source) ? "Hangar" : "Modrinth") + ": " + e.getMessage());
        }
    }

    /**
     * Lists the jars and data folders that the plugin manager service finds; no network access is
     * involved.
     */
    private void handlePluginsInstalled(HttpExchange exchange, SessionManager.Session session) throws IOException {
        List<PluginManagerService.PluginEntry> entries = pluginManagerService.list();
        HttpUtil.sendJson(exchange, 200, gson.toJson(entries));
    }

    private void handlePluginsInstall(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The body has the same shape as an entry from the versions endpoint, so the browser can
        // post back a version it was shown.
        PluginSourceModels.VersionInfo version = gson.fromJson(HttpUtil.readBody(exchange), PluginSourceModels.VersionInfo.class);
        if (version == null || version.fileUrl == null || version.fileName == null) {
            HttpUtil.sendError(exchange, 400, "Missing version/file details.");
            return;
        }
        // Only the last path segment is kept: "../../evil.jar" becomes "evil.jar", so the jar
        // always lands directly in plugins/.
        String safeName = Path.of(version.fileName).getFileName().toString(); // strip any path traversal
        // The check ignores case, so "X.JAR" passes while "x.zip" is refused.
        if (!safeName.toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) {
            HttpUtil.sendError(exchange, 400, "That file isn't a .jar - refusing to install it.");
            return;
        }
        Path destination = fileManager.getRoot().resolve("plugins").resolve(safeName);
        // The download service is chosen from the posted source field; anything other than
        // "hangar" uses Modrinth.
        boolean isHangar = "hangar".equalsIgnoreCase(version.source);
        try {
            if (isHangar) hangarService.downloadTo(version, destination);
            else modrinthService.downloadTo(version, destination);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.addProperty("installedAs", "plugins/" + safeName);
            // The jar is only written to disk; loading it needs a server restart, as the message
            // tells the user.
            o.addProperty("message", "Installed. A server restart is required to load it.");
            HttpUtil.sendJson(exchange, 200, gson.toJson(o));
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Install failed: " + e.getMessage());
        }
    }

    private void handlePluginsDelete(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // Absent fields and explicit JSON nulls both become null -- getAsString() on a JsonNull throws.
        String jarPath = body.has("jarPath") && !body.get("jarPath").isJsonNull() ? body.get("jarPath").getAsString() : null;
        String dataFolderPath = body.has("dataFolderPath") && !body.get("dataFolderPath").isJsonNull() ? body.get("dataFolderPath").getAsString() : null;
        pluginManagerService.deletePlugin(jarPath, dataFolderPath);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handlePluginsClearData(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // "dataFolderPath" is required; a missing field ends in a 500 through auth().
        String dataFolderPath = body.get("dataFolderPath").getAsString();
        pluginManagerService.clearData(dataFolderPath);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    // ── Server Software ───────────────────────────────────────────────────────

    private void handleSoftwareList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The catalogue of installable server software, serialized unchanged.
        HttpUtil.sendJson(exchange, 200, gson.toJson(serverSoftwareService.listSoftware()));
    }

    private void handleSoftwareVersions(HttpExchange exchange, SessionManager.Session session) throws IOException {
        Map<String, String> params = HttpUtil.queryParams(exchange);
        String type = params.get("type");
        // find() validates the type against the known software list before any network request is
        // made.
        if (type == null || serverSoftwareService.find(type) == null) {
            HttpUtil.sendError(exchange, 400, "Unknown or missing 'type' query parameter.");
            return;
        }
        try {
            // The version listing needs the software's own download API, so an IOException there
            // becomes a 502.
            HttpUtil.sendJson(exchange, 200, gson.toJson(serverSoftwareService.listVersions(type)));
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Could not reach the " + type + " download API: " + e.getMessage());
        }
    }

    private void handleSoftwareInstall(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        // JSON null and absent fields both become null, and then fail the checks below with 400.
        String type = body.has("type") && !body.get("type").isJsonNull() ? body.get("type").getAsString() : null;
        String version = body.has("version") && !body.get("version").isJsonNull() ? body.get("version").getAsString() : null;
        if (type == null || serverSoftwareService.find(type) == null) {
            HttpUtil.sendError(exchange, 400, "Unknown or missing 'type'.");
            return;
        }
        if (version == null || version.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Missing 'version'.");
            return;
        }
        try {
            // Installs into the server root; the returned InstallResult is sent as-is for the
            // browser to display.
            ServerSoftwareService.InstallResult result = serverSoftwareService.install(type, version, fileManager.getRoot());
            HttpUtil.sendJson(exchange, 200, gson.toJson(result));
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Install failed: " + e.getMessage());
        }
    }

    // ── Notifications ──────────────────────────────────────

    private void handleNotificationsList(HttpExchange exchange, SessionManager.Session session) throws IOException {
        NotificationService notifications = plugin.getNotificationService();
        // Returns the notification service's list as serialized by Gson.
        HttpUtil.sendJson(exchange, 200, gson.toJson(notifications.list()));
    }

    private void handleNotificationsDismiss(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String id = body.has("id") && !body.get("id").isJsonNull() ? body.get("id").getAsString() : null;
        if (id == null || id.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Missing 'id'.");
            return;
        }
        // dismiss() reports whether anything was removed; false becomes 404, so an unknown id is
        // never reported as ok.
        boolean removed = plugin.getNotificationService().dismiss(id);
        if (!removed) {
            HttpUtil.sendError(exchange, 404, "No notification with that id.");
            return;
        }
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleNotificationsUpdate(HttpExchange exchange, SessionManager.Session session) throws IOException {
        try {
            // The update is fetched and staged by the notification service; the returned version
            // string is escaped into a hand-built JSON reply.
            String version = plugin.getNotificationService().applyUpdate();
            HttpUtil.sendJson(exchange, 200, "{\"ok\":true,\"staged\":\"" + HttpUtil.jsonEscape(version) + "\"}");
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Could not fetch the update from Hangar: " + e.getMessage());
        }
    }

    // ── Discord webhook ─────────────────────────────────────────────

    private void handleWebhookStatus(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject o = new JsonObject();
        // "urlPreview" is only added when a webhook is configured; otherwise the reply is just
        // {"configured":false}.
        boolean configured = discordWebhookService.isConfigured();
        o.addProperty("configured", configured);
        if (configured) {
            // Never return the full webhook URL to the browser -- just confirm setup and
            // show a short preview with the token itself redacted.
            String url = discordWebhookService.getWebhookUrl();
            o.addProperty("urlPreview", maskWebhookUrl(url));
        }
        HttpUtil.sendJson(exchange, 200, gson.toJson(o));
    }

    private void handleWebhookSet(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject body = JsonParser.parseString(HttpUtil.readBody(exchange)).getAsJsonObject();
        String url = body.has("url") && !body.get("url").isJsonNull() ? body.get("url").getAsString().trim() : null;
        // The URL is trimmed first, so a whitespace-only value counts as missing.
        if (url == null || url.isBlank()) {
            HttpUtil.sendError(exchange, 400, "Missing 'url'.");
            return;
        }
        // Only https URLs under either Discord webhook path prefix are stored; anything else is
        // refused before setWebhookUrl.
        if (!url.startsWith("https://discord.com/api/webhooks/")
                && !url.startsWith("https://discordapp.com/api/webhooks/")) {
            HttpUtil.sendError(exchange, 400, "That doesn't look like a Discord webhook URL.");
            return;
        }
        discordWebhookService.setWebhookUrl(url);
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleWebhookTest(HttpExchange exchange, SessionManager.Session session) throws IOException {
        try {
            // IllegalStateException or IllegalArgumentException from the service become 400, and a
            // rejected or unreachable delivery becomes 502.
            discordWebhookService.sendTest();
            HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
        } catch (IllegalStateException | IllegalArgumentException e) {
            HttpUtil.sendError(exchange, 400, e.getMessage());
        } catch (IOException e) {
            HttpUtil.sendError(exchange, 502, "Discord didn't accept the message: " + e.getMessage());
        }
    }

    private void handleWebhookRemove(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Clears the stored URL; status then reports configured false.
        discordWebhookService.clearWebhookUrl();
        HttpUtil.sendJson(exchange, 200, "{\"ok\":true}");
    }

    /** Redacts the bearer-token-equivalent tail of a Discord webhook URL, keeping just enough
     *  of the webhook id/context to confirm which one is saved. */
    private static String maskWebhookUrl(String url) {
        // A URL with no slash, or one ending in a slash, has no tail to show, so it is masked
        // completely.
        int idx = url.lastIndexOf('/');
        if (idx < 0 || idx == url.length() - 1) {
            return "•••";
        }
        // e.g. ".../api/webhooks/123456789012345678/abcdef-..." -> "…/webhooks/123456789012345678/••••••••"
        int start = url.indexOf("/webhooks/");
        // Skips the 10 characters of "/webhooks/" and keeps everything up to the next slash, which
        // is the id segment; the token after it is never included.
        String id = url.substring(start < 0 ? 0 : start + "/webhooks/".length()).split("/")[0];
        return "…/webhooks/" + id + "/••••••••";
    }

    // ── Server Info ────────────────────────────────────────────────────────────

    /**
     * Consolidated server info for the Server Info tab -- network, versions, JVM/system
     * resources, uptime, and game-settings summary. Everything is read at request time except
     * publicIp, which is cached because it needs an outbound network round-trip. Chunk/entity
     * counts are read on the main thread via callSync(), bounded to 5 seconds.
     */
    private void handleServerInfo(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // Builds the Server Info card from values read at request time, apart from the cached
        // public IP and the main-thread chunk/entity counts.
        JsonObject o = new JsonObject();
        // When the cache is cold or expired, this call blocks on up to two outbound fetches before
        // the rest of the card is built.
        o.addProperty("publicIp", resolvePublicIp());
        // A blank server IP means the game port is bound to all interfaces, so a readable label is
        // shown instead of an empty string.
        o.addProperty("bindAddress", plugin.getServer().getIp().isBlank()
                ? "0.0.0.0 (all interfaces)" : plugin.getServer().getIp());
        o.addProperty("serverPort", plugin.getServer().getPort());
        o.addProperty("panelPort", plugin.getConfigManager().getPort());

        o.addProperty("minecraftVersion", resolveMinecraftVersion());
        o.addProperty("bukkitVersion", plugin.getServer().getBukkitVersion());
        o.addProperty("serverSoftware", plugin.getServer().getName());
        o.addProperty("serverVersion", plugin.getServer().getVersion());

        java.lang.management.RuntimeMXBean runtimeMx = java.lang.management.ManagementFactory.getRuntimeMXBean();
        o.addProperty("javaVersion", System.getProperty("java.version", "unknown"));
        o.addProperty("javaVendor", System.getProperty("java.vendor", "unknown"));
        o.addProperty("jvmName", runtimeMx.getVmName());
        // JVM uptime in milliseconds; the server runs in this same JVM, so this value is also sent
        // as serverUptimeMs below.
        o.addProperty("jvmUptimeMs", runtimeMx.getUptime());

        // CPU
        o.addProperty("cpuModel", systemStats.cpuModel());
        o.addProperty("cpuCoreCount", systemStats.cpuCoreCount());
        o.addProperty("cpuThreadCount", systemStats.cpuThreadCount());
        // The same system-wide CPU load as "cpuSystem" on the stats endpoint.
        o.addProperty("cpuUsagePercent", systemStats.cpuSystemLoad());

        // RAM (host-wide) and JVM heap
        o.addProperty("systemRamTotalBytes", systemStats.systemRamTotalBytes());
        o.addProperty("systemRamUsedBytes", systemStats.systemRamUsedBytes());
        o.addProperty("systemRamAvailableBytes", systemStats.systemRamAvailableBytes());
        o.addProperty("heapUsedBytes", systemStats.heapUsedBytes());
        o.addProperty("heapAllocatedBytes", systemStats.heapAllocatedBytes());
        o.addProperty("heapMaxBytes", systemStats.heapMaxBytes());

        // Disk space (see the Server Storage card for a per-folder breakdown).
        o.addProperty("diskTotalBytes", systemStats.diskTotalBytes());
        o.addProperty("diskUsedBytes", systemStats.diskUsedBytes());
        o.addProperty("diskFreeBytes", systemStats.diskUsableBytes());
        o.addProperty("diskUsagePercent", systemStats.diskUsagePercent());

        // Uptime
        o.addProperty("serverUptimeMs", runtimeMx.getUptime());

        // Player / game settings
        o.addProperty("onlineMode", plugin.getServer().getOnlineMode());
        o.addProperty("whitelistEnabled", plugin.getServer().hasWhitelist());
        o.addProperty("maxPlayers", plugin.getServer().getMaxPlayers());
        o.addProperty("onlinePlayers", plugin.getServer().getOnlinePlayers().size());
        // Both distances are -1 when the running server lacks the API method.
        o.addProperty("viewDistance", resolveViewDistance());
        o.addProperty("simulationDistance", resolveSimulationDistance());

        // Worlds
        List<World> worlds = plugin.getServer().getWorlds();
        // The world list is read once here and reused by the main-thread count task below.
        o.addProperty("worldCount", worlds.size());
        JsonArray worldNames = new JsonArray();
        for (World world : worlds) worldNames.add(world.getName());
        o.add("worldNames", worldNames);

        // Loaded chunks/entities are world-state reads that must run on the main thread --
        // this handler runs on the HTTP executor pool, so it bridges over with a bounded sync call.
        long[] chunkAndEntityCounts = callSync(() -> {
            // Runs on the main thread: chunk and entity counts are summed across all worlds into
            // one two-element array.
            long chunks = 0;
            long entities = 0;
            for (World world : worlds) {
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }
            return new long[]{chunks, entities};
        }, new long[]{-1, -1});
        o.addProperty("loadedChunkCount", chunkAndEntityCounts[0]);
        o.addProperty("entityCount", chunkAndEntityCounts[1]);

        // Plugins
        int loadedPluginCount = 0;
        // Only enabled plugins are counted; a jar that loaded but failed to enable is left out.
        for (Plugin p : plugin.getServer().getPluginManager().getPlugins()) {
            if (p.isEnabled()) loadedPluginCount++;
        }
        o.addProperty("loadedPluginCount", loadedPluginCount);

        HttpUtil.sendJson(exchange, 200, gson.toJson(o));
    }

    /** Runs a task on the Bukkit main thread and waits up to 5 seconds for its result,
     *  returning the fallback on any failure or timeout. */
    private <T> T callSync(java.util.concurrent.Callable<T> task, T fallback) {
        // callSyncMethod queues the task for the main thread, and get() blocks this pool thread
        // for up to 5 seconds. On timeout the task stays queued and may still run later; its
        // result is then thrown away.
        try {
            java.util.concurrent.Future<T> future = plugin.getServer().getScheduler()
                    .callSyncMethod(plugin, task);
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts, interrupts and exceptions thrown by the task all end up returning the
            // caller's fallback.
            return fallback;
        }
    }

    /** Guarded so a server without this API degrades to -1 rather than failing the whole
     *  /api/server/info request. */
    private int resolveViewDistance() {
        // NoSuchMethodError is an Error, not an Exception, so it has to be caught by name for an
        // older API to fall back to -1.
        try {
            return plugin.getServer().getViewDistance();
        } catch (NoSuchMethodError | Exception ignored) {
            return -1;
        }
    }

    /** Same rationale as resolveViewDistance() above. */
    private int resolveSimulationDistance() {
        // Same pattern as resolveViewDistance(): a missing method or any exception gives -1.
        try {
            return plugin.getServer().getSimulationDistance();
        } catch (NoSuchMethodError | Exception ignored) {
            return -1;
        }
    }

    // ── Startup script ─────────────────────────────────────────────────────────

    private static final String STARTUP_SCRIPT_NAME = "start.sh";

    /**
     * Reports whether a start script exists at the server root (and whether it's executable,
     * its size, modification time and content) without ever creating one.
     */
    private void handleStartupInfo(HttpExchange exchange, SessionManager.Session session) throws IOException {
        JsonObject o = new JsonObject();
        // The script is always start.sh at the server root; isFile() is false for a directory of
        // that name, so the tab shows no script in that case.
        java.io.File script = fileManager.getRoot().resolve(STARTUP_SCRIPT_NAME).toFile();
        boolean exists = script.isFile();
        o.addProperty("exists", exists);
        o.addProperty("fileName", STARTUP_SCRIPT_NAME);
        if (exists) {
            // Executable, size and modification time are read from the file system; modified is
            // epoch milliseconds.
            o.addProperty("executable", script.canExecute());
            o.addProperty("sizeBytes", script.length());
            o.addProperty("modified", script.lastModified());
            // Content is returned so the Startup tab can show it; skipped if it can't be read.
            try { o.addProperty("command", fileManager.readText(STARTUP_SCRIPT_NAME)); } catch (IOException ignored) {}
        }
        // The JVM this request runs on, shown for reference -- not necessarily the `java`
        // the start script itself would resolve to.
        o.addProperty("javaVersion", System.getProperty("java.version", "unknown"));
        // These three values describe the panel's own JVM and are filled in whether or not a
        // script exists.
        o.addProperty("javaVendor", System.getProperty("java.vendor", "unknown"));
        o.addProperty("jvmName", java.lang.management.ManagementFactory.getRuntimeMXBean().getVmName());
        HttpUtil.sendJson(exchange, 200, gson.toJson(o));
    }

    // Generic, editable baseline: a plain `java -jar server.jar --nogui` launch.
    private static final String DEFAULT_STARTUP_SCRIPT = """
            #!/bin/sh
            # Generated by FancyPanel
            java -Xms1G -Xmx2G -jar server.jar --nogui
            """;

    /**
     * Creates a generic, editable start script at the server root -- the Startup tab's
     * "Create start.sh" button. Refuses if one already exists.
     */
    private void handleStartupCreate(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // exists() is true for a file or a directory, so any entry named start.sh blocks creation
        // with 409.
        java.io.File script = fileManager.getRoot().resolve(STARTUP_SCRIPT_NAME).toFile();
        if (script.exists()) {
            HttpUtil.sendError(exchange, 409, STARTUP_SCRIPT_NAME + " already exists.");
            return;
        }
        // Written through the file manager, like any other panel write; the text block's common
        // indentation has already been stripped, so the shebang begins the file.
        fileManager.write(STARTUP_SCRIPT_NAME, DEFAULT_STARTUP_SCRIPT);
        // ownerOnly=false sets the execute bit for all users; the boolean result is not checked,
        // so the reply is ok even where the bit cannot be set.
        script.setExecutable(true, false);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        // The created script text is returned, so the tab can show it without a second request.
        o.addProperty("command", DEFAULT_STARTUP_SCRIPT);
        HttpUtil.sendJson(exchange, 200, gson.toJson(o));
    }

    // ── Server Storage ─────────────────────────────────────────────────────────

    /** See STORAGE_CACHE_MS's declaration for why this is cached (not just scanned fresh per poll). */
    private void handleServerStorage(HttpExchange exchange, SessionManager.Session session) throws IOException {
        // The string read and the time check use local copies; a rebuild replaces both fields with
        // the new scan.
        long now = System.currentTimeMillis();
        String json = cachedStorageJson;
        if (json == null || (now - cachedStorageAt) >= STORAGE_CACHE_MS) {
            json = buildStorageJson();
            cachedStorageJson = json;
            cachedStorageAt = now;
        }
        HttpUtil.sendJson(exchange, 200, json);
    }

    private String buildStorageJson() {
        // Reads the disk totals, scans the server root, then sizes each world folder, and returns
        // the JSON already serialized for caching.
        java.io.File root = fileManager.getRoot().toFile();
        JsonObject o = new JsonObject();

        // Whole-disk numbers
        o.addProperty("diskTotalBytes", systemStats.diskTotalBytes());
        o.addProperty("diskUsedBytes", systemStats.diskUsedBytes());
        o.addProperty("diskFreeBytes", systemStats.diskUsableBytes());
        o.addProperty("diskUsagePercent", systemStats.diskUsagePercent());

        // This server's own folder, broken down per top-level entry and as a list of the
        // largest files, both from one scan.
        SystemStats.StorageScan scan = systemStats.scanServerDirectory(root, 5);
        // The total of the scan is the denominator for each folder's percent below.
        o.addProperty("serverDirSizeBytes", scan.totalSizeBytes);

        JsonArray folders = new JsonArray();
        for (SystemStats.FolderEntry entry : scan.topLevel) {
            JsonObject f = new JsonObject();
            f.addProperty("name", entry.name);
            f.addProperty("sizeBytes", entry.sizeBytes);
            f.addProperty("directory", entry.directory); // false for a loose root-level file (start.sh etc.)
            // An entry of 250 MB in a 1,000 MB scan gives 25.0; a total of zero gives 0, which
            // avoids dividing by zero.
            f.addProperty("percent", scan.totalSizeBytes > 0 ? ((double) entry.sizeBytes / scan.totalSizeBytes) * 100.0 : 0);
            folders.add(f);
        }
        o.add("folders", folders);

        JsonArray largest = new JsonArray();
        // The largest-files list comes from the same scan as the folder breakdown, so the two
        // agree.
        for (SystemStats.FileEntry entry : scan.largestFiles) {
            JsonObject f = new JsonObject();
            f.addProperty("path", entry.path);
            f.addProperty("sizeBytes", entry.sizeBytes);
            largest.add(f);
        }
        o.add("largestFiles", largest);

        // Per-world folder sizes
        JsonArray worlds = new JsonArray();
        // Each world folder is walked again on its own, so bytes already counted in a top-level
        // folder above also appear here when a world folder sits in the server root.
        for (World world : plugin.getServer().getWorlds()) {
            JsonObject w = new JsonObject();
            w.addProperty("name", world.getName());
            w.addProperty("sizeBytes", systemStats.dirSizeBytes(world.getWorldFolder()));
            worlds.add(w);
        }
        o.add("worlds", worlds);

        return gson.toJson(o);
    }

    /** Minecraft version this server runs -- the game version, not getBukkitVersion() (which
     *  carries a "-R0.1-SNAPSHOT"-style suffix). Falls back to parsing the Bukkit version if
     *  getMinecraftVersion() is unavailable or throws. */
    private String resolveMinecraftVersion() {
        // A missing method (NoSuchMethodError) or any exception falls through to parsing the
        // Bukkit version string.
        try {
            return plugin.getServer().getMinecraftVersion();
        } catch (NoSuchMethodError | Exception ignored) {
            // Strip Bukkit's "-R0.1-SNAPSHOT" suffix.
            String bukkitVersion = plugin.getServer().getBukkitVersion();
            int dash = bukkitVersion.indexOf('-');
            // Keeps the part before the first dash: "X-R0.1-SNAPSHOT" gives "X". A string with no
            // dash, or one starting with a dash, is returned whole.
            return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
        }
    }

    /** Public IP via an IP-echo service. Cached for PUBLIC_IP_CACHE_MS so a page poll doesn't
     *  kick off a fresh blocking external fetch every time. */
    private String resolvePublicIp() {
        // Tries two echo services in order and caches whatever comes out, including the
        // "Unavailable" text.
        long now = System.currentTimeMillis();
        // A cached value younger than ten minutes is returned without any network access.
        if (cachedPublicIp != null && (now - cachedPublicIpAt) < PUBLIC_IP_CACHE_MS) return cachedPublicIp;

        // api.ipify.org first, ifconfig.me/ip as a fallback in case the first can't be reached.
        String ip = fetchPublicIpFrom("https://api.ipify.org");
        // The second service is only contacted when the first returned null.
        if (ip == null) ip = fetchPublicIpFrom("https://ifconfig.me/ip");
        // This failure text is cached like a real address, so the fetches are not retried until
        // the ten minutes run out.
        if (ip == null) ip = "Unavailable (no outbound network access)";

        // The time stored is when the resolve began, not when it finished.
        cachedPublicIp = ip;
        cachedPublicIpAt = now;
        return ip;
    }

    /** One attempt at an IP-echo endpoint -- returns null (rather than a fallback string) on
     *  any failure so the caller can try a different endpoint/conclude "unavailable" in one
     *  place instead of each attempt formatting its own error string. */
    private String fetchPublicIpFrom(String url) {
        // Each attempt sets 2,500 ms for connecting and 2,500 ms for reading, so a slow endpoint
        // costs roughly 5 seconds, and both failing roughly 10.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setRequestMethod("GET");
            try (InputStream in = conn.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // Only a dotted-quad shape of four groups of 1–3 digits is accepted; an IPv6 or
                // HTML reply is treated as a failure and returns null.
                return body.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? body : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    // ── Static file serving ────────────────────────────────────────────────────

    private void handleStatic(HttpExchange exchange) throws IOException {
        // "/" maps to index.html, and every request path is looked up under the "web/" classpath
        // folder.
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) path = "/index.html";
        String resourcePath = "web" + path;
        // Unclaimed /api/ paths get a JSON 404 instead of the HTML not-found page, so API clients
        // always receive an error body they can parse.
        if (path.startsWith("/api/")) {
            HttpUtil.sendError(exchange, 404, "Unknown endpoint.");
            return;
        }
        // null means no such classpath resource; the panel's own 404 page is served in that case.
        CachedAsset asset = loadCachedAsset(resourcePath);
        if (asset == null) {
            sendNotFoundPage(exchange);
            return;
        }
        sendCachedAsset(exchange, asset);
    }

    /** Serves the panel's own 404 page (web/404.html), falling back to a plain error if it's
     *  missing. Cached like the rest of the static assets. */
    private void sendNotFoundPage(HttpExchange exchange) throws IOException {
        // Uses the same asset cache, so the 404 page is read from the classpath only once.
        CachedAsset asset = loadCachedAsset("web/404.html");
        if (asset == null) {
            HttpUtil.sendError(exchange, 404, "Not found.");
            return;
        }
        // Never let the browser cache a 404 response.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // Sent with status 404 and the page's bytes; no ETag is set, unlike normal assets.
        HttpUtil.sendBytes(exchange, 404, asset.contentType, asset.data);
    }

    /** Serves the dedicated file-editor page (web/editor.html). */
    private void handleEditorPage(HttpExchange exchange) throws IOException {
        // The editor page is served for every path under /editor/files, whatever follows the
        // prefix.
        CachedAsset asset = loadCachedAsset("web/editor.html");
        if (asset == null) {
            sendNotFoundPage(exchange);
            return;
        }
        sendCachedAsset(exchange, asset);
    }

    /** Loads a static resource from the cache, populating it on first request. */
    private CachedAsset loadCachedAsset(String resourcePath) throws IOException {
        // Entries are added once and never evicted or reloaded, so a changed resource is only
        // picked up after a restart. A missing resource is not cached, so every miss reads the
        // classpath again.
        CachedAsset cached = staticAssetCache.get(resourcePath);
        if (cached != null) return cached;
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) return null;
            // Reads the whole resource into memory; the same bytes serve every later request.
            byte[] data = HttpUtil.readAll(is);
            CachedAsset asset = new CachedAsset(
                    data, guessContentType(resourcePath), "\"" + sha1Hex(data) + "\"");
            // Two threads may load the same path at once; the second put stores identical content,
            // so either entry serves the same bytes.
            staticAssetCache.put(resourcePath, asset);
            return asset;
        }
    }

    /** Sends a cached static asset honoring the If-None-Match header -- a request whose ETag still
     *  matches gets HTTP 304 and no body, instead of re-sending the same bytes again. */
    private void sendCachedAsset(HttpExchange exchange, CachedAsset asset) throws IOException {
        // The ETag and Cache-Control headers are set before the 304 decision, so both the 304 and
        // the 200 replies carry them.
        exchange.getResponseHeaders().set("ETag", asset.etag);
        // Tells the browser to revalidate before reusing a cached copy; the ETag check below
        // still answers with a bodyless 304 when nothing changed.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        // An exact string comparison: a list of tags or a weak "W/" form will not match and gets
        // the full 200 response.
        if (asset.etag.equals(ifNoneMatch)) {
            // -1 tells HttpServer that there is no body, as a 304 requires.
            exchange.sendResponseHeaders(304, -1); // 304 -> no response body
            exchange.close();
            return;
        }
        HttpUtil.sendBytes(exchange, 200, asset.contentType, asset.data);
    }

    /** Hex SHA-1 of a byte array -- used only as a short, non-security ETag, not for anything needing collision resistance. */
    private static String sha1Hex(byte[] data) {
        // SHA-1 gives 20 bytes, which become a 40-character lowercase hex string.
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // %02x keeps leading zeros, so byte 0x0a becomes "0a" and every byte takes exactly two
            // characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(Arrays.hashCode(data)); // SHA-1 is always present on a real JVM; this just can't be compile-time-proven unreachable.
        }
    }

    /**
     * Matches the extension without regard to case. HTML and CSS are sent without a charset
     * parameter, and any other extension, such as .ico or .woff2, is sent as
     * application/octet-stream.
     */
    private String guessContentType(String path) {
        String p = path.toLowerCase(java.util.Locale.ROOT);
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
