/*
 * Starts a JDK HTTP server on a free loopback port. For each request it records the method, raw
 * query, headers and body in public fields, then passes the exchange to the test's handler. Only
 * the latest request is kept, apart from the running count in requests.
 */
package com.huawei.tep.test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * A JDK HTTP server on 127.0.0.1 for the tests. It records the last request, with its body
 * un-gzipped when sent with Content-Encoding: gzip, and answers through the test's handler.
 */
public class LocalServer {

    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    public final AtomicInteger requests = new AtomicInteger();

    public volatile String method;

    public volatile String rawQuery;

    public volatile Headers headers;

    public volatile byte[] body;

    private final HttpServer mServer;

    public LocalServer(final Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                requests.incrementAndGet();
                method = exchange.getRequestMethod();
                rawQuery = exchange.getRequestURI().getRawQuery();
                headers = exchange.getRequestHeaders();
                InputStream in = exchange.getRequestBody();
                // Gzipped request bodies are inflated before recording, so tests compare against
                // the uncompressed payload.
                if ("gzip".equals(headers.getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                // The body is read before the handler runs, so the handler never has to drain it.
                body = in.readAllBytes();
                handler.handle(exchange);
            } finally {
                // Closing in finally ends the exchange even if the handler throws.
                exchange.close();
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of zero stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    public static void respond(HttpExchange exchange, int code, byte[] data) throws IOException {
        // A length of -1 tells the JDK server that there is no body; 0 would mean a chunked reply
        // of unknown length.
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
