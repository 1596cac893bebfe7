/*
 * Runs the installer's server jobs end to end, each in a child JVM. Each test builds JVM options
 * and a list of GUI steps, and installer() launches GuiSteps with those steps, then "--",
 * "--server localhost" and any extra arguments. The update and licensing servers start once per
 * class and serve the shared temporary root that StandInRoot prepares. Tests that change that root
 * write the ClientPortal versions file and installer jar, and remove that folder in a finally
 * block. Assertions read the child's exit code and the WINDOW and ROW lines in its stdout, and
 * several tests run the installer twice to cover both sides of one decision.
 */
package com.lanlaza.install.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicensingServerStandIn;
import standin.UpdateServerStandIn;
import testsupport.ChildJvm;
import testsupport.GuiSteps;
import testsupport.StandInRoot;

/**
 * The installer's server jobs, run as a user would in a child JVM on a display (Xvfb in CI),
 * driven by {@link GuiSteps}, against the update-server stand-in on localhost:8080 (the
 * -Ddebug.localtest=true address; over HTTPS on a free port for the options window) and the
 * always-refusing licensing-server stand-in.
 */
class UpdateServerJobsTest {
    /**
     * Each step is a window title, an action and its argument joined by '|'. steps() flattens this
     * array wherever it appears, so the same logon can be repeated after a failed attempt.
     */
    private static final String[] LOGON = {"Server Logon|field|0=alice", "Server Logon|field|1=secret", "Server Logon|click|OK"};
    /**
     * Leaves the options window with whatever option is selected; every test that logs on starts
     * with this step except the two that run --listVersions.
     */
    private static final String CONTINUE = "SNAP Installation Options|click|Begin the Application Installation";

    /**
     * Static, so both servers serve this one folder for every test; a test that adds files under
     * it must delete them again.
     */
    @TempDir
    static Path root;
    /**
     * Bound to the fixed port 8080, which is the client portal URL that installer() passes to
     * every child.
     */
    private static HttpServer updates;
    /**
     * Bound to a free port; installer() reads the actual port from it for the licensing URL
     * property.
     */
    private static HttpServer licensing;

    /**
     * Fresh for each test; passed to ChildJvm.run as its first argument and used to hold package
     * folders, jars and key stores.
     */
    @TempDir
    Path home;

    /**
     * The assumption runs before anything starts, so on a headless machine the fields stay null
     * and the whole class is skipped.
     */
    @BeforeAll
    static void startStandIns() throws IOException {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the installer's server jobs need a display");
        StandInRoot.make(root);
        updates = UpdateServerStandIn.start(root.toFile(), 8080);
        licensing = LicensingServerStandIn.start(0);
    }

    @AfterAll
    static void stopStandIns() {
        // Null entries are dropped because the assumption or a failing start can leave either
        // server unset.
        Stream.of(updates, licensing).filter(s -> s != null).forEach(s -> s.stop(0));
    }

    /**
     * The first logon uses a wrong password, the error window is dismissed, and the shared LOGON
     * then succeeds. A second run cancels the logon instead.
     */
    @Test
    void listVersionsPrintsThemAfterALogonAndCancelEndsIt() throws Exception {
        ChildJvm run = installer(List.of(), steps("Server Logon|field|0=alice", "Server Logon|field|1=wrong",
                "Server Logon|click|OK", "Login Error|click|OK", LOGON), "--listVersions");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("WINDOW Login Error: Invalid user name or password.\n"), run.stdout);
        // The list is the last thing printed, newest version first, with the marker on the version
        // the server marks as current.
        assertTrue(run.stdout.endsWith("\n2.1\n2.0 <<--current\n"), run.stdout);

