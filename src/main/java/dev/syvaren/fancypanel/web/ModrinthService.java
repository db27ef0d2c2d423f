/*
 * Queries the Modrinth v2 HTTP API for plugin projects and their versions, and downloads a chosen
 * version's jar. search and listVersions both go through getJson, which sends a GET with a fixed
 * User-Agent and a JSON Accept header and parses the reply with Gson. Each result object is then
 * mapped field by field with str, so absent or JSON-null keys become null. downloadTo relies on
 * the fileUrl and sha1 that listVersions fills in. No mutable state is kept between calls.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ModrinthService {

    private static final String API_BASE = "https://api.modrinth.com/v2";
    private static final String USER_AGENT = "SampleOrg/FancyPanel (https://sampleorg.example)";
    /**
     * Connect and read timeout for API calls in milliseconds; downloads use it only for connecting
     * and allow 30 seconds for reading.
     */
    private static final int TIMEOUT_MS = 8000;

    /**
     * These subtypes add no fields; results are returned typed as the shared models in
     * PluginSourceModels.
     */
    public static class SearchHit extends PluginSourceModels.SearchHit {}

    public static class VersionInfo extends PluginSourceModels.VersionInfo {}

    public List<PluginSourceModels.SearchHit> search(String query, int limit) throws IOException {
        // The facet filter is a JSON array of arrays, so it is URL-encoded as a whole before being
        // appended.
        String facets = URLEncoder.encode("[[\"project_type:plugin\"]]", StandardCharsets.UTF_8);
        // A null query is sent as an empty search, and limit is clamped to 1..50, so 0 becomes 1
        // and 120 becomes 50.
        String url = API_BASE + "/search?query=" + URLEncoder.encode(query == null ? "" : query, StandardCharsets.UTF_8)
                + "&facets=" + facets
                + "&limit=" + Math.max(1, Math.min(limit, 50))
                + "&index=relevance";
        JsonObject response = getJson(url).getAsJsonObject();

        List<PluginSourceModels.SearchHit> hits = new ArrayList<>();
        for (JsonElement el : response.getAsJsonArray("hits")) {
            JsonObject o = el.getAsJsonObject();
            SearchHit hit = new SearchHit();
            hit.source = "modrinth";
            hit.projectId = str(o, "project_id");
            hit.slug = str(o, "slug");
            hit.title = str(o, "title");
            hit.description = str(o, "description");
            hit.iconUrl = str(o, "icon_url");
            hit.author = str(o, "author");
            // A missing download count reads as 0 instead of failing.
            hit.downloads = o.has("downloads") ? o.get("downloads").getAsLong() : 0;
            if (o.has("display_categories")) {
                // Display categories are stored as loaders, so the list holds the category strings
                // the API shows for the project.
                for (JsonElement c : o.getAsJsonArray("display_categories")) hit.loaders.add(c.getAsString());
            }
            hits.add(hit);
        }
        return hits;
    }

    /**
     * Fetches every version of one project and copies the chosen file's URL, name, size and hashes
     * into each VersionInfo.
     */
    public List<PluginSourceModels.VersionInfo> listVersions(String projectId) throws IOException {
        String url = API_BASE + "/project/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8) + "/version";
        JsonArray response = getJson(url).getAsJsonArray();

        List<PluginSourceModels.VersionInfo> versions = new ArrayList<>();
        for (JsonElement el : response) {
            JsonObject o = el.getAsJsonObject();
            VersionInfo v = new VersionInfo();
            v.source = "modrinth";
            v.versionId = str(o, "id");
            v.versionNumber = str(o, "version_number");
            v.name = str(o, "name");
            if (o.has("game_versions")) {
                for (JsonElement g : o.getAsJsonArray("game_versions")) v.gameVersions.add(g.getAsString());
            }
            if (o.has("loaders")) {
                for (JsonElement l : o.getAsJsonArray("loaders")) v.loaders.add(l.getAsString());
            }

            // Pick the primary file if one is flagged, otherwise fall back to the first file.
            JsonObject primaryFile = null;
            if (o.has("files")) {
                for (JsonElement fEl : o.getAsJsonArray("files")) {
                    JsonObject f = fEl.getAsJsonObject();
                    // The first file is held as the fallback, so files [A, B] pick A, while [A, B
                    // flagged primary] pick B and stop looking.
                    if (primaryFile == null) primaryFile = f;
                    if (f.has("primary") && f.get("primary").getAsBoolean()) {
                        primaryFile = f;
                        break;
                    }
                }
            }
            if (primaryFile != null) {
                v.fileUrl = str(primaryFile, "url");
                v.fileName = str(primaryFile, "filename");
                v.fileSize = primaryFile.has("size") ? primaryFile.get("size").getAsLong() : 0;
                if (primaryFile.has("hashes")) {
                    JsonObject hashes = primaryFile.getAsJsonObject("hashes");
                    v.sha1 = str(hashes, "sha1");
                    v.sha512 = str(hashes, "sha512");
                }
            }
            // Versions with no files, or whose chosen file has no url, are dropped, leaving only
            // entries that carry a fileUrl for downloadTo.
            if (v.fileUrl != null) {
                versions.add(v);
            }
        }
        return versions;
    }

    /**
     * Downloads the exact file for one version and saves it to the destination. Verifies the SHA-1 when
     * Modrinth provided one before moving the jar into place.
     */
    public void downloadTo(PluginSourceModels.VersionInfo version, Path destination) throws IOException {
        // Writing to a temp file first means a failed transfer or a checksum mismatch never leaves
        // a partial or wrong jar at the destination.
        Path temp = Files.createTempFile("fancypanel-install-", ".jar");
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(version.fileUrl).toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(30_000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (code != 200) throw new IOException("Modrinth returned HTTP " + code + " for the file download.");
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // Without a reported SHA-1 the file is installed unchecked; the SHA-512 value is not
            // consulted here.
            if (version.sha1 != null && !version.sha1.isBlank()) {
                String actual = sha1Hex(temp);
                // Case is ignored, so an upper-case hash from the API still matches the lower-case
                // digest from sha1Hex.
                if (!actual.equalsIgnoreCase(version.sha1)) {
                    throw new IOException("Downloaded file's checksum didn't match what Modrinth reported - refusing to install it.");
                }
            }
            Files.createDirectories(destination.getParent());
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temp file on every failure path; after a successful move the temp path
            // no longer exists, so this does nothing.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Streams the file through SHA-1 in 8 KB chunks, so the jar is never held fully in memory, and
     * returns a 40-character lower-case hex string.
     */
    private static String sha1Hex(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits: %02x pads small values and renders negative bytes
            // unsigned, so 0x0a gives "0a" and -1 gives "ff".
            for (byte b : digest.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-1 not available on this JVM", e);
        }
    }

    private static String str(JsonObject o, String key) {
        // A missing key or a JSON null gives null, so optional API fields never throw here;
        // numbers and booleans come back as their text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private JsonElement getJson(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        // Error replies are read from the error stream, which can be null; readAll turns that into
        // an empty body for the exception message.
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = readAll(stream);
        if (code >= 400) throw new IOException("Modrinth returned HTTP " + code + ": " + body);
        // Malformed JSON surfaces as Gson's unchecked parse exception, not as IOException.
        return JsonParser.parseString(body);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources block closes the caller's stream once it has been copied.
        try (in) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
