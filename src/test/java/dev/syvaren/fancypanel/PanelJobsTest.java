/*
 * Exercises the panel's HTTP API end to end against the one server that TestServer keeps running.
 * Each test logs in through TestServer.login or owner to get a session cookie at a given
 * permission tier. It then sends GET and POST requests with JSON bodies and checks status codes
 * and JSON fields, often against the server's own state or console output as well. All tests share
 * that server, port 8765 and the server folder, so several of them remove the players and files
 * they create. The restart test calls TestServer.ready afterwards so that later tests find a
 * running panel. The Stream helper reads the console event stream over a raw socket, so a test can
 * drop one viewer in the middle of the stream.
 */
package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.await;
import static dev.syvaren.fancypanel.TestServer.get;
import static dev.syvaren.fancypanel.TestServer.login;
import static dev.syvaren.fancypanel.TestServer.owner;
import static dev.syvaren.fancypanel.TestServer.post;
import static dev.syvaren.fancypanel.TestServer.printed;
import static dev.syvaren.fancypanel.TestServer.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 10, 11, 12, 14 to 20, 24 and 25, through the panel's API. */
class PanelJobsTest {

    /**
     * Parses the reply body as JSON and expects an object; a body that is an array, or that is not
     * JSON at all, throws and fails the test.
     */
    private static JsonObject obj(TestServer.Reply reply) {
        return reply.json().getAsJsonObject();
    }

