/*
 * Test fixture shared by the panel tests. start launches a StandInServer in the working directory
 * with its console fed from a pipe; on first use it also attaches a log recorder and starts
 * RemoteServices on a copied catalog. ready restarts the server when needed and sets the panel
 * password, and login builds on ready, adding sub-users through console commands before logging in
 * over HTTP for a session cookie. All state is static and shared by every test class in the JVM,
 * so a test sees whatever earlier tests left unless start(true) empties the folder. type clears
 * LOG before it writes, so printed only finds lines that appeared after the latest typed command
 * or start.
 */
package dev.syvaren.fancypanel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import standin.RemoteServices;
import standin.StandInServer;

/**
 * Runs the stand-in server with the plugin in the test JVM's working directory (target/test-server),
 * as the README's start command does, and the remote services stand-in once, on a copy of its catalog.
 */
final class TestServer {

    /**
     * The panel address used for every request; the tests expect the panel on port 8765.
     */
    static final String BASE = "http://localhost:8765";
    /**
     * A File with an empty path becomes the working directory when made absolute; start(true)
     * empties this directory.
     */
    static final Path ROOT = new File("").getAbsoluteFile().toPath();
    /**
     * basedir must be set as a system property, or Path.of receives null and throws
     * NullPointerException.
     */
    static final Path CATALOG = Path.of(System.getProperty("basedir"), "target", "test-remote", "catalog");
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /** What the server console printed since the last start or typed line. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Created on the first start and never replaced afterwards.
     */
    static RemoteServices remote;
    static StandInServer server;
    /**
     * The write end of the pipe that feeds the server's console; it is replaced on each start, so
     * type always writes to the current server.
     */
    private static PipedOutputStream console;

    private TestServer() {
    }

    /** A running server with the password "secret" set and its panel up. */
    static synchronized FancyPanel ready() throws Exception {
        // A new server starts when there is none, it has stopped, its plugin has no panel server,
        // or a password is set but the panel is not running; && binds tighter than ||. A set
        // password with a running panel reuses the current server.
        if (server == null || !server.isRunning() || plugin().getPanelServer() == null
                || plugin().getConfigManager().hasPassword() && !plugin().getPanelServer().isRunning()) {
            start(false);
        }
        // Sets the password through the console only when it is missing, then waits up to 5
        // seconds for the panel to run.
        if (!plugin().getConfigManager().hasPassword()) type("fnp password secret");
        await(() -> plugin().getPanelServer().isRunning());
        return plugin();
    }

    /** Starts the server; fresh empties the server folder first. */
    static synchronized void start(boolean fresh) throws Exception {
        if (remote == null) {
            // Attached once to the root logger, so it keeps capturing across restarts; it adds
            // each event's formatted message to LOG.
            Appender recorder = new AbstractAppender("TestLog", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    LOG.add(event.getMessage().getFormattedMessage());
                }
            };
            recorder.start();
            ((Logger) LogManager.getRootLogger()).addAppender(recorder);
            // Copies the catalog tree from stubs/remote under target/test-remote, and the remote
            // services then run on that copy on port 443.
            copy(Path.of(System.getProperty("basedir"), "stubs", "remote"), CATALOG.getParent());
            remote = new RemoteServices(CATALOG, 443);
        }
        // The old server is shut down before any files are deleted or a new server is started.
        if (server != null) server.shutdown();
        if (fresh) {
            // Deletes every entry in the working directory, files and folders alike, but keeps the
            // directory itself.
            try (Stream<Path> files = Files.list(ROOT)) {
                for (Path p : files.toList()) delete(p);
            }
        }
        LOG.clear();
        console = new PipedOutputStream();
        // The new server reads its console from the pipe that type fills; the empty runnable
        // passed last does nothing.
        server = new StandInServer(ROOT.toFile(), new PipedInputStream(console), () -> { });
        server.start();
    }

    static FancyPanel plugin() {
        // Looks the plugin up on the current server on each call, so it follows restarts.
        return (FancyPanel) server.getPlugin("FancyPanel");
    }

    /** Types a line at the server console. */
    static void type(String line) throws IOException {
        LOG.clear();
        // The trailing newline ends the command line, and flush pushes it into the pipe at once.
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    /** Whether the console printed a line containing the text, waiting up to 5 seconds. */
    static boolean printed(String text) {
        try {
            // Rescans every line recorded since the last clear; the AssertionError that await
            // throws on timeout becomes false.
            await(() -> LOG.stream().anyMatch(l -> l.contains(text)));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static void await(BooleanSupplier condition) {
        await(condition, 5000);
    }

    static void await(BooleanSupplier condition, long millis) {
        // Polls every 50 ms until the condition holds: with 5000 ms that is about a hundred checks
        // before the timeout error. A condition that is already true returns at once, with no
        // sleep.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * body is decoded as UTF-8, and json parses it again on each call.
     */
    record Reply(int status, String body, HttpResponse<byte[]> raw) {
        JsonElement json() {
            return JsonParser.parseString(body);
        }
    }

    static Reply call(String method, String path, String cookie, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (cookie != null) request.header("Cookie", cookie);
        return send(request);
    }

    static Reply send(HttpRequest.Builder request) throws Exception {
        // The HTTP client does not throw on status codes, so replies such as 304 or 404 still come
        // back as a Reply.
        HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Reply(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8), response);
    }

    static Reply get(String path, String cookie) throws Exception {
        return call("GET", path, cookie, null);
    }

    static Reply post(String path, String cookie, String json) throws Exception {
        return call("POST", path, cookie, json);
    }

    /** Logs in as the user (adding it with the tier first when missing) and returns the session cookie. */
    static String login(String username, String permission) throws Exception {
        // An existing user keeps whatever tier it already has, even when permission names a
        // different one.
        ready();
        if (!plugin().getSubUserManager().exists(username)) type("fnp user add " + username + " " + permission);
        await(() -> plugin().getSubUserManager().exists(username));
        // Every sub-user logs in with the one panel password that ready set.
        Reply reply = post("/api/login", null, "{\"username\":\"" + username + "\",\"password\":\"secret\"}");
        if (reply.status() != 200) throw new AssertionError(reply.body());
        // Keeps only the name=value part before the first ";", which is the form a Cookie request
        // header takes.
        return reply.raw().headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    static String owner() throws Exception {
        return login("owner", "OWNER");
    }

    static void delete(Path path) throws IOException {
        // A missing path returns without doing anything.
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : walk.toList()) {
                // Resolving by string lets the source and target lie on different file systems.
                // The walk visits a directory before its contents, so parent folders exist before
                // their files are copied.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
