/*
 * Starts a floating-license lease server from command-line arguments: a license source path, an
 * admin password file, and an optional mode flag. It computes this machine's fingerprint, then
 * loads the license either from an offline file through ClientLicenseManager or from an online key
 * file through OnlineLicenseBuilder. The license goes into a FloatingLicenseServerCore, and an
 * HTTP server binds to the TCP port the core reports. In online mode a daemon thread re-fetches
 * and re-validates the license on a fixed interval, and exits the process when the terms no longer
 * fit the running server. Startup errors go to stderr and end the process with status 1.
 */
package com.belrorix.licensing.floating.server;

import com.belrorix.licensing.ClientLicenseManager;
import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.LicenseValidationException;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.belrorix.licensing.util.Fingerprinter;
import com.belrorix.licensing.util.OnlineLicenseBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Standalone runner for floating license lease server mode.
 */
public final class FloatingLicenseServerMain {

    /**
     * Fixed warmup of 60s and heartbeat timeout of 120s, both passed to FloatingServerConfig,
     * which requires warmup >= 0 and heartbeat > 0.
     */
    private static final Duration WARMUP_DURATION = Duration.ofSeconds(60);
    private static final Duration HEARTBEAT_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Minutes between online checks when the system property is absent or not positive.
     */
    private static final long ONLINE_PORT_CHECK_MINUTES_DEFAULT = 5L;

    private FloatingLicenseServerMain() {
    }

