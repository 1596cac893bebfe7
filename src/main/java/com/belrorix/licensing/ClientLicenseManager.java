/*
 * Resolves the application's license when an instance is built, choosing one source in fixed
 * order: a floating-license server if a locator file exists, then an offline license file, then
 * online validation of a product key with a local cache as fallback. In floating mode it activates
 * a claim under a random id, retrying while the server reports full capacity. A daemon heartbeat
 * thread then keeps the claim alive, recovers it if the server loses it, or schedules a shutdown
 * on admin termination, and a shutdown hook releases it. Entitlement checks read "<id>ExpireDate"
 * metadata as midnight UTC of that day, and getEntitlementStatus first confirms every entry of the
 * install jar is signed.
 */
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
import com.belrorix.licensing.util.TlsSettings;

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
 * The license field is set during construction and, in floating mode, may be replaced later from
 * the heartbeat thread when a lost claim is recovered.
 */
public final class ClientLicenseManager {

  /**
   * Only used on the online path, where it turns the product key into a License.
   */
  private final OnlineLicenseBuilder onlineLicenseBuilder = new OnlineLicenseBuilder();
  /**
   * Shared by the offline path (license.bin) and the online cache (.license-cache); both are read
   * with the same load call.
   */
  private final LicenseCacheStorage licenseCacheStorage;

  /**
   * Every file path below is resolved inside this directory, except a locator file passed in
   * directly.
   */
  private final Path licenseDirectory;
  private final Path offlineLicenseFile;
  private final Path keyFile;
  private final Path cacheFile;
  private final Path floatingServerFile;
  /**
   * Supplied by the constructor so the package-private overload can pass a client other than the
   * HTTP one.
   */
  private final FloatingLicenseClient floatingClient;

  /**
   * A constructor that returns normally leaves this non-null, because every initialization path
   * either assigns a non-null license or throws.
   */
  private License license;

  /**
   * Floating state: set by initializeFloatingLicense and read by the heartbeat thread, recovery,
   * and the shutdown hook.
   */
  private boolean floatingMode;
  private FloatingServerLocator serverLocator;
  private String claimId;
  private String machineFingerprint;
  /**
   * Volatile because the heartbeat loop on its own thread polls it to decide when to stop.
   */
  private volatile boolean heartbeatActive;
  private Thread heartbeatThread;
  /**
   * Guards shutdownWithMessage so a second denial cannot start a second exit timer or dialog.
   */
  private volatile boolean shutdownScheduled;
  /**
   * Defaults in seconds; each can be overridden by a "snap.floating.client..." system property
   * read when the value is needed.
   */
  private static final long ACTIVATE_RETRY_SECONDS_DEFAULT = 5;
  private static final long ACTIVATE_RETRY_TIMEOUT_SECONDS_DEFAULT = 60;
  private static final int MAX_CLAIM_RECOVERY_ATTEMPTS = 3;
  private static final long CLAIM_RECOVERY_RETRY_SECONDS_DEFAULT = 10;

  public static final String MANIFEST_ENTITLEMENT_ID = "EntitlementID";

  static {
    // Runs once at class load, before any instance makes an online or floating request.
    TlsSettings.enableAiaCaIssuersByDefault();
  }

  /**
   * The time zone id used for all date times.
   */
  public static final ZoneId ZONE_ID = ZoneId.of("UTC");

