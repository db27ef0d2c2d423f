/*
 * Fetches the panel's pages without a session cookie. The index must come back as text/html, the
 * file editor must load, and an unknown path must give 404. Repeating the index request with its
 * ETag in If-None-Match must give 304.
 */
package dev.syvaren.fancypanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

/** Job 26: the panel's pages. */
class StaticPagesTest {

    @Test
    void pagesNotFoundAndEtag() throws Exception {
        // Makes sure the panel is up, since this class may run before any test that logs in.
        TestServer.ready();
        TestServer.Reply index = TestServer.get("/", null);
        assertEquals(200, index.status());
        assertEquals("text/html", index.raw().headers().firstValue("Content-Type").orElse(""));
        assertTrue(index.body().contains("/api/login"));
        TestServer.Reply editor = TestServer.get("/editor/files?path=server.properties", null);
        assertTrue(editor.status() == 200 && editor.body().contains("/api/files/write"));
        assertEquals(404, TestServer.get("/no/such/page", null).status());

        String etag = index.raw().headers().firstValue("ETag").orElseThrow();
        // Uses send directly, because call offers no way to add the If-None-Match header.
        TestServer.Reply again = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.BASE + "/")).header("If-None-Match", etag));
        assertEquals(304, again.status());
    }
}
