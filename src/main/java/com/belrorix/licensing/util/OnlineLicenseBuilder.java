package com.belrorix.licensing.util;

import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Obtains a license for a product key from the online licensing server: one POST of
 * {"key":"...","fingerprint":"..."} as JSON, answered with the license JSON on success. Any other
 * outcome is an OnlineValidationException.
 */
public class OnlineLicenseBuilder {
    private static final String SERVER_URL_PROPERTY = "snap.licensing.server.url";
    private static final String DEFAULT_SERVER_URL = "https://licensing.example/";
    private static final String CLIENT_PORTAL_URL_PROPERTY = "snap.clientportal.url";
    private static final String DEFAULT_CLIENT_PORTAL_URL = "https://updates.example/";
    private static final int DEFAULT_TIMEOUT_SECONDS = 5;

    private final Gson gson = new Gson();
    private final String serverUrl;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    /**
     * Uses the server named by the system property snap.licensing.server.url, with 5 second
     * timeouts.
     */
    public OnlineLicenseBuilder() {
        this.serverUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        this.connectTimeoutMillis = DEFAULT_TIMEOUT_SECONDS * 1000;
        this.readTimeoutMillis = DEFAULT_TIMEOUT_SECONDS * 1000;
    }

    /**
     * @param servletURL the licensing servlet to ask.
     * @param connectTimeoutSeconds connect timeout in seconds.
     * @param readTimeoutSeconds read timeout in seconds.
     * @throws OnlineValidationException if the URL is not valid.
     */
    public OnlineLicenseBuilder(String servletURL, int connectTimeoutSeconds, int readTimeoutSeconds)
            throws OnlineValidationException {
        try {
            new URL(servletURL);
        } catch (MalformedURLException ex) {
            throw new OnlineValidationException("Invalid licensing server URL: " + servletURL, ex);
        }
        this.serverUrl = servletURL;
        this.connectTimeoutMillis = connectTimeoutSeconds * 1000;
        this.readTimeoutMillis = readTimeoutSeconds * 1000;
    }

    /**
     * Obtains the license for this machine.
     *
     * @param key the product key.
     * @param cacheFile unused; the caller keeps its own cache.
     */
    public License build(String key, Path cacheFile) throws OnlineValidationException {
        Optional<String> fingerprint = Fingerprinter.getMachineFingerprint();
        if (!fingerprint.isPresent()) {
            throw new OnlineValidationException("Unable to identify this machine.");
        }
        return build(key, fingerprint.get(), cacheFile);
    }

    /**
     * Obtains the license for the given machine.
     *
     * @param key the product key.
     * @param fingerprint the machine fingerprint sent with the key.
     * @param cacheFile unused; the caller keeps its own cache.
     */
    public License build(String key, String fingerprint, Path cacheFile) throws OnlineValidationException {
        return requestLicense(key, fingerprint);
    }

    /**
     * Obtains the license for the given machine from the servlet given to the constructor.
     */
    public License buildForServlet(String key, String fingerprint) throws OnlineValidationException {
        return requestLicense(key, fingerprint);
    }

    /**
     * Downloads a client portal file, such as ClientPortal/APP_Versions.xml or an installer it
     * names, from the host named by the system property snap.clientportal.url.
     *
     * @param resourcePath the path below the client portal base URL.
     * @param proxy the proxy to use, or null for a direct connection.
     * @param out the file to write; an existing file is replaced.
     * @throws IOException on a network error or a reply other than 2xx.
     */
    public static void writeClientPortalFileResource(String resourcePath, Proxy proxy, File out) throws IOException {
        String base = System.getProperty(CLIENT_PORTAL_URL_PROPERTY, DEFAULT_CLIENT_PORTAL_URL);
        URL url = new URL(stripTrailingSlash(base) + "/" + stripLeadingSlash(resourcePath));
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        try {
            connection.setConnectTimeout(DEFAULT_TIMEOUT_SECONDS * 1000);
            connection.setReadTimeout(DEFAULT_TIMEOUT_SECONDS * 1000);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }

    private License requestLicense(String key, String fingerprint) throws OnlineValidationException {
        JsonObject request = new JsonObject();
        request.addProperty("key", key);
        request.addProperty("fingerprint", fingerprint);

        final int status;
        final String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : readAll(in);
        } catch (IOException | RuntimeException ex) {
            throw new OnlineValidationException("Unable to reach the licensing server at " + serverUrl + ".", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (status < 200 || status > 299) {
            throw new OnlineValidationException(readRefusalMessage(body, status));
        }

        final License license;
        try {
            license = gson.fromJson(body, License.class);
        } catch (JsonParseException ex) {
            throw new OnlineValidationException("The licensing server sent an unreadable license.", ex);
        }
        if (license == null) {
            throw new OnlineValidationException("The licensing server sent no license.");
        }
        return license;
    }

    /**
     * The reply's JSON "message" when it has one, else a text naming the HTTP status.
     */
    private static String readRefusalMessage(String body, int status) {
        try {
            JsonElement message = JsonParser.parseString(body).getAsJsonObject().get("message");
            if (message != null && message.isJsonPrimitive() && !message.getAsString().trim().isEmpty()) {
                return message.getAsString();
            }
        } catch (RuntimeException ex) {
            // Not a JSON object; the status text is used.
        }
        return "Licensing server refused the key (HTTP " + status + ")";
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String stripTrailingSlash(String text) {
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    private static String stripLeadingSlash(String text) {
        return text.startsWith("/") ? text.substring(1) : text;
    }
}
