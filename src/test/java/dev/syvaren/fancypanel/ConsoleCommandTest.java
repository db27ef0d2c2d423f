package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.await;
import static dev.syvaren.fancypanel.TestServer.printed;
import static dev.syvaren.fancypanel.TestServer.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import dev.syvaren.fancypanel.auth.Permission;
import dev.syvaren.fancypanel.auth.SubUserManager;
import dev.syvaren.fancypanel.util.PasswordUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 6: the /fnp command typed at the stand-in server's console. */
class ConsoleCommandTest {

    @Test
    void passwordIsConsoleOnlyAndStartsTheWaitingPanel() throws Exception {
        TestServer.start(true);
        FancyPanel plugin = TestServer.plugin();
        assertFalse(plugin.getPanelServer().isRunning());

        type("join Alex");
        await(() -> TestServer.server.getPlayerExact("Alex") != null);
        Player alex = TestServer.server.getPlayerExact("Alex");
        alex.setOp(true);
        TestServer.server.dispatchCommand(alex, "fnp password hunter2");
        assertTrue(printed("can only be run from the server console"));
        assertFalse(plugin.getConfigManager().hasPassword());
        alex.kick(Component.text("done"));

        type("fnp password secret");
        await(() -> plugin.getPanelServer().isRunning());
        assertEquals(PasswordUtil.sha256("secret"), plugin.getConfigManager().getStoredPasswordHash());
    }

    @Test
    void portSetSavesOnlyValidPorts() throws Exception {
        TestServer.ready();
        type("fnp port-set 0");
        assertTrue(printed("That's not a valid port (1-65535)."));
        type("fnp port-set 8766");
        await(() -> configSays("port: 8766"));
        type("fnp port-set 8765");
        await(() -> configSays("port: 8765"));
    }

    /** Whether the saved fancypanel.yml holds the text; the plugin saves it on the main thread, after the command. */
    private static boolean configSays(String text) {
        try {
            return Files.readString(TestServer.ROOT.resolve("plugins/FancyPanel/fancypanel.yml")).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void userAddGrantRemove() throws Exception {
        FancyPanel plugin = TestServer.ready();
        SubUserManager users = plugin.getSubUserManager();
        type("fnp user add carol STAFF");
        await(() -> users.get("carol").map(u -> u.getPermission() == Permission.STAFF).orElse(false));
        type("fnp user add Carol DEV");
        assertTrue(printed("A sub-user named 'Carol' already exists."));
        type("fnp user carol permission grant DEV");
        await(() -> users.get("carol").orElseThrow().getPermission() == Permission.DEV);
        type("fnp user carol permission remove DEV");
        await(() -> users.get("carol").orElseThrow().getPermission() == Permission.REGULAR);
        type("fnp user remove carol");
        await(() -> {
            SubUserManager reloaded = new SubUserManager(plugin);
            try {
                reloaded.load();
            } catch (JsonParseException e) {
                return false; // read while the plugin was writing it
            }
            return reloaded.exists("owner") && !reloaded.exists("carol");
        });
    }

    @Test
    void permissionsList() throws Exception {
        TestServer.ready();
        type("fnp permissions list");
        assertTrue(printed("Available permissions: REGULAR, STAFF, DEV, OWNER"));
    }

    @Test
    void stopStopsThePanel() throws Exception {
        FancyPanel plugin = TestServer.ready();
        type("fnp stop");
        await(() -> !plugin.getPanelServer().isRunning());
        assertThrows(ConnectException.class, () -> TestServer.get("/", null));
    }

    @Test
    void tabCompletion() throws Exception {
        FancyPanel plugin = TestServer.ready();
        PluginCommand fnp = plugin.getCommand("fnp");
        var console = TestServer.server.getConsoleSender();
        assertEquals(List.of("port-set", "permissions", "password"), fnp.tabComplete(console, "fnp", new String[]{"p"}));
        assertTrue(fnp.tabComplete(console, "fnp", new String[]{"user", ""}).containsAll(List.of("add", "remove", "owner")));
        assertEquals(List.of("DEV"), fnp.tabComplete(console, "fnp", new String[]{"user", "owner", "permission", "grant", "d"}));
        assertEquals(List.of(), fnp.tabComplete(console, "fnp", new String[]{"password", ""}));
    }
}
