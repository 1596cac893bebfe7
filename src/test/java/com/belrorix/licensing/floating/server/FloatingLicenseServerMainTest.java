/*
 * Starts FloatingLicenseServerMain in child JVMs over a temporary home and checks that each
 * licence, password or argument problem ends it with exit status 1 and its own stderr message. It
 * then builds FloatingLicenseServerCore directly to check the machine and validity checks in its
 * constructor. runMain gives every child a licensing-server URL on localhost; port 0 is used where
 * the run should fail before going online.
 */
package com.belrorix.licensing.floating.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorix.licensing.data.License;
import com.belrorix.licensing.util.Fingerprinter;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicensingServerStandIn;
import testsupport.ChildJvm;

/**
 * Runs the floating server's main in a child JVM, as an operator would, with no licence that can
 * pass: every run ends at its check with exit status 1.
 */
class FloatingLicenseServerMainTest {
    /**
     * Expected tail of the missing-argument message: a licence source path, an admin password
     * file, and an optional --online-key-file flag.
     */
    private static final String USAGE = "Usage: FloatingLicenseServerMain <license-source-path> <admin-password-file> [--online-key-file]";

    @TempDir
    Path home;

    @Test
    void offlineModeStopsAtTheLicenceOrPasswordFile() throws Exception {
        // An empty licence directory: offline mode looks for key.txt inside it and fails there.
        Path licenceDir = Files.createDirectory(home.resolve("licence"));
        Path password = Files.write(home.resolve("admin.txt"), "secret\n".getBytes(StandardCharsets.UTF_8));
        // A file holding only a blank and a newline must count as empty.
        Path emptyPassword = Files.write(home.resolve("empty.txt"), " \n".getBytes(StandardCharsets.UTF_8));

        // With a readable password file the run fails at the licence, yet stdout still carries the
        // machine fingerprint.
        ChildJvm run = runMain(0, licenceDir.toString(), password.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Failed to initialize floating server license: Unable to read or locate license key file: "
                + licenceDir.resolve("key.txt")), run.stderr);
        // The child JVM computes the same machine id as this one.
        assertTrue(run.stdout.contains("Machine fingerprint: " + Fingerprinter.getMachineFingerprint().get()), run.stdout);

        // A missing password file is reported as a failure to start, with its own message naming
        // the path.
        run = runMain(0, licenceDir.toString(), home.resolve("missing.txt").toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Failed to start floating license server: Unable to read admin password file: "
                + home.resolve("missing.txt")), run.stderr);

        run = runMain(0, licenceDir.toString(), emptyPassword.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Failed to start floating license server: Admin password file is empty: " + emptyPassword), run.stderr);

        // No arguments at all gives the usage text inside the failure message.
        run = runMain(0);
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Failed to start floating license server: Missing license source argument. " + USAGE), run.stderr);
    }

    @Test
    void onlineKeyFileIsRefusedByTheLicensingServer() throws Exception {
        Files.write(home.resolve("key.txt"), "TEST-KEY\n".getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("admin.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        HttpServer standIn = LicensingServerStandIn.start(0);
        try {
            // The relative paths resolve against the child's working directory, the home. The flag
            // makes key.txt an online key sent to the local server, which refuses it.
            ChildJvm run = runMain(standIn.getAddress().getPort(), "key.txt", "admin.txt", "--online-key-file");
            assertEquals(1, run.exitCode);
            assertTrue(run.stderr.contains("Failed to initialize floating server license: License refused by the licensing server stand-in."), run.stderr);
        } finally {
            standIn.stop(0);
        }
    }

    @Test
    void coreRefusesALicenceForAnotherMachineOrPastItsValidity() {
        String fingerprint = Fingerprinter.getMachineFingerprint().get();
        FloatingServerConfig config = new FloatingServerConfig(Duration.ofSeconds(60), Duration.ofSeconds(120));
        // The shared licence JSON stops at floatingServerMachineId, so each case appends its own
        // machine id and the closing braces. validUntil lies long in the past.
        String terms = "{\"key\":\"TEST\",\"entitlements\":[\"E1\"],\"metadata\":{\"licenseType\":\"floating\",\"maxActivations\":1,"
                + "\"licensedTcpPort\":7070,\"validUntil\":\"2000-01-01T00:00:00Z\",\"floatingServerMachineId\":";

        License foreign = new Gson().fromJson(terms + "\"another-machine\"}}", License.class);
        // A machine id other than this machine's fingerprint is refused by the constructor.
        assertEquals("Floating server machine ID does not match this server.", assertThrows(FloatingLicenseValidationException.class,
                () -> new FloatingLicenseServerCore(foreign, config, fingerprint, Clock.systemUTC())).getMessage());

        // With the matching id, the past validUntil is what fails, judged against the system UTC
        // clock.
        License expired = new Gson().fromJson(terms + "\"" + fingerprint + "\"}}", License.class);
        assertEquals("Floating server license is expired.", assertThrows(FloatingLicenseValidationException.class,
                () -> new FloatingLicenseServerCore(expired, config, fingerprint, Clock.systemUTC())).getMessage());
    }

    /**
     * The online licensing server is pointed at this machine (port 0: nothing is asked).
     */
    private ChildJvm runMain(int licensingPort, String... args) throws Exception {
        // Passes the URL as a -D JVM option, so the child's licensing client uses localhost at the
        // given port.
        return ChildJvm.run(home, List.of("-Dsnap.licensing.server.url=http://localhost:" + licensingPort + "/"),
                FloatingLicenseServerMain.class.getName(), args);
    }
}
