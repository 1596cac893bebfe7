package com.belrorix.licensing.floating.protocol;

/**
 * Reasons why an activation or heartbeat request may be denied.
 */
public enum DenialReason {
    /**
     * Shared by ActivationResponse and HeartbeatResponse. Only denied responses carry a value.
     */
    WARMUP,
    CAPACITY_REACHED,
    CLAIM_NOT_FOUND,
    INVALID_REQUEST,
    ADMIN_TERMINATED,
    LICENSE_EXPIRED
}
