/*
 * Reply to an administrative kill-claim request, serialized through Gson field names, that reports
 * whether the claim was terminated along with a message.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;

public final class AdminKillClaimResponse {
    @SerializedName("killed")
    private final boolean killed;
    
    /**
     * Set independently of the killed flag, so it can accompany either outcome or be null.
     */
    @SerializedName("message")
    private final String message;

    /**
     * Both fields are set once here and never change afterwards.
     */
    public AdminKillClaimResponse(boolean killed, String message) {
        this.killed = killed;
        this.message = message;
    }

    public boolean isKilled() {
        return killed;
    }

    public String getMessage() {
        return message;
    }
}
