/*
 * Immutable record of one claim: its id, the time of its last heartbeat, when it expires, and the
 * username, machine name and application name attached to it. All fields are final and set once in
 * the constructor, and none are checked, so any of them may be null.
 */
package com.belrorix.licensing.floating.server;

import java.time.Instant;

/**
 * Represents a single claim associated with a floating license.
 */
public final class ClaimSnapshot {
    private final String claimId;
    private final Instant lastHeartbeat;
    private final Instant expiresAt;
    private final String username;
    private final String machineName;
    private final String applicationName;

    /**
     * Takes the same three descriptive strings that HeartbeatRequest carries, in the order
     * username, machine name, application name.
     */
    public ClaimSnapshot(String claimId, Instant lastHeartbeat, Instant expiresAt, String username, String machineName, String applicationName) {
        this.claimId = claimId;
        this.lastHeartbeat = lastHeartbeat;
        this.expiresAt = expiresAt;
        this.username = username;
        this.machineName = machineName;
        this.applicationName = applicationName;
    }

    public String getClaimId() {
        return claimId;
    }

    public Instant getLastHeartbeat() {
        return lastHeartbeat;
    }

    public Instant getExpiresAt() {
        return expiresAt;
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
}
