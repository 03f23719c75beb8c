// Stand-in for the analytics server and for any server that the SDK core talks to: a small HTTP
// server on 127.0.0.1, on a port chosen at start, that keeps each request it receives and answers
// 200 with an empty body unless a test's own call sets another reply.
package com.android.hotheadgames.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class LocalServer implements AutoCloseable
{
    public static final class Request
    {
        public final String method;
        public final String path;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, Headers headers, byte[] body)
        {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    private volatile int mStatus = 200;
    private volatile byte[] mBody = new byte[0];
    private volatile String[] mHeaders = new String[0];

    public LocalServer() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Sets the reply to every later request; headers come as name, value, name, value... */
    public void reply(int status, byte[] body, String... headers)
    {
        mStatus = status;
        mBody = body;
        mHeaders = headers;
    }

    /** Sets the reply to every later request: body sent gzip-encoded, as Content-Encoding says. */
    public void replyGzipped(int status, byte[] body) throws IOException
    {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed))
        {
            gzip.write(body);
        }
        reply(status, packed.toByteArray(), "Content-Encoding", "gzip");
    }

    /** A URL on 127.0.0.1 whose port nothing listens on. */
    public static String closedPortUrl() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body));
        String[] headers = mHeaders;
        for (int i = 0; i + 1 < headers.length; i += 2)
        {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] reply = mBody;
        exchange.sendResponseHeaders(mStatus, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }
}
