package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.await;
import static dev.syvaren.fancypanel.TestServer.printed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import dev.syvaren.fancypanel.auth.Permission;
import dev.syvaren.fancypanel.auth.SubUserManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 7 and 8: enable, disable and the update check. */
class LifecycleTest {

    private static final Path DATA = TestServer.ROOT.resolve("plugins/FancyPanel");

    @Test
    void enableBootstrapsOwnerAndSessionsSurviveARestart() throws Exception {
        TestServer.start(true);
        assertTrue(Files.readString(DATA.resolve("fancypanel.yml")).contains("port: 8765"));
        assertTrue(printed("created automatically: 'owner'"));
        assertTrue(printed("no panel password set yet"));
        SubUserManager users = TestServer.plugin().getSubUserManager();
        assertEquals(Permission.OWNER, users.get("owner").orElseThrow().getPermission());
        assertFalse(TestServer.plugin().getPanelServer().isRunning());

        String cookie = TestServer.owner();
        TestServer.server.shutdown();
        assertFalse(TestServer.plugin().getPanelServer().isRunning());
        assertTrue(Files.readString(DATA.resolve("fancypanel-sessions.json")).contains(cookie.split("=")[1]));

        TestServer.ready();
        assertEquals("owner", TestServer.get("/api/session", cookie).json().getAsJsonObject().get("username").getAsString());
        users = TestServer.plugin().getSubUserManager();
        assertNull(users.ensureOwnerExists());
        // With "owner" taken by a non-Owner, the bootstrapped Owner gets the next free name.
        users.setPermission("owner", Permission.STAFF);
        assertEquals("owner2", users.ensureOwnerExists().getUsername());
        users.removeUser("owner2");
        users.setPermission("owner", Permission.OWNER);
    }

    @Test
    void enabledFalseKeepsThePluginOff() throws Exception {
        TestServer.ready();
        TestServer.server.shutdown();
        Path config = DATA.resolve("fancypanel.yml");
        String original = Files.readString(config);
        Files.writeString(config, original.replace("enabled: true", "enabled: false"));
        try {
            TestServer.start(false);
            assertTrue(printed("FancyPanel is disabled in fancypanel.yml"));
            assertNull(TestServer.plugin().getPanelServer());
        } finally {
            Files.writeString(config, original);
            TestServer.start(false);
        }
    }

    @Test
    void unreadableUsersOrActivityFileStopsTheEnableAndIsKept() throws Exception {
        TestServer.ready();
        TestServer.server.shutdown();
        // The name José, saved by an editor in Latin-1, which is not UTF-8.
        String[][] files = {
                {"fancypanel-users.json", "[{\"username\":\"owner\",\"permission\":\"OWNER\"},{\"username\":\"Jos\u00e9\",\"permission\":\"STAFF\"}]"},
                {"fancypanel-activity.json", "[{\"username\":\"Jos\u00e9\",\"permission\":\"STAFF\",\"action\":\"auth.login\"}]"}};
        for (String[] entry : files) {
            Path file = DATA.resolve(entry[0]);
            byte[] original = Files.exists(file) ? Files.readAllBytes(file) : null;
            byte[] latin1 = entry[1].getBytes(StandardCharsets.ISO_8859_1);
            Files.write(file, latin1);
            try {
                TestServer.start(false);
                assertTrue(printed("Failed to read " + entry[0]));
                assertFalse(TestServer.plugin().isEnabled());
                assertArrayEquals(latin1, Files.readAllBytes(file));
            } finally {
                if (original != null) Files.write(file, original);
                else Files.delete(file);
            }
        }
        TestServer.start(false);
    }

    @Test
    void updateCheckNotifiesOnceAndForwardsToDiscord() throws Exception {
        TestServer.start(true);
        String cookie = TestServer.owner();
        TestServer.remote.discordMessages.clear();
        TestServer.post("/api/webhook/set", cookie, "{\"url\":\"https://discord.com/api/webhooks/112233445566778899/abc\"}");

        // The first check runs 10 seconds after enable.
        await(() -> TestServer.remote.discordMessages.size() == 1, 15000);
        JsonArray list = TestServer.get("/api/notifications/list", cookie).json().getAsJsonArray();
        assertEquals("update-1.1.0", list.get(0).getAsJsonObject().get("key").getAsString());
        TestServer.plugin().getNotificationService().checkForUpdate();
        assertEquals(1, TestServer.plugin().getNotificationService().list().size());
        assertEquals(1, TestServer.remote.discordMessages.size());
        assertTrue(TestServer.remote.discordMessages.get(0).contains("New FancyPanel version available!"));

        // No notification when Hangar's newest version is the running one.
        Path hangar = TestServer.CATALOG.resolve("hangar.json");
        String catalog = Files.readString(hangar);
        Files.writeString(hangar, catalog.replace("\"1.1.0\"", "\"1.0.0\""));
        try {
            String id = list.get(0).getAsJsonObject().get("id").getAsString();
            TestServer.plugin().getNotificationService().dismiss(id);
            TestServer.plugin().getNotificationService().checkForUpdate();
            assertTrue(TestServer.plugin().getNotificationService().list().isEmpty());
        } finally {
            Files.writeString(hangar, catalog);
            TestServer.post("/api/webhook/remove", cookie, "{}");
        }
    }
}
