/*
 * Keeps floating license seats in memory: each client fingerprint holds one seat, and that seat
 * can carry several claim IDs kept alive by heartbeats. Most public operations first drop claims
 * whose last heartbeat is older than the configured timeout. They then move the server from WARMUP
 * to ACTIVE once the warmup duration has passed, and clear every seat once the license's
 * validUntil instant is reached. In WARMUP, heartbeats for unknown claims rebuild seats up to the
 * limit while new activations are refused; in ACTIVE, activations fill seats and unknown
 * heartbeats are refused. Admin kills remove claims and remember them for ten minutes so that
 * their heartbeats are denied rather than restored.
 */
package com.belrorix.licensing.floating.server;

import com.belrorix.licensing.ClientLicenseManager;
import com.belrorix.licensing.data.License;
import com.belrorix.licensing.floating.protocol.ActivationRequest;
import com.belrorix.licensing.floating.protocol.ActivationResponse;
import com.belrorix.licensing.floating.protocol.DenialReason;
import com.belrorix.licensing.floating.protocol.HeartbeatRequest;
import com.belrorix.licensing.floating.protocol.HeartbeatResponse;
import com.belrorix.licensing.floating.protocol.ReleaseRequest;
import com.belrorix.licensing.floating.protocol.ReleaseResponse;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * In-memory runtime core for floating license server behavior.
 * <p>
 * Behavior contract:
 * </p>
 * <ul>
 *     <li>WARMUP: restore valid heartbeats, deny fresh activations.</li>
 *     <li>ACTIVE: grant until max activations, deny overflow.</li>
 * </ul>
 */
public final class FloatingLicenseServerCore {

    private final License license;
    private final FloatingServerConfig config;
    private final Clock clock;
    private final int licensedTcpPort;
    /**
     * Not final because updateMaxActivations can change it at runtime. The limit counts
     * fingerprints (entries in activations), not individual claim IDs.
     */
    private int maxActivations;
    private final Instant startedAt;
    /**
     * Raw validUntil text from the license metadata, kept only for messages, logs and status
     * snapshots.
     */
    private final String validUntil;
    /**
     * Parsed form of validUntil; null means isRuntimeExpired never reports expiry.
     */
    private final Instant validUntilInstant;

    /**
     * Keyed by client fingerprint. A record is removed as soon as it has no claims left, so size()
     * is the number of seats in use and is what capacity checks compare against maxActivations.
     */
    private final Map<String, ActivationRecord> activations = new HashMap<String, ActivationRecord>();
    /**
     * Maps "fingerprint|claimId" keys (see claimKey) to the time of the admin kill. Entries are
     * purged lazily once they are TERMINATED_CLAIM_TTL old, so they only block heartbeats for that
     * window.
     */
    private final Map<String, Instant> terminatedClaims = new HashMap<String, Instant>();
    /**
     * Newest event first; recordHeartbeatEvent trims it from the tail to MAX_HEARTBEAT_EVENTS.
     */
    private final Deque<HeartbeatEventSnapshot> recentHeartbeatEvents = new LinkedList<HeartbeatEventSnapshot>();
    private static final int MAX_HEARTBEAT_EVENTS = 10;
    private static final Duration TERMINATED_CLAIM_TTL = Duration.ofMinutes(10);

    /**
     * Starts in WARMUP and refreshMode only ever moves it to ACTIVE; nothing sets it back.
     */
    private ServerMode mode;
    /**
     * Makes the expiry log line appear once, even though enforceRuntimeExpiry runs on every call
     * after expiry.
     */
    private boolean expiryRuntimeEnforced;

    /**
     * The license and key are checked by validateAndExtract before any terms are read, so a
     * constructor that returns always has a seat limit and port. startedAt is taken after
     * validation and anchors the warmup window. A null clock falls back to the system UTC clock.
     */
    public FloatingLicenseServerCore(License license, FloatingServerConfig config, String licenseKey, Clock clock) {
        this.mode = ServerMode.WARMUP;
        this.clock = clock == null ? Clock.systemUTC() : clock;
        this.license = license;
        this.config = config;
        FloatingServerLicenseValidator.FloatingLicenseTerms terms =
                FloatingServerLicenseValidator.validateAndExtract(license, licenseKey, this.clock);
        this.maxActivations = terms.getMaxActivations();
        this.licensedTcpPort = terms.getLicensedTcpPort();
        this.startedAt = this.clock.instant();
        this.validUntil = readLicenseValidUntil(license);
        this.validUntilInstant = parseValidUntilInstant(this.validUntil);
    }

