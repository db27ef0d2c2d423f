/*
 * Covers the plugin store, installed-plugin management and the server-software installer through
 * the panel API, always logged in as Owner. Search results, version lists, hashes and build lines
 * are fixed values that the tests expect from the remote services TestServer runs on its catalog
 * copy. Install tests write into the shared plugins folder and server folder, then check the
 * resulting files on disk directly.
 */
package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.get;
import static dev.syvaren.fancypanel.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** Jobs 21, 22 and 23: the plugin store, installed plugins and the server-software installer. */
class PluginStoreTest {

    /**
     * The plugins folder under the server folder, resolved once when the class loads.
     */
    private static final Path PLUGINS = TestServer.ROOT.resolve("plugins");

    /**
     * Returns the first element whose name field equals name, or null; every element must carry a
     * string name, or the lookup throws.
     */
    private static JsonObject named(JsonArray array, String name) {
        for (JsonElement el : array) {
            if (name.equals(el.getAsJsonObject().get("name").getAsString())) return el.getAsJsonObject();
        }
        return null;
    }

    @Test
    void searchVersionsAndVerifiedInstall() throws Exception {
        String owner = TestServer.owner();
        // Query and source travel as URL parameters, and each search is expected to give exactly
        // one hit.
        JsonArray modrinth = get("/api/plugins/search?q=home&source=modrinth", owner).json().getAsJsonArray();
        assertEquals(1, modrinth.size());
        assertEquals("Homestead", modrinth.get(0).getAsJsonObject().get("title").getAsString());
        JsonArray hangar = get("/api/plugins/search?q=waystone&source=hangar", owner).json().getAsJsonArray();
        assertEquals("lanternlabs/Waystones", hangar.get(0).getAsJsonObject().get("projectId").getAsString());
        assertEquals(1, hangar.size());

        // The first listed version's JSON object is posted back as the install request, so install
        // reads the same fields that the versions endpoint returns, sha1 among them.
        JsonObject version = get("/api/plugins/versions?id=homestead&source=modrinth", owner).json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("2.1.0", version.get("versionNumber").getAsString());
        // A jar whose hash doesn't match what the store reported is refused.
        String sha1 = version.get("sha1").getAsString();
        // Swapping the reported sha1 for a different 40-character value makes the downloaded jar
        // fail the hash check: install answers 502 and leaves no jar behind.
        version.addProperty("sha1", "0".repeat(40));
        assertEquals(502, post("/api/plugins/install", owner, version.toString()).status());
        assertFalse(Files.exists(PLUGINS.resolve("homestead-2.1.0.jar")));
        // With the reported hash restored, the same request succeeds, and the installed list then
        // shows the new plugin's version.
        version.addProperty("sha1", sha1);
        assertEquals(200, post("/api/plugins/install", owner, version.toString()).status());
        assertEquals("2.1.0", named(get("/api/plugins/installed", owner).json().getAsJsonArray(), "Homestead").get("version").getAsString());

        // Hangar project ids are owner/name pairs, and they go into the query string with the
        // slash unescaped.
        JsonObject hangarVersion = get("/api/plugins/versions?id=lanternlabs/Waystones&source=hangar", owner).json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(200, post("/api/plugins/install", owner, hangarVersion.toString()).status());
        assertTrue(Files.exists(PLUGINS.resolve("Waystones-3.2.1.jar")));
    }

