/*
 * Read-only view of one client fingerprint's activation, holding a count of active claims and the
 * list of claim snapshots.
 */
package com.belrorix.licensing.floating.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot describing a floating license activation and its claims.
 */
public final class ActivationSnapshot {
    private final String clientFingerprint;
    private final int activeClaims;
    private final List<ClaimSnapshot> claims;

    /**
     * The claims list is copied and then wrapped as unmodifiable, so later changes to the caller's
     * list do not show here and getClaims cannot edit it. A null list throws NullPointerException
     * from the copy. activeClaims is stored as given and is never checked against claims.size().
     */
    public ActivationSnapshot(String clientFingerprint, int activeClaims, List<ClaimSnapshot> claims) {
        this.clientFingerprint = clientFingerprint;
        this.activeClaims = activeClaims;
        this.claims = Collections.unmodifiableList(new ArrayList<>(claims));
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public int getActiveClaims() {
        return activeClaims;
    }

    public List<ClaimSnapshot> getClaims() {
        return claims;
    }
}
