/*
 * Immutable record of one heartbeat: when it arrived, the client fingerprint, claim ID, user,
 * machine and application it reported, whether it was accepted or restored, and a detail text. The
 * constructor stores each value as given, with no null or range checks.
 */
package com.belrorix.licensing.floating.server;

import java.time.Instant;

public final class HeartbeatEventSnapshot {
    private final Instant timestamp;
    private final String clientFingerprint;
    private final String claimId;
    private final String username;
    private final String machineName;
    private final String applicationName;
    /**
     * accepted and restored are independent flags; the constructor enforces no combination of
     * them.
     */
    private final boolean accepted;
    private final boolean restored;
    private final String detail;

    /**
     * No validation happens here, so any field, including the timestamp, may be null if the caller
     * passes null.
     */
    public HeartbeatEventSnapshot(
            final Instant timestamp,
            final String clientFingerprint,
            final String claimId,
            final String username,
            final String machineName,
            final String applicationName,
            final boolean accepted,
            final boolean restored,
            final String detail) {
        this.timestamp = timestamp;
        this.clientFingerprint = clientFingerprint;
        this.claimId = claimId;
        this.username = username;
        this.machineName = machineName;
        this.applicationName = applicationName;
        this.accepted = accepted;
        this.restored = restored;
        this.detail = detail;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public String getClaimId() {
        return claimId;
    }

    public String getUsername() {
        return username;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isRestored() {
        return restored;
    }

    public String getDetail() {
        return detail;
    }
}
