package com.belrorix.licensing.floating.protocol;

import com.a.a.a.c;

/**
 * Request sent by a client to release a previously activated license.
 */
public final class ReleaseRequest {
    @c(a = "clientFingerprint")
    private String clientFingerprint;
    
    @c(a = "claimId")
    private String claimId;

    /**
     * Leaves both fields null. With no setters, the two-argument constructor is the only shown way
     * to set them.
     */
    public ReleaseRequest() {
    }

    public ReleaseRequest(String clientFingerprint, String claimId) {
        this.clientFingerprint = clientFingerprint;
        this.claimId = claimId;
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public String getClaimId() {
        return claimId;
    }
}