    /**
     * Searches linearly for the first element whose key field, read as a string, equals value, and
     * returns null when nothing matches. Callers chaining .get on the result then fail with a
     * NullPointerException rather than an assertion message. Every element must be an object
     * holding key, or getAsJsonObject or getAsString throws.
     */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement el : array) {
            if (value.equals(el.getAsJsonObject().get(key).getAsString())) return el.getAsJsonObject();
        }
        return null;
    }

    @Test
    void dashboardStats() throws Exception {
        // A REGULAR-tier session is expected to be enough for the stats endpoint.
        JsonObject stats = obj(get("/api/stats", login("rita", "REGULAR")));
        double tps = stats.get("tps").getAsDouble();
        // Accepts any value above 15 up to 20: 19.8 passes, while 15.0 and 20.1 fail.
        assertTrue(tps > 15 && tps <= 20, "tps " + tps);
        assertTrue(stats.get("ramMax").getAsLong() > 0 && stats.get("diskTotal").getAsLong() > 0);
        // Compared with the server's live player list rather than a fixed count, because other
        // tests join and kick players on the same server.
        assertEquals(TestServer.server.getOnlinePlayers().size(), stats.get("online").getAsInt());
        assertEquals(20, stats.get("maxPlayers").getAsInt());
    }

    /** A console stream read over a plain socket, so the test can drop it like a closed browser tab. */
    private static final class Stream implements AutoCloseable {
        /**
         * Opening the socket as a field initializer means the connection exists before the
         * constructor body sends the request; a refused connection makes construction throw.
         */
        final Socket socket = new Socket("localhost", 8765);
        final BufferedReader in;

        Stream(String cookie) throws Exception {
            OutputStream out = socket.getOutputStream();
            // Writes a bare HTTP/1.1 GET by hand, with the session cookie and no body; the empty
            // line after the headers ends the request.
            out.write(("GET /api/console/stream HTTP/1.1\r\nHost: localhost\r\nCookie: " + cookie + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Bounds each readLine at 5 seconds, so a silent stream throws SocketTimeoutException
            // out of readUntil instead of hanging the test.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Reads until a data line containing the text; fails after 5 seconds without it. */
        String readUntil(String text) throws Exception {
            String line;
            // Response headers, blank lines and other events are skipped; only lines starting with
            // "data: " are matched. The 5 seconds apply per line, so a stream that keeps sending
            // unrelated lines can run longer than that.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("data: ") && line.contains(text)) return line;
            }
            // Reached when the server closes the connection and readLine returns null before the
            // text has arrived.
            throw new AssertionError("Stream ended without " + text);
        }

        @Override
        public void close() throws Exception {
            // Closing the socket drops the connection without any HTTP-level goodbye, the way a
            // closed browser tab would.
            socket.close();
        }
    }

    @Test
    void consoleStreamCommandAndHistory() throws Exception {
        // The one DEV cookie is shared by two streams, so both belong to the same session and
        // differ only in which connection gets closed.
        String dev = login("dana", "DEV");
        // Try-with-resources closes all three sockets even when an assertion fails; closing first
        // a second time does nothing, because Socket.close on a closed socket has no effect.
        try (Stream regular = new Stream(login("rita", "REGULAR")); Stream first = new Stream(dev); Stream second = new Stream(dev)) {
            // History first: the panel's start line carries addresses, masked for REGULAR.
            assertTrue(regular.readUntil("web panel available at").contains("http://[redacted]:8765"));
            // The DEV viewer sees the same start line with the loopback address left unmasked.
            second.readUntil("web panel available at http://127.0.0.1:8765");
            first.close();
            // A command from the panel runs on the server; live lines keep reaching the other view
            // after the closed one fails to write.
            for (int i = 1; i <= 4; i++) {
                // Each round sends a join command through the panel and waits for its join line on
                // the surviving stream. It then kicks the player, so the player does not stay
                // online for other tests that share the server.
                assertEquals(200, post("/api/console/command", dev, "{\"command\":\"join Viewer" + i + "\"}").status());
                assertTrue(second.readUntil("Viewer" + i + " joined the game").contains("Viewer" + i));
                TestServer.server.getPlayerExact("Viewer" + i).kick(net.kyori.adventure.text.Component.text("bye"));
            }
        }
        // After the streams are closed, the history still holds the last command sent; the array
        // is checked as raw JSON text.
        assertTrue(get("/api/console/history", dev).json().getAsJsonArray().toString().contains("join Viewer4"));
        // A command made only of whitespace is refused with 400.
        assertEquals(400, post("/api/console/command", dev, "{\"command\":\" \"}").status());
    }

    @Test
    void powerStartExplainsAndRestartStopsTheServer() throws Exception {
        String dev = login("dana", "DEV");
        // Start on a running server answers with ok set to false and a message explaining why; the
        // HTTP status of that reply is not checked.
        JsonObject start = obj(post("/api/power/start", dev, ""));
        assertFalse(start.get("ok").getAsBoolean());
        assertTrue(start.get("message").getAsString().contains("already running"));
        // Restart stops the server: the test waits up to 5 seconds for isRunning to turn false,
        // and then for the plugin's disable line on the console.
        assertEquals(200, post("/api/power/restart", dev, "").status());
        await(() -> !TestServer.server.isRunning());
        assertTrue(printed("Disabling FancyPanel"));
        // Starts a new server, because ready starts one when the current one has stopped, so later
        // tests in the same JVM find a running panel.
        TestServer.ready();
    }

    @Test
    void subUsersWithLastOwnerSafeguards() throws Exception {
        String owner = owner();
        // A second Owner can be added; the same name in different case is refused with 400, so
        // usernames must be unique regardless of case.
        assertEquals(200, post("/api/users/add", owner, "{\"username\":\"olga\",\"permission\":\"OWNER\"}").status());
        assertEquals(400, post("/api/users/add", owner, "{\"username\":\"OLGA\",\"permission\":\"DEV\"}").status());
        assertEquals("OWNER", find(get("/api/users/list", owner).json().getAsJsonArray(), "username", "olga").get("permission").getAsString());
        String olga = login("olga", "OWNER");
        // An Owner cannot remove their own account, even while another Owner exists.
        assertEquals(400, post("/api/users/remove", olga, "{\"username\":\"olga\"}").status());
        // Olga's session keeps its Owner tier after she is demoted; "owner" is then the last Owner.
        assertEquals(200, post("/api/users/edit", owner, "{\"username\":\"olga\",\"permission\":\"DEV\"}").status());
        // With "owner" now the only Owner, both removing that account and demoting it to STAFF are
        // refused, even when asked by a session that still acts as Owner.
        assertEquals(400, post("/api/users/remove", olga, "{\"username\":\"owner\"}").status());
        assertEquals(400, post("/api/users/edit", olga, "{\"username\":\"owner\",\"permission\":\"STAFF\"}").status());
        // Editing an unknown user gives 404, not 400.
        assertEquals(404, post("/api/users/edit", owner, "{\"username\":\"nobody\",\"permission\":\"DEV\"}").status());
        assertEquals(200, post("/api/users/remove", owner, "{\"username\":\"olga\"}").status());
        // Checks the plugin's user store directly, not only the API, to confirm the removal.
        assertTrue(TestServer.plugin().getSubUserManager().get("olga").isEmpty());
    }

    @Test
    void activityListsNewestFirst() throws Exception {
        String owner = owner();
        // Adds and then removes a throwaway STAFF user without checking the statuses; only the
        // activity entries they leave are asserted.
        post("/api/users/add", owner, "{\"username\":\"temp\",\"permission\":\"STAFF\"}");
        post("/api/users/remove", owner, "{\"username\":\"temp\"}");
        JsonArray activity = get("/api/activity/list", owner).json().getAsJsonArray();
        // Index 0 must hold the removal, the later of the two actions, and index 1 the add, so the
        // list runs newest first. Each entry records the acting user and that user's tier.
        JsonObject newest = activity.get(0).getAsJsonObject();
        assertEquals("users.remove", newest.get("action").getAsString());
        assertEquals("owner", newest.get("username").getAsString());
        assertEquals("OWNER", newest.get("permission").getAsString());
        assertEquals("users.add", activity.get(1).getAsJsonObject().get("action").getAsString());
    }

    @Test
    void playersListKickGamemodeOp() throws Exception {
        String owner = owner();
        // The player joins through a console command; the test then polls for up to 5 seconds
        // until the server knows the player.
        type("join Steve");
        await(() -> TestServer.server.getPlayerExact("Steve") != null);
        JsonObject steve = find(get("/api/players/list", owner).json().getAsJsonArray(), "name", "Steve");
        assertEquals("SURVIVAL", steve.get("gamemode").getAsString());
        assertFalse(steve.get("op").getAsBoolean());
        assertEquals("world", steve.get("world").getAsString());

        // The gamemode is sent in lower case and comes back as the upper-case enum name.
        post("/api/players/gamemode", owner, "{\"username\":\"Steve\",\"gamemode\":\"creative\"}");
        post("/api/players/op", owner, "{\"username\":\"Steve\",\"op\":true}");
        // Waits on the server's own op flag before reading the list again, so the assertions don't
        // race the change.
        await(() -> TestServer.server.getPlayerExact("Steve").isOp());
        steve = find(get("/api/players/list", owner).json().getAsJsonArray(), "name", "Steve");
        assertEquals("CREATIVE", steve.get("gamemode").getAsString());
        assertTrue(steve.get("op").getAsBoolean());
        // "hardcore" is not one of the server's game modes, so the request is refused with 400.
        assertEquals(400, post("/api/players/gamemode", owner, "{\"username\":\"Steve\",\"gamemode\":\"hardcore\"}").status());

        // The kick reason sent in the JSON must appear word for word in the console's kick line.
        // The empty list afterwards holds only if no other player is online.
        post("/api/players/kick", owner, "{\"username\":\"Steve\",\"reason\":\"Time for bed\"}");
        assertTrue(printed("Steve was kicked: Time for bed"));
        assertTrue(get("/api/players/list", owner).json().getAsJsonArray().isEmpty());
    }

    @Test
    void serverInfo() throws Exception {
        // The expected values follow the test server's setup: the panel on port 8765 bound to all
        // interfaces, one world, the panel as the only loaded plugin and no loaded chunks.
        JsonObject info = obj(get("/api/server/info", login("rita", "REGULAR")));
        assertEquals("1.21.4", info.get("minecraftVersion").getAsString());
        assertEquals("Paper", info.get("serverSoftware").getAsString());
        assertEquals(25565, info.get("serverPort").getAsInt());
        assertEquals(8765, info.get("panelPort").getAsInt());
        assertEquals("0.0.0.0 (all interfaces)", info.get("bindAddress").getAsString());
        assertEquals("[\"world\"]", info.get("worldNames").toString());
        // Must match this JVM's own count, since the server runs inside the test JVM.
        assertEquals(Runtime.getRuntime().availableProcessors(), info.get("cpuThreadCount").getAsInt());
        assertEquals(1, info.get("loadedPluginCount").getAsInt());
        assertEquals(0, info.get("loadedChunkCount").getAsLong());
        assertEquals("127.0.0.1", info.get("publicIp").getAsString());
    }

    @Test
    void startupScript() throws Exception {
        String owner = owner();
        Path script = TestServer.ROOT.resolve("start.sh");
        // Removes any script left by an earlier run, so the first check sees exists as false.
        Files.deleteIfExists(script);
        assertFalse(obj(get("/api/server/startup", owner)).get("exists").getAsBoolean());
        // Creating the script makes it executable; a second create while the file exists gets 409.
        assertEquals(200, post("/api/server/startup/create", owner, "").status());
        assertTrue(Files.isExecutable(script));
        assertEquals(409, post("/api/server/startup/create", owner, "").status());
        JsonObject info = obj(get("/api/server/startup", owner));
        assertTrue(info.get("exists").getAsBoolean());
        // The reported command carries the heap flags and runs server.jar without the GUI.
        assertTrue(info.get("command").getAsString().contains("java -Xms1G -Xmx2G -jar server.jar --nogui"));
    }

    @Test
    void storageBreakdown() throws Exception {
        Path dir = TestServer.ROOT.resolve("storage-test");
        Files.createDirectories(dir);
        // Files of 3,000,000 and 1,000 bytes make the folder total 3,001,000. The test also
        // expects no other file in the server folder to be larger than big.bin, which must come
        // first among the largest files.
        Files.write(dir.resolve("big.bin"), new byte[3_000_000]);
        Files.write(dir.resolve("small.bin"), new byte[1000]);
        JsonObject storage = obj(get("/api/server/storage", login("rita", "REGULAR")));
        assertEquals(3_001_000, find(storage.getAsJsonArray("folders"), "name", "storage-test").get("sizeBytes").getAsLong());
        JsonObject largest = storage.getAsJsonArray("largestFiles").get(0).getAsJsonObject();
        // Paths are relative to the server folder and use forward slashes.
        assertEquals("storage-test/big.bin", largest.get("path").getAsString());
        assertEquals("world", storage.getAsJsonArray("worlds").get(0).getAsJsonObject().get("name").getAsString());
        TestServer.delete(dir);
    }

    @Test
    void configFilesByGroup() throws Exception {
        // Overwrites server.properties with a single line, so the Server group has that file to
        // list.
        Files.writeString(TestServer.ROOT.resolve("server.properties"), "motd=hi\n");
        Files.createDirectories(TestServer.ROOT.resolve("plugins/Demo"));
        Files.writeString(TestServer.ROOT.resolve("plugins/Demo/config.yml"), "a: 1\n");
        JsonArray groups = get("/api/config/list", login("rita", "REGULAR")).json().getAsJsonArray();
        JsonObject server = find(groups, "category", "Server");
        JsonObject plugins = find(groups, "category", "Plugins");
        assertEquals("server.properties", find(server.getAsJsonArray("entries"), "label", "server.properties").get("path").getAsString());
        // Plugin config entries are labelled as the plugin folder, " / ", then the file name,
        // while path stays the relative path.
        assertEquals("plugins/Demo/config.yml", find(plugins.getAsJsonArray("entries"), "label", "Demo / config.yml").get("path").getAsString());
        TestServer.delete(TestServer.ROOT.resolve("plugins/Demo"));
    }

    @Test
    void notificationsListDismissAndUpdate() throws Exception {
        String dev = login("dana", "DEV");
        // Pushes a notification straight through the plugin's service and takes its generated id
        // from the returned JSON.
        String id = TestServer.plugin().getNotificationService().push("test-1", "info", "Hello", "A test", null).get("id").getAsString();
        assertTrue(get("/api/notifications/list", dev).body().contains(id));
        assertEquals(200, post("/api/notifications/dismiss", dev, "{\"id\":\"" + id + "\"}").status());
        assertFalse(get("/api/notifications/list", dev).body().contains(id));
        // Dismissing the same id again gives 404, because the notification is gone.
        assertEquals(404, post("/api/notifications/dismiss", dev, "{\"id\":\"" + id + "\"}").status());

        // Update, sent with an empty body, must save the newer plugin jar into plugins/update; the
        // expected file name fixes which version it fetches.
        assertEquals(200, post("/api/notifications/update", dev, "").status());
        assertTrue(Files.exists(TestServer.ROOT.resolve("plugins/update/FancyPanel-1.1.0.jar")));
    }

    @Test
    void discordWebhookSetStatusTestRemove() throws Exception {
        String dev = login("dana", "DEV");
        // A URL that is not a Discord webhook is refused with 400, and testing while no webhook is
        // set also gives 400.
        assertEquals(400, post("/api/webhook/set", dev, "{\"url\":\"https://example.com/hook\"}").status());
        assertEquals(400, post("/api/webhook/test", dev, "").status()); // none set
        assertEquals(200, post("/api/webhook/set", dev, "{\"url\":\"https://discord.com/api/webhooks/112233445566778899/secret-token\"}").status());
        JsonObject status = obj(get("/api/webhook/status", dev));
        assertTrue(status.get("configured").getAsBoolean());
        // The status shows only the webhook id and masks the token with eight bullets, so the
        // token does not appear in the status.
        assertEquals("…/webhooks/112233445566778899/••••••••", status.get("urlPreview").getAsString());
        // Counts the messages the remote services received before and after, so one test post must
        // add exactly one.
        int received = TestServer.remote.discordMessages.size();
        assertEquals(200, post("/api/webhook/test", dev, "").status());
        assertEquals(received + 1, TestServer.remote.discordMessages.size());

        // The older discordapp host is accepted as well. That webhook is unknown to the remote
        // services, so the test call relays their error as 502 with the Unknown Webhook text.
        post("/api/webhook/set", dev, "{\"url\":\"https://discordapp.com/api/webhooks/999/unknown\"}");
        TestServer.Reply unknown = post("/api/webhook/test", dev, "");
        assertEquals(502, unknown.status());
        assertTrue(unknown.body().contains("Unknown Webhook"));
        // The status of remove is not checked; the status endpoint confirms the removal instead.
        post("/api/webhook/remove", dev, "");
        assertFalse(obj(get("/api/webhook/status", dev)).get("configured").getAsBoolean());
    }
}