    /**
     * Stale claims are expired before the capacity check so that timed-out seats are free to be
     * reused. The expiry check comes before request validation, so even a malformed request gets
     * LICENSE_EXPIRED and is not logged as received.
     */
    public synchronized ActivationResponse activate(ActivationRequest request) {
        expireStaleClaimsInternal();
        refreshMode();
        if (isRuntimeExpired()) {
            enforceRuntimeExpiry();
            String fingerprint = request == null ? null : request.getClientFingerprint();
            String claimId = request == null ? null : request.getClaimId();
            ActivationResponse denied = ActivationResponse.denied(
                    mode,
                    DenialReason.LICENSE_EXPIRED,
                    buildLicenseExpiredMessage()
            );
            logActivationResult(denied, fingerprint, claimId);
            return denied;
        }

        String fingerprint = request == null ? null : request.getClientFingerprint();
        String claimId = request == null ? null : request.getClaimId();
        logActivationRequest(fingerprint, claimId);

        if (!isValidRequest(fingerprint, claimId)) {
            ActivationResponse denied = ActivationResponse.denied(
                    mode,
                    DenialReason.INVALID_REQUEST,
                    buildActivationInvalidRequestMessage(fingerprint, claimId)
            );
            logActivationResult(denied, fingerprint, claimId);
            return denied;
        }

        // A valid activation in WARMUP is refused, and the response reports the whole seconds left
        // until ACTIVE.
        if (mode != ServerMode.ACTIVE) {
            ActivationResponse deniedWarmup = ActivationResponse.denied(
                    mode,
                    DenialReason.WARMUP,
                    "Server is currently in WARMUP mode.",
                    Long.valueOf(getWarmupSecondsRemaining())
            );
            logActivationResult(deniedWarmup, fingerprint, claimId);
            return deniedWarmup;
        }

        Instant now = clock.instant();
        // A fingerprint that already has a record reuses its seat, so adding another claim ID
        // never uses capacity. Example: with a limit of 2 and fingerprints A and B seated, a new
        // claim from A is granted but any claim from C is denied.
        ActivationRecord record = activations.get(fingerprint);

        if (record == null) {
            // Uses >= rather than == because updateMaxActivations can lower the limit below the
            // current count; existing seats stay, but no new one is opened until enough are freed.
            if (activations.size() >= maxActivations) {
                ActivationResponse denied = ActivationResponse.denied(
                        mode,
                        DenialReason.CAPACITY_REACHED,
                        "No floating activations available."
                );
                logActivationResult(denied, fingerprint, claimId);
                return denied;
            }
            record = new ActivationRecord(fingerprint);
            activations.put(fingerprint, record);
        }

        // The overload without metadata passes nulls, and preserveOrReplace then keeps any
        // username, machine or application name already stored for this claim.
        record.upsertClaim(claimId, now);
        ActivationResponse granted = ActivationResponse.granted(mode, license);
        logActivationResult(granted, fingerprint, claimId);
        return granted;
    }

    /**
     * Uses the same prelude as activate: expire stale claims, refresh mode, then stop early if the
     * license has expired. Every outcome, including denials, is added to the recent heartbeat
     * event list.
     */
    public synchronized HeartbeatResponse heartbeat(HeartbeatRequest request) {
        expireStaleClaimsInternal();
        refreshMode();
        if (isRuntimeExpired()) {
            enforceRuntimeExpiry();
            String fingerprint = request == null ? null : request.getClientFingerprint();
            String claimId = request == null ? null : request.getClaimId();
            HeartbeatResponse denied = HeartbeatResponse.denied(
                    mode,
                    DenialReason.LICENSE_EXPIRED,
                    buildLicenseExpiredMessage()
            );
            recordHeartbeatEvent(fingerprint, claimId, null, null, null, denied);
            return denied;
        }

        String fingerprint = request == null ? null : request.getClientFingerprint();
        String claimId = request == null ? null : request.getClaimId();
        String username = request == null ? null : request.getUsername();
        String machineName = request == null ? null : request.getMachineName();
        String applicationName = request == null ? null : request.getApplicationName();

        if (!isValidRequest(fingerprint, claimId)) {
            HeartbeatResponse denied = HeartbeatResponse.denied(
                    mode,
                    DenialReason.INVALID_REQUEST,
                    "Missing fingerprint or claim ID."
            );
            recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, denied);
            return denied;
        }

