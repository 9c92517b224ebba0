/*
 * Tests HttpConnectionUtils against a local HttpServer. Its handlers echo the request, redirect
 * once, redirect to themselves forever, or answer 404. The echo and redirect handlers log what
 * they received in seen, so tests can check the method, path and X-Token header across redirects.
 * Further tests cover query and form encoding, sorted parameter maps, HTTPS connections chosen by
 * URL scheme, and IOUtils.toString with a given charset.
 */
package com.xm.common.utils;

import com.android.okhttp.OkHttpClient;
import com.android.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilsTest {
    private HttpServer server;
    private String base;
    /** Method, path and query, body and X-Token header of each request the server saw. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = IOUtils.toString(ex.getRequestBody(), "UTF-8");
            // The format is method, request URI, body, then the X-Token header, which is null if
            // absent.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " " + ex.getRequestHeaders().getFirst("X-Token"));
            // The reply is method, raw query (null when there is none) and body; this is why a
            // POST without a query reads "POST null ...".
            reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body);
        });
        server.createContext("/moved", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token"));
            ex.getResponseHeaders().add("Location", base + "/echo?from=moved");
            reply(ex, 302, "");
        });
        server.createContext("/loop", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.getResponseHeaders().add("Location", base + "/loop");
            reply(ex, 302, "");
        });
        server.createContext("/missing", ex -> reply(ex, 404, "no such page"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // HttpServer takes -1 as "no body"; 0 would mean a chunked body.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void getSendsEncodedParameters() throws Exception {
        // TreeMap gives key order n, q, so the query is predictable. The space becomes + and &
        // becomes %26. The trailing space in the expected string is the empty body.
        Map<String, Object> params = new TreeMap<>();
        params.put("q", "a b&c");
        params.put("n", 1);
        assertEquals("GET n=1&q=a+b%26c ", HttpConnectionUtils.get(base + "/echo", params));
        // An existing query in the URL is kept, and the parameters are appended after it with &.
        assertEquals("GET x=1&n=1&q=a+b%26c ", HttpConnectionUtils.get(base + "/echo?x=1", params));
    }

    @Test
    public void postSendsForm() throws Exception {
        Map<String, Object> params = new TreeMap<>();
        params.put("name", "张三");
        assertEquals("POST null name=%E5%BC%A0%E4%B8%89", HttpConnectionUtils.post(base + "/echo", params));
        // With key and value arrays, the pair whose value is null is dropped and the rest are sent
        // in key order a, b.
        assertEquals("POST null a=1&b=x+y",
                HttpConnectionUtils.post(base + "/echo", new String[]{"b", "a", "c"}, new Object[]{"x y", 1, null}));
    }

    @Test
    public void getUrlEncodesValuesAndKeepsNulls() {
        // LinkedHashMap keeps insertion order. A null value becomes an empty value instead of
        // being dropped. A null or empty map gives an empty string.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", null);
        params.put("c", "é");
        assertEquals("a=1&b=&c=%C3%A9", HttpConnectionUtils.getUrl(params, "UTF-8"));
        assertEquals("", HttpConnectionUtils.getUrl(null, "UTF-8"));
        assertEquals("", HttpConnectionUtils.getUrl(new TreeMap<String, Object>(), "UTF-8"));
    }

    @Test
    public void getParametersSortsSkipsNullsAndAddsSign() {
        // Keys are sorted and pairs with null values skipped. The four-argument form also adds the
        // given key with its value.
        String[] keys = {"b", "a", "c"};
        Object[] values = {2, "x y", null};
        assertEquals("{a=x y, b=2, sign=abc123}",
                HttpConnectionUtils.getParameters(keys, values, "sign", "abc123").toString());
        assertEquals("{a=x y, b=2}", HttpConnectionUtils.getParameters(keys, values).toString());
    }

    @Test
    public void redirectKeepsMethodAndHeaders() throws Exception {
        Map<String, String> headers = Collections.singletonMap("X-Token", "t1");
        // Both requests carry POST and the X-Token header, so the redirect to /echo is followed
        // with the method and headers kept.
        HttpURLConnection conn = HttpConnectionUtils.getConnection(HttpConnectionUtils.POST, base + "/moved", headers);
        assertEquals("POST from=moved ", HttpConnectionUtils.post(conn, null));
        assertEquals("POST /moved t1", seen.get(0));
        assertEquals("POST /echo?from=moved  t1", seen.get(1));

        // Android's own connection can't show its request headers once connected.
        HttpURLConnection android = new OkUrlFactory(new OkHttpClient()).open(new URL(base + "/moved"));
        android.setInstanceFollowRedirects(false);
        android.setRequestProperty("X-Token", "t2");
        assertEquals("GET from=moved ", HttpConnectionUtils.get(android));
        assertEquals("GET /echo?from=moved  t2", seen.get(3));
    }

    @Test
    public void tooManyRedirectsThrow() throws Exception {
        try {
            // /loop redirects to itself; the utility stops after a bounded number of requests and
            // throws a RuntimeException whose message contains the URL.
            HttpConnectionUtils.get(base + "/loop");
            fail("a redirect loop must throw");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/loop"));
        }
        // Four requests reached /loop before the throw.
        assertEquals(4, seen.size());
        // The count starts again for the next request.
        assertEquals("GET  ", HttpConnectionUtils.get(base + "/echo"));
    }

    @Test
    public void errorStatusThrowsWithBody() throws Exception {
        try {
            HttpConnectionUtils.get(base + "/missing");
            fail("a 404 must throw");
        } catch (RuntimeException e) {
            // The error response's body becomes the exception's message.
            assertEquals("no such page", e.getMessage());
        }
    }

    @Test
    public void httpsUrlGetsHttpsConnection() throws Exception {
        // Only the type of the returned connection is checked, so the unreachable port 1 does not
        // matter.
        assertTrue(HttpConnectionUtils.getConnection("GET", "https://127.0.0.1:1/", null) instanceof HttpsURLConnection);
        assertFalse(HttpConnectionUtils.getConnection("GET", base, null) instanceof HttpsURLConnection);
    }

    @Test
    public void ioUtilsReadsCharsetAndCloses() throws Exception {
        final boolean[] closed = {false};
        // close is overridden to record the call, and the bytes are GBK-encoded. toString must
        // decode them with that charset, drop the newline, and close the stream.
        ByteArrayInputStream in = new ByteArrayInputStream("中文\n行".getBytes("GBK")) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        assertEquals("中文行", IOUtils.toString(in, "GBK"));
        assertTrue(closed[0]);
    }
}
