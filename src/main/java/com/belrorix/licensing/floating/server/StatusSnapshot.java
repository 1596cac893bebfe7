/*
 * Immutable point-in-time view of server status: mode, expiry flag, validity text, configured and
 * current activation counts, remaining warmup seconds, and lists of activations and heartbeat
 * events. The lists are copied when it is built, so later changes by the caller do not show up in
 * the snapshot.
 */
package com.belrorix.licensing.floating.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StatusSnapshot {
    private final ServerMode mode;
    private final boolean expired;
    /**
     * Kept as text exactly as given; it is not parsed here.
     */
    private final String validUntil;
    private final int maxActivations;
    private final int activeActivations;
    /**
     * Stored without a range check; the value comes from the caller as given.
     */
    private final long warmupSecondsRemaining;
    private final List<ActivationSnapshot> activations;
    private final List<HeartbeatEventSnapshot> heartbeatEvents;

    public StatusSnapshot(
            final ServerMode mode,
            final boolean expired,
            final String validUntil,
            final int maxActivations,
            final int activeActivations,
            final long warmupSecondsRemaining,
            final List<ActivationSnapshot> activations,
            final List<HeartbeatEventSnapshot> heartbeatEvents) {
        this.mode = mode;
        this.expired = expired;
        this.validUntil = validUntil;
        this.maxActivations = maxActivations;
        this.activeActivations = activeActivations;
        this.warmupSecondsRemaining = warmupSecondsRemaining;
        // Copying into a new ArrayList before wrapping it cuts the link to the caller's list. A
        // null list makes the ArrayList constructor throw NullPointerException.
        this.activations = Collections.unmodifiableList(new ArrayList<ActivationSnapshot>(activations));
        this.heartbeatEvents = Collections.unmodifiableList(new ArrayList<HeartbeatEventSnapshot>(heartbeatEvents));
    }

    public ServerMode getMode() {
        return mode;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public int getMaxActivations() {
        return maxActivations;
    }

    public int getActiveActivations() {
        return activeActivations;
    }

    public long getWarmupSecondsRemaining() {
        return warmupSecondsRemaining;
    }

    /**
     * The returned list is unmodifiable; calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<ActivationSnapshot> getActivations() {
        return activations;
    }

    public List<HeartbeatEventSnapshot> getHeartbeatEvents() {
        return heartbeatEvents;
    }
}
