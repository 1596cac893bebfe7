package com.belrorix.licensing.floating.protocol;

import com.a.a.a.c;

public final class AdminKillClaimResponse {
    @c(a = "killed")
    private final boolean killed;
    
    @c(a = "message")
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
