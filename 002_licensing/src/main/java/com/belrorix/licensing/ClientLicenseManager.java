package com.belrorix.licensing;

import com.belrorix.licensing.data.EntitlementStatus;
import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.entitlement.CorruptedInstallFileException;
import com.belrorix.licensing.exception.entitlement.EntitlementExpiredException;
import com.belrorix.licensing.exception.entitlement.InsufficientEntitlementException;
import com.belrorix.licensing.exception.license.LicenseValidationException;
import com.belrorix.licensing.exception.license.OfflineValidationException;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.belrorix.licensing.floating.client.FloatingLicenseClient;
import com.belrorix.licensing.floating.client.FloatingLicenseHttpClient;
import com.belrorix.licensing.floating.client.FloatingServerLocator;
import com.belrorix.licensing.floating.protocol.ActivationResponse;
import com.belrorix.licensing.floating.protocol.DenialReason;
import com.belrorix.licensing.floating.protocol.HeartbeatResponse;
import com.belrorix.licensing.floating.server.ServerMode;
import com.belrorix.licensing.util.Fingerprinter;
import com.belrorix.licensing.util.LicenseCacheStorage;
import com.belrorix.licensing.util.OnlineLicenseBuilder;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Enumeration;
import java.util.Optional;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/**
 * Picks one licensing source at construction (floating server, offline file, or online key with
 * cache fallback) and answers entitlement checks against the resulting license. In floating mode
 * it also keeps a server claim alive from a background thread and releases it when the JVM exits.
 */
public final class ClientLicenseManager {

    private final OnlineLicenseBuilder licenseBuilder = new OnlineLicenseBuilder();
    private final LicenseCacheStorage cacheStorage;
    private final Path licenseDirectory;
    private final Path offlineLicenseFile;
    private final Path productKeyFile;
    private final Path cacheFile;
    private final Path floatingServerFile;
    private final FloatingLicenseClient floatingClient;
    private License license;
    private boolean floatingMode;
    private FloatingServerLocator floatingServerLocator;
    private String claimId;
    private String machineFingerprint;
    private volatile boolean heartbeatRunning;
    private Thread heartbeatThread;
    private volatile boolean shutdownStarted;

    private static final long DEFAULT_ACTIVATE_RETRY_SECONDS = 5L;
    private static final long DEFAULT_ACTIVATE_TIMEOUT_SECONDS = 60L;
    private static final int MAX_CLAIM_RECOVERY_ATTEMPTS = 3;
    private static final long DEFAULT_CLAIM_RECOVERY_RETRY_SECONDS = 10L;


