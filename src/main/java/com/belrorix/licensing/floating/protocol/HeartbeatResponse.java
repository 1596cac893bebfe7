/*
 * Server answer to a heartbeat, created only through the accepted and denied factories because the
 * constructor is private. An accepted answer holds no denial reason or message. A denied answer
 * always has restored set to false and carries the reason and message. Both forms report the
 * server mode.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;
import com.belrorix.licensing.floating.server.ServerMode;

/**
 * Response to a heartbeat request.
 */
public final class HeartbeatResponse {
    @SerializedName("accepted")
    private final boolean accepted;
    
    /**
     * Is true only when accepted was called with restored true; denied always stores false, so a
     * denied answer never reports a restore.
     */
    @SerializedName("restored")
    private final boolean restored;
    
    @SerializedName("denialReason")
    private final DenialReason denialReason;
    
    @SerializedName("message")
    private final String message;
    
    @SerializedName("serverMode")
    private final ServerMode serverMode;

    private HeartbeatResponse(
            boolean accepted,
            boolean restored,
            DenialReason denialReason,
            String message,
            ServerMode serverMode) {
        this.accepted = accepted;
        this.restored = restored;
        this.denialReason = denialReason;
        this.message = message;
        this.serverMode = serverMode;
    }

    /**
     * The restored flag is passed through unchanged; for example, accepted(true, mode) gives
     * accepted true, restored true, and a null reason and message.
     */
    public static HeartbeatResponse accepted(boolean restored, ServerMode serverMode) {
        return new HeartbeatResponse(true, restored, null, null, serverMode);
    }

    public static HeartbeatResponse denied(ServerMode serverMode, DenialReason reason, String message) {
        return new HeartbeatResponse(false, false, reason, message, serverMode);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isRestored() {
        return restored;
    }

    public DenialReason getDenialReason() {
        return denialReason;
    }

    public String getMessage() {
        return message;
    }

    public ServerMode getServerMode() {
        return serverMode;
    }
}
