/*
 * Checks, inside this JVM, the wire format that ServletConnection uses with the update server
 * started from UpdateServerStandIn. A recorder on loopback port 8080 forwards each request body to
 * that server on its free port. It copies back the status, Content-Type, Set-Cookie and body, and
 * logs an Exchange with the request's Authorization and Cookie headers and the reply's type and
 * length. debug.localtest and user.home are set for the whole class and restored afterwards.
 * EXCHANGES is cleared before each test, so index 0 is that test's first request. Tests either
 * drive ServletConnection through loggedOn() or post raw request lines through post().
 */
package com.lanlaza.install.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlaza.install.client.LocalConnection;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FileDescription;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServerStandIn;
import testsupport.StandInRoot;

/**
 * The protocol rules the server jobs rest on, between ServletConnection and the update-server
 * stand-in: the client talks to localhost:8080 (-Ddebug.localtest=true), where a recorder passes
 * each exchange on to the stand-in and keeps what went each way.
 */
class UpdateServerProtocolTest {
    /** One request and its reply, as the recorder saw them. */
    record Exchange(String authorization, String cookie, String request, String type, long length) {
    }

    /**
     * Synchronized because the recorder's handler adds entries on the server's thread while the
     * test thread reads them.
     */
    private static final List<Exchange> EXCHANGES = Collections.synchronizedList(new ArrayList<>());

    @TempDir
    static Path root;
    /**
     * Becomes user.home for the class, so the key file the logon writes lands here.
     */
    @TempDir
    static Path home;
    private static HttpServer standIn;
    private static HttpServer recorder;
    private static String userHome;

    @BeforeAll
    static void start() throws IOException {
        // Skips the class before anything starts, which is why stop() checks recorder for null.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the logon builds its dialog, which needs a display");
        StandInRoot.make(root);
        standIn = UpdateServerStandIn.start(root.toFile(), 0);
        // Must be loopback port 8080, where the client sends its requests with
        // debug.localtest=true; it fails to bind if that port is taken.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        recorder.createContext("/", exchange -> {
            // The whole request body is read first, so it can be both forwarded and recorded.
            byte[] request = exchange.getRequestBody().readAllBytes();
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + standIn.getAddress().getPort()
                    + exchange.getRequestURI()).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            c.setDoOutput(true);
            c.getOutputStream().write(request);
            byte[] reply = c.getInputStream().readAllBytes();
            // The exchange is recorded before the reply is sent, so it is in the list by the time
            // the client's call returns.
            EXCHANGES.add(new Exchange(exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Cookie"), new String(request, StandardCharsets.UTF_8),
                    c.getContentType(), c.getContentLengthLong()));
            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
            if (c.getHeaderField("Set-Cookie") != null) {
                // Passing the session cookie through is what lets later requests carry JSESSIONID.
                exchange.getResponseHeaders().set("Set-Cookie", c.getHeaderField("Set-Cookie"));
            }
            // HttpServer treats -1 as "no body" and 0 as chunked of unknown length, so an empty
            // reply must send -1.
            exchange.sendResponseHeaders(c.getResponseCode(), reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        System.setProperty("debug.localtest", "true");
        userHome = System.getProperty("user.home");
        // Saved first so stop() can put the original user.home back.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void stop() {
        // Null only when the class was skipped, in which case there is nothing to stop or restore.
        if (recorder != null) {
            recorder.stop(0);
            standIn.stop(0);
            System.clearProperty("debug.localtest");
            System.setProperty("user.home", userHome);
        }
    }

    @BeforeEach
    void forget() {
        EXCHANGES.clear();
    }