        // Purging first lets a kill stop blocking after ten minutes. After that, the claim is
        // treated as unknown: restored in WARMUP, CLAIM_NOT_FOUND in ACTIVE.
        purgeExpiredTerminatedClaims();
        if (isTerminatedClaim(fingerprint, claimId)) {
            HeartbeatResponse denied = HeartbeatResponse.denied(
                    mode,
                    DenialReason.ADMIN_TERMINATED,
                    buildAdminTerminatedMessage()
            );
            recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, denied);
            return denied;
        }

        Instant now = clock.instant();
        ActivationRecord record = activations.get(fingerprint);

        // A known claim is refreshed in either mode and reported as not restored. The timestamp
        // update is what keeps it out of the next stale-claim sweep.
        if (record != null && record.hasClaim(claimId)) {
            record.upsertClaim(claimId, now, username, machineName, applicationName);
            HeartbeatResponse accepted = HeartbeatResponse.accepted(false, mode);
            recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, accepted);
            return accepted;
        }

        // During warmup an unknown claim is rebuilt, so clients that held seats before a restart
        // keep them without activating again. Capacity is only checked when the fingerprint has no
        // record yet.
        if (mode == ServerMode.WARMUP) {
            if (record == null) {
                if (activations.size() >= maxActivations) {
                    HeartbeatResponse denied = HeartbeatResponse.denied(
                            mode,
                            DenialReason.CAPACITY_REACHED,
                            "Warmup restoration capacity reached."
                    );
                    recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, denied);
                    return denied;
                }
                record = new ActivationRecord(fingerprint);
                activations.put(fingerprint, record);
            }
            record.upsertClaim(claimId, now, username, machineName, applicationName);
            HeartbeatResponse restored = HeartbeatResponse.accepted(true, mode);
            recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, restored);
            return restored;
        }

        // Reached only in ACTIVE with an unknown claim. The client has to call activate again to
        // get a seat.
        HeartbeatResponse notFound = HeartbeatResponse.denied(
                mode,
                DenialReason.CLAIM_NOT_FOUND,
                "Claim not found for fingerprint."
        );
        recordHeartbeatEvent(fingerprint, claimId, username, machineName, applicationName, notFound);
        return notFound;
    }

    /**
     * Unlike activate and heartbeat, expiry does not return early here. enforceRuntimeExpiry has
     * already cleared activations, so the lookup below finds nothing and the response is false.
     */
    public synchronized ReleaseResponse release(ReleaseRequest request) {
        expireStaleClaimsInternal();
        refreshMode();
        if (isRuntimeExpired()) {
            enforceRuntimeExpiry();
        }
        if (!isValidRequest(request == null ? null : request.getClientFingerprint(),
                request == null ? null : request.getClaimId())) {
            return new ReleaseResponse(false);
        }

        ActivationRecord record = activations.get(request.getClientFingerprint());
        if (record == null) {
            return new ReleaseResponse(false);
        }

        // The result is false when the fingerprint is known but this claim ID is not. The record,
        // and so the seat, survives while other claims remain.
        boolean removed = record.removeClaim(request.getClaimId());
        if (!record.hasActiveClaims()) {
            activations.remove(request.getClientFingerprint());
        }
        return new ReleaseResponse(removed);
    }

    /**
     * Does not expire stale claims or refresh the mode. The kill is recorded even when no live
     * claim matches, so a later heartbeat with that pair is still denied. The return value only
     * says whether a live claim was removed.
     */
    public synchronized boolean killClaim(String fingerprint, String claimId) {
        if (!isValidRequest(fingerprint, claimId)) {
            return false;
        }

        purgeExpiredTerminatedClaims();

        terminatedClaims.put(claimKey(fingerprint, claimId), clock.instant());

        ActivationRecord record = activations.get(fingerprint);
        boolean removed = false;
        if (record != null) {
            removed = record.removeClaim(claimId);
            if (!record.hasActiveClaims()) {
                activations.remove(fingerprint);
            }
        }

        FloatingServerLog.info("Claim terminated by admin: fingerprint=" + safe(fingerprint)
                + ", claimId=" + safe(claimId));
        return removed;
    }

    /**
     * Terminates every currently active claim for the given client fingerprint.
     *
     * @param fingerprint fingerprint of target client
     * @return {@code true} when at least one claim was terminated
     */
    public synchronized boolean killAllClaimsForClient(String fingerprint) {
        if (isBlank(fingerprint)) {
            return false;
        }

        purgeExpiredTerminatedClaims();

        ActivationRecord record = activations.get(fingerprint);
        if (record == null || !record.hasActiveClaims()) {
            return false;
        }

        // Only claims present right now are marked; the key set is copied before the loop runs.
        // The log below reads the count from the record after it has left the map, which works
        // because the record itself is not cleared.
        for (String claimId : new ArrayList<String>(record.claimsById.keySet())) {
            terminatedClaims.put(claimKey(fingerprint, claimId), clock.instant());
        }
        activations.remove(fingerprint);

        FloatingServerLog.info("Client claims terminated by admin: fingerprint=" + safe(fingerprint)
                + ", terminatedClaims=" + Integer.valueOf(record.claimsById.size()));
        return true;
    }

    /**
     * Runs the same expire, refresh and expiry steps as the request handlers without handling a
     * request, for callers that sweep periodically.
     */
    public synchronized void expireStaleClaims() {
        expireStaleClaimsInternal();
        refreshMode();
        if (isRuntimeExpired()) {
            enforceRuntimeExpiry();
        }
    }

    public synchronized StatusSnapshot getStatusSnapshot() {
        expireStaleClaimsInternal();
        refreshMode();
        if (isRuntimeExpired()) {
            enforceRuntimeExpiry();
        }

        List<ActivationSnapshot> activationSnapshots = new ArrayList<ActivationSnapshot>();
        for (ActivationRecord record : activations.values()) {
            List<ClaimSnapshot> claimSnapshots = new ArrayList<ClaimSnapshot>();
            for (ClaimRecord claim : record.claimsById.values()) {
                // The expiry time is worked out from the current heartbeat timeout rather than
                // stored, so it is lastHeartbeat plus that timeout.
                claimSnapshots.add(new ClaimSnapshot(
                        claim.claimId,
                        claim.lastHeartbeat,
                        calculateClaimExpiresAt(claim.lastHeartbeat),
                        claim.username,
                        claim.machineName,
                        claim.applicationName
                ));
            }

            activationSnapshots.add(new ActivationSnapshot(
                    record.clientFingerprint,
                    claimSnapshots.size(),
                    claimSnapshots
            ));
        }

        // Copies the deque into a new list so the snapshot does not change when later heartbeats
        // are recorded.
        ArrayList<HeartbeatEventSnapshot> heartbeatEvents =
                new ArrayList<HeartbeatEventSnapshot>(recentHeartbeatEvents);

        return new StatusSnapshot(
                mode,
                isRuntimeExpired(),
                validUntil,
                maxActivations,
                activations.size(),
                getWarmupSecondsRemaining(),
                activationSnapshots,
                heartbeatEvents
        );
    }

    /**
     * Refreshes the mode but does not expire claims or check license expiry.
     */
    public synchronized ServerMode getMode() {
        refreshMode();
        return mode;
    }

    public int getLicensedTcpPort() {
        return licensedTcpPort;
    }

    public synchronized int getMaxActivations() {
        return maxActivations;
    }

    /**
     * Rejects values below 1 and the unchanged value, and returns whether the limit changed.
     * Lowering it evicts nobody; the >= checks only stop new seats from opening.
     */
    public synchronized boolean updateMaxActivations(int newMaxActivations) {
        if (newMaxActivations < 1 || newMaxActivations == maxActivations) {
            return false;
        }
        maxActivations = newMaxActivations;
        return true;
    }

    /**
     * A one-way switch. Example: with a 60 s warmup and exactly 60 s elapsed, elapsed minus warmup
     * is zero, which is not negative, so the mode becomes ACTIVE.
     */
    private void refreshMode() {
        if (mode != ServerMode.WARMUP) {
            return;
        }

        Duration elapsed = Duration.between(startedAt, clock.instant());
        if (!elapsed.minus(config.getWarmupDuration()).isNegative()) {
            mode = ServerMode.ACTIVE;
        }
    }

    /**
     * A claim whose last heartbeat equals the cutoff counts as expired. Example: timeout 30 s and
     * now at 100 s give a cutoff of 70 s, so a heartbeat at 70 s is removed and one at 71 s is
     * kept.
     */
    private void expireStaleClaimsInternal() {
        Instant now = clock.instant();
        Instant oldestAllowedHeartbeat = now.minus(getEffectiveHeartbeatTimeout());

        Iterator<Map.Entry<String, ActivationRecord>> recordIterator = activations.entrySet().iterator();
        while (recordIterator.hasNext()) {
            ActivationRecord record = recordIterator.next().getValue();
            record.removeClaimsOlderThanOrEqual(oldestAllowedHeartbeat, now, record.clientFingerprint);
            if (!record.hasActiveClaims()) {
                recordIterator.remove();
            }
        }
    }

    private Duration getEffectiveHeartbeatTimeout() {
        return config.getHeartbeatTimeout();
    }

    private Instant calculateClaimExpiresAt(Instant lastHeartbeat) {
        return lastHeartbeat.plus(getEffectiveHeartbeatTimeout());
    }

    private static boolean isValidRequest(String fingerprint, String claimId) {
        return !isBlank(fingerprint) && !isBlank(claimId);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Rounds up to whole seconds, so a client never sees 0 while still in warmup. Example: 1500 ms
     * left gives (1500 + 999) / 1000 = 2, and 1 ms gives 1. The result is 0 once mode is ACTIVE.
     */
    private long getWarmupSecondsRemaining() {
        if (mode != ServerMode.WARMUP) {
            return 0L;
        }

        Duration elapsed = Duration.between(startedAt, clock.instant());
        Duration remaining = config.getWarmupDuration().minus(elapsed);
        if (remaining.isNegative() || remaining.isZero()) {
            return 0L;
        }

        long remainingMillis = remaining.toMillis();
        return (remainingMillis + 999L) / 1000L;
    }

    private void logActivationRequest(String fingerprint, String claimId) {
        FloatingServerLog.info("Activation request received: fingerprint=" + safe(fingerprint)
                + ", claimId=" + safe(claimId)
                + ", mode=" + mode);
    }

    private void logActivationResult(ActivationResponse response, String fingerprint, String claimId) {
        if (response == null) {
            FloatingServerLog.info("Activation result: null response, fingerprint=" + safe(fingerprint)
                    + ", claimId=" + safe(claimId));
            return;
        }

        if (response.isGranted()) {
            FloatingServerLog.info("Activation granted: fingerprint=" + safe(fingerprint)
                    + ", claimId=" + safe(claimId)
                    + ", activeActivations=" + activations.size() + "/" + maxActivations);
            return;
        }

        FloatingServerLog.info("Activation denied: fingerprint=" + safe(fingerprint)
                + ", claimId=" + safe(claimId)
                + ", reason=" + response.getDenialReason()
                + ", message=" + safe(response.getMessage()));
    }

    /**
     * Stands in for null or blank values in log text, event fields and claim keys.
     */
    private static String safe(String value) {
        return value == null || value.trim().isEmpty() ? "<missing>" : value;
    }

    private void recordHeartbeatEvent(String fingerprint,
                                      String claimId,
                                      String username,
                                      String machineName,
                                      String applicationName,
                                      HeartbeatResponse response) {
        Instant now = clock.instant();
        // A null response counts as neither accepted nor restored.
        boolean accepted = response != null && response.isAccepted();
        boolean restored = response != null && response.isRestored();
        String resultDescription;
        if (response == null) {
            resultDescription = "null response";
        } else if (accepted) {
            resultDescription = restored ? "accepted (restored)" : "accepted";
        } else {
            // Example result: "denied: CLAIM_NOT_FOUND (Claim not found for fingerprint.)". The
            // bracketed part is left out when the message is blank.
            resultDescription = "denied: " + safe(response.getDenialReason() == null
                    ? null
                    : response.getDenialReason().name())
                    + (isBlank(response.getMessage()) ? "" : " (" + response.getMessage() + ")");
        }

        recentHeartbeatEvents.addFirst(new HeartbeatEventSnapshot(
                now,
                safe(fingerprint),
                safe(claimId),
                safe(username),
                safe(machineName),
                safe(applicationName),
                accepted,
                restored,
                resultDescription
        ));

        // Drops the oldest events from the tail until at most MAX_HEARTBEAT_EVENTS remain.
        while (recentHeartbeatEvents.size() > MAX_HEARTBEAT_EVENTS) {
            recentHeartbeatEvents.removeLast();
        }
    }

    private void logClaimExpired(String fingerprint, String claimId, Instant lastHeartbeat, Instant expiredAt) {
        FloatingServerLog.info("Claim expired: fingerprint=" + safe(fingerprint)
                + ", claimId=" + safe(claimId)
                + ", lastHeartbeat=" + lastHeartbeat
                + ", expiredAt=" + expiredAt);
    }

    private static String buildActivationInvalidRequestMessage(String fingerprint, String claimId) {
        boolean fingerprintMissing = isBlank(fingerprint);
        boolean claimMissing = isBlank(claimId);

        // When both fields are missing, the message names the JSON keys the server expects.
        if (fingerprintMissing && claimMissing) {
            return "Invalid activation request. Missing clientFingerprint and claimId. "
                    + "Possible client/server protocol mismatch: expected JSON keys {\"clientFingerprint\",\"claimId\"}.";
        }
        if (fingerprintMissing) {
            return "Invalid activation request. Missing clientFingerprint.";
        }
        return "Invalid activation request. Missing claimId.";
    }

    private void purgeExpiredTerminatedClaims() {
        if (terminatedClaims.isEmpty()) {
            return;
        }

        // A kill exactly TERMINATED_CLAIM_TTL old is not after the cutoff, so it is purged.
        Instant cutoff = clock.instant().minus(TERMINATED_CLAIM_TTL);
        Iterator<Map.Entry<String, Instant>> iterator = terminatedClaims.entrySet().iterator();
        while (iterator.hasNext()) {
            Instant terminatedAt = iterator.next().getValue();
            if (!terminatedAt.isAfter(cutoff)) {
                iterator.remove();
            }
        }
    }

    private boolean isTerminatedClaim(String fingerprint, String claimId) {
        return terminatedClaims.containsKey(claimKey(fingerprint, claimId));
    }

    /**
     * Callers check both parts with isValidRequest first, so the "<missing>" replacement from safe
     * does not reach stored keys through the request paths.
     */
    private static String claimKey(String fingerprint, String claimId) {
        return safe(fingerprint) + "|" + safe(claimId);
    }

    private String buildAdminTerminatedMessage() {
        return "This application was terminated by the floating server administrator and will close in one minute.";
    }

    /**
     * Expiry is inclusive: at the validUntil instant the license already counts as expired.
     */
    private boolean isRuntimeExpired() {
        return validUntilInstant != null && !clock.instant().isBefore(validUntilInstant);
    }

    /**
     * While the license is expired, each call clears all seats, which also catches any added in
     * between; the flag keeps the log to a single line.
     */
    private void enforceRuntimeExpiry() {
        if (!activations.isEmpty()) {
            activations.clear();
        }
        if (!expiryRuntimeEnforced) {
            expiryRuntimeEnforced = true;
            FloatingServerLog.info("License expired at " + safe(validUntil) + ". Server switched to deny mode.");
        }
    }

    private String buildLicenseExpiredMessage() {
        return "Floating server license expired at " + safe(validUntil) + ".";
    }

    /**
     * Non-static so that expiry sweeps can call the outer class's logClaimExpired.
     */
    private final class ActivationRecord {
        private final String clientFingerprint;
        /**
         * Insertion-ordered, so snapshots list claims in the order they first appeared; putting an
         * existing key again does not move it.
         */
        private final Map<String, ClaimRecord> claimsById = new LinkedHashMap<String, ClaimRecord>();

        private ActivationRecord(String clientFingerprint) {
            this.clientFingerprint = clientFingerprint;
        }

        private boolean hasClaim(String claimId) {
            return claimsById.containsKey(claimId);
        }

        private void upsertClaim(String claimId, Instant now) {
            upsertClaim(claimId, now, null, null, null);
        }

        private void upsertClaim(String claimId,
                                 Instant now,
                                 String username,
                                 String machineName,
                                 String applicationName) {
            // ClaimRecord is immutable, so each heartbeat replaces the entry with a new record
            // that has the fresh timestamp and merged metadata.
            ClaimRecord existing = claimsById.get(claimId);
            String mergedUsername = preserveOrReplace(existing == null ? null : existing.username, username);
            String mergedMachineName = preserveOrReplace(existing == null ? null : existing.machineName, machineName);
            String mergedApplicationName = preserveOrReplace(
                    existing == null ? null : existing.applicationName,
                    applicationName
            );
            claimsById.put(claimId, new ClaimRecord(
                    claimId,
                    now,
                    mergedUsername,
                    mergedMachineName,
                    mergedApplicationName
            ));
        }

        private boolean removeClaim(String claimId) {
            return claimsById.remove(claimId) != null;
        }

        private boolean hasActiveClaims() {
            return !claimsById.isEmpty();
        }

        /**
         * Logs each claim before removing it through the iterator, which avoids a concurrent
         * modification of claimsById.
         */
        private void removeClaimsOlderThanOrEqual(Instant cutoff, Instant now, String fingerprint) {
            Iterator<Map.Entry<String, ClaimRecord>> iterator = claimsById.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ClaimRecord> entry = iterator.next();
                if (!entry.getValue().lastHeartbeat.isAfter(cutoff)) {
                    // Only log when a claim actually expires via heartbeat timeout.
                    FloatingLicenseServerCore.this.logClaimExpired(fingerprint, entry.getValue().claimId,
                            entry.getValue().lastHeartbeat, now);
                    iterator.remove();
                }
            }
        }
    }

    private static final class ClaimRecord {
        private final String claimId;
        private final Instant lastHeartbeat;
        private final String username;
        private final String machineName;
        private final String applicationName;

        private ClaimRecord(String claimId,
                            Instant lastHeartbeat,
                            String username,
                            String machineName,
                            String applicationName) {
            this.claimId = claimId;
            this.lastHeartbeat = lastHeartbeat;
            this.username = username;
            this.machineName = machineName;
            this.applicationName = applicationName;
        }
    }

    /**
     * Example: existing "alice" and incoming "  " give "alice"; incoming " bob " gives "bob"; both
     * blank give null.
     */
    private static String preserveOrReplace(String existing, String incoming) {
        String normalizedIncoming = trimToNull(incoming);
        if (normalizedIncoming != null) {
            return normalizedIncoming;
        }
        return trimToNull(existing);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Any non-null metadata value is turned into a string and trimmed; a missing license, metadata
     * map or key gives null.
     */
    private static String readLicenseValidUntil(License license) {
        if (license == null || license.getMetadata() == null) {
            return null;
        }
        Object value = license.getMetadata().get("validUntil");
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    /**
     * Tries an ISO-8601 instant first, then a plain integer, then a date read with the client
     * manager's formatter. A date is taken as the end of that day, 23:59:59 UTC. If nothing
     * parses, the result is null and no runtime expiry applies.
     */
    private static Instant parseValidUntilInstant(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }

        try {
            return Instant.parse(normalized);
        } catch (Exception ignored) {
            // try numeric epoch formats next
        }

        try {
            long epoch = Long.parseLong(normalized);
            // Integers above 9999999999 are read as epoch milliseconds and others as epoch
            // seconds. Example: 1700000000 is read as seconds, 1700000000000 as milliseconds.
            return epoch > 9999999999L ? Instant.ofEpochMilli(epoch) : Instant.ofEpochSecond(epoch);
        } catch (NumberFormatException ignored) {
            // try date formats next
        }

        try {
            return LocalDate.parse(normalized, ClientLicenseManager.DATE_FORMATTER)
                    .atTime(23, 59, 59)
                    .toInstant(ZoneOffset.UTC);
        } catch (Exception ignored) {
            return null;
        }
    }

}
