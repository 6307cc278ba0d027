/*
 * Runs a JDK HttpServer on a free loopback port and, while it is open, points the server's
 * BASE_URL_KEY setting at it; close puts the previous value back. Tests register answers by path
 * prefix with answer, the server thread records each request and replies from the longest matching
 * prefix, and sent reads back what arrived. The answer map and request list are concurrent because
 * the handler runs on the HTTP server's threads while the test thread registers answers and reads
 * requests.
 */
package com.peldatec.eve.modules;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * An outside web service (USPS, Avalara) on this machine for one test: the server's address
 * setting ({@link URLConst#BASE_URL_KEY}) points at it while it runs. It keeps every request and
 * answers each from what the test set for the start of its path, worked out from the request.
 */
final class ServiceStandIn implements AutoCloseable {

    /** A request as the service received it. */
    record Request(String method, String path, String query, String authorization, String body) {
    }

    /** An answer: HTTP status and JSON body. */
    record Answer(int status, String body) {
    }

    private final HttpServer server;
    private final String previousBaseUrl;
    private final Map<String, Function<Request, Answer>> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    ServiceStandIn() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The old value is saved so that close can restore it; the new URL is built only after
        // start, once getAddress reports the port actually bound.
        previousBaseUrl = ServerProperties.getProperty(URLConst.BASE_URL_KEY);
        ServerProperties.setProperty(URLConst.BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Answers requests whose path starts with the given one (the longest start wins). */
    ServiceStandIn answer(String path, Function<Request, Answer> answer) {
        answers.put(path, answer);
        return this;
    }

    /** The requests sent to paths that start with the given one, oldest first. */
    List<Request> sent(String path) {
        // Streaming a synchronized list requires holding the list's own lock; add in handle takes
        // the same lock, so the snapshot never sees a request half added.
        synchronized (requests) {
            return requests.stream().filter(request -> request.path().startsWith(path)).toList();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        String matched = null;
        for (String path : answers.keySet()) {
            // The longest prefix wins whatever order the map iterates in: with answers for /a and
            // /a/b, a request to /a/b/c is answered by /a/b.
            if (request.path().startsWith(path) && (matched == null || path.length() > matched.length())) {
                matched = path;
            }
        }
        // A path with no answer gets status 404 and the body {}, and it is still recorded above.
        Answer answer = matched == null ? new Answer(404, "{}") : answers.get(matched).apply(request);
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The byte length is sent before the body, so the response has a fixed length; closing the
        // stream afterwards completes the exchange.
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // stop(0) closes the server at once without waiting for exchanges in progress, and the
        // address setting is restored afterwards.
        server.stop(0);
        if (previousBaseUrl == null) {
            ServerProperties.removeProperty(URLConst.BASE_URL_KEY);
        } else {
            ServerProperties.setProperty(URLConst.BASE_URL_KEY, previousBaseUrl);
        }
    }
}