    @Test
    void installedPluginsDeleteAndClearData() throws Exception {
        String owner = TestServer.owner();
        // Builds a minimal plugin jar holding only plugin.yml; try-with-resources closes the jar
        // stream before the panel reads the file.
        try (OutputStream out = Files.newOutputStream(PLUGINS.resolve("Greeter.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            // Sets both author and authors, which the panel is expected to merge, in that order,
            // into one comma-separated string.
            jar.write("name: Greeter\nversion: 0.3\nauthor: Ann\nauthors: [Bo]\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(PLUGINS.resolve("Greeter"));
        Files.writeString(PLUGINS.resolve("Greeter/config.yml"), "hello: true\n");

        JsonArray installed = get("/api/plugins/installed", owner).json().getAsJsonArray();
        JsonObject greeter = named(installed, "Greeter");
        assertEquals("0.3", greeter.get("version").getAsString());
        assertEquals("Ann, Bo", greeter.get("authors").getAsString());
        assertEquals("plugins/Greeter", greeter.get("dataFolderPath").getAsString());
        // The panel's own entry must report that it is enabled.
        assertTrue(named(installed, "FancyPanel").get("enabled").getAsBoolean());

        // Clearing a folder outside plugins, here the world folder, is refused with 400.
        assertEquals(400, post("/api/plugins/clear-data", owner, "{\"dataFolderPath\":\"world\"}").status());
        assertEquals(200, post("/api/plugins/clear-data", owner, "{\"dataFolderPath\":\"plugins/Greeter\"}").status());
        assertFalse(Files.exists(PLUGINS.resolve("Greeter")));
        // A data folder that can't be emptied (here a file made immutable) is reported as a failure.
        Path locked = Files.writeString(Files.createDirectories(PLUGINS.resolve("Greeter")).resolve("config.yml"), "hello: true\n");
        // Setting the immutable flag with chattr needs privileges and a Linux filesystem that
        // supports it; when the command fails, this check is skipped rather than failed.
        if (new ProcessBuilder("chattr", "+i", locked.toString()).start().waitFor() == 0) {
            try {
                assertEquals(500, post("/api/plugins/clear-data", owner, "{\"dataFolderPath\":\"plugins/Greeter\"}").status());
                assertTrue(Files.exists(locked));
            } finally {
                // The flag is cleared in finally; otherwise the delete below could not remove the
                // file.
                new ProcessBuilder("chattr", "-i", locked.toString()).start().waitFor();
            }
        }
        // One delete request removes both the jar and its data folder.
        assertEquals(200, post("/api/plugins/delete", owner, "{\"jarPath\":\"plugins/Greeter.jar\",\"dataFolderPath\":\"plugins/Greeter\"}").status());
        assertFalse(Files.exists(PLUGINS.resolve("Greeter.jar")) || Files.exists(PLUGINS.resolve("Greeter")));
    }

    @Test
    void serverSoftwareVersionsAndInstall() throws Exception {
        String owner = TestServer.owner();
        // Six software types are listed, and the loop requires each of them to offer at least one
        // version.
        assertEquals(6, get("/api/software/list", owner).json().getAsJsonArray().size());
        for (String type : new String[]{"paper", "purpur", "vanilla", "fabric", "velocity", "forge"}) {
            assertFalse(get("/api/software/versions?type=" + type, owner).json().getAsJsonArray().isEmpty(), type);
        }
        // Vanilla versions come back as a JSON array in exactly this order, newest first.
        assertEquals("[\"1.21.4\",\"1.21.3\"]", get("/api/software/versions?type=vanilla", owner).body());

        Path serverJar = TestServer.ROOT.resolve("server.jar");
        // An existing server.jar is kept as server.jar.bak before the new jar replaces it.
        Files.writeString(serverJar, "old jar");
        assertEquals(200, post("/api/software/install", owner, "{\"type\":\"paper\",\"version\":\"1.21.4\"}").status());
        assertEquals("old jar", Files.readString(TestServer.ROOT.resolve("server.jar.bak")));
        // The installed jar is opened as a zip to read its version.txt, which names the software,
        // the version and the build.
        try (ZipFile jar = new ZipFile(serverJar.toFile())) {
            assertEquals("paper 1.21.4 build 232\n", new String(jar.getInputStream(jar.getEntry("version.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }

        // An unknown version makes the remote answer 404, which install reports as 502 with the
        // upstream status in the error text.
        TestServer.Reply unknown = post("/api/software/install", owner, "{\"type\":\"purpur\",\"version\":\"0.1\"}");
        assertEquals(502, unknown.status());
        assertTrue(unknown.json().getAsJsonObject().get("error").getAsString().contains("HTTP 404"));

        // Forge is expected to leave run scripts and a libraries tree, remove its installer jar,
        // and flag that the startup command must be changed by hand.
        JsonObject forge = post("/api/software/install", owner, "{\"type\":\"forge\",\"version\":\"1.20.1\"}").json().getAsJsonObject();
        assertTrue(forge.get("manualStartupChangeNeeded").getAsBoolean(), forge.toString());
        assertTrue(Files.isRegularFile(TestServer.ROOT.resolve("run.sh")) && Files.isRegularFile(TestServer.ROOT.resolve("run.bat")));
        assertTrue(Files.isDirectory(TestServer.ROOT.resolve("libraries/net/minecraftforge/forge/1.20.1-47.3.0")));
        assertFalse(Files.exists(TestServer.ROOT.resolve("forge-installer.jar")));
    }
}
