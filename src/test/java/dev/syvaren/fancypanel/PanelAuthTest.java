package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.get;
import static dev.syvaren.fancypanel.TestServer.login;
import static dev.syvaren.fancypanel.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvaren.fancypanel.auth.Permission;

import org.junit.jupiter.api.Test;

/** Job 9: log in, session check, log out, and the tiers PanelServer enforces. */
class PanelAuthTest {

    @Test
    void loginSessionLogout() throws Exception {
        TestServer.ready();
        assertEquals(401, post("/api/login", null, "{\"username\":\"owner\",\"password\":\"wrong\"}").status());
        assertEquals(401, post("/api/login", null, "{\"username\":\"nobody\",\"password\":\"secret\"}").status());
        assertEquals(400, post("/api/login", null, "{\"username\":\" \",\"password\":\"secret\"}").status());

        String cookie = TestServer.owner();
        assertEquals("{\"username\":\"owner\",\"permission\":\"OWNER\"}", get("/api/session", cookie).body());
        assertEquals(200, post("/api/logout", cookie, "").status());
        assertEquals(401, get("/api/session", cookie).status());
        assertEquals(401, get("/api/stats", null).status());
    }

    @Test
    void tiersAreEnforced() throws Exception {
        String regular = login("rita", "REGULAR");
        String staff = login("sam", "STAFF");
        String dev = login("dana", "DEV");
        assertEquals(200, get("/api/stats", regular).status());
        assertEquals(403, post("/api/files/mkdir", regular, "{\"path\":\"tier-test\"}").status());
        assertEquals(200, post("/api/files/mkdir", staff, "{\"path\":\"tier-test\"}").status());
        assertEquals(403, post("/api/files/delete", staff, "{\"path\":\"tier-test\"}").status());
        assertEquals(200, post("/api/files/delete", dev, "{\"path\":\"tier-test\"}").status());
        var refused = get("/api/users/list", dev);
        assertEquals(403, refused.status());
        assertEquals("Your permission tier (DEV) can't do that.", refused.json().getAsJsonObject().get("error").getAsString());
        assertEquals(200, get("/api/users/list", TestServer.owner()).status());
    }

    @Test
    void permissionRanks() {
        assertTrue(Permission.OWNER.atLeast(Permission.DEV));
        assertTrue(Permission.STAFF.atLeast(Permission.STAFF));
        assertFalse(Permission.STAFF.atLeast(Permission.DEV));
        assertEquals(Permission.DEV, Permission.fromString(" dev "));
        assertEquals(Permission.REGULAR, Permission.fromString("admin"));
        assertEquals(Permission.REGULAR, Permission.fromString(null));
        assertFalse(Permission.DEV.canManageUsers());
        assertTrue(Permission.STAFF.canEditFiles());
        assertFalse(Permission.STAFF.canRunCommands());
    }
}
