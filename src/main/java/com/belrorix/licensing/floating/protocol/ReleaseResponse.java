/*
 * Single-flag reply to a release request, telling through the released key whether the claim was
 * released.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Response sent back after a release request.
 */
public final class ReleaseResponse {
    @SerializedName("released")
    private final boolean released;

    public ReleaseResponse(boolean released) {
        this.released = released;
    }

    public boolean isReleased() {
        return released;
    }
}
