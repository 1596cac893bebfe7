/*
 * Carries the client fingerprint and claim id a client sends to release a claim, each mapped by
 * Gson to a JSON key of the same name.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Request sent by a client to release a previously activated license.
 */
public final class ReleaseRequest {
    @SerializedName("clientFingerprint")
    private String clientFingerprint;
    
    @SerializedName("claimId")
    private String claimId;

    public ReleaseRequest() {
    }

    /**
     * Both values are stored as given, without checks, so null or blank ids pass through
     * unchanged.
     */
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