    @Test
    void theLogonKeyGoesWithEveryLaterRequestAndTheMarkerPicksTheVersion() throws Exception {
        // Logging on gives the key STANDIN-alice, keeps it on the connection and writes it to
        // .snap/key.txt under the redirected home. The version marked current, 2.0, is then
        // chosen.
        ServletConnection c = loggedOn();
        assertEquals("STANDIN-alice", c.getLicenseKey());
        assertEquals("STANDIN-alice", Files.readString(home.resolve(".snap/key.txt")));
        Application app = c.getApplication();
        assertEquals("2.0", app.getVersion());

        // The logon sends the JSON credentials with LICENSEKEY:null, since no key exists yet, and
        // gets a JSON reply.
        Exchange logon = EXCHANGES.get(0);
        assertTrue(logon.request().contains("COMMAND:Logon {\"username\":\"alice\",\"password\":\"secret\"}\n"
                + "LICENSEKEY:null\n"), logon.request());
        assertEquals("application/json", logon.type());
        // Order after the logon: the version list as plain text, then getCategory for version 2.0.
        Exchange versions = EXCHANGES.get(1);
        assertTrue(versions.request().contains("COMMAND:getCategoryVersionList\n"), versions.request());
        assertEquals("text/plain", versions.type());
        Exchange category = EXCHANGES.get(2);
        assertTrue(category.request().startsWith("CATEGORY:SNAP\nVERSION:2.0\nCOMMAND:getCategory\n"), category.request());
        assertEquals("application/appentry", category.type());
        // Every request after the logon carries Basic authentication for alice:secret, the key
        // from the logon and the session cookie.
        for (Exchange later : EXCHANGES.subList(1, EXCHANGES.size())) {
            assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)),
                    later.authorization());
            assertTrue(later.request().contains("\nLICENSEKEY:STANDIN-alice\n"), later.request());
            assertTrue(later.cookie().startsWith("JSESSIONID="), later.cookie());
        }
    }

    @Test
    void filesAndPackagesComeWithTheirContentTypes() throws Exception {
        ServletConnection c = loggedOn();
        // Asks for version 2.1 instead of the marked 2.0; versionExists checks names against the
        // server's list.
        c.setAppVersion("2.1");
        Application app = c.getApplication();
        assertTrue(c.versionExists("2.0"));
        assertFalse(c.versionExists("9.9"));
        // The files of every group of the first feature, in order; the package defines exactly
        // two.
        List<FileDescription> files = Arrays.stream(app.getFeatures()[0].getFiles())
                .flatMap(group -> Arrays.stream(group.getFileList())).toList();
        assertEquals(2, files.size());
        File pkg = root.resolve("SNAP/SNAP_2.1").toFile();
        // Reads the same package file directly, giving the expected bytes for each file.
        LocalConnection local = new LocalConnection(false, false, pkg, true);
        local.setApplicationName("SNAP");
        List<File> got = new ArrayList<>();
        for (FileDescription f : files) {
            got.add(Files.createTempFile(home, "got", ".f").toFile());
        }
        // One batch request fills the got files in the same order as the descriptions.
        c.retrieveFilesBatch(files, got, null);
        assertEquals("application/filebatch", last().type());
        for (int i = 0; i < files.size(); i++) {
            File expected = Files.createTempFile(home, "local", ".f").toFile();
            local.retrieveFile(files.get(i), expected, null);
            assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(got.get(i).toPath()));
        }
        // The first notification's file comes back as text, the licence text the GUI test sees.
        FileDescription notice = app.getFeatures()[0].getNotifications()[0].getFileDesc();
        assertEquals("SNAP LICENCE: for tests only.\n", c.retrieveTextFile(notice));
        assertEquals("application/binary", last().type());

        Path folder = Files.createDirectory(home.resolve("downloads"));
        // With true the application package SNAP_2.1 arrives; with false below it is the feature
        // set named by setFeatureSetName and setFeatSetVersion. The reply's length matches the
        // package file's.
        assertTrue(c.downloadFile(folder.toFile(), null, true));
        assertEquals("binary/octet-stream", last().type());
        assertEquals(pkg.length(), last().length());
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(folder.resolve("SNAP_2.1")));
        c.setFeatureSetName("FS_A");
        c.setFeatSetVersion("1.2");
        assertTrue(c.downloadFile(folder.toFile(), null, false));
        assertTrue(last().request().contains("SOFTWARE:FS_A\nSOFTWAREVERSION:1.2\nCOMMAND:downloadSoftware 0\n"));
        assertArrayEquals(Files.readAllBytes(root.resolve("SNAP/FS_A_1.2.fts")), Files.readAllBytes(folder.resolve("FS_A_1.2.fts")));
        // The server's "Distribution not available" reply is a failed download.
        c.setAppVersion("9.9");
        assertThrows(IOException.class, () -> c.downloadFile(folder.toFile(), null, true));
    }

    @Test
    void anOffsetStartsTheReplyThere() throws Exception {
        // Trace: getFile 1 returns the whole file, and "getFile 1 5" returns it from byte 5.
        // "downloadCategory 100" returns the package from byte 100, so its reply length is the
        // package length minus 100.
        byte[] file = post("VERSION:2.1\nCOMMAND:getFile 1\n");
        assertArrayEquals(Arrays.copyOfRange(file, 5, file.length), post("VERSION:2.1\nCOMMAND:getFile 1 5\n"));
        assertEquals("application/binary", last().type());
        byte[] pkg = Files.readAllBytes(root.resolve("SNAP/SNAP_2.1"));
        assertArrayEquals(Arrays.copyOfRange(pkg, 100, pkg.length), post("VERSION:2.1\nCOMMAND:downloadCategory 100\n"));
        assertEquals(pkg.length - 100, last().length());
        assertEquals("binary/octet-stream", last().type());
    }

    private static ServletConnection loggedOn() {
        // Not connected until openConnection, which performs the logon and returns true on
        // success.
        ServletConnection c = new ServletConnection(false);
        c.setServerName("localhost");
        c.setApplicationName("SNAP");
        c.setUid("alice");
        c.setPwd("secret");
        assertTrue(c.openConnection());
        return c;
    }

    private static Exchange last() {
        // The last recorded exchange; it throws if the test made no request.
        return EXCHANGES.get(EXCHANGES.size() - 1);
    }

    /** The reply body to the request lines as ServletConnection writes them, through the recorder. */
    private static byte[] post(String lines) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/ClientPortal/SnapUpdaterServlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Wraps the lines the way the category request starts, CATEGORY first and
            // LICENSEKEY:null last, with no authorization or cookie.
            out.write(("CATEGORY:SNAP\n" + lines + "LICENSEKEY:null\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