    /**
     * Arguments are parsed and the admin password file is read before anything is logged, so bad
     * input fails before any network or fingerprint work. The fingerprint is computed before the
     * license is loaded because the online builder binds the license to it and the core receives
     * the same value.
     */
    public static void main(String[] args) {
        try {
            // A missing or blank argument throws FloatingServerStartupException, which the
            // RuntimeException handler below turns into exit status 1.
            final String licenseLocation = readLicenseLocationArg(args);
            final String adminPasswordFile = readAdminPasswordFileArg(args);
            final LicenseSourceMode sourceMode = readLicenseSourceModeArg(args);
            final String adminPassword = readAdminPassword(adminPasswordFile);

            log("Starting initialization");
            log("License source mode: " + sourceMode.getLabel());
            log("License source: " + licenseLocation);
            log("Admin password file: " + adminPasswordFile);
            log("Server config: warmup=" + WARMUP_DURATION.getSeconds() + "s, heartbeatTimeout=" + HEARTBEAT_TIMEOUT.getSeconds() + "s");

            log("Computing server machine fingerprint...");
            final Optional<String> fingerprint = Fingerprinter.getMachineFingerprint();
            // An empty fingerprint stops startup, because both loading modes and the core need a
            // machine ID.
            if (!fingerprint.isPresent()) {
                throw new FloatingServerStartupException("Unable to compute floating server machine ID.");
            }
            log("Machine fingerprint: " + fingerprint.get());

            log("Loading license...");
            final LoadedLicense loadedLicense = loadLicense(licenseLocation, sourceMode, fingerprint.get());
            final License license = loadedLicense.license;
            log("License loaded.");
            logLicenseInfo(license);

            final FloatingServerConfig config = new FloatingServerConfig(WARMUP_DURATION, HEARTBEAT_TIMEOUT);
            // The core is built from the loaded license, and its getLicensedTcpPort is the only
            // port source used below for binding and for the logged URLs.
            final FloatingLicenseServerCore core = new FloatingLicenseServerCore(license, config, fingerprint.get(), Clock.systemUTC());

            final FloatingLicenseHttpServer server = new FloatingLicenseHttpServer(core, adminPassword);
            log("Binding HTTP server on TCP port " + core.getLicensedTcpPort() + "...");
            // Binds to the licensed port, so the server listens on the port the license names.
            server.start(core.getLicensedTcpPort());
            log("Floating license server is ready.");
            log("Frontend monitor: http://127.0.0.1:" + core.getLicensedTcpPort() + "/monitor");
            log("Status API: http://127.0.0.1:" + core.getLicensedTcpPort() + "/v1/status");

            // Returns null in offline mode, so the shutdown hook below has to check for null.
            final Thread onlinePortMonitorThread = startOnlinePortMonitorIfNeeded(sourceMode, loadedLicense.onlineKey, fingerprint.get(), core, server);

            // Registered only after the server has started; the hook interrupts the monitor first
            // and then stops the HTTP server.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    log("Shutdown signal received. Stopping server...");
                    if (onlinePortMonitorThread != null) {
                        onlinePortMonitorThread.interrupt();
                    }
                    server.stop();
                    log("Server stopped.");
                }
            }));
        } catch (LicenseValidationException ex) {
            // License validation errors and runtime startup errors both exit with status 1; the
            // online monitor uses status 2 so the two kinds of failure can be told apart.
            System.err.println("Failed to initialize floating server license: " + ex.getMessage());
            System.exit(1);
        } catch (RuntimeException ex) {
            System.err.println("Failed to start floating license server: " + ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Delegates to FloatingServerLog, which adds a timestamp and a tag on stdout.
     */
    private static void log(String message) {
        FloatingServerLog.info(message);
    }

    /**
     * Prints selected metadata fields for the operator; each absent field shows as "<missing>"
     * rather than failing, so a partial license still logs.
     */
    private static void logLicenseInfo(final License license) {
        if (license == null) {
            log("License info: <none>");
            return;
        }

        final Map<String, Object> metadata = license.getMetadata();
        final String licenseType = readMetadata(metadata, "licenseType");
        final String validUntil = readMetadata(metadata, "validUntil");
        final String maxActivations = readMetadata(metadata, "maxActivations");
        final String licensedTcpPort = readMetadata(metadata, "licensedTcpPort");
        final String floatingServerMachineId = readMetadata(metadata, "floatingServerMachineId");

        log("License key: " + safeValue(license.getKey()));
        log("License type: " + licenseType);
        log("License validUntil: " + validUntil);
        log("License maxActivations: " + maxActivations);
        log("License licensedTcpPort: " + licensedTcpPort);
        log("License floatingServerMachineId: " + floatingServerMachineId);

        final List<String> entitlements = license.getEntitlements();
        if (entitlements == null || entitlements.isEmpty()) {
            log("Entitlements: <none>");
        } else {
            log("Entitlements (" + entitlements.size() + "): " + String.join(", ", entitlements));
        }
    }

    /**
     * A null map, an absent key and a null value all give "<missing>". Other values go through
     * String.valueOf, so the number 5 logs as "5".
     */
    private static String readMetadata(final Map<String, Object> metadata, final String key) {
        if (metadata == null || !metadata.containsKey(key) || metadata.get(key) == null) {
            return "<missing>";
        }
        return String.valueOf(metadata.get(key));
    }

    /**
     * A blank or null key shows as "<missing>"; any other value is returned untrimmed.
     */
    private static String safeValue(final String value) {
        return value == null || value.trim().isEmpty() ? "<missing>" : value;
    }

    /**
     * The value is trimmed, so " lic.dat " becomes "lic.dat".
     */
    private static String readLicenseLocationArg(String[] args) {
        if (args == null || args.length == 0 || args[0] == null || args[0].trim().isEmpty()) {
            throw new FloatingServerStartupException("Missing license source argument. Usage: FloatingLicenseServerMain <license-source-path> <admin-password-file> [--online-key-file]");
        }
        return args[0].trim();
    }

    private static String readAdminPasswordFileArg(String[] args) {
        if (args == null || args.length < 2 || args[1] == null || args[1].trim().isEmpty()) {
            throw new FloatingServerStartupException("Missing admin password file argument. Usage: FloatingLicenseServerMain <license-source-path> <admin-password-file> [--online-key-file]");
        }
        return args[1].trim();
    }

    /**
     * The third argument is optional: absent or blank selects OFFLINE_FILE. Only the exact,
     * case-sensitive, trimmed text "--online-key-file" selects online mode; anything else throws
     * rather than falling back.
     */
    private static LicenseSourceMode readLicenseSourceModeArg(String[] args) {
        if (args == null || args.length < 3 || args[2] == null || args[2].trim().isEmpty()) {
            return LicenseSourceMode.OFFLINE_FILE;
        }

        final String modeArg = args[2].trim();
        if ("--online-key-file".equals(modeArg)) {
            return LicenseSourceMode.ONLINE_KEY_FILE;
        }

        throw new FloatingServerStartupException("Unrecognized mode argument: " + modeArg + ". Supported mode flags: --online-key-file");
    }

    /**
     * In offline mode the online key is null, which later keeps the port monitor from starting.
     */
    private static LoadedLicense loadLicense(final String licenseLocation, final LicenseSourceMode mode, final String machineFingerprint)
            throws LicenseValidationException {
        if (mode == LicenseSourceMode.ONLINE_KEY_FILE) {
            return loadOnlineFloatingLicenseFromKeyFile(licenseLocation, machineFingerprint);
        }

        final ClientLicenseManager manager = new ClientLicenseManager(licenseLocation);
        return new LoadedLicense(manager.getLicense(), null);
    }

    /**
     * The key text and the fingerprint are sent to OnlineLicenseBuilder, and the key is kept in
     * LoadedLicense so the monitor can re-fetch with it.
     */
    private static LoadedLicense loadOnlineFloatingLicenseFromKeyFile(final String keyFile, final String machineFingerprint)
            throws LicenseValidationException {
        final String onlineKey = readOnlineLicenseKeyFromFile(keyFile);

        final OnlineLicenseBuilder builder = new OnlineLicenseBuilder();
        final License license;
        try {
            license = builder.build(onlineKey, machineFingerprint, null);
        } catch (OnlineValidationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new FloatingServerStartupException("Unable to obtain floating license from key file.", ex);
        }

        return new LoadedLicense(license, onlineKey);
    }

    /**
     * Checks that the path exists, is a regular file and is readable before reading. The contents
     * are decoded as UTF-8 and trimmed, so a file that holds only whitespace counts as empty and
     * is rejected.
     */
    private static String readOnlineLicenseKeyFromFile(final String keyFile) {
        final Path keyFilePath = Paths.get(keyFile);
        if (!Files.exists(keyFilePath) || !Files.isRegularFile(keyFilePath) || !Files.isReadable(keyFilePath)) {
            throw new FloatingServerStartupException("Unable to read or locate license key file: " + keyFile);
        }

        final String keyText;
        try {
            keyText = new String(Files.readAllBytes(keyFilePath), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            throw new FloatingServerStartupException("Unable to read license key file: " + keyFile, ex);
        }

        if (keyText.isEmpty()) {
            throw new FloatingServerStartupException("License key file is empty: " + keyFile);
        }

        return keyText;
    }

    /**
     * Starts a monitor only in online mode with a non-blank key, and returns the started thread or
     * null.
     */
    private static Thread startOnlinePortMonitorIfNeeded(
            final LicenseSourceMode mode,
            final String onlineKey,
            final String machineFingerprint,
            final FloatingLicenseServerCore core,
            final FloatingLicenseHttpServer server) {
        if (mode != LicenseSourceMode.ONLINE_KEY_FILE || onlineKey == null || onlineKey.trim().isEmpty()) {
            return null;
        }

        // The interval is read once, so changing the system property later has no effect on a
        // running thread.
        final Duration onlinePortCheckInterval = readOnlinePortCheckInterval();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each check builds a fresh OnlineLicenseBuilder, so no builder state carries over
                // between checks.
                final OnlineLicenseFetcher fetcher = new OnlineLicenseFetcher() {
                    @Override
                    public License fetch(final String key, final String fingerprint) throws Exception {
                        final OnlineLicenseBuilder builder = new OnlineLicenseBuilder();
                        return builder.build(key, fingerprint, null);
                    }
                };

                // The loop sleeps before checking, so the first check runs one full interval after
                // start, for example at 5 minutes. An interrupt during sleep restores the flag and
                // ends the thread.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(onlinePortCheckInterval.toMillis());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    final OnlineMonitorCheckResult result = performOnlineMonitorCheck(
                            fetcher,
                            onlineKey,
                            machineFingerprint,
                            core,
                            Clock.systemUTC()
                    );
                    // Updates and warnings are only logged and the loop continues; a failure is
                    // terminal.
                    if (result.getUpdatedMaxActivations() != null) {
                        log("Online license updated max activations: " + result.getUpdatedMaxActivations());
                    }

                    if (result.getWarningMessage() != null) {
                        log("Online license check warning: unable to verify floating license terms: " + result.getWarningMessage());
                    }

                    if (result.getFailureMessage() != null) {
                        log(result.getFailureMessage() + " Shutting down.");
                        server.stop();
                        // Exit status 2 marks a failed online re-check. System.exit runs the
                        // registered shutdown hook, so server.stop is also called again from
                        // there.
                        System.exit(2);
                        return;
                    }
                }
            }
        }, "snap-floating-online-port-monitor");

        // A daemon thread, so it does not by itself keep the JVM running.
        thread.setDaemon(true);
        thread.start();

        log("Online license port check enabled: every " + onlinePortCheckInterval.toMinutes() + " minute(s)");
        return thread;
    }

    /**
     * Reads the minutes from the system property snap.floating.server.online.check.minutes. A
     * value of zero or less falls back to 5: setting it to 15 gives 15 minutes, and 0 or -3 gives
     * 5.
     */
    private static Duration readOnlinePortCheckInterval() {
        final long minutes = Long.getLong(
                "snap.floating.server.online.check.minutes",
                ONLINE_PORT_CHECK_MINUTES_DEFAULT
        );
        if (minutes <= 0) {
            return Duration.ofMinutes(ONLINE_PORT_CHECK_MINUTES_DEFAULT);
        }

        return Duration.ofMinutes(minutes);
    }

    /**
     * Lets performOnlineMonitorCheck take the license fetch from a caller instead of always going
     * online.
     */
    interface OnlineLicenseFetcher {
        License fetch(String onlineKey, String machineFingerprint) throws Exception;
    }

    /**
     * Runs a single check and does not stop anything itself; the caller acts on the result. A
     * validator exception yields a failure. A port change also yields a failure: running on 8080
     * while the license now says 9090 fails. If the core accepts a new max activations, the result
     * carries that value. A null clock defaults to the system UTC clock.
     */
    static OnlineMonitorCheckResult performOnlineMonitorCheck(
            final OnlineLicenseFetcher fetcher,
            final String onlineKey,
            final String machineFingerprint,
            final FloatingLicenseServerCore core,
            final Clock clock) {
        try {
            final License refreshedLicense = fetcher.fetch(onlineKey, machineFingerprint);
            final FloatingServerLicenseValidator.FloatingLicenseTerms terms;
            try {
                // Only exceptions from validation are classed as failures, so a license rejected
                // on its own content shuts the server down.
                terms = FloatingServerLicenseValidator.validateAndExtract(refreshedLicense, machineFingerprint, clock == null ? Clock.systemUTC() : clock);
            } catch (RuntimeException ex) {
                return OnlineMonitorCheckResult.failure("Online license check failed: floating license is no longer valid for this server machine ID or floating terms. Reason: " + ex.getMessage() + ".");
            }

            final int onlineTcpPort = terms.getLicensedTcpPort();
            final int runningPort = core.getLicensedTcpPort();
            if (onlineTcpPort != runningPort) {
                return OnlineMonitorCheckResult.failure("Online license check failed: running on TCP port " + runningPort + " but online license now requires TCP port " + onlineTcpPort + ".");
            }

            final int onlineMaxActivations = terms.getMaxActivations();
            if (core.updateMaxActivations(onlineMaxActivations)) {
                return OnlineMonitorCheckResult.updatedMaxActivations(onlineMaxActivations);
            }

            return OnlineMonitorCheckResult.ok();
        } catch (Exception ex) {
            // An exception from the fetch, or from the core, becomes a warning, so a temporary
            // network problem keeps the server running. A null exception message is logged as
            // "null".
            return OnlineMonitorCheckResult.warning(ex.getMessage());
        }
    }

    /**
     * Each factory fills at most one field; all three null means the check passed with no change.
     */
    static final class OnlineMonitorCheckResult {
        private final String warningMessage;
        private final String failureMessage;
        private final Integer updatedMaxActivations;

        private OnlineMonitorCheckResult(final String warningMessage, final String failureMessage, final Integer updatedMaxActivations) {
            this.warningMessage = warningMessage;
            this.failureMessage = failureMessage;
            this.updatedMaxActivations = updatedMaxActivations;
        }

        static OnlineMonitorCheckResult ok() {
            return new OnlineMonitorCheckResult(null, null, null);
        }

        static OnlineMonitorCheckResult warning(final String warningMessage) {
            return new OnlineMonitorCheckResult(warningMessage, null, null);
        }

        static OnlineMonitorCheckResult failure(final String failureMessage) {
            return new OnlineMonitorCheckResult(null, failureMessage, null);
        }

        static OnlineMonitorCheckResult updatedMaxActivations(final int updatedMaxActivations) {
            return new OnlineMonitorCheckResult(null, null, updatedMaxActivations);
        }

        String getWarningMessage() {
            return warningMessage;
        }

        String getFailureMessage() {
            return failureMessage;
        }

        Integer getUpdatedMaxActivations() {
            return updatedMaxActivations;
        }
    }

    /**
     * The label is used only in the startup log.
     */
    private enum LicenseSourceMode {
        OFFLINE_FILE("offline file"),
        ONLINE_KEY_FILE("online key file");

        private final String label;

        LicenseSourceMode(final String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * Pairs the license with the online key it came from; the key is null for an offline file.
     */
    private static final class LoadedLicense {
        private final License license;
        private final String onlineKey;

        private LoadedLicense(final License license, final String onlineKey) {
            this.license = license;
            this.onlineKey = onlineKey;
        }
    }

    /**
     * Reads the whole file as UTF-8 and trims it. A missing or unreadable file raises IOException,
     * which is wrapped as a startup error, and an empty result is rejected.
     */
    private static String readAdminPassword(final String adminPasswordFile) {
        try {
            final String password = new String(Files.readAllBytes(Paths.get(adminPasswordFile)), StandardCharsets.UTF_8).trim();
            if (password.isEmpty()) {
                throw new FloatingServerStartupException("Admin password file is empty: " + adminPasswordFile);
            }
            return password;
        } catch (IOException ex) {
            throw new FloatingServerStartupException("Unable to read admin password file: " + adminPasswordFile, ex);
        }
    }
}
