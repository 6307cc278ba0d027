/*
 * An HTTP server on the loopback address that a test opens to take a payment processor's place.
 * The constructor starts it on a free port and points the base-URL setting at it. answer and
 * header set what it replies, handle records each request and picks the reply, and requests and
 * last let the test read what was sent. A new answer for the same method and path replaces the old
 * one, so replies can change between calls. close must be called after each test to stop the
 * server and put the earlier setting back.
 */
package com.peldatec.eve.modules.logic.payment;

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

/**
 * A payment processor's service on this machine for one test: the server's address setting
 * ({@link URLConst#BASE_URL_KEY}) points at it while it runs. It keeps every request it is sent and
 * answers each with what the test set for its method and path (the longest matching path start,
 * and the query part of what was set, after "?", within the request's query); a request nothing
 * was set for gets 404.
 */
public final class ProcessorStandIn implements AutoCloseable {

    /** A request as the processor received it. */
    public record Request(String method, String path, String query, String authorization, String body) {
    }

    private record Answer(int status, String contentType, String body) {
    }

    private final HttpServer server;
    private final String previousBaseUrl;
    /**
     * Keyed by method, a space and the path, with any "?query" kept in the key; it is concurrent
     * because the server's thread reads it while the test thread may be writing.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    /**
     * Kept in arrival order, so last can walk it from the end.
     */
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public ProcessorStandIn() throws IOException {
        // Port 0 lets the system choose a free port, so servers opened side by side don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context for "/" sends every path to handle, which does all the matching itself.
        server.createContext("/", this::handle);
        server.start();
        // Read before it is overwritten so close can restore it, or remove it when there was none.
        previousBaseUrl = ServerProperties.getProperty(URLConst.BASE_URL_KEY);
        ServerProperties.setProperty(URLConst.BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Answers requests of the method (GET, POST ...) whose path starts with the given one, e.g.
     * "/ext/stax/charge", or "/ext/pinch/api/payments/processed?page=2" for the requests of that
     * path whose query holds "page=2".
     */
    public ProcessorStandIn answer(String method, String path, int status, String body) {
        // The content type follows the body's first character: "<?xml ..." is sent as text/xml,
        // while a JSON object or an empty body is sent as application/json.
        answers.put(method + " " + path, new Answer(status, body.startsWith("<") ? "text/xml" : "application/json", body));
        return this;
    }

    /** Sends the header with every answer, as some processors do (e.g. a transaction id). */
    ProcessorStandIn header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public List<Request> requests() {
        synchronized (requests) {
            // Copied under the list's lock so the caller can iterate while the server keeps
            // adding.
            return new ArrayList<>(requests);
        }
    }

    /** The last request sent to a path that starts with the given one. */
    public Request last(String path) {
        List<Request> sent = requests();
        // Searched from the newest, so a path sent to twice gives its latest request.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).path().startsWith(path)) {
                return sent.get(i);
            }
        }
        // Lists everything that was sent, so a failing test shows where the request went instead.
        throw new AssertionError("Nothing was sent to " + path + "; sent: " + sent);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Recorded before matching, so requests answered with 404 are kept too.
        requests.add(new Request(method, path, query,
                exchange.getRequestHeaders().getFirst("Authorization"), body));
        Answer answer = null;
        int matched = -1;
        for (Map.Entry<String, Answer> entry : answers.entrySet()) {
            String key = entry.getKey();
            int mark = key.indexOf('?');
            // Example: with keys "GET /p" and "GET /p?page=2", a GET of /p with query "page=2"
            // matches both and the longer key wins. With query "page=3" only "GET /p" matches, and
            // a null query never matches a key with "?".
            boolean matches = mark < 0 ? (method + " " + path).startsWith(key)
                    : (method + " " + path).startsWith(key.substring(0, mark)) && query != null && query.contains(key.substring(mark + 1));
            if (matches && key.length() > matched) {
                answer = entry.getValue();
                matched = key.length();
            }
        }
        if (answer == null) {
            answer = new Answer(404, "text/plain", "No answer is set for " + method + " " + path);
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        // Set after the content type, so a test header of the same name replaces it.
        headers.forEach(exchange.getResponseHeaders()::set);
        // A length of -1 tells HttpExchange there is no body, so an empty answer, such as a 502
        // with "", is sent without one.
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
        if (previousBaseUrl == null) {
            ServerProperties.removeProperty(URLConst.BASE_URL_KEY);
        } else {
            ServerProperties.setProperty(URLConst.BASE_URL_KEY, previousBaseUrl);
        }
    }
}
