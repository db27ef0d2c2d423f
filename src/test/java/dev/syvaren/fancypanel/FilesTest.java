package dev.syvaren.fancypanel;

import static dev.syvaren.fancypanel.TestServer.get;
import static dev.syvaren.fancypanel.TestServer.login;
import static dev.syvaren.fancypanel.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.syvaren.fancypanel.web.FileManagerService;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 13: the file manager, and the rule that no path leaves the server root. */
class FilesTest {

    private static final Path DIR = TestServer.ROOT.resolve("files-test");

    @Test
    void fileManagerJobs() throws Exception {
        TestServer.delete(DIR);
        String owner = TestServer.owner();
        assertEquals(200, post("/api/files/mkdir", owner, "{\"path\":\"files-test/docs\"}").status());
        assertEquals(200, post("/api/files/write", owner, "{\"path\":\"files-test/docs/note.txt\",\"content\":\"héllo\"}").status());
        assertEquals("héllo", get("/api/files/read?path=files-test%2Fdocs%2Fnote.txt", owner).json().getAsJsonObject().get("content").getAsString());
        String listing = get("/api/files/list?path=files-test/docs", owner).body();
        assertEquals("[{\"name\":\"note.txt\",\"path\":\"files-test/docs/note.txt\",\"directory\":false,\"size\":6}]", listing);

        TestServer.Reply download = get("/api/files/download?path=files-test/docs/note.txt", owner);
        assertEquals("héllo", download.body());
        assertEquals("attachment; filename=\"note.txt\"", download.raw().headers().firstValue("Content-Disposition").orElse(""));

        TestServer.Reply renamed = post("/api/files/rename", owner, "{\"path\":\"files-test/docs/note.txt\",\"newName\":\"readme.txt\"}");
        assertEquals("files-test/docs/readme.txt", renamed.json().getAsJsonObject().get("path").getAsString());
        assertTrue(Files.exists(DIR.resolve("docs/readme.txt")));

        // Upload: every byte value survives the multipart round trip.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--XyZ\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\nfiles-test\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(binary);
        body.writeBytes("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        TestServer.Reply upload = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.BASE + "/api/files/upload"))
                .header("Cookie", owner).header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        assertEquals(200, upload.status(), upload.body());
        assertArrayEquals(binary, Files.readAllBytes(DIR.resolve("data.bin")));

        // Download from a URL, served by a small HTTP server of the test's own.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/pack.zip", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("PK\u0003\u0004".getBytes(StandardCharsets.ISO_8859_1));
            exchange.close();
        });
        origin.start();
        try {
            String url = "http://127.0.0.1:" + origin.getAddress().getPort();
            assertEquals(200, post("/api/files/download-url", owner, "{\"url\":\"" + url + "/pack.zip\",\"path\":\"files-test\",\"filename\":\"pack.zip\"}").status());
            assertEquals(4, Files.size(DIR.resolve("pack.zip")));
            assertEquals(502, post("/api/files/download-url", owner, "{\"url\":\"" + url + "/missing\",\"path\":\"files-test\",\"filename\":\"x\"}").status());
        } finally {
            origin.stop(0);
        }

        assertEquals(200, post("/api/files/delete", owner, "{\"path\":\"files-test\"}").status());
        assertFalse(Files.exists(DIR));
    }

    @Test
    void pathsOutsideTheRootAreRefused() throws Exception {
        String regular = login("rita", "REGULAR");
        assertEquals(400, get("/api/files/list?path=..", regular).status());
        assertEquals(400, get("/api/files/read?path=plugins/../../pom.xml", regular).status());
        assertEquals(400, post("/api/files/write", TestServer.owner(), "{\"path\":\"/tmp/escape.txt\",\"content\":\"x\"}").status());

        FileManagerService files = new FileManagerService(TestServer.ROOT);
        assertEquals(TestServer.ROOT.resolve("world"), files.resolve("plugins/../world"));
        assertThrows(SecurityException.class, () -> files.rename("world", "../world2"));
        assertThrows(SecurityException.class, () -> files.delete("."));
    }
}
