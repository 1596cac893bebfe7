/*
 * Request body for the administrative kill of a claim, naming a client fingerprint, a claim id and
 * a password. With no constructor or setters, its fields get values through Gson deserialization
 * and are otherwise null.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for administrative termination of a claim.
 */
public final class AdminKillClaimRequest {
    @SerializedName("clientFingerprint")
    private String clientFingerprint;
    
    @SerializedName("claimId")
    private String claimId;
    
    @SerializedName("password")
    private String password;

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public String getClaimId() {
        return claimId;
    }

    public String getPassword() {
        return password;
    }
}
