/*
 * Lists six server engines from a fixed in-memory catalog, fetches each engine's available
 * versions from its project's public API, and installs a chosen version into a given server root.
 * listVersions and install each lower-case the type id and dispatch to one private method per
 * engine. Those methods share getJson for metadata requests and downloadToFile for binaries.
 * Jar-based installs end in replaceServerJar, while the Forge path downloads its installer, runs
 * it and reports that the startup command must change. Nothing is cached, so every listing or
 * install makes fresh network requests.
 */
package dev.syvaren.fancypanel.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Catalog of supported server software plus version listing and install.
 * {@link #listSoftware()} never touches the network, while
 * {@link #listVersions(String)} and {@link #install} query each project's API.
 *
 * <p>Every engine except Forge is installed the same way: its jar is
 * downloaded to {@code server.jar} (the previous one kept as
 * {@code server.jar.bak}) and never run here. Forge is the single exception:
 * its installer has to be run once to unpack libraries/ and write run.sh -
 * see {@link #installForge}.
 */
public class ServerSoftwareService {

    /**
     * Sent as the User-Agent header by both getJson and downloadToFile.
     */
    private static final String USER_AGENT = "ExamplePanelDev/FancyPanel (https://panel-dev.example)";
    /**
     * Connect timeout shared by metadata requests and downloads.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Read timeout for binary downloads only; getJson sets its own shorter read timeout of 8
     * seconds.
     */
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * {@code bukkitBased} marks software that runs Bukkit/Spigot-compatible
     * plugins, and can therefore load FancyPanel itself. Fabric/Vanilla/Forge
     * run mods, not plugins, but still appear in the catalog.
     */
    public static class SoftwareInfo {
        /**
         * Lower-case key that find, listVersions and install match against; listVersions and
         * install lower-case their input first, so "Paper" also works.
         */
        public String id;
        public String name;
        public String description;
        public String icon; // short label for the card's colored badge
        public boolean bukkitBased;

        SoftwareInfo(String id, String name, String description, String icon, boolean bukkitBased) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.bukkitBased = bukkitBased;
        }
    }

    public static class InstallResult {
        /**
         * No method here sets this to false; install failures reach the caller as an IOException
         * instead.
         */
        public boolean ok = true;
        public String message;
        public String installedAs; // "server.jar", or "run.sh / run.bat" for Forge
        /**
         * Size in bytes of the newly written server.jar, or 0 when it could not be read; the Forge
         * path never sets it, so it stays 0 there.
         */
        public long jarSize;
        /** Set for Forge only: the configured start command no longer applies
         *  on its own - the admin has to edit it on the Startup tab. */
        public boolean manualStartupChangeNeeded;
    }

    /**
     * Immutable list built once; its order is the order callers get from listSoftware.
     */
    private static final List<SoftwareInfo> SOFTWARE_LIST = List.of(
        new SoftwareInfo("paper", "Paper",
            "A high-performance Minecraft server built on Spigot, with a huge catalog "
                + "of extra API and a large plugin ecosystem. The most widely used server "
                + "software for plugin-based servers, and what FancyPanel itself runs as a "
                + "plugin on top of.", "PA", true),
        new SoftwareInfo("purpur", "Purpur",
            "A drop-in replacement for Paper that adds a long list of extra gameplay and "
                + "configuration options on top of everything Paper already provides. Fully "
                + "plugin-compatible with Paper/Spigot, so FancyPanel keeps working after "
                + "switching to it.", "PU", true),
        new SoftwareInfo("fabric", "Fabric",
            "A lightweight, modern mod loader for Minecraft. Fabric servers run mods, not "
                + "Bukkit/Spigot plugins - FancyPanel is a Bukkit plugin, so it cannot run "
                + "on a Fabric server.", "FA", false),
        new SoftwareInfo("vanilla", "Vanilla",
            "The official, unmodified Minecraft server from Mojang. No plugin or mod "
                + "support of any kind - just the base game exactly as Mojang ships it.",
            "VA", false),
        new SoftwareInfo("forge", "Forge",
            "One of the oldest and most widely supported Minecraft mod loaders, with a "
                + "massive library of mods going back many versions. Forge servers run mods, "
                + "not Bukkit/Spigot plugins - FancyPanel cannot run on a Forge server.",
            "FO", false),
        new SoftwareInfo("velocity", "Velocity",
            "A modern, high-performance Minecraft server proxy, built by the PaperMC team, "
                + "for running a network of multiple servers behind one address. A proxy "
                + "isn't a game server at all, so nothing in plugins/ - including FancyPanel "
                + "- runs on it.", "VE", false)
    );

    /**
     * Returns the shared immutable list itself, so callers cannot add or remove entries.
     */
    public List<SoftwareInfo> listSoftware() {
        return SOFTWARE_LIST;
    }

    /**
     * Case-insensitive linear search; an unknown id, or null, finds nothing and returns null.
     */
    public SoftwareInfo find(String id) {
        for (SoftwareInfo s : SOFTWARE_LIST) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    // --- version lists --------------------------------------------------

    public List<String> listVersions(String type) throws IOException {
        // Unknown ids throw the same IOException that install uses. Paper and Velocity share one
        // API and one parser.
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "paper" -> listFillProjectVersions("paper");
            case "velocity" -> listFillProjectVersions("velocity");
            case "purpur" -> listPurpurVersions();
            case "vanilla" -> listVanillaVersions();
            case "fabric" -> listFabricVersions();
            case "forge" -> listForgeVersions();
            default -> throw new IOException("Unknown server software: " + type);
        };
    }

    /**
     * The response's "versions" member is read in either of two shapes: an object of groups
     * holding string arrays, or a flat array.
     */
    private List<String> listFillProjectVersions(String project) throws IOException {
        JsonElement root = getJson("https://fill.papermc.io/v3/projects/" + project);
        JsonObject o = root.getAsJsonObject();
        List<String> versions = new ArrayList<>();
        if (o.has("versions")) {
            JsonElement v = o.get("versions");
            if (v.isJsonObject()) {
                // Grouped shape: each group's array is flattened in group order; non-array group
                // values are skipped.
                for (Map.Entry<String, JsonElement> group : v.getAsJsonObject().entrySet()) {
                    if (group.getValue().isJsonArray()) {
                        for (JsonElement el : group.getValue().getAsJsonArray()) {
                            versions.add(el.getAsString());
                        }
                    }
                }
            } else if (v.isJsonArray()) {
                for (JsonElement el : v.getAsJsonArray()) {
                    // Flat shape: an element may be an object carrying "version" or a plain
                    // string.
                    versions.add(el.isJsonObject() ? str(el.getAsJsonObject(), "version") : el.getAsString());
                }
            }
        }
        // Drops entries from objects that had no usable "version" (str returned null) as well as
        // blank strings.
        versions.removeIf(s -> s == null || s.isBlank());
        // Put the newest version first if the endpoint returned oldest-first.
        return reversedIfLooksNewestLast(versions);
    }

    private List<String> listPurpurVersions() throws IOException {
        JsonObject o = getJson("https://api.purpurmc.org/v2/purpur").getAsJsonObject();
        List<String> versions = new ArrayList<>();
        if (o.has("versions")) {
            for (JsonElement el : o.getAsJsonArray("versions")) {
                versions.add(el.getAsString());
            }
        }
        // Detect the ordering from the data itself rather than assume one.
        return reversedIfLooksNewestLast(versions);
    }

    /**
     * Keeps only entries typed "release", skipping snapshots and other types, in manifest order
     * with no reordering.
     */
    private List<String> listVanillaVersions() throws IOException {
        JsonObject o = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").getAsJsonObject();
        List<String> versions = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("versions")) {
            JsonObject v = el.getAsJsonObject();
            if ("release".equals(str(v, "type"))) {
                versions.add(str(v, "id"));
            }
        }
        return versions;
    }

    private List<String> listFabricVersions() throws IOException {
        JsonArray arr = getJson("https://meta.fabricmc.net/v2/versions/game").getAsJsonArray();
        List<String> versions = new ArrayList<>();
        for (JsonElement el : arr) {
            JsonObject v = el.getAsJsonObject();
            // An entry without a "stable" flag counts as unstable and is left out.
            if (v.has("stable") && v.get("stable").getAsBoolean()) {
                versions.add(str(v, "version"));
            }
        }
        return versions;
    }

    private List<String> listForgeVersions() throws IOException {
        JsonObject promos = getJson("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json")
            .getAsJsonObject().getAsJsonObject("promos");
        // Insertion-ordered set, so the "-recommended" and "-latest" promos of one game version
        // collapse into a single entry.
        Set<String> mcVersions = new LinkedHashSet<>();
        if (promos != null) {
            for (String key : promos.keySet()) {
                if (!key.endsWith("-recommended") && !key.endsWith("-latest")) {
                    continue;
                }
                // Promo keys look like "<mcVersion>-recommended" / "<mcVersion>-latest".
                mcVersions.add(key.substring(0, key.lastIndexOf('-')));
            }
        }
        List<String> sorted = new ArrayList<>(mcVersions);
        // The keys are passed as (b, a) to sort newest first: "1.21" gives [1, 21] and "1.9" gives
        // [1, 9], so 1.21 comes first.
        sorted.sort((a, b) -> compareKeys(versionSortKey(b), versionSortKey(a)));
        return sorted;
    }

    /**
     * Numeric sort key for a version string - compared part by part rather
     * than as text, so "1.9" sorts before "1.21". Non-numeric parts count as 0.
     */
    private static List<Integer> versionSortKey(String v) {
        List<Integer> parts = new ArrayList<>();
        // Splits on dots and hyphens: "1.21-pre1" becomes "1", "21", "pre1", giving the key [1,
        // 21, 0].
        for (String p : v.split("[.\\-]")) {
            try {
                parts.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                parts.add(0);
            }
        }
        return parts;
    }

    /**
     * Infers the order from the data itself: if the first entry sorts lower
     * than the last, the list is oldest-first and gets reversed.
     */
    private static List<String> reversedIfLooksNewestLast(List<String> versions) {
        // An empty or one-element list yields equal keys, so compareKeys returns 0 and the list
        // comes back unchanged.
        List<Integer> first = versions.isEmpty() ? List.of() : versionSortKey(versions.get(0));
        List<Integer> last = versions.isEmpty() ? List.of() : versionSortKey(versions.get(versions.size() - 1));
        if (compareKeys(first, last) < 0) {
            // Reverses a copy, so the list passed in is never modified.
            List<String> copy = new ArrayList<>(versions);
            Collections.reverse(copy);
            return copy;
        }
        return versions;
    }

    private static int compareKeys(List<Integer> a, List<Integer> b) {
        // A missing part reads as 0, so "1.21" and "1.21.0" compare equal. Example: [1, 20, 4]
        // against [1, 21] differs at index 1, and 20 < 21 gives a negative result.
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int av = i < a.size() ? a.get(i) : 0;
            int bv = i < b.size() ? b.get(i) : 0;
            if (av != bv) {
                return Integer.compare(av, bv);
            }
        }
        return 0;
    }

    // --- install --------------------------------------------------------

    /**
     * Downloads/installs {@code type} {@code version} into {@code serverRoot}.
     * See the class javadoc for the one exception (Forge) to the
     * "replace server.jar" strategy.
     */
    public InstallResult install(String type, String version, Path serverRoot) throws IOException {
        // Same lower-cased dispatch as listVersions; each branch either returns a filled
        // InstallResult or throws.
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "paper" -> installFillProject("paper", version, serverRoot);
            case "velocity" -> installFillProject("velocity", version, serverRoot);
            case "purpur" -> installPurpur(version, serverRoot);
            case "vanilla" -> installVanilla(version, serverRoot);
            case "fabric" -> installFabric(version, serverRoot);
            case "forge" -> installForge(version, serverRoot);
            default -> throw new IOException("Unknown server software: " + type);
        };
    }

    private InstallResult installFillProject(String project, String version, Path root) throws IOException {
        // The version is URL-encoded because it becomes a path segment of the request.
        JsonArray builds = getJson("https://fill.papermc.io/v3/projects/" + project
            + "/versions/" + enc(version) + "/builds").getAsJsonArray();
        if (builds.isEmpty()) {
            throw new IOException("No builds found for " + project + " " + version + ".");
        }
        JsonObject chosen = null;
        // Takes the first build in API order whose channel is STABLE or RECOMMENDED; the fallback
        // below uses the first element when none matches.
        for (JsonElement el : builds) {
            JsonObject b = el.getAsJsonObject();
            String channel = str(b, "channel");
            if ("STABLE".equalsIgnoreCase(channel) || "RECOMMENDED".equalsIgnoreCase(channel)) {
                chosen = b;
                break;
            }
        }
        if (chosen == null) {
            chosen = builds.get(0).getAsJsonObject();
        }
        JsonObject downloads = chosen.getAsJsonObject("downloads");
        // Prefers the "server:default" download; otherwise any object-valued entry is used, and
        // none at all ends in the exception below.
        JsonObject file = downloads.has("server:default") ? downloads.getAsJsonObject("server:default") : firstDownload(downloads);
        if (file == null) {
            throw new IOException("That build has no downloadable server jar.");
        }
        String url = str(file, "url");
        // "?" only affects the message text when the build has no number.
        String build = chosen.has("build") ? chosen.get("build").getAsString() : "?";
        // The jar is replaced before the result is built, so a failed download throws and returns
        // no result.
        long size = replaceServerJar(url, root);

        InstallResult result = new InstallResult();
        result.installedAs = "server.jar";
        result.jarSize = size;
        result.message = capitalize(project) + " " + version + " (build " + build
            + ") installed as server.jar. A restart is required to load it.";
        return result;
    }

    private JsonObject firstDownload(JsonObject downloads) {
        for (Map.Entry<String, JsonElement> e : downloads.entrySet()) {
            if (e.getValue().isJsonObject()) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    private InstallResult installPurpur(String version, Path root) throws IOException {
        // Always installs the latest build for the chosen version.
        String url = "https://api.purpurmc.org/v2/purpur/" + enc(version) + "/latest/download";
        long size = replaceServerJar(url, root);
        InstallResult result = new InstallResult();
        result.installedAs = "server.jar";
        result.jarSize = size;
        result.message = "Purpur " + version + " (latest build) installed as server.jar. "
            + "A restart is required to load it.";
        return result;
    }

    private InstallResult installVanilla(String version, Path root) throws IOException {
        JsonObject manifest = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").getAsJsonObject();
        String versionUrl = null;
        // Searches every manifest entry, not just releases, so any id in the manifest is accepted
        // here even if listVersions would not offer it.
        for (JsonElement el : manifest.getAsJsonArray("versions")) {
            JsonObject v = el.getAsJsonObject();
            if (version.equals(str(v, "id"))) {
                versionUrl = str(v, "url");
                break;
            }
        }
        if (versionUrl == null) {
            throw new IOException("Unknown vanilla version: " + version);
        }
        // Second request: the manifest entry's url points to per-version metadata, whose
        // downloads.server.url is the actual jar.
        JsonObject versionMeta = getJson(versionUrl).getAsJsonObject();
        JsonObject server = versionMeta.getAsJsonObject("downloads").getAsJsonObject("server");
        String url = str(server, "url");
        long size = replaceServerJar(url, root);

        InstallResult result = new InstallResult();
        result.installedAs = "server.jar";
        result.jarSize = size;
        result.message = "Vanilla " + version + " installed as server.jar. A restart is required to load it.";
        return result;
    }

    private InstallResult installFabric(String version, Path root) throws IOException {
        // Loader and installer versions each come from latestStable: the first stable entry, else
        // the first entry.
        String loaderVersion = latestStable("https://meta.fabricmc.net/v2/versions/loader");
        String installerVersion = latestStable("https://meta.fabricmc.net/v2/versions/installer");
        if (loaderVersion == null || installerVersion == null) {
            throw new IOException("Could not resolve a Fabric loader/installer version.");
        }
        // This single jar is a launcher that downloads the matching vanilla
        // server jar itself on first run. It lands as the same server.jar
        // every other jar-based engine uses.
        String url = "https://meta.fabricmc.net/v2/versions/loader/" + enc(version) + "/"
            + enc(loaderVersion) + "/" + enc(installerVersion) + "/server/jar";
        long size = replaceServerJar(url, root);

        InstallResult result = new InstallResult();
        result.installedAs = "server.jar";
        result.jarSize = size;
        result.message = "Fabric " + version + " (loader " + loaderVersion + ") installed as server.jar. "
            + "This is the Fabric server launcher - it downloads the vanilla base jar itself on first boot. "
            + "A restart is required.";
        return result;
    }

    /**
     * Returns the first entry flagged stable; with none, falls back to the first entry's version,
     * and returns null only for an empty array.
     */
    private String latestStable(String url) throws IOException {
        JsonArray arr = getJson(url).getAsJsonArray();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("stable") && o.get("stable").getAsBoolean()) {
                return str(o, "version");
            }
        }
        return arr.isEmpty() ? null : str(arr.get(0).getAsJsonObject(), "version");
    }

    /**
     * The only install that runs something: Forge's installer is run once
     * ({@code java -jar forge-installer.jar --installServer}) in the server
     * root, as a direct {@link ProcessBuilder} child process (not via any
     * shell), with a three-minute timeout.
     */
    private InstallResult installForge(String version, Path root) throws IOException {
        JsonObject promos = getJson("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json")
            .getAsJsonObject().getAsJsonObject("promos");
        // The recommended promo wins over latest; a missing promos object leaves forgeVersion null
        // and ends in the exception below.
        String forgeVersion = promos != null ? str(promos, version + "-recommended") : null;
        if (forgeVersion == null && promos != null) {
            forgeVersion = str(promos, version + "-latest");
        }
        if (forgeVersion == null) {
            throw new IOException("No Forge build found for Minecraft " + version + ".");
        }
        // Artifact path is "<game>-<forge>"; for game 1.20.1 and forge 47.2.0 the file is
        // forge-1.20.1-47.2.0-installer.jar.
        String installerUrl = "https://maven.minecraftforge.net/net/minecraftforge/forge/"
            + version + "-" + forgeVersion + "/forge-" + version + "-" + forgeVersion + "-installer.jar";
        Path installerPath = root.resolve("forge-installer.jar");
        // Captured installer output goes to "forge-installer.jar.out" next to the installer.
        Path outputPath = root.resolve(installerPath.getFileName() + ".out");
        downloadToFile(installerUrl, installerPath);
        // Back up and remove any existing server.jar before the installer runs.
        backupExisting(root.resolve("server.jar"));
        Files.deleteIfExists(root.resolve("server.jar"));
        try {
            // The jar is named relative to the working directory set on the next line; "java" is
            // resolved from the panel process's PATH.
            ProcessBuilder pb = new ProcessBuilder("java", "-jar", installerPath.getFileName().toString(), "--installServer");
            pb.directory(root.toFile());
            // Merging stderr into stdout and sending both to a file leaves no pipe to drain, so the
            // timeout below holds even when the installer stalls without closing its output.
            pb.redirectErrorStream(true);
            pb.redirectOutput(outputPath.toFile());
            Process process = pb.start();
            // Waits at most 180 seconds; on timeout the child is killed forcibly before the error
            // is thrown.
            boolean finished = process.waitFor(180, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new IOException("The Forge installer timed out after 3 minutes.");
            }
            // The output file is read only after the process has exited, so the whole log is
            // present.
            String output = new String(Files.readAllBytes(outputPath), StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                // Only the last 800 characters of the installer's output go into the error
                // message.
                throw new IOException("The Forge installer exited with code " + process.exitValue()
                    + ":\n" + tail(output, 800));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running the Forge installer.", e);
        } finally {
            // Runs on success and failure alike, removing the installer jar,
            // forge-installer.jar.log and its captured output from the server root.
            Files.deleteIfExists(installerPath);
            Files.deleteIfExists(root.resolve(installerPath.getFileName() + ".log"));
            Files.deleteIfExists(outputPath);
        }

        InstallResult result = new InstallResult();
        // Forge produces launch scripts rather than server.jar, and jarSize is left at 0.
        result.installedAs = "run.sh / run.bat";
        result.manualStartupChangeNeeded = true;
        result.message = "Forge " + version + " (" + forgeVersion + ") installed. Forge doesn't produce a "
            + "single server.jar - it wrote run.sh/run.bat and a libraries/ folder instead. Update the "
            + "Startup tab's command to launch run.sh (or run.bat) instead of \"-jar server.jar\" before "
            + "starting the server.";
        return result;
    }

    /** Downloads straight into {@code server.jar}, keeping the previous jar
     *  as {@code server.jar.bak} first. Returns the new jar's size, or 0 if
     *  it can't be read. */
    private long replaceServerJar(String url, Path root) throws IOException {
        // The backup is taken before downloading; downloadToFile moves the file in only after a
        // complete 200 response, so a failed download leaves server.jar as it was.
        Path target = root.resolve("server.jar");
        backupExisting(target);
        downloadToFile(url, target);
        try {
            return Files.size(target);
        } catch (IOException e) {
            // A size read failure after a successful download is reported as 0 instead of failing
            // the install.
            return 0;
        }
    }

    private void backupExisting(Path target) throws IOException {
        // Copies rather than moves, so server.jar stays in place until the download replaces it;
        // an older .bak is overwritten, keeping one backup generation.
        if (Files.exists(target)) {
            Files.copy(target, target.resolveSibling(target.getFileName() + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void downloadToFile(String url, Path destination) throws IOException {
        // The body is written to a temp file in the default temp directory first, so a partial
        // download never reaches the destination.
        Path temp = Files.createTempFile("fancypanel-software-", ".jar");
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // The connection follows redirects itself, so only a final 200 counts as success; any
            // other code throws before anything is written.
            if (code != 200) {
                throw new IOException("Download returned HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // Creates missing parent directories of the destination before the move.
            Files.createDirectories(destination.getParent());
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is already gone and this does nothing; on
            // failure it removes the partial download.
            Files.deleteIfExists(temp);
        }
    }

    // --- helpers --------------------------------------------------------

    private static String tail(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        // Keeps the end of the text: a 1000-character log with maxChars 800 keeps its last 800
        // characters.
        return s.length() <= maxChars ? s : s.substring(s.length() - maxChars);
    }

    private static String capitalize(String s) {
        // Upper-cases only the first character, so "paper" becomes "Paper"; an empty string is
        // returned as is.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String enc(String s) {
        // Form encoding, so a space becomes "+" rather than "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        // Returns null for a null object, a missing key or a JSON null, so callers test for null
        // instead of catching exceptions.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private JsonElement getJson(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        // Metadata responses use an 8-second read timeout, shorter than downloads.
        conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "application/json");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // For status 400 and above the error stream is read; it may be null, which readAll turns
        // into an empty body.
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = new String(readAll(stream), StandardCharsets.UTF_8);
        if (code >= 400) {
            // The response body is included so API error messages reach the caller.
            throw new IOException("Request to " + url + " returned HTTP " + code + ": " + body);
        }
        // Any status below 400, not just 200, has its body parsed as JSON.
        return JsonParser.parseString(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A null stream yields an empty array rather than an exception.
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources on the existing variable closes the stream once it is fully read.
        try (in) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
