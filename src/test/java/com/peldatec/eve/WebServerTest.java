/*
 * Tests the engine's embedded web server over plain HTTP, and over HTTPS in a separate JVM. The
 * first test writes files into the webapp folder two levels above the working directory. It
 * fetches them and an unknown path, calls the API with a wrong method, then polls the request logs
 * for the line of one fetch. The second test makes a PKCS12 keystore with keytool and starts
 * SecureServer as a child process, reading the port from the child's output. It then checks that a
 * client trusting that keystore gets an answer over TLS while plain HTTP on the same port fails.
 */
package com.peldatec.eve;

import com.peldatec.security.Encryptor;
import com.peldatec.util.ServerProperties;
import com.dortevia.util.PropertyConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The embedded web server that the engine starts on the web port of the settings: the web app's
 * static files, the Spring API under /api, JSON errors, the request log, and HTTPS when a keystore
 * is set.
 */
class WebServerTest {

    /**
     * One client shared by both tests. It has no custom trust, so it is used only for plain HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HttpResponse<String> get(String path) throws Exception {
        // The port is read from the settings on every call, so requests follow whatever port the
        // running engine was started on.
        int port = ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT);
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheWebAppTheApiAndJsonErrorsAndLogsEachRequest() throws Exception {
        assertTrue(EngineFixture.get().getEngine().isWebServerStarted());
        // Resolved against the working directory. createDirectories does nothing when the folder
        // already exists.
        Path webapp = Path.of("../../webapp");
        Files.createDirectories(webapp);
        // The nanoTime in the page text means an index.html left over from an earlier run cannot
        // satisfy the assertions.
        String page = "<html>web app " + System.nanoTime() + "</html>";
        String styleName = "style" + System.nanoTime() + ".css";
        Files.writeString(webapp.resolve("index.html"), page);
        Files.writeString(webapp.resolve(styleName), "body {}");
        try {
            assertEquals(page, get("/").body());
            HttpResponse<String> style = get("/" + styleName);
            assertEquals(200, style.statusCode());
            assertEquals("body {}", style.body());
            // An unknown page answers with the web app's own page.
            HttpResponse<String> unknown = get("/no/such/page");
            // The fallback page comes back with status 404, not 200, so clients can still tell the
            // path was unknown.
            assertEquals(404, unknown.statusCode());
            assertEquals(page, unknown.body());
        } finally {
            Files.delete(webapp.resolve("index.html"));
            Files.delete(webapp.resolve(styleName));
        }

        // A GET to /api/login must give 405, so that endpoint takes another method (the HTTPS test
        // POSTs to it). The error must come back as JSON with code and message fields.
        HttpResponse<String> wrongMethod = get("/api/login");
        assertEquals(405, wrongMethod.statusCode());
        assertTrue(wrongMethod.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(wrongMethod.body().startsWith("{\"code\":405,\"message\":"), wrongMethod.body());

        // The expected log text is method, path, protocol, a closing quote and the status, e.g.
        // GET /style42.css HTTP/1.1" 200.
        String logged = "GET /" + styleName + " HTTP/1.1\" 200";
        boolean found = false;
        // Up to 50 tries, 100 ms apart (about 5 seconds), because the log line may be written
        // after the response has reached the client.
        for (int i = 0; i < 50 && !found; i++) {
            try (Stream<Path> logs = Files.list(Path.of("../../logs"))) {
                found = logs.filter(log -> log.toString().endsWith(".request.log"))
                        .anyMatch(log -> readQuietly(log).contains(logged));
            }
            if (!found) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
        assertTrue(found, "no request log line " + logged);
    }

    private static String readQuietly(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException e) {
            // A log that cannot be read at this moment counts as not holding the line, and the
            // next try reads it again.
            return "";
        }
    }

    /**
     * With a keystore in the settings the web port speaks HTTPS only. The engine starts its web
     * server once, so a second engine with its own database runs in a child process
     * ({@link SecureServer}) on a self-signed keystore made here.
     */
    @Test
    void keystoreInTheSettingsTurnsTheWebPortIntoHttps() throws Exception {
        Path dir = Files.createTempDirectory("eve-https");
        // The child runs in server/bin under the temp folder, so ../../ from its working directory
        // is the temp folder itself.
        Path bin = Files.createDirectories(dir.resolve("server/bin"));
        Path keystore = dir.resolve("web.p12");
        String password = "secret-" + System.nanoTime();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        // keytool's merged output is read to the end before waitFor, so the tool cannot block on a
        // full pipe.
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());

        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), SecureServer.class.getName(), keystore.toString(), password)
                .directory(bin.toFile()).redirectErrorStream(true).start();
        try {
            // Blocks until the child prints its port line, and throws if the child ends first.
            int port = readPort(server.getInputStream());

            // The self-signed keystore is loaded again as the trust store, so its certificate is
            // the only one this client accepts.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore.toFile())) {
                trusted.load(in, password.toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // There are no key managers, so the client presents no certificate of its own.
            ssl.init(null, trust.getTrustManagers(), null);
            HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();
            String login = "{\"appName\":\"Secure app\",\"appDescription\":\"d\",\"appId\":\"k\",\"username\":\"admin\",\"password\":\"admin\"}";
            HttpResponse<String> reply = https.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/api/login"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, reply.statusCode());
            // A 200 with the API's JSON body shows that the request passed TLS and reached the
            // API.
            assertTrue(reply.body().contains("\"statusCode\":1105"), reply.body());

            // The same POST over plain http to that port must fail at the transport level, which
            // shows the port speaks HTTPS only.
            assertThrows(IOException.class, () -> HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/login"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                    HttpResponse.BodyHandlers.ofString()));
        } finally {
            // Closing the child's input ends its read loop and it exits. destroy is used only if
            // the child has not ended within 60 seconds.
            server.getOutputStream().close();
            if (!server.waitFor(60, TimeUnit.SECONDS)) {
                server.destroy();
            }
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse path order deletes each file before the folder that holds it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Joins java.class.path with the URLs of the test's class loader when that loader is a
     * URLClassLoader, so the child JVM can load the same classes even when the runner added
     * entries outside the system property.
     */
    private static String classPath() {
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (WebServerTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) WebServerTest.class.getClassLoader()).getURLs()) {
                path.append(File.pathSeparator).append(url.getPath());
            }
        }
        return path.toString();
    }

    private static int readPort(InputStream output) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(output, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(SecureServer.PORT)) {
                // Takes the number after the prefix, e.g. "SECURE WEB PORT 8443" gives 8443.
                int port = Integer.parseInt(line.substring(SecureServer.PORT.length()));
                // the rest of the output is not needed, but must be read so the child never blocks
                Thread drain = new Thread(() -> {
                    try {
                        reader.transferTo(Writer.nullWriter());
                    } catch (IOException ignored) {
                        // the child has ended
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return port;
            }
        }
        // Reached only when the output stream ends without a port line, which means the child
        // process has exited.
        throw new IllegalStateException("the secure server ended before it started");
    }

    /**
     * The child process of the HTTPS test: the engine started behind the licence with the
     * keystore and its password (stored encrypted, as the settings keep it) in the settings. It
     * prints the web port and runs until its input is closed.
     */
    public static final class SecureServer {
        /**
         * The same prefix is printed by the child and parsed by readPort.
         */
        static final String PORT = "SECURE WEB PORT ";

        public static void main(String[] args) throws IOException {
            ServerProperties.setProperty(PropertyConst.WEB_CERTIFICATE_PATH, args[0]);
            ServerProperties.setProperty(PropertyConst.WEB_CERTIFICATE_PASSWORD, Encryptor.getInstance().encrypt(args[1]));
            // The certificate settings are set before EngineFixture.get(), so the engine started
            // there already sees the keystore.
            EngineFixture.get();
            System.out.println(PORT + ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT));
            // The flush makes the port line reach the parent at once instead of waiting in a
            // buffer.
            System.out.flush();
            while (System.in.read() >= 0) {
                // runs until the test closes the input
            }
            // System.exit ends the JVM even though engine threads may still be running.
            System.exit(0);
        }
    }
}