        // Cancelling the logon still ends with exit code 0 but prints no version list.
        run = installer(List.of(), steps("Server Logon|click|Cancel"), "--listVersions");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertFalse(run.stdout.contains("<<--current"), run.stdout);
    }

    @Test
    void downloadFetchesWhatTheFolderLacks() throws Exception {
        // The folder already holds FS_A 1.2, which is what leaves FS_A unticked after "Select
        // Available".
        Path folder = Files.createDirectory(home.resolve("packages"));
        Files.copy(root.resolve("SNAP/FS_A_1.2.fts"), folder.resolve("FS_A_1.2.fts"));
        // A proxy that refuses every request: the first logon goes through it, then the box is
        // unticked and nothing after may pass it.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", x -> {
            byte[] refusal = "{\"Error\":\"Refused by the proxy.\"}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            // The reply is a 200 whose JSON Error field carries the exact text the test later
            // expects in the Login Error window.
            x.sendResponseHeaders(200, refusal.length);
            x.getResponseBody().write(refusal);
            x.close();
        });
        proxy.start();
        // The same click ticks the proxy box before the first logon and unticks it before the
        // second.
        String box = "Server Logon|click|Select this checkbox to specify a proxy server.";
        ChildJvm run;
        try {
            // Sequence: choose the second radio option, browse to the folder, continue, tick the
            // proxy box and enter the proxy's host and port. The logon then fails through the
            // proxy, the error is dismissed, the box is unticked and the logon repeated directly.
            // Finally the steps select the available packages, continue and confirm the completion
            // message.
            run = installer(List.of(), steps("SNAP Installation Options|radio|1", "SNAP Installation Options|click|...",
                    "Select Installation Package Directory|field|0=" + folder, "Select Installation Package Directory|click|Open",
                    CONTINUE, box, "Server Logon|field|2=localhost", "Server Logon|field|3=" + proxy.getAddress().getPort(), LOGON,
                    "Login Error|click|OK", box, LOGON, "Download Manager|click|Select Available", "Download Manager|click|Continue",
                    "Download Complete|click|OK"));
        } finally {
            // The proxy is stopped even when the child run throws, so its port is not left open
            // for later tests.
            proxy.stop(0);
        }
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("WINDOW Login Error: Refused by the proxy.\n"), run.stdout);
        // Before "Select Available" no row is ticked.
        assertTrue(run.stdout.contains("WINDOW Download Manager: ROW [ ] SNAP 2.1 | ROW [ ] FS_A 1.2"), run.stdout);
        // FS_A is there already, so only SNAP is selected
        assertTrue(run.stdout.contains("WINDOW Download Manager: ROW [x] SNAP 2.1 | ROW [ ] FS_A 1.2"), run.stdout);
        assertTrue(run.stdout.contains("WINDOW Download Complete: The installation packages have been downloaded to: | "
                + folder), run.stdout);
        // The downloaded SNAP 2.1 package must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(root.resolve("SNAP/SNAP_2.1")), Files.readAllBytes(folder.resolve("SNAP_2.1")));
    }

    @Test
    void remoteInstallStopsAtTheLicenceCheck() throws Exception {
        Path target = home.resolve("snap");
        // Steps: continue, log on, and give the same target in both folder dialogs. Then accept
        // the feature selection, agree to the licence text, print the progress window and dismiss
        // the licence failure.
        ChildJvm run = installer(List.of(), steps(CONTINUE, LOGON, "Installation Folder|field|0=" + target,
                "Installation Folder|click|OK", "Installation Directory|field|0=" + target, "Installation Directory|click|OK",
                "Select Features|click|OK", "End User License Agreement|click|Agree", "SNAP Version 2.0 - Installation Tool|print",
                "License Validation Failed|click|OK"));
        // Exit code 1 is what this path ends with, unlike the cancelled runs, which end with 0.
        assertEquals(1, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("WINDOW Select Features: Select the features to install. | [x] SNAP"), run.stdout);
        // The licence text shown before Agree is the package's notification file.
        assertTrue(run.stdout.contains("SNAP LICENCE: for tests only."), run.stdout);
        assertTrue(run.stdout.contains("WINDOW SNAP Version 2.0 - Installation Tool: Preparing Installation"), run.stdout);
        assertTrue(run.stdout.endsWith("WINDOW License Validation Failed: Online license validation failed. "
                + "Reason: License refused by the licensing server stand-in.\n"), run.stdout);
        // listFiles returns null when the folder was never created; either way nothing may have
        // been copied before the licence check failed.
        File[] copied = target.toFile().listFiles();
        assertTrue(copied == null || copied.length == 0, Arrays.toString(copied));
    }

    @Test
    void versionFlagSelectsThatVersion() throws Exception {
        // "--version 2.1" must put 2.1 in the tool's title; the two Cancel presses end the run
        // with exit code 0 before anything is installed.
        ChildJvm run = installer(List.of(), steps(CONTINUE, LOGON, "SNAP Version 2.1 - Installation Tool|print",
                "Installation Folder|click|Cancel", "Installation Folder|click|Cancel"), "--version", "2.1");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("WINDOW SNAP Version 2.1 - Installation Tool"), run.stdout);
    }

    @Test
    void selfUpdateReplacesTheRunningJarWhenTheServerHasANewerInstaller() throws Exception {
        // The folder or jar the installer's classes load from in this JVM.
        Path classes = classes();
        // The running jar is unmarked. The server's copy sits at ClientPortal/SNAPInstaller.jar,
        // the path versionsFile lists, and carries the extra newer.txt entry so the two can be
        // told apart.
        Path running = jar(home.resolve("installer.jar"), classes, false);
        Path newer = jar(Files.createDirectories(root.resolve("ClientPortal")).resolve("SNAPInstaller.jar"), classes, true);
        // Options that put the running jar, not the class folder, on the child's class path.
        List<String> fromJar = fromJar(running);
        try {
            // Server installer version 4.3.1 leads to the update and restart message; 4.2.0 below
            // does not.
            versionsFile("4.3.1", "2.0");
            ChildJvm run = installer(fromJar, steps(CONTINUE, LOGON, "Message|click|OK"));
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertTrue(run.stdout.endsWith("WINDOW Message: The installer has been updated and requires a restart.\n"), run.stdout);
            // The running jar now holds exactly the server jar's bytes.
            assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(running));

            versionsFile("4.2.0", "2.0");
            // Rebuilds the running jar from the classes, since the first run overwrote it with the
            // marked copy.
            jar(running, classes, false);
            run = installer(fromJar, steps(CONTINUE, LOGON, "SNAP Version 2.0 - Installation Tool|print",
                    "Installation Folder|click|Cancel", "Installation Folder|click|Cancel"));
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertFalse(run.stdout.contains("WINDOW Message"), run.stdout);
            assertTrue(run.stdout.contains("WINDOW SNAP Version 2.0 - Installation Tool"), run.stdout);
            // No newer.txt entry means the jar was left as rebuilt, so no update happened.
            try (JarFile jar = new JarFile(running.toFile())) {
                assertEquals(null, jar.getEntry("newer.txt"));
            }

            // From the class folder the newer installer cannot be written over the running one: it goes on.
            versionsFile("4.3.1", "2.0");
            // Without fromJar options the installer runs from the class folder, so the same 4.3.1
            // entry must not stop the installation.
            run = installer(List.of(), steps(CONTINUE, LOGON, "SNAP Version 2.0 - Installation Tool|print",
                    "Installation Folder|click|Cancel", "Installation Folder|click|Cancel"));
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertTrue(run.stdout.contains("WINDOW SNAP Version 2.0 - Installation Tool"), run.stdout);
        } finally {
            // Reverse path order deletes children before their parents, since Files.walk lists
            // parents first.
            Files.walk(root.resolve("ClientPortal")).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void optionsWindowOffersTheDownloadWhenTheHttpsServerListsANewerPackage() throws Exception {
        // Kept in the per-test folder, so each run makes a new key.
        Path keyStore = home.resolve("localhost.p12");
        // keytool from the running Java generates a self-signed RSA key pair for localhost. The
        // subject alternative name lets HTTPS hostname checks accept "localhost".
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
        // A non-zero keytool exit fails the test here instead of later at the TLS handshake.
        assertEquals(0, keytool.waitFor());
        // The stand-in serves with the JVM's default SSL context: here one with that key store.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the store and the key inside it, as keytool set both.
        keys.init(KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the platform defaults; only the key side
        // matters to a server.
        ssl.init(keys.getKeyManagers(), null, null);
        SSLContext.setDefault(ssl);
        // The installer's package folder is its jar's folder, which holds SNAP 2.0.
        List<String> options = new ArrayList<>(fromJar(jar(home.resolve("installer.jar"), classes(), false)));
        // The child trusts the generated certificate by using the same store as its trust store.
        options.addAll(List.of("-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=changeit"));
        // The installer's folder now holds SNAP 2.0, so the server's application version decides
        // whether a newer package exists.
        Files.copy(root.resolve("SNAP/SNAP_2.0"), home.resolve("SNAP_2.0"));
        // Prints the options window, then exits without logging on.
        String[] steps = steps("SNAP Installation Options|print", "SNAP Installation Options|click|Exit the Installation Program");
        // Port 0 gives a free port; the child learns it only through --server and --sslPort.
        HttpServer https = UpdateServerStandIn.startHttps(root.toFile(), 0);
        String server = "localhost:" + https.getAddress().getPort();
        try {
            // The folder must exist before versionsFile writes into it.
            Files.createDirectories(root.resolve("ClientPortal"));
            // Server version 2.1 against the local 2.0 must produce the download offer; with 2.0
            // below, the window only shows the package location.
            versionsFile("4.3.0", "2.1");
            ChildJvm run = installer(options, steps, "--server", server);
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertTrue(run.stdout.contains("New packages are available to download!"), run.stdout);
            assertTrue(run.stdout.contains("Select a folder to download the installation packages:"), run.stdout);

            versionsFile("4.3.0", "2.0");
            run = installer(options, steps, "--server", server);
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertFalse(run.stdout.contains("New packages"), run.stdout);
            assertTrue(run.stdout.contains("Location of the downloaded installation packages:"), run.stdout);

            // Straight to the HTTPS server: the logon and the later requests go to its --sslPort.
            options.add("-Ddebug.localtest=false");
            // Only the logon steps are needed, as --listVersions prints and exits; the later
            // -Ddebug.localtest=false replaces the true value installer() passes first.
            run = installer(options, LOGON, "--listVersions", "--server", server, "--sslPort", "" + https.getAddress().getPort());
            assertEquals(0, run.exitCode, run.stdout + run.stderr);
            assertTrue(run.stdout.endsWith("\n2.1\n2.0 <<--current\n"), run.stdout);
        } finally {
            https.stop(0);
            Files.walk(root.resolve("ClientPortal")).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Writes ClientPortal/SNAP_Versions.xml under the shared root. The ap entry gives the
     * application version, and the inst entry gives the installer version and the jar's path
     * relative to the server. The ClientPortal folder must already exist, or Files.writeString
     * throws.
     */
    private static void versionsFile(String installerVersion, String appVersion) throws IOException {
        Files.writeString(root.resolve("ClientPortal/SNAP_Versions.xml"),
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><versions>\n"
                        + "<ap id=\"SNAP\" ver=\"" + appVersion + "\">https://customerportal.example/</ap>\n"
                        + "<inst id=\"SNAP\" ver=\"" + installerVersion + "\">ClientPortal/SNAPInstaller.jar</inst>\n"
                        + "</versions>\n");
    }

    private static Path classes() throws URISyntaxException {
        // The code source location of a compiled installer class, which fromJar uses to drop that
        // folder from the class path.
        return Path.of(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** JVM options that run the installer from running, a jar of its classes. */
    private static List<String> fromJar(Path running) throws URISyntaxException {
        Path classes = classes();
        // A later -cp replaces the one ChildJvm gives.
        List<String> classpath = new ArrayList<>(List.of(running.toString()));
        // The running jar comes first, followed by every entry of this JVM's class path except the
        // classes location. The installer's classes therefore load only from the jar.
        Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !Path.of(e).equals(classes)).forEach(classpath::add);
        return List.of("-cp", String.join(File.pathSeparator, classpath));
    }

    /** A jar of the installer's classes; marked, with one more entry. */
    private static Path jar(Path out, Path classes, boolean marked) throws IOException {
        // Files.newOutputStream truncates an existing file, so calling this on the running jar
        // overwrites it. No manifest is written.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(out)); Stream<Path> files = Files.walk(classes)) {
            // The stream is turned into an Iterable so a for-each loop can call Files.copy, which
            // throws IOException.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the classes folder, with '/' separators as jar
                // entries require on every platform.
                jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, (OutputStream) jar);
            }
            if (marked) {
                // An empty entry whose only use is to mark the jar as the server's newer copy.
                jar.putNextEntry(new JarEntry("newer.txt"));
            }
        }
        return out;
    }

    /**
     * Accepts single String steps and String[] groups in any mix, in order; any other argument
     * type fails with ClassCastException.
     */
    private static String[] steps(Object... steps) {
        List<String> all = new ArrayList<>();
        for (Object s : steps) {
            all.addAll(s instanceof String[] ? Arrays.asList((String[]) s) : List.of((String) s));
        }
        return all.toArray(new String[0]);
    }

    /** The installer with --server localhost and args, driven through steps, in a child JVM. */
    private ChildJvm installer(List<String> jvmOptions, String[] steps, String... args) throws Exception {
        // The fixed properties come first and jvmOptions after, so a test can repeat a -D or -cp
        // option to replace one of these.
        List<String> options = new ArrayList<>(List.of("-Ddebug.localtest=true", "-Dsnap.clientportal.url=http://localhost:8080/",
                "-Dsnap.licensing.server.url=http://localhost:" + licensing.getAddress().getPort() + "/"));
        options.addAll(jvmOptions);
        List<String> all = new ArrayList<>(Arrays.asList(steps));
        // "--" separates the steps from the installer's own arguments, and "--server localhost"
        // always comes before the test's extra arguments.
        all.addAll(List.of("--", "--server", "localhost"));
        all.addAll(Arrays.asList(args));
        return ChildJvm.run(home, options, GuiSteps.class.getName(), all.toArray(new String[0]));
    }
}