    public static final String MANIFEST_ENTITLEMENT_ID = "EntitlementID";
    public static final ZoneId ZONE_ID = ZoneId.of("UTC");
    /**
     * Parses M/d/y dates with one- or two-digit month and day. A two-digit year yy is read as
     * 20yy, and a four-digit year is taken as written. STRICT resolving rejects days that do not
     * exist in the month instead of adjusting them.
     */
    public static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder().parseStrict()
            .appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, SignStyle.NOT_NEGATIVE)
            .appendLiteral('/')
            .appendValue(ChronoField.DAY_OF_MONTH, 1, 2, SignStyle.NOT_NEGATIVE)
            .appendLiteral('/')
            .appendValueReduced(ChronoField.YEAR, 2, 4, 2000)
            .toFormatter().withResolverStyle(ResolverStyle.STRICT);

    public ClientLicenseManager(final String licensePath) throws LicenseValidationException {
        this(licensePath, new FloatingLicenseHttpClient());
    }

    /**
     * The floating client is passed in so another implementation can be supplied. Every field must
     * be set before initializeLicense runs, because it reads all of them.
     */
    ClientLicenseManager(final String licensePath, final FloatingLicenseClient floatingClient) throws LicenseValidationException {
        var licensePathObj = Paths.get(licensePath);
        // A relative path is resolved under the user's home directory, so path is always absolute
        // from here on.
        var path = licensePathObj.isAbsolute() ? licensePathObj : Paths.get(System.getProperty("user.home"), licensePath);

        // An existing regular file is taken to be the floating locator file itself. Anything else,
        // including a path that does not exist yet, is treated as the license directory.
        var isFloatingFile = Files.isRegularFile(path);

        licenseDirectory = isFloatingFile ? path.getParent() : path;

        // getParent is null only when the file path has no parent component.
        if (licenseDirectory == null) {
            throw new IllegalArgumentException("Unable to resolve license directory from path: " + licensePath);
        }

        writeDebug("ClientLicenseManager: license directory: %s", licenseDirectory.toAbsolutePath());

        offlineLicenseFile = licenseDirectory.resolve("license.bin");
        writeDebug("ClientLicenseManager: offline license file location: %s", offlineLicenseFile.toAbsolutePath());

        productKeyFile = licenseDirectory.resolve("key.txt");
        writeDebug("ClientLicenseManager: product key file: %s", productKeyFile.toAbsolutePath());

        cacheFile = licenseDirectory.resolve(".license-cache");
        floatingServerFile = isFloatingFile ? path : licenseDirectory.resolve("server.flt");
        writeDebug("ClientLicenseManager: floating server locator file: %s", floatingServerFile.toAbsolutePath());

        cacheStorage = new LicenseCacheStorage();
        this.floatingClient = floatingClient;
        initializeLicense();
    }

    /**
     * A site license grants every entitlement. Otherwise the entitlement must be listed, and it
     * must either have no expiration or the current time must be strictly before it.
     */
    public static boolean allowsEntitlementAccess(License license, String entitlementId) {
        if (license.isSiteLicense()) {
            return true;
        }

        if (!license.hasEntitlement(entitlementId)) {
            writeDebug("License key %s does not have entitlement %s.", license.getKey(), entitlementId);
            return false;
        }

        Optional<Instant> entitlementExpiration = getEntitlementExpiration(license, entitlementId);
        if (!entitlementExpiration.isPresent()) {
            writeDebug("License key %s entitlement %s does not have an expiration date set.", license.getKey(), entitlementId);
            return true;
        }

        Instant cur = Instant.now();
        var hasAccess = cur.isBefore(entitlementExpiration.get());

        if (!hasAccess) {
            writeDebug("License key %s entitlement %s is expired. (Now %s is beyond entitlement end date %s)", license.getKey(), entitlementId, cur, entitlementExpiration.get());
        }

        return hasAccess;
    }

    /**
     * Passes only entitlements listed on the license. They must either have no expiration or the
     * current time must be strictly before it.
     */
    public boolean allowsEntitlementAccess(String entitlementId) {
        if (!license.hasEntitlement(entitlementId)) {
            writeDebug("ClientLicenseManager#allowsEntitlementAccess: license doesnt have entitlement " + entitlementId);
            return false;
        }

        Optional<Instant> entitlementExpiration = getEntitlementExpiration(license, entitlementId);
        if (!entitlementExpiration.isPresent()) {
            writeDebug("ClientLicenseManager#allowsEntitlementAccess: license entitlement does not expire: " + entitlementId);
            return true;
        }

        return Instant.now().isBefore(entitlementExpiration.get());
    }

    /**
     * The order here sets precedence: server.flt wins over license.bin, which wins over the online
     * key. Only the online path falls back to the cache. Floating and offline failures propagate
     * directly.
     */
    private void initializeLicense() throws LicenseValidationException {
        if (Files.exists(floatingServerFile)) {
            writeDebug("ClientLicenseManager#initializeLicense: server.flt detected, initializing floating license mode");
            initializeFloatingLicense();
            return;
        }

        if (Files.exists(offlineLicenseFile)) {
            writeDebug("ClientLicenseManager#initializeLicense: initializing offline license");
            loadOfflineLicense();
        } else {
            try {
                writeDebug("ClientLicenseManager#initializeLicense: initializing online license");
                initializeOnlineLicense();
            } catch (OnlineValidationException onlineValidationException) {
                writeDebug("ClientLicenseManager#initializeLicense: online license initialization failed, attempting to restore license from cache file");
                // On a cache miss the original online failure is rethrown, not the cache error.
                if (!restoreLicenseFromCache()) {
                    throw onlineValidationException;
                }
            }
        }
    }

    private void loadOfflineLicense() throws OfflineValidationException {
        try {
            license = cacheStorage.load(licenseDirectory.resolve("license.bin"));
            if (license != null) {
                writeDebug("ClientLicenseManager#initializeLicenseCache: Loaded the offline license.");
            } else {
                writeDebug("ClientLicenseManager#initializeLicenseCache: Unable to load the offline license file.");
            }
            if (license == null) {
                throw new OfflineValidationException("Unable to load the offline license file. Please obtain a new file to continue.");
            }
        } catch (IOException e) {
            throw new OfflineValidationException("Unable to load the offline license file.", e);
        }
    }

    /**
     * Returns false instead of throwing, so the caller can surface the online failure. Load errors
     * and an empty cache are both reported as false.
     */
    private boolean restoreLicenseFromCache() {
        // If we get here we've determined there is no offline license and the remote validation has failed.
        try {
            license = cacheStorage.load(cacheFile);
            if (license != null) {
                writeDebug("ClientLicenseManager#initializeLicenseCache: Loaded the license from the cache file");
            } else {
                writeDebug("ClientLicenseManager#initializeLicenseCache: Unable to load a license from the cache file");
            }
        } catch (IOException | OfflineValidationException e) {
            return false;
        }

        return license != null;
    }

    private void initializeOnlineLicense() throws OnlineValidationException {
        if (!Files.exists(productKeyFile) || !Files.isReadable(productKeyFile)) {
            throw new OnlineValidationException("Unable to read or locate license key file: " + productKeyFile);
        }

        String licenseKey;
        try {
            // trim also strips surrounding spaces and tabs, not just line endings.
            licenseKey = new String(Files.readAllBytes(productKeyFile), StandardCharsets.UTF_8).trim(); // ensure no LF or CR
            writeDebug("ClientLicenseManager#initializeOnlineLicense: read license key file %s", productKeyFile.toAbsolutePath());
        } catch (IOException e) {
            throw new OnlineValidationException("Unable to read license key file.", e);
        }

        try {
            license = licenseBuilder.build(licenseKey, cacheFile);

            // Check for licenses with trial keys
            if (license.hasTrialKeys()) {
                writeDebug("ClientLicenseManager#initializeOnlineLicense: license has trial keys, caching not permitted");

                File lockedLicenseCacheFile = cacheFile.toFile();
                if (lockedLicenseCacheFile.exists()) {
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        lockedLicenseCacheFile.delete();
                    } catch (SecurityException e) {
                        writeDebug("ClientLicenseManager#initializeOnlineLicense: a security exception prevented deleting the cache file: %s", e.getMessage());
                    }
                }

            } else {
                cacheStorage.save(cacheFile, license); // save the cache file
                writeDebug("ClientLicenseManager#initializeOnlineLicense: saved the license info to cache");
            }


        } catch (OnlineValidationException e) {
            writeDebug("ClientLicenseManager#initializeOnlineLicense: remote license validation failed");

            throw e;
        } catch (Exception e) {
            writeDebug("ClientLicenseManager#initializeOnlineLicense: failed to save the license info to cache");

            throw new OnlineValidationException("Unable to obtain license remotely.", e);
        }
    }

    private void initializeFloatingLicense() throws LicenseValidationException {
        // Set before anything can fail, so the recovery and release paths see floating mode
        // whenever a locator exists.
        floatingMode = true;
        try {
            floatingServerLocator = FloatingServerLocator.fromFile(floatingServerFile);
        } catch (IOException | IllegalArgumentException e) {
            throw new OnlineValidationException("Unable to read floating server locator file: " + floatingServerFile, e);
        }

        var fingerprint = Fingerprinter.getMachineFingerprint();
        if (!fingerprint.isPresent()) {
            throw new OnlineValidationException("Unable to identify this machine for floating licensing.");
        }
        machineFingerprint = fingerprint.get();
        // Each process starts with a fresh random claim id, so separate runs on one machine hold
        // separate claims.
        claimId = UUID.randomUUID().toString();

        ActivationResponse activationResponse;
        try {
            activationResponse = activate(claimId);
        } catch (IOException e) {
            throw new OnlineValidationException("Unable to connect to floating server URL " +
                    floatingServerLocator.getBaseUrl() +
                    ". Make sure it is up, running, and accessible from this machine.");
        }
        if (activationResponse == null || !activationResponse.isGranted() || activationResponse.getLicense() == null) {
            throw new OnlineValidationException(describeActivationDenial(activationResponse));
        }

        license = activationResponse.getLicense();

        // The heartbeat and shutdown release are started only after a granted activation, so a
        // denied start never sends a release.
        startFloatingHeartbeat();
        registerShutdownHook();
    }

    /**
     * Activates using the provided claim id and retries on CAPACITY_REACHED until the retry window elapses.
     * @param claimIdToUse The UUID claim token used for activation and release.
     * @return The final ActivationResponse from the floating server (may still be a denial).
     * @throws IOException if the request to the floating server fails.
     */
    private ActivationResponse activate(String claimIdToUse) throws IOException {
        // We retry activation for a bounded window before giving up.
        long retrySeconds = Long.getLong("snap.floating.client.activate.retry.seconds", DEFAULT_ACTIVATE_RETRY_SECONDS);
        long timeoutSeconds = Long.getLong("snap.floating.client.activate.retry.timeout.seconds", DEFAULT_ACTIVATE_TIMEOUT_SECONDS);
        // The deadline is fixed once, before the first request, so slow requests count against the
        // window. A negative timeout is treated as zero, which allows one request and returns its
        // result.
        long deadlineMillis = System.currentTimeMillis() + Math.max(0L, timeoutSeconds) * 1000L;

        // Retry only capacity denials.
        while (true) {
            // An IOException ends the loop at once and is not retried. Only CAPACITY_REACHED
            // denials repeat. With the defaults of 5 s and 60 s, that is about 13 requests before
            // giving up.
            ActivationResponse response = floatingClient.activate(floatingServerLocator, machineFingerprint, claimIdToUse);
            if (response != null
                    && !response.isGranted()
                    && response.getDenialReason() == DenialReason.CAPACITY_REACHED) {
                if (System.currentTimeMillis() >= deadlineMillis) {
                    return response;
                }
                // A retry interval of zero or less means no pause, so requests repeat back to back
                // until the deadline.
                long sleepMillis = Math.max(0L, retrySeconds) * 1000L;
                if (sleepMillis > 0) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return response;
                    }
                }
                continue;
            }
            return response;
        }
    }

    private void startFloatingHeartbeat() {
        long heartbeatSeconds = Long.getLong("snap.floating.client.heartbeat.seconds", 5L);
        heartbeatRunning = true;
        heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (heartbeatRunning) {
                    try {
                        // Sleeps before each beat, including the first, with a floor of one second
                        // even when the property is zero or negative.
                        Thread.sleep(Math.max(1L, heartbeatSeconds) * 1000L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Checked again after the sleep so a stop requested during the sleep sends no
                    // further heartbeat.
                    if (!heartbeatRunning) {
                        return;
                    }
                    try {
                        HeartbeatResponse response = floatingClient.heartbeat(
                                floatingServerLocator,
                                machineFingerprint,
                                claimId);
                        if (response != null && !response.isAccepted()) {
                            // Admin termination is the only server answer that ends this loop and
                            // the application.
                            if (response.getDenialReason() == DenialReason.ADMIN_TERMINATED) {
                                handleAdminTermination(response.getMessage());
                                return;
                            }

                            // If our claim is no longer known by the server, keep running and
                            // attempt to recover the floating claim.
                            if (response.getDenialReason() == DenialReason.CLAIM_NOT_FOUND) {
                                // Recovery runs on this thread and can block for up to three
                                // activation windows plus the waits between them. No heartbeats
                                // are sent meanwhile.
                                if (!recoverLostFloatingClaim()) {
                                    writeDebug("ClientLicenseManager#startFloatingHeartbeat: lost floating claim could not be recovered; application will keep running and retry.");
                                }

                                continue;
                            }

                            if (response.getDenialReason() == DenialReason.LICENSE_EXPIRED) {
                                // Do not terminate running applications on license expiration.
                                writeDebug("ClientLicenseManager#startFloatingHeartbeat: floating server reported license expiration; application will keep running. Message: %s", response.getMessage());
                                continue;
                            }

                            // Any other denial does not terminate the running JVM.
                            writeDebug("ClientLicenseManager#startFloatingHeartbeat: floating heartbeat denied; application will keep running. Reason: %s, message: %s", response.getDenialReason(), response.getMessage());
                            continue;
                        }
                    } catch (IOException e) {
                        writeDebug("ClientLicenseManager#startFloatingHeartbeat: heartbeat failed: %s", e.getMessage());
                        // If the server is unreachable, do not shut down.
                        // Keep retrying on interval; the app should only exit based on server denial.
                    }
                }
            }
        }, "snap-floating-heartbeat");
        // Daemon, so the heartbeat never keeps the JVM alive on its own.
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // The heartbeat is stopped before the release, so no heartbeat is sent with the
                // claim after it has been released.
                stopHeartbeat();
                releaseFloatingClaimBestEffort();
            }
        }, "snap-floating-release"));
    }

    private void stopHeartbeat() {
        heartbeatRunning = false;
        if (heartbeatThread != null) {
            // The interrupt wakes the thread from its sleep so it exits without waiting a full
            // interval.
            heartbeatThread.interrupt();
        }
    }

    /**
     * synchronized so that claimId and license are replaced together. Each attempt uses a new
     * claim id; the old id is kept only for logging. Returns false if floating state is
     * incomplete, if interrupted, or if all attempts fail.
     */
    private synchronized boolean recoverLostFloatingClaim() {
        if (!floatingMode || floatingServerLocator == null || machineFingerprint == null) {
            return false;
        }

        String oldClaimId = claimId;

        ActivationResponse activationResponse = null;

        for (int attempt = 1; attempt <= MAX_CLAIM_RECOVERY_ATTEMPTS; attempt++) {
            String newClaimId = UUID.randomUUID().toString();

            writeDebug("ClientLicenseManager#recoverLostFloatingClaim: lost claim %s, attempting fresh activation with claim %s (attempt %s/%s)", oldClaimId, newClaimId, attempt, MAX_CLAIM_RECOVERY_ATTEMPTS);

            try {
                activationResponse = activate(newClaimId);
            } catch (IOException e) {
                writeDebug("ClientLicenseManager#recoverLostFloatingClaim: activation retry attempt %s/%s failed: %s", attempt, MAX_CLAIM_RECOVERY_ATTEMPTS, e.getMessage());
                // If the thread was interrupted inside activate, the sleep here throws at once and
                // recovery stops.
                if (!waitBeforeRecoveryRetry(attempt)) {
                    return false;
                }

                continue;
            }

            if (activationResponse == null || !activationResponse.isGranted() || activationResponse.getLicense() == null) {
                writeDebug("ClientLicenseManager#recoverLostFloatingClaim: recovery attempt %s/%s did not grant a claim: %s", attempt, MAX_CLAIM_RECOVERY_ATTEMPTS, describeActivationDenial(activationResponse));
                if (!waitBeforeRecoveryRetry(attempt)) {
                    return false;
                }

                continue;
            }

            // claimId changes only after a granted activation, so later heartbeats and the release
            // use the new claim.
            claimId = newClaimId;
            license = activationResponse.getLicense();

            writeDebug("ClientLicenseManager#recoverLostFloatingClaim: recovered floating claim %s (replaced %s)", newClaimId, oldClaimId);

            return true;
        }

        writeDebug("ClientLicenseManager#recoverLostFloatingClaim: unable to recover claim %s after %s attempt(s), last server response: %s", oldClaimId, MAX_CLAIM_RECOVERY_ATTEMPTS, describeActivationDenial(activationResponse));

        return false;
    }

    private boolean waitBeforeRecoveryRetry(int attempt) {
        // There is no pause after the final attempt, so the loop ends immediately.
        if (attempt >= MAX_CLAIM_RECOVERY_ATTEMPTS) {
            return true;
        }

        long retrySeconds = Long.getLong("snap.floating.client.claim.recovery.retry.seconds", DEFAULT_CLAIM_RECOVERY_RETRY_SECONDS);

        try {
            long retryMillis = Math.max(0L, retrySeconds) * 1000L;

            if (retryMillis > 0L) {
                Thread.sleep(retryMillis);
            }

            return true;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();

            return false;
        }
    }

    private void releaseFloatingClaimBestEffort() {
        // Release is best-effort only.
        if (!floatingMode || floatingServerLocator == null || machineFingerprint == null || claimId == null) {
            return;
        }

        try {
            floatingClient.release(floatingServerLocator, machineFingerprint, claimId);
        } catch (IOException e) {
            writeDebug("ClientLicenseManager#releaseFloatingClaimBestEffort: release failed: %s", e.getMessage());
            // Ignore errors during shutdown.
        }
    }

    private String describeActivationDenial(ActivationResponse response) {
        if (response == null) {
            return "Floating activation failed: invalid response from floating license server.";
        }

        // Warmup is checked before the denial reason. A positive warmup countdown yields the
        // warmup message even when the reason is something else.
        Long retrySeconds = response.getWarmupSecondsRemaining();
        boolean warmup = response.getServerMode() == ServerMode.WARMUP
                || (retrySeconds != null && retrySeconds > 0);

        if (warmup) {
            if (retrySeconds != null && retrySeconds > 0) {
                return "Floating activation denied: floating license server is initializing (WARMUP mode). Try again in approximately " + retrySeconds + " second(s).";
            }
            return "Floating activation denied: floating license server is initializing (WARMUP mode).";
        }

        DenialReason reason = response.getDenialReason();
        if (reason == DenialReason.CAPACITY_REACHED) {
            return "Floating activation denied: all activations are currently in use.";
        }
        if (reason == DenialReason.LICENSE_EXPIRED) {
            return "Floating activation denied: floating server license is expired.";
        }
        if (reason == DenialReason.ADMIN_TERMINATED) {
            return "Floating activation denied: this application was terminated by the floating server administrator.";
        }
        if (reason == DenialReason.WARMUP) {
            if (retrySeconds != null && retrySeconds > 0) {
                return "Floating activation denied: floating license server is initializing (WARMUP mode). Try again in approximately " + retrySeconds + " second(s).";
            }
            return "Floating activation denied: floating license server is initializing (WARMUP mode).";
        }

        // A blank server message falls through to the generic text.
        if (response.getMessage() != null && !response.getMessage().trim().isEmpty()) {
            return "Floating activation denied: " + response.getMessage();
        }

        return "Floating activation denied by floating license server.";
    }

    private void handleAdminTermination(String message) {
        showTerminationAndExit(
                "Floating License Terminated",
                message,
                "This application was terminated by the floating server administrator and will close in one minute.");
    }

    private void showTerminationAndExit(String title, String message, String fallback) {
        // Only the first call starts the exit timer. Later calls return without showing anything.
        if (shutdownStarted) {
            return;
        }
        shutdownStarted = true;
        stopHeartbeat();

        String text = message == null || message.trim().isEmpty() ? fallback : message.trim();

        // The timer is started before the dialog because showMessageDialog blocks until dismissed.
        // The exit happens after 60 s whether or not the user responds, and also if the timer is
        // interrupted.
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                System.exit(2);
            }
        }, "snap-floating-admin-shutdown");
        timer.setDaemon(true);
        timer.start();

        // With no display, the message goes to stdout and the timer alone ends the process.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(text);
            return;
        }

        try {
            JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
        } catch (RuntimeException ex) {
            System.out.println(text);
        }
    }

    public License getLicense() {
        return license;
    }

    public EntitlementStatus getEntitlementStatus(final String entitlementId, final File installFile) throws CorruptedInstallFileException, EntitlementExpiredException, InsufficientEntitlementException {
        EntitlementStatus status = new EntitlementStatus(entitlementId, installFile);

        // The install file is checked before any entitlement, so a corrupted jar is reported even
        // under a site license.
        if (!isJarIntact(installFile)) {
            throw new CorruptedInstallFileException(installFile);
        }

        // A null entitlement id or a site license skips all checks and returns a status with no
        // expiration set.
        if ((entitlementId != null) && !license.isSiteLicense()) { // 'all entitlements' site licenses are compatible with everything

            // Replace all '-' with '' so we can compare ID's that aren't formatted same way
            String entId = entitlementId.replace("-", "");

            writeDebug("ClientLicenseManager#getEntitlementStatusMsg: looking for entitlementID = %s", entId);

            if (license.getEntitlements().contains(entId)) {
                Optional<Instant> entitlementExpiration = getEntitlementExpiration(license, entId);
                if (entitlementExpiration.isPresent()) {
                    status.setExpires(true);
                    Instant expirationInstant = entitlementExpiration.get();
                    status.setExpiration(expirationInstant);

                    writeDebug("ClientLicenseManager#getEntitlementStatusMsg: Expiration date for the entitlement was found in the license to be %s", expirationInstant);

                    // The boundary uses isAfter, so at the exact expiration instant this method
                    // does not throw.
                    if (Instant.now().isAfter(entitlementExpiration.get())) {
                        throw new EntitlementExpiredException(expirationInstant, installFile);
                    }
                }
            } else {
                throw new InsufficientEntitlementException(entId, installFile);
            }
        }

        return status;
    }

    private static Optional<Instant> getEntitlementExpiration(License license, String entitlementId) {
        // The key is the id followed by "ExpireDate" and must match exactly, including case.
        var expirationKey = String.format("%sExpireDate", entitlementId);

        var optional = license.getMetadata().keySet().stream()
                .filter(expirationKey::equals)
                .findAny();

        if (optional.isEmpty()) {
            writeDebug("ClientLicenseManager#getEntitlementExpirationFromLicense: No expiration date for entitlement %s", entitlementId);
            return Optional.empty();
        }

        var expirationDate = license.getMetadata().get(optional.get()).toString();

        writeDebug("ClientLicenseManager#getEntitlementExpirationFromLicense: Expiration date for entitlement %s was found in the license to be %s", entitlementId, expirationDate);

        // Expiration is the start of the given day in UTC, so access ends at midnight UTC as that
        // day begins. A malformed value throws DateTimeParseException out of every caller.
        return Optional.of(LocalDate.parse(expirationDate, DATE_FORMATTER).atStartOfDay(ZONE_ID).toInstant());
    }

    public static void writeDebug(String s, Object... args) {
        // The property is read on each call, so debug output can be switched on at runtime.
        if (Boolean.getBoolean("snap.licensing.debug")) {
            System.err.println(String.format(s, args));
        }
    }

    public static void writeDebugStackTrace(Exception e) {
        if (Boolean.getBoolean("snap.licensing.debug")) {
            e.printStackTrace();
        }
    }

    private static boolean isJarIntact(File installFile) {
        // Opening with verify=true makes JarFile check each entry's digest against the signed
        // manifest. The check happens only once the entry has been read to the end, which is why
        // every entry is drained.
        try (JarFile jarFile = new JarFile(installFile, true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = jarFile.entries();

            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();

                try (InputStream in = jarFile.getInputStream(jarEntry)) {
                    while (in.read(buffer) != -1) {
                        // Read the file to trigger the digest check.
                    }
                }
            }

            return true;
        } catch (SecurityException | IOException e) {
            System.err.printf("ClientLicenseManager#isJarIntact: Jar file tampering detected: %s\n", e.getMessage());
            return false;
        }
    }
}
