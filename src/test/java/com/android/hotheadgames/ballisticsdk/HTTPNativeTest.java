/*
 * Tests HTTPNative.issueRequest against a LocalServer, checking both what the server received and
 * what ShadowHTTPNative collected from the callbacks for each handle. Each test sets the server's
 * reply first, then issues through issue(), which takes a fresh handle and waits for the request
 * to end. The cases cover headers, raw and multipart bodies, gzip and error replies, redirects,
 * unreachable and malformed URLs, and a request cancelled by the core.
 */
package com.android.hotheadgames.ballisticsdk;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.hotheadgames.stubs.LocalServer;
import com.android.hotheadgames.stubs.ShadowHTTPNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HTTPNativeTest
{
    /**
     * Empty arrays for the three optional arguments: no file offsets, no file names, no extra
     * headers.
     */
    private static final Integer[] NO_FILES = new Integer[0];
    private static final String[] NO_NAMES = new String[0];
    private static final String[] NO_HEADERS = new String[0];
    /**
     * Each request takes the next handle; ShadowHTTPNative keeps its records keyed by handle and
     * never removes them, so a reused handle would mix two requests' results.
     */
    private static long sNextHandle = 1;
    private LocalServer server;

    @Before
    public void setUp() throws Exception
    {
        // A new server on a fresh port for each test, so one test's reply settings and kept
        // requests never reach another.
        server = new LocalServer();
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /** Issues a request as the SDK core does and waits for it to end. */
    private static ShadowHTTPNative.Request issue(String url, String uri, String method, byte[] body, Integer[] boundaries, String[] names, String[] headers) throws Exception
    {
        long handle = sNextHandle++;
        ShadowHTTPNative.Request r = ShadowHTTPNative.request(handle);
        HTTPNative.issueRequest(handle, url, uri, method, body, boundaries, names, headers);
        // Fails the test if neither a completion nor a refused onData arrives within 10 s.
        assertTrue(r.await());
        return r;
    }

    @Test
    public void getSendsHeadersAndReportsReplyToTheCore() throws Exception
    {
        server.reply(200, "hello core".getBytes(UTF_8), "X-Reply", "yes");
        // The entry with no colon checks that a malformed header line does not stop the request;
        // only X-Token is checked on the server.
        ShadowHTTPNative.Request r = issue(server.url(), "items/7", "GET", new byte[0], NO_FILES, NO_NAMES, new String[] { "X-Token: abc", "no colon" });

        LocalServer.Request seen = server.requests.get(0);
        // The uri "items/7" arrives as path "/items/7", so issueRequest joins url and uri with a
        // slash.
        assertEquals("GET /items/7 abc", seen.method + " " + seen.path + " " + seen.headers.getFirst("X-Token"));
        // Reply headers come back as "Name: value" lines; the comparison ignores case because the
        // name's case may change in transit.
        assertTrue(r.headers.toString(), r.headers.stream().anyMatch("X-Reply: yes"::equalsIgnoreCase));
        assertEquals("hello core", r.body.toString(UTF_8));
        // error is a Boolean: null would mean onComplete never ran, so FALSE proves a completion
        // without a transport error.
        assertEquals(Boolean.FALSE, r.error);
        assertEquals(200, r.code);
    }

    @Test
    public void postAndPutSendTheirBodies() throws Exception
    {
        // Bytes 0, 0xff and CRLF check that the body is passed unchanged; ISO_8859_1 maps each
        // byte to one char, so the string comparison is byte for byte.
        byte[] raw = { 0, 1, 2, (byte) 0xff, '\r', '\n' };
        issue(server.url(), "raw", "POST", raw, NO_FILES, NO_NAMES, NO_HEADERS);
        ShadowHTTPNative.Request put = issue(server.url(), "blob", "PUT", "put body".getBytes(UTF_8), NO_FILES, NO_NAMES, NO_HEADERS);

        assertEquals("POST", server.requests.get(0).method);
        assertEquals(new String(raw, ISO_8859_1), new String(server.requests.get(0).body, ISO_8859_1));
        assertEquals("PUT", server.requests.get(1).method);
        assertEquals("put body", new String(server.requests.get(1).body, UTF_8));
        assertEquals(Boolean.FALSE, put.error);
        assertEquals(200, put.code);
    }

    @Test
    public void filesArriveAsExactMultipartParts() throws Exception
    {
        byte[] files = "first file\r\nsecond\r\n".getBytes(ISO_8859_1);
        // The offsets are where each file starts in the buffer: "first file\r\n" is 12 bytes, so
        // a.txt is bytes 0 to 11 and b.bin runs from 12 to the end.
        issue(server.url(), "upload", "POST", files, new Integer[] { 0, 12 }, new String[] { "a.txt", "b.bin" }, NO_HEADERS);

        LocalServer.Request seen = server.requests.get(0);
        String boundary = seen.headers.getFirst("Content-Type").split("boundary=")[1];
        // Prefixing CRLF lets the first delimiter match the same "\r\n--boundary" pattern as the
        // others, so the split gives an empty preamble, two parts and the closing "--\r\n": four
        // pieces.
        String[] parts = ("\r\n" + new String(seen.body, ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary));
        assertEquals(4, parts.length);
        assertEquals("--\r\n", parts[3]);
        String[] names = { "a.txt", "b.bin" };
        String[] data = { "first file\r\n", "second\r\n" };
        for (int i = 0; i < 2; i++)
        {
            // Splits each part's headers from its data at the first blank line; limit 2 keeps the
            // CRLFs inside the file data.
            String[] part = parts[i + 1].split("\r\n\r\n", 2);
            assertTrue(part[0], part[0].contains("name=\"file\";filename=\"" + names[i] + "\""));
            assertEquals(data[i], part[1]);
        }
    }

    @Test
    public void gzipRepliesAreDecodedAndErrorRepliesKeepTheirCode() throws Exception
    {
        // The server sends gzip with Content-Encoding set; the test expects the core to receive
        // the unpacked text.
        server.replyGzipped(200, "unpacked".getBytes(UTF_8));
        assertEquals("unpacked", issue(server.url(), "z", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS).body.toString(UTF_8));

        server.reply(404, "no such item".getBytes(UTF_8));
        ShadowHTTPNative.Request missing = issue(server.url(), "gone", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS);
        assertEquals("no such item", missing.body.toString(UTF_8));
        // A 404 is a normal reply, not a transport error: error stays FALSE and the code and body
        // come through.
        assertEquals(Boolean.FALSE, missing.error);
        assertEquals(404, missing.code);
    }

    @Test
    public void aRedirectedGetReportsTheFinalReply() throws Exception
    {
        // The connection then follows no redirect itself, as between http and https.
        HttpURLConnection.setFollowRedirects(false);
        try (LocalServer target = new LocalServer())
        {
            target.reply(200, "moved here".getBytes(UTF_8));
            // The 302 points at the second server; the test expects the core to see only the final
            // 200 and its body.
            server.reply(302, new byte[0], "Location", target.url() + "/new");
            ShadowHTTPNative.Request r = issue(server.url(), "old", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS);
            assertEquals("moved here", r.body.toString(UTF_8));
            assertEquals(200, r.code);
        }
        finally
        {
            // The follow-redirects flag is a JVM-wide default, so it is restored in finally for
            // the tests that follow.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void unreachableAndMalformedUrlsReportTheirResults() throws Exception
    {
        // closedPortUrl frees its port before returning, so the connection is refused and the
        // completion reports error TRUE.
        assertEquals(Boolean.TRUE, issue(LocalServer.closedPortUrl(), "x", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS).error);

        // A URL with no scheme is expected to complete with error FALSE and code 0, unlike the
        // refused connection above.
        ShadowHTTPNative.Request malformed = issue("no scheme", "x", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS);
        assertEquals(Boolean.FALSE, malformed.error);
        assertEquals(0, malformed.code);
    }

    @Test
    public void aRequestTheCoreCancelsDoesNotComplete() throws Exception
    {
        server.reply(200, "unwanted".getBytes(UTF_8));
        long handle = sNextHandle++;
        // Marked cancelled before the request starts, so the first onData is refused and ends the
        // wait without a completion.
        ShadowHTTPNative.cancel(handle);
        ShadowHTTPNative.Request r = ShadowHTTPNative.request(handle);
        HTTPNative.issueRequest(handle, server.url(), "x", "GET", new byte[0], NO_FILES, NO_NAMES, NO_HEADERS);
        assertTrue(r.await());
        // Joining the thread that reported last makes sure any onComplete it would still send has
        // run before error is checked.
        r.reporter.join();
        assertNull(r.error);
        assertEquals(0, r.body.size());
    }
}