  /**
   * The default date formatter.
   */
  public static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder()
      .parseStrict()
      .appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, SignStyle.NOT_NEGATIVE)
      .appendLiteral('/')
      .appendValue(ChronoField.DAY_OF_MONTH, 1, 2, SignStyle.NOT_NEGATIVE)
      .appendLiteral('/')
      .appendValueReduced(ChronoField.YEAR, 2, 4, 2000)
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  /**
   * Create a new instance.
   *
   * @param licenseLocation is the license directory, or a floating server locator file within it.
   * @throws LicenseValidationException if the license cannot be initialized.
   */
  public ClientLicenseManager(String licenseLocation) throws LicenseValidationException {
    // Uses the HTTP floating client; everything else is done by the package-private constructor.
    this(licenseLocation, new FloatingLicenseHttpClient());
  }

  ClientLicenseManager(String licenseLocation, FloatingLicenseClient floatingClient)
      throws LicenseValidationException {
    // A relative location is taken under user.home, so "licenses" becomes <user.home>/licenses; an
    // absolute path is used as given.
    Path rawLicensePath = Paths.get(licenseLocation);
    Path resolvedPath =
        rawLicensePath.isAbsolute()
            ? rawLicensePath
            : Paths.get(System.getProperty("user.home"), licenseLocation);

    // When the location names an existing regular file, its parent becomes the license directory
    // and the file itself becomes the floating locator, so "/opt/app/site.flt" gives directory
    // "/opt/app".
    boolean inputIsFile = java.nio.file.Files.isRegularFile(resolvedPath);
    licenseDirectory = inputIsFile ? resolvedPath.getParent() : resolvedPath;

    // getParent returns null for a path with no parent element, which would make every resolve
    // below fail.
    if (licenseDirectory == null) {
      throw new IllegalArgumentException(
          "Unable to resolve license directory from path: " + licenseLocation);
    }

    writeDebug("ClientLicenseManager: license directory: %s", licenseDirectory.toAbsolutePath());

    offlineLicenseFile = licenseDirectory.resolve("license.bin");
    writeDebug(
        "ClientLicenseManager: offline license file location: %s",
        offlineLicenseFile.toAbsolutePath());

    keyFile = licenseDirectory.resolve("key.txt");
    writeDebug("ClientLicenseManager: product key file: %s", keyFile.toAbsolutePath());

    cacheFile = licenseDirectory.resolve(".license-cache");
    // A directory location falls back to the fixed name server.flt inside it.
    floatingServerFile =
        inputIsFile ? resolvedPath : licenseDirectory.resolve("server.flt");
    writeDebug(
        "ClientLicenseManager: floating server locator file: %s",
        floatingServerFile.toAbsolutePath());
    // Both collaborators must be assigned before initializeLicense, which reads every field set
    // above.
    licenseCacheStorage = new LicenseCacheStorage();
    this.floatingClient = floatingClient;

    initializeLicense();
  }

  /**
   * Determines whether a license key allows access to an entitlement.
   *
   * @param license is the license to check for the entitlement.
   * @param entitlementId is the entitlement id to check.
   * @return true if the entitlement is allowed to be accessed by the license key, false otherwise.
   */
  public static boolean allowsEntitlementAccess(License license, String entitlementId) {
    // Unlike the instance overload, a site license grants every entitlement here without checking
    // its presence or expiry.
    if (license.isSiteLicense()) {
      return true;
    }

    if (!license.hasEntitlement(entitlementId)) {
      writeDebug("License key %s does not have entitlement %s.", license.getKey(), entitlementId);
      return false;
    }

    Optional<Instant> entitlementExpiration =
        getEntitlementExpiration(license, entitlementId);

    if (!entitlementExpiration.isPresent()) {
      writeDebug(
          "License key %s entitlement %s does not have an expiration date set.",
          license.getKey(), entitlementId);
      return true;
    }

    // Access is allowed strictly before the expiry instant; at exactly 00:00 UTC of the ExpireDate
    // day it is already denied, so the last usable day is the one before.
    Instant now = Instant.now();
    boolean notExpired = now.isBefore(entitlementExpiration.get());

    if (!notExpired) {
      writeDebug(
          "License key %s entitlement %s is expired. (Now %s is beyond entitlement end date %s)",
          license.getKey(), entitlementId, now, entitlementExpiration.get());
    }

    return notExpired;
  }

  /**
   * Checks whether access to the entitlement is allowed. This checks the entitlement within the
   * scope of the license key currently applied to the manager.
   *
   * @param entitlementId is the entitlement id to check.
   * @return true if the entitlement id is allowed to be accessed by the current license, false
   *     otherwise.
   */
  public boolean allowsEntitlementAccess(String entitlementId) {
    // This overload does not short-circuit site licenses and does not strip dashes from the id.
    if (!license.hasEntitlement(entitlementId)) {
      writeDebug(
          "ClientLicenseManager#allowsEntitlementAccess: license doesnt have entitlement "
              + entitlementId);
      return false;
    }

    Optional<Instant> entitlementExpiration =
        getEntitlementExpiration(license, entitlementId);

    // An optional containing an expiration means that we have an expiration to check against.
    if (!entitlementExpiration.isPresent()) {
      writeDebug(
          "ClientLicenseManager#allowsEntitlementAccess: license entitlement does not expire: "
              + entitlementId);
      return true;
    }

    // Same strict comparison as the static overload: the expiry instant itself counts as expired.
    return Instant.now().isBefore(entitlementExpiration.get());
  }

  private void initializeLicense() throws LicenseValidationException {
    // Precedence is floating, then offline, then online; a locator file wins even if license.bin
    // or key.txt also exist.
    if (Files.exists(floatingServerFile)) {
      writeDebug(
          "ClientLicenseManager#initializeLicense: server.flt detected, "
              + "initializing floating license mode");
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

      } catch (OnlineValidationException e) {
        writeDebug("ClientLicenseManager#initializeLicense: online license initialization failed, "
            + "attempting to restore license from cache file");

        // The cache is consulted only after online validation fails, and when it yields nothing
        // the original online error is rethrown.
        if (!restoreLicenseFromCache()) {
          throw e;
        }
      }
    }
  }

  private void loadOfflineLicense() throws OfflineValidationException {
    try {
      // Same path as offlineLicenseFile; a null result and an IOException both end in
      // OfflineValidationException.
      license = licenseCacheStorage.load(licenseDirectory.resolve("license.bin"));

      if (license != null) {
        writeDebug("ClientLicenseManager#initializeLicenseCache: Loaded the offline license.");
      } else {
        writeDebug("ClientLicenseManager#initializeLicenseCache: Unable to load the offline license file.");
      }

      if (license == null) {
        throw new OfflineValidationException(
            "Unable to load the offline license file. Please obtain a new file to continue.");
      }
    } catch (IOException ex) {
      throw new OfflineValidationException("Unable to load the offline license file.", ex);
    }
  }

  /**
   * Returns false on any load failure instead of throwing, letting the caller rethrow the online
   * error.
   */
  private boolean restoreLicenseFromCache() {
    try {
      license = licenseCacheStorage.load(cacheFile);

      if (license != null) {
        writeDebug("ClientLicenseManager#initializeLicenseCache: Loaded the license from the cache file");
      } else {
        writeDebug("ClientLicenseManager#initializeLicenseCache: Unable to load a license from the cache file");
      }
      return license != null;

    } catch (IOException | OfflineValidationException e) {
      return false;
    }
  }

  private void initializeOnlineLicense() throws OnlineValidationException {
    // A missing or unreadable key file fails immediately without contacting the server; the key
    // text is read as UTF-8 and trimmed.
    if (Files.exists(this.keyFile) && Files.isReadable(this.keyFile)) {
      String keyContents;
      try {
        keyContents = new String(Files.readAllBytes(this.keyFile), StandardCharsets.UTF_8).trim();
        writeDebug("ClientLicenseManager#initializeOnlineLicense: read license key file %s", this.keyFile.toAbsolutePath());
      } catch (IOException exception) {
        throw new OnlineValidationException("Unable to read license key file.", exception);
      }

      try {
        // The cache path is handed to the builder as well as used for saving below.
        license = onlineLicenseBuilder.build(keyContents, cacheFile);

        // Licenses with trial keys are never cached, and any earlier cache file is deleted so a
        // later offline fallback cannot restore it; the delete result is not checked.
        if (!license.hasTrialKeys()) {
          licenseCacheStorage.save(cacheFile, license);
          writeDebug("ClientLicenseManager#initializeOnlineLicense: saved the license info to cache");
        } else {
          writeDebug("ClientLicenseManager#initializeOnlineLicense: license has trial keys, caching not permitted");
          File cacheFileObj = cacheFile.toFile();
          if (cacheFileObj.exists()) {
            try {
              cacheFileObj.delete();
            } catch (SecurityException ex) {
              writeDebug("ClientLicenseManager#initializeOnlineLicense: a security exception prevented deleting the cache file: %s", ex.getMessage());
            }
          }
        }
      } catch (OnlineValidationException ex) {
        writeDebug("ClientLicenseManager#initializeOnlineLicense: remote license validation failed");
        throw ex;
      } catch (Exception e) {
        writeDebug("ClientLicenseManager#initializeOnlineLicense: failed to save the license info to cache");

        throw new OnlineValidationException("Unable to obtain license remotely.", e);
      }
    } else {
      throw new OnlineValidationException(
          "Unable to read or locate license key file: " + this.keyFile);
    }
  }

  private void initializeFloatingLicense() throws LicenseValidationException {
    // Set before any step that can throw; if a later step fails, the constructor throws and the
    // instance is not returned.
    floatingMode = true;
    try {
      serverLocator = FloatingServerLocator.fromFile(floatingServerFile);
    } catch (IOException | IllegalArgumentException ex) {
      throw new OnlineValidationException(
          "Unable to read floating server locator file: " + floatingServerFile, ex);
    }

    // Activation, heartbeat and release all send this fingerprint, so floating mode cannot start
    // without one.
    Optional<String> machineFingerprint = Fingerprinter.getMachineFingerprint();
    if (!machineFingerprint.isPresent()) {
      throw new OnlineValidationException("Unable to identify this machine for floating licensing.");
    }
    this.machineFingerprint = machineFingerprint.get();
    // A fresh random claim id per instance lets the server tell apart several processes on the
    // same machine.
    this.claimId = UUID.randomUUID().toString();

    ActivationResponse activationResponse;
    try {
      activationResponse = activateWithRetry(claimId);
    } catch (IOException ex) {
      throw new OnlineValidationException(
          "Unable to connect to floating server URL " + serverLocator.getBaseUrl()
              + ". Make sure it is up, running, and accessible from this machine.");
    }

    // Anything short of a granted response carrying a license fails construction with a message
    // from describeActivationFailure.
    if (activationResponse == null || !activationResponse.isGranted() || activationResponse.getLicense() == null) {
      throw new OnlineValidationException(describeActivationFailure(activationResponse));
    }

    license = activationResponse.getLicense();
    // The heartbeat and release hook start only once a claim is actually held.
    startFloatingHeartbeat();
    registerShutdownHook();
  }

  /**
   * Retries only denials for CAPACITY_REACHED; a grant, another denial reason, or a null response
   * returns at once, and an IOException propagates on the first failure. With the defaults (5 s
   * retry, 60 s timeout) attempts run at about 0, 5, …, 60 s, roughly 13 in all. A timeout of 0
   * allows one attempt, and a retry of 0 polls without sleeping until the deadline.
   */
  private ActivationResponse activateWithRetry(String claimId) throws IOException {
    long retrySeconds = Long.getLong(
        "snap.floating.client.activate.retry.seconds",
        ACTIVATE_RETRY_SECONDS_DEFAULT);
    long timeoutSeconds = Long.getLong(
        "snap.floating.client.activate.retry.timeout.seconds",
        ACTIVATE_RETRY_TIMEOUT_SECONDS_DEFAULT);
    // The deadline is fixed once, so the last sleep can carry the final attempt slightly past it;
    // negative timeouts clamp to zero.
    long deadlineMillis = System.currentTimeMillis() + Math.max(0, timeoutSeconds) * 1000L;

    while (true) {
      ActivationResponse response = floatingClient.activate(serverLocator, machineFingerprint, claimId);
      if (response == null || response.isGranted() || response.getDenialReason() != DenialReason.CAPACITY_REACHED) {
        return response;
      }

      long now = System.currentTimeMillis();
      if (now >= deadlineMillis) {
        return response;
      }

      long sleepMillis = Math.max(0, retrySeconds) * 1000L;
      if (sleepMillis > 0) {
        try {
          Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag and gives up with the latest capacity denial.
          Thread.currentThread().interrupt();
          return response;
        }
      }
    }
  }

  private void startFloatingHeartbeat() {
    // Read once when the thread is created; values below 1 are raised to one second between
    // heartbeats.
    long heartbeatSeconds = Long.getLong("snap.floating.client.heartbeat.seconds", 5L);
    heartbeatActive = true;
    heartbeatThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Sleeps before each heartbeat and rechecks the flag afterwards, so stopHeartbeat's
        // interrupt or flag change ends the loop without sending another request.
        while (heartbeatActive) {
          try {
            Thread.sleep(Math.max(1L, heartbeatSeconds) * 1000L);
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
          }

          if (!heartbeatActive) {
            return;
          }

          try {
            HeartbeatResponse response = floatingClient.heartbeat(serverLocator, machineFingerprint, claimId);
            // A null response and an accepted one are both treated as success; only explicit
            // denials are acted on.
            if (response != null && !response.isAccepted()) {
              // Admin termination is the only denial that ends the loop; it schedules the delayed
              // exit.
              if (response.getDenialReason() == DenialReason.ADMIN_TERMINATED) {
                handleAdminTermination(response.getMessage());
                return;
              } else if (response.getDenialReason() == DenialReason.CLAIM_NOT_FOUND) {
                // Recovery runs on this thread and can block it for several activation rounds,
                // each up to the activation timeout, plus waits between them.
                if (!recoverLostFloatingClaim()) {
                  writeDebug(
                      "ClientLicenseManager#startFloatingHeartbeat: "
                          + "lost floating claim could not be recovered; application "
                          + "will keep running and retry.");
                }
              } else if (response.getDenialReason() == DenialReason.LICENSE_EXPIRED) {
                writeDebug(
                    "ClientLicenseManager#startFloatingHeartbeat: floating server "
                        + "reported license expiration; application will keep running. Message: %s",
                    response.getMessage());
              } else {
                writeDebug(
                    "ClientLicenseManager#startFloatingHeartbeat: floating heartbeat denied; "
                        + "application will keep running. Reason: %s, message: %s",
                    response.getDenialReason(), response.getMessage());
              }
            }
          } catch (IOException ex) {
            // Network failures are logged and the loop carries on, so a server outage alone never
            // stops the application.
            writeDebug(
                "ClientLicenseManager#startFloatingHeartbeat: heartbeat failed: %s",
                ex.getMessage());
          }
        }
      }
    }, "snap-floating-heartbeat");
    // Daemon so the heartbeat never keeps the JVM alive on its own.
    heartbeatThread.setDaemon(true);
    heartbeatThread.start();
  }

  private void registerShutdownHook() {
    // The hook stops the heartbeat before releasing, so no heartbeat for the claim is sent after
    // the release.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        stopHeartbeat();
        releaseFloatingClaimBestEffort();
      }
    }, "snap-floating-release"));
  }

  /**
   * The interrupt wakes the thread from its sleep so it can observe the cleared flag.
   */
  private void stopHeartbeat() {
    heartbeatActive = false;
    if (heartbeatThread != null) {
      heartbeatThread.interrupt();
    }
  }

  /**
   * Synchronized so concurrent callers cannot interleave claim replacement; claimId and license
   * change only on a successful grant, otherwise the old claim id stays in use.
   */
  private synchronized boolean recoverLostFloatingClaim() {
    if (!floatingMode || serverLocator == null || machineFingerprint == null) {
      return false;
    }

    String lostClaimId = claimId;
    ActivationResponse lastResponse = null;
    // Each attempt uses a brand-new claim id; an attempt includes activateWithRetry's own capacity
    // retries.
    for (int attempt = 1; attempt <= MAX_CLAIM_RECOVERY_ATTEMPTS; attempt++) {
      String recoveredClaimId = UUID.randomUUID().toString();
      writeDebug(
          "ClientLicenseManager#recoverLostFloatingClaim: lost claim %s, "
              + "attempting fresh activation with claim %s (attempt %s/%s)",
          lostClaimId, recoveredClaimId, attempt, MAX_CLAIM_RECOVERY_ATTEMPTS);

      try {
        lastResponse = activateWithRetry(recoveredClaimId);
      } catch (IOException ex) {
        writeDebug(
            "ClientLicenseManager#recoverLostFloatingClaim: activation retry attempt %s/%s failed: %s",
            attempt, MAX_CLAIM_RECOVERY_ATTEMPTS, ex.getMessage());
        // Returns false only when interrupted, which abandons recovery immediately.
        if (!waitBeforeClaimRetry(attempt)) {
          return false;
        }
        continue;
      }

      if (lastResponse != null && lastResponse.isGranted() && lastResponse.getLicense() != null) {
        claimId = recoveredClaimId;
        license = lastResponse.getLicense();
        writeDebug(
            "ClientLicenseManager#recoverLostFloatingClaim: recovered floating "
                + "claim %s (replaced %s)",
            recoveredClaimId, lostClaimId);
        return true;
      }

      writeDebug(
          "ClientLicenseManager#recoverLostFloatingClaim: recovery attempt %s/%s did not "
              + "grant a claim: %s",
          attempt, MAX_CLAIM_RECOVERY_ATTEMPTS, describeActivationFailure(lastResponse));

      if (!waitBeforeClaimRetry(attempt)) {
        return false;
      }
    }

    writeDebug(
        "ClientLicenseManager#recoverLostFloatingClaim: unable to recover claim %s after %s "
            + "attempt(s), last server response: %s",
        lostClaimId,
        MAX_CLAIM_RECOVERY_ATTEMPTS,
        describeActivationFailure(lastResponse));
    return false;
  }

  /**
   * No wait follows the final attempt, so with the default 10 s and 3 attempts there are two
   * waits, after attempts 1 and 2.
   */
  private boolean waitBeforeClaimRetry(int attempt) {
    if (attempt >= MAX_CLAIM_RECOVERY_ATTEMPTS) {
      return true;
    }
    long retrySeconds = Long.getLong(
        "snap.floating.client.claim.recovery.retry.seconds",
        CLAIM_RECOVERY_RETRY_SECONDS_DEFAULT);
    try {
      // Negative property values clamp to zero, meaning no wait.
      long sleepMillis = Math.max(0, retrySeconds) * 1000L;
      if (sleepMillis > 0) {
        Thread.sleep(sleepMillis);
      }
      return true;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private void releaseFloatingClaimBestEffort() {
    // Skipped outside floating mode or before a claim exists; a failed release is only logged
    // since the JVM is shutting down.
    if (!floatingMode || serverLocator == null || machineFingerprint == null || claimId == null) {
      return;
    }
    try {
      floatingClient.release(serverLocator, machineFingerprint, claimId);
    } catch (IOException ex) {
      writeDebug(
          "ClientLicenseManager#releaseFloatingClaimBestEffort: release failed: %s",
          ex.getMessage());
    }
  }

  /**
   * Checks in order: null response, warm-up (by server mode or positive remaining seconds), known
   * denial reasons, the server's own message, then a generic text.
   */
  private String describeActivationFailure(ActivationResponse response) {
    if (response == null) {
      return "Floating activation failed: invalid response from floating license server.";
    }

    Long warmupSeconds = response.getWarmupSecondsRemaining();
    // Warm-up is recognized even without a WARMUP denial reason, e.g. a response reporting 30
    // remaining seconds says to try again in about 30 seconds.
    if (response.getServerMode() == ServerMode.WARMUP
        || (warmupSeconds != null && warmupSeconds > 0)) {
      if (warmupSeconds != null && warmupSeconds > 0) {
        return "Floating activation denied: floating license server is initializing (WARMUP mode). "
            + "Try again in approximately " + warmupSeconds + " second(s).";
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
      if (warmupSeconds != null && warmupSeconds > 0) {
        return "Floating activation denied: floating license server is initializing (WARMUP mode). "
            + "Try again in approximately " + warmupSeconds + " second(s).";
      }
      return "Floating activation denied: floating license server is initializing (WARMUP mode).";
    }
    // A blank or whitespace-only server message falls through to the generic text.
    if (response.getMessage() != null && !response.getMessage().trim().isEmpty()) {
      return "Floating activation denied: " + response.getMessage();
    }

    return "Floating activation denied by floating license server.";
  }

  private void handleAdminTermination(String serverMessage) {
    shutdownWithMessage(
        "Floating License Terminated",
        serverMessage,
        "This application was terminated by the floating server administrator and will close in one minute.");
  }

  private void shutdownWithMessage(String title, String message, String fallbackMessage) {
    // Only the first call stops the heartbeat, schedules the exit and shows the message.
    if (shutdownScheduled) {
      return;
    }
    shutdownScheduled = true;
    stopHeartbeat();

    // The server's trimmed message is preferred; null or blank uses the fallback text.
    String userMessage = message != null && !message.trim().isEmpty()
        ? message.trim()
        : fallbackMessage;

    // Exits with status 2 after 60 s even if its sleep is interrupted; as a daemon it does not
    // itself hold the JVM open if the application ends sooner.
    Thread exitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(60000L);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
        System.exit(2);
      }
    }, "snap-floating-admin-shutdown");
    exitThread.setDaemon(true);
    exitThread.start();

    // Without a display the message goes to stdout instead of a dialog.
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      System.out.println(userMessage);
      return;
    }

    try {
      // The modal dialog blocks the calling heartbeat thread until dismissed, while the exit timer
      // keeps running independently.
      JOptionPane.showMessageDialog(null, userMessage, title, JOptionPane.ERROR_MESSAGE);
    } catch (RuntimeException ex) {
      System.out.println(userMessage);
    }
  }

  /**
   * Returns the license for this instance.
   *
   * @return the license.
   */
  public License getLicense() {
    return license;
  }

  /**
   * Returns an EntitlementStatus for the specified entitlement id.
   *
   * @param entitlementId is the id of the entitlement to check; dashes are ignored.
   * @param installFileObject is the install jar file, which is checked for tampering and used in
   *     error messages.
   *
   * @return EntitlementStatus
   * @throws CorruptedInstallFileException Thrown when jar file has been tampered with.
   * @throws EntitlementExpiredException Thrown when the entitlement has an expiration date and is
   *     past it.
   * @throws InsufficientEntitlementException Thrown when license does not contain the requested
   *     entitlement.
   */
  public EntitlementStatus getEntitlementStatus(String entitlementId, File installFileObject)
      throws CorruptedInstallFileException, EntitlementExpiredException, InsufficientEntitlementException {
    // Built first so the unchanged id and file can be returned as is for null ids and site
    // licenses.
    final EntitlementStatus es = new EntitlementStatus(entitlementId, installFileObject);

    // Verify the install jar has not been tampered with
    if (!isJarIntact(installFileObject)) {
      // The jar check runs before any license logic, so even a site license fails on an altered
      // install file.
      throw new CorruptedInstallFileException(installFileObject);
    }

    // A null id or a site license skips the entitlement and expiry checks and returns a status
    // with no expiration set.
    if (entitlementId == null || license.isSiteLicense()) {
      return es;
    }

    // Entitlement ids are looked up without dashes
    entitlementId = entitlementId.replace("-", "");

    writeDebug("ClientLicenseManager#getEntitlementStatusMsg: looking for entitlementID = %s", entitlementId);

    // The dash-free id is checked against getEntitlements(), so "ab-cd" must appear there as
    // "abcd".
    if (!license.getEntitlements().contains(entitlementId)) {
      throw new InsufficientEntitlementException(entitlementId, installFileObject);
    }

    // Also uses the dash-free id, so the metadata key for "ab-cd" is "abcdExpireDate".
    Optional<Instant> expiration = getEntitlementExpiration(license, entitlementId);

    if (expiration.isPresent()) {
      es.setExpires(true);
      Instant expiresOn = expiration.get();
      es.setExpiration(expiresOn);

      writeDebug("ClientLicenseManager#getEntitlementStatusMsg: Expiration date for the entitlement was found in the license to be %s",
          expiresOn);

      // Uses isAfter, so the exact expiry instant still passes here although
      // allowsEntitlementAccess denies it.
      if (Instant.now().isAfter(expiresOn)) {
        throw new EntitlementExpiredException(expiresOn, installFileObject);
      }
    }

    return es;
  }

  private static Optional<Instant> getEntitlementExpiration(License license, String entitlementId) {
    // The metadata key is the entitlement id followed by the literal suffix "ExpireDate", matched
    // case-sensitively.
    final String key = String.format("%sExpireDate", entitlementId);

    final Optional<String> expiryKey = license.getMetadata().keySet().stream()
            .filter(key::equals)
            .findAny();

    if (!expiryKey.isPresent()) {
      writeDebug("ClientLicenseManager#getEntitlementExpirationFromLicense: No expiration date for entitlement %s",
          entitlementId);
      return Optional.empty();
    }

    // The value's toString is parsed strictly as M/D/Y with 1–2 digit month and day and a 2–4
    // digit year, where a two-digit year YY means 20YY; an unparseable value throws
    // DateTimeParseException to the caller.
    String dateStr = license.getMetadata().get(expiryKey.get()).toString();

    writeDebug("ClientLicenseManager#getEntitlementExpirationFromLicense: Expiration date for entitlement %s was found in the license to be %s",
        entitlementId,
        dateStr);

    // The date becomes 00:00 in UTC, which every expiry comparison in this class uses.
    return Optional.of(
            LocalDate.parse(dateStr, DATE_FORMATTER).atStartOfDay(ZONE_ID).toInstant());
  }

  /**
   * JVM property to enable writing debug messages to stderr.
   *
   * The -Dsnap.licensing.debug="true" property needs to be applied to the JVM used in the command used to execute your jar.
   *
   * @param fmt the debug messages format.
   * @param args the arguments for the given format.
   */
  public static void writeDebug(String fmt, Object... args) {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
    // value or absence disables output.
    if (Boolean.getBoolean("snap.licensing.debug")) {
      System.err.println(String.format(fmt, args));
    }
  }

  /**
   * Convenience method to write the stack trace if JVM property is set (see writeDebug(String fmt,
   * Object... args)).
   *
   * @param ex the exception.
   */
  public static void writeDebugStackTrace(Exception ex) {
    if (Boolean.getBoolean("snap.licensing.debug")) {
      ex.printStackTrace();
    }
  }

  // Reads every entry with verification enabled so that tampering surfaces as an exception
  static private boolean isJarIntact(File installFileObject) {
    // Opening with verification enabled makes reading an entry check it against the jar's
    // signature files, and a digest mismatch raises SecurityException.
    try (JarFile jarFile = new JarFile(installFileObject, true)) {

      byte[] buffer = new byte[8192];
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        try (InputStream in = jarFile.getInputStream(entry)) {
          // Each entry must be read to its end; only then are its code signers available, so the
          // signer check below depends on this loop.
          while (in.read(buffer) != -1) {
            // Just iterating through the jar to verify it's still intact
          }
        }
        // Any regular entry outside META-INF without signers fails the whole check.
        if (!isSignedEntry(entry)) {
          System.err.printf("ClientLicenseManager#isJarIntact: Jar file tampering detected: unsigned entry %s\n",
              entry.getName());
          return false;
        }
      }
    } catch (SecurityException | IOException e) {
      // Any I/O failure, including a missing or unreadable file, is treated the same as a failed
      // verification.
      System.err.printf("ClientLicenseManager#isJarIntact: Jar file tampering detected: %s\n",
          e.getMessage());
      return false;
    }
    return true;
  }

  // Signature-related files and directories carry no signers of their own
  private static boolean isSignedEntry(JarEntry entry) {
    // Directories and anything under META-INF, matched case-insensitively, pass without a signer
    // check.
    if (entry.isDirectory() || entry.getName().toUpperCase(java.util.Locale.ROOT).startsWith("META-INF/")) {
      return true;
    }
    java.security.CodeSigner[] signers = entry.getCodeSigners();
    // A null or empty signer array means the entry is unsigned.
    return signers != null && signers.length > 0;
  }
}
