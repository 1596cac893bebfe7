package com.belrorix.licensing.floating.protocol;

import com.a.a.a.c;

/**
 * Request body for administrative termination of a claim.
 */
public final class AdminKillClaimRequest {
    @c(a = "clientFingerprint")
    private String clientFingerprint;
    
    @c(a = "claimId")
    private String claimId;
    
    @c(a = "password")
    private String password;

    /**
     * No constructor or setter is declared, so all three fields start null and every getter may
     * return null.
     */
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
