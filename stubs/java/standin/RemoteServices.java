/*
 * Stand-in for the remote services FancyPanel calls (see README): Modrinth, Hangar, PaperMC's fill,
 * Purpur, Mojang's piston-meta, Fabric meta, Forge's files and maven, Discord webhooks, and the
 * IP-echo service api.ipify.org (it answers with the caller's address). One HTTPS server on
 * 127.0.0.1:443 answers for all of them by the Host header, from the catalog files in a folder
 * (stubs/remote/catalog), read again on every request. The jars it serves are small
 * jars that it builds itself; their hashes are computed from the bytes it serves.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteServices {

    private static final Gson GSON = new Gson();
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Path catalog;
    private final HttpsServer server;
    /** The JSON bodies the Discord webhooks accepted, oldest first. */
    public final List<String> discordMessages = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1:port with the key in the catalog folder's parent (standin.p12). */
    public RemoteServices(Path catalog, int port) throws Exception {
        this.catalog = catalog;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(catalog.toAbsolutePath().getParent().resolve("standin.p12").toFile())) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    static void startOrWarn(Path catalog) {
        try {
            new RemoteServices(catalog, 443);
            System.out.println("Remote services stand-in listening on 127.0.0.1:443");
        } catch (Exception e) {
            System.out.println("Remote services stand-in not started (port 443 needs root): " + e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    // ---- Dispatch ----

    private record Response(int status, String contentType, byte[] body) {
        static Response json(int status, Object value) {
            return new Response(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response jar(byte[] data) {
            return new Response(200, "application/java-archive", data);
        }

        static Response notFound(String what) {
            return json(404, Map.of("error", what + " not found"));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Response response;
        try {
            response = switch (host) {
                case "api.modrinth.com" -> modrinth(path, query);
                case "hangar.papermc.io" -> hangar(path, query);
                case "fill.papermc.io" -> fill(path);
                case "api.purpurmc.org" -> purpur(path);
                case "piston-meta.mojang.com" -> mojang(path);
                case "meta.fabricmc.net" -> fabric(path);
                case "files.minecraftforge.net", "maven.minecraftforge.net" -> forge(path);
                case "discord.com", "discordapp.com" -> discord(path, exchange);
                case "api.ipify.org" -> new Response(200, "text/plain",
                        exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
                default -> Response.notFound("Host " + host);
            };
        } catch (RuntimeException e) {
            response = Response.json(500, Map.of("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body());
        }
    }

    private JsonObject read(String file) {
        try {
            return JsonParser.parseString(Files.readString(catalog.resolve(file))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Catalog file " + file + " can't be read: " + e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String[] segments(String path) {
        return path.replaceFirst("^/", "").split("/");
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static boolean matches(String q, JsonObject project, String... fields) {
        if (q == null || q.isBlank()) return true;
        for (String field : fields) {
            String value = s(project, field);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static int limit(Map<String, String> query) {
        try {
            return Integer.parseInt(query.getOrDefault("limit", "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    // ---- Modrinth (api.modrinth.com/v2) ----

    private Response modrinth(String path, Map<String, String> query) {
        String[] seg = segments(path);
        JsonArray projects = read("modrinth.json").getAsJsonArray("projects");
        if (path.equals("/v2/search")) {
            List<Object> hits = new ArrayList<>();
            for (JsonElement el : projects) {
                JsonObject p = el.getAsJsonObject();
                if (!matches(query.get("query"), p, "title", "description", "slug") || hits.size() >= limit(query)) continue;
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("project_id", s(p, "id"));
                hit.put("slug", s(p, "slug"));
                hit.put("title", s(p, "title"));
                hit.put("description", s(p, "description"));
                hit.put("author", s(p, "author"));
                hit.put("downloads", p.get("downloads"));
                hit.put("display_categories", p.get("categories"));
                hits.add(hit);
            }
            // Modrinth counts every match in total_hits and honours the offset parameter; here
            // total_hits is the number returned, at most limit, and offset is always 0.
            return Response.json(200, Map.of("hits", hits, "offset", 0, "limit", limit(query), "total_hits", hits.size()));
        }
        String id = seg.length == 4 && seg[1].equals("project") ? seg[2] : seg.length == 5 && seg[0].equals("data") ? seg[1] : null;
        JsonObject project = null;
        for (JsonElement el : projects) {
            JsonObject p = el.getAsJsonObject();
            if (id != null && (id.equals(s(p, "id")) || id.equals(s(p, "slug")))) project = p;
        }
        if (project == null) return Response.notFound("Project");
        // /v2/project/{id}/version
        if (seg[0].equals("v2") && seg[3].equals("version")) {
            // Modrinth narrows this list by the loaders and game_versions query parameters; here
            // they are ignored and every catalog version is listed.
            List<Object> versions = new ArrayList<>();
            for (JsonElement el : project.getAsJsonArray("versions")) {
                JsonObject v = el.getAsJsonObject();
                byte[] jar = pluginJar(project, s(v, "version_number"));
                String fileName = s(project, "slug") + "-" + s(v, "version_number") + ".jar";
                Map<String, Object> file = new LinkedHashMap<>();
                // Modrinth's file URLs point at cdn.modrinth.com; here they point back at
                // api.modrinth.com, and the /data branch below serves them.
                file.put("url", "https://api.modrinth.com/data/" + s(project, "id") + "/versions/" + s(v, "id") + "/" + fileName);
                file.put("filename", fileName);
                file.put("primary", true);
                file.put("size", jar.length);
                file.put("hashes", Map.of("sha1", hash("SHA-1", jar), "sha512", hash("SHA-512", jar)));
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("id", s(v, "id"));
                version.put("project_id", s(project, "id"));
                version.put("version_number", s(v, "version_number"));
                version.put("name", s(v, "name"));
                version.put("game_versions", v.get("game_versions"));
                version.put("loaders", v.get("loaders"));
                version.put("files", List.of(file));
                versions.add(version);
            }
            return Response.json(200, versions);
        }
        // /data/{projectId}/versions/{versionId}/{file}
        if (seg[0].equals("data") && seg[2].equals("versions")) {
            for (JsonElement el : project.getAsJsonArray("versions")) {
                JsonObject v = el.getAsJsonObject();
                if (seg[3].equals(s(v, "id"))) return Response.jar(pluginJar(project, s(v, "version_number")));
            }
        }
        return Response.notFound("Version");
    }

    // ---- Hangar (hangar.papermc.io/api/v1) ----

    private Response hangar(String path, Map<String, String> query) {
        String[] seg = segments(path);
        JsonArray projects = read("hangar.json").getAsJsonArray("projects");
        if (path.equals("/api/v1/projects")) {
            List<Object> result = new ArrayList<>();
            for (JsonElement el : projects) {
                JsonObject p = el.getAsJsonObject();
                if (!matches(query.get("q"), p, "name", "description") || result.size() >= limit(query)) continue;
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("name", s(p, "name"));
                hit.put("namespace", Map.of("owner", s(p, "owner"), "slug", s(p, "slug")));
                hit.put("description", s(p, "description"));
                hit.put("stats", Map.of("downloads", p.get("downloads")));
                result.add(hit);
            }
            // Hangar's pagination count is the total number of matches; here it is the number of
            // results returned.
            return Response.json(200, Map.of("pagination", Map.of("limit", limit(query), "offset", 0, "count", result.size()),
                    "result", result));
        }
        JsonObject project = null;
        if (seg.length >= 6 && seg[2].equals("projects")) {
            for (JsonElement el : projects) {
                JsonObject p = el.getAsJsonObject();
                if (seg[3].equalsIgnoreCase(s(p, "owner")) && seg[4].equalsIgnoreCase(s(p, "slug"))) project = p;
            }
        }
        if (project == null || !seg[5].equals("versions")) return Response.notFound("Project");
        String base = "https://hangar.papermc.io/api/v1/projects/" + s(project, "owner") + "/" + s(project, "slug") + "/versions/";
        List<Object> result = new ArrayList<>();
        for (JsonElement el : project.getAsJsonArray("versions")) {
            JsonObject v = el.getAsJsonObject();
            String name = s(v, "name");
            byte[] jar = pluginJar(project, name);
            Map<String, Object> downloads = new LinkedHashMap<>();
            for (String platform : v.getAsJsonObject("platforms").keySet()) {
                Map<String, Object> fileInfo = Map.of("name", s(project, "slug") + "-" + name + ".jar",
                        "sizeBytes", jar.length, "sha256Hash", hash("SHA-256", jar));
                downloads.put(platform, Map.of("downloadUrl", base + name + "/" + platform + "/download", "fileInfo", fileInfo));
            }
            // /api/v1/projects/{owner}/{slug}/versions/{name}/{platform}/download
            if (seg.length == 9 && seg[6].equals(name) && downloads.containsKey(seg[7]) && seg[8].equals("download")) {
                return Response.jar(jar);
            }
            Map<String, Object> version = new LinkedHashMap<>();
            version.put("name", name);
            version.put("channel", Map.of("name", s(v, "channel")));
            version.put("downloads", downloads);
            version.put("platformDependencies", v.get("platforms"));
            result.add(version);
        }
        if (seg.length > 6) return Response.notFound("Version");
        return Response.json(200, Map.of("pagination", Map.of("limit", 25, "offset", 0, "count", result.size()), "result", result));
    }

    // ---- Server software ----

    private JsonObject software(String type) {
        return read("software.json").getAsJsonObject(type);
    }

    /** Releases of a software as listed in the catalog, oldest first. */
    private static List<String> names(JsonObject o, String key) {
        List<String> names = new ArrayList<>();
        o.getAsJsonArray(key).forEach(el -> names.add(el.isJsonObject() ? s(el.getAsJsonObject(), "version") : el.getAsString()));
        return names;
    }

    private static byte[] serverJar(String what) {
        return jar(Map.of("version.txt", (what + "\n").getBytes(StandardCharsets.UTF_8)), null);
    }

    private Response fill(String path) {
        String[] seg = segments(path);
        if (seg.length < 3 || !seg[0].equals("v3") || !seg[1].equals("projects") || !software("fill").has(seg[2])) {
            return Response.notFound("Project");
        }
        String project = seg[2];
        JsonObject builds = software("fill").getAsJsonObject(project);
        if (seg.length == 3) {
            return Response.json(200, Map.of("project", Map.of("id", project), "versions", builds.keySet()));
        }
        if (seg.length < 6 || !builds.has(seg[4])) return Response.notFound("Version " + (seg.length > 4 ? seg[4] : ""));
        String version = seg[4];
        List<Object> list = new ArrayList<>();
        for (JsonElement el : builds.getAsJsonArray(version)) {
            JsonObject b = el.getAsJsonObject();
            String name = project + "-" + version + "-" + s(b, "build") + ".jar";
            byte[] jar = serverJar(project + " " + version + " build " + s(b, "build"));
            // /v3/projects/{p}/versions/{v}/builds/{build}/{name}
            if (seg.length == 8 && seg[6].equals(s(b, "build")) && seg[7].equals(name)) return Response.jar(jar);
            Map<String, Object> download = Map.of("name", name, "size", jar.length,
                    "checksums", Map.of("sha256", hash("SHA-256", jar)),
                    "url", "https://fill.papermc.io/v3/projects/" + project + "/versions/" + version + "/builds/" + s(b, "build") + "/" + name);
            list.add(Map.of("build", b.get("build").getAsInt(), "channel", s(b, "channel"), "downloads", Map.of("server:default", download)));
        }
        return seg.length == 6 && seg[5].equals("builds") ? Response.json(200, list) : Response.notFound("Build");
    }

    private Response purpur(String path) {
        String[] seg = segments(path);
        List<String> versions = names(software("purpur"), "versions");
        if (path.equals("/v2/purpur")) return Response.json(200, Map.of("project", "purpur", "versions", versions));
        // /v2/purpur/{version}/latest/download
        if (seg.length == 5 && versions.contains(seg[2]) && seg[3].equals("latest") && seg[4].equals("download")) {
            return Response.jar(serverJar("purpur " + seg[2]));
        }
        return Response.notFound("Version");
    }

    private Response mojang(String path) {
        String[] seg = segments(path);
        JsonArray all = software("vanilla").getAsJsonArray("versions");
        if (path.equals("/mc/game/version_manifest_v2.json")) {
            List<Object> versions = new ArrayList<>();
            for (JsonElement el : all) {
                JsonObject v = el.getAsJsonObject();
                // Mojang's manifest also holds a latest object, per-version fields such as
                // releaseTime and sha1, and a hash in each package URL; here only id, type and an
                // id-based URL are given.
                versions.add(Map.of("id", s(v, "id"), "type", s(v, "type"),
                        "url", "https://piston-meta.mojang.com/v1/packages/" + s(v, "id") + ".json"));
            }
            return Response.json(200, Map.of("versions", versions));
        }
        for (JsonElement el : all) {
            String id = s(el.getAsJsonObject(), "id");
            byte[] jar = serverJar("vanilla " + id);
            if (path.equals("/v1/packages/" + id + ".json")) {
                Map<String, Object> server = Map.of("sha1", hash("SHA-1", jar), "size", jar.length,
                        "url", "https://piston-meta.mojang.com/v1/objects/" + id + "/server.jar");
                return Response.json(200, Map.of("id", id, "downloads", Map.of("server", server)));
            }
            if (path.equals("/v1/objects/" + id + "/server.jar")) return Response.jar(jar);
        }
        return Response.notFound(seg[seg.length - 1]);
    }

    private Response fabric(String path) {
        String[] seg = segments(path);
        JsonObject fabric = software("fabric");
        if (seg.length == 3 && seg[0].equals("v2") && seg[1].equals("versions") && fabric.has(seg[2])) {
            return Response.json(200, fabric.get(seg[2]));
        }
        // /v2/versions/loader/{game}/{loader}/{installer}/server/jar
        if (seg.length == 8 && seg[2].equals("loader") && names(fabric, "game").contains(seg[3])
                && names(fabric, "loader").contains(seg[4]) && names(fabric, "installer").contains(seg[5])) {
            return Response.jar(serverJar("fabric server launcher " + seg[3] + " loader " + seg[4]));
        }
        return Response.notFound("Version");
    }

    private Response forge(String path) {
        JsonObject promos = software("forge").getAsJsonObject("promos");
        if (path.equals("/net/minecraftforge/forge/promotions_slim.json")) {
            return Response.json(200, Map.of("homepage", "https://files.minecraftforge.net/", "promos", promos));
        }
        for (String key : promos.keySet()) {
            String v = key.substring(0, key.lastIndexOf('-')) + "-" + promos.get(key).getAsString();
            if (path.equals("/net/minecraftforge/forge/" + v + "/forge-" + v + "-installer.jar")) {
                return Response.jar(forgeInstaller(v));
            }
        }
        return Response.notFound("Artifact");
    }

    private static byte[] forgeInstaller(String version) {
        try (InputStream in = ForgeInstaller.class.getResourceAsStream("ForgeInstaller.class")) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("standin/ForgeInstaller.class", in.readAllBytes());
            entries.put("version.txt", version.getBytes(StandardCharsets.UTF_8));
            return jar(entries, "standin.ForgeInstaller");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Discord webhooks ----

    private Response discord(String path, HttpExchange exchange) throws IOException {
        String[] seg = segments(path);
        JsonArray known = read("discord.json").getAsJsonArray("webhooks");
        // Only the webhook id in the third segment is checked, not the first segment or the token,
        // while Discord also takes versioned paths such as /api/v10/webhooks/... and refuses a
        // wrong token.
        if (seg.length != 4 || !seg[1].equals("webhooks") || !known.contains(new JsonPrimitive(seg[2]))) {
            return Response.json(404, Map.of("message", "Unknown Webhook", "code", 10015));
        }
        // Discord answers a GET on a webhook URL with the webhook's details; here every method
        // other than POST gets 405.
        if (!"POST".equals(exchange.getRequestMethod())) return Response.json(405, Map.of("message", "405: Method Not Allowed"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Any JSON object passes, even {} with no content, embeds or files, which Discord
            // refuses with code 50006; a body that is not a JSON object gets that code here
            // instead.
            JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Response.json(400, Map.of("message", "Cannot send an empty message", "code", 50006));
        }
        System.out.println("[Discord stand-in] webhook " + seg[2] + " received: " + body);
        discordMessages.add(body);
        // The wait query parameter is ignored: Discord answers 200 with the created message when
        // wait=true, but here the answer is always 204.
        return new Response(204, "application/json", new byte[0]);
    }

    // ---- Jars and hashes ----

    private static byte[] pluginJar(JsonObject project, String version) {
        String name = (s(project, "title") != null ? s(project, "title") : s(project, "name")).replaceAll("[^A-Za-z0-9]", "");
        String yml = "name: " + name + "\nversion: " + version + "\nmain: example." + name.toLowerCase(Locale.ROOT) + ".Main\n"
                + "author: " + (s(project, "author") != null ? s(project, "author") : s(project, "owner")) + "\n";
        return jar(Map.of("plugin.yml", yml.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** A jar with the given entries; fixed timestamps, so the same content gives the same bytes. */
    static byte[] jar(Map<String, byte[]> entries, String mainClass) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Map<String, byte[]> all = new LinkedHashMap<>();
            all.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\n"
                    + (mainClass != null ? "Main-Class: " + mainClass + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
            all.putAll(entries);
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(946684800000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
