package com.peldatec.util;

import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Sends files (e.g. zipped logs or a database backup) to the maker's support upload service
 * ({@link URLConst#FB_UPLOAD}).
 */
public final class UploadUtil {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 300000;

    private UploadUtil() {
    }

    /**
     * Posts the file as a multipart form with the fields "name" and "reason" and the file part
     * "file".
     *
     * @param file   the file to send
     * @param name   the name the upload is filed under, e.g. "logs-" plus the version
     * @param reason the user's description of why the file is sent
     * @throws ExceptionMainFree when the service cannot be reached or refuses the upload
     */
    public static void uploadToFishbowl(File file, String name, String reason) {
        String url = URLConst.FB_UPLOAD.getUrl();
        String boundary = "----upload" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(64 * 1024);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                writeField(out, boundary, "name", name);
                writeField(out, boundary, "reason", reason);
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n");
                Files.copy(file.toPath(), out);
                write(out, "\r\n--" + boundary + "--\r\n");
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new ExceptionMainFree("The upload service refused the file (HTTP status " + status + ").");
            }
        }
        catch (IOException e) {
            FBLogger.error("Unable to upload " + file.getName() + " to " + url + ": " + e.getMessage(), e);
            throw new ExceptionMainFree("Unable to upload the file: " + e.getMessage(), e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writeField(OutputStream out, String boundary, String field, String value) throws IOException {
        write(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
