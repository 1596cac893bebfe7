/*
 * Immutable pair of warmup duration and heartbeat timeout, checked once in the constructor.
 */
package com.belrorix.licensing.floating.server;

import java.time.Duration;

public final class FloatingServerConfig {
    private final Duration warmupDuration;
    private final Duration heartbeatTimeout;

    public FloatingServerConfig(final Duration warmupDuration, final Duration heartbeatTimeout) {
        // A zero warmup is allowed; a null or negative warmup is rejected.
        if (warmupDuration == null || warmupDuration.isNegative()) {
            throw new IllegalArgumentException("warmupDuration must be >= 0");
        }
        // The heartbeat timeout must be strictly positive, so Duration.ZERO is rejected as well as
        // negative values.
        if (heartbeatTimeout == null || heartbeatTimeout.isZero() || heartbeatTimeout.isNegative()) {
            throw new IllegalArgumentException("heartbeatTimeout must be > 0");
        }
        this.warmupDuration = warmupDuration;
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public Duration getWarmupDuration() {
        return warmupDuration;
    }

    public Duration getHeartbeatTimeout() {
        return heartbeatTimeout;
    }
}
