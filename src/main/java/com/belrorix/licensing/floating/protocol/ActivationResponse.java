/*
 * Server reply to an activation request, built only through the static factories because the
 * constructor is private. A granted reply holds a server mode and a license, and leaves the denial
 * reason, message and warmup time null. A denied reply holds a reason, a message and the server
 * mode, with a null license. Getters return the stored values unchanged, so callers read isGranted
 * first to know which fields are filled.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;
import com.belrorix.licensing.data.License;
import com.belrorix.licensing.floating.server.ServerMode;

/**
 * Response from the server after a client requests activation.
 */
public final class ActivationResponse {
    @SerializedName("granted")
    private final boolean granted;
    
    @SerializedName("denialReason")
    private final DenialReason denialReason;
    
    @SerializedName("message")
    private final String message;
    
    @SerializedName("serverMode")
    private final ServerMode serverMode;
    
    @SerializedName("license")
    private final License license;
    
    /**
     * This is a boxed Long so it can be null; only the four-argument denied factory sets it, and
     * every other path leaves it null.
     */
    @SerializedName("warmupSecondsRemaining")
    private final Long warmupSecondsRemaining;

    private ActivationResponse(
            boolean granted,
            DenialReason denialReason,
            String message,
            ServerMode serverMode,
            License license,
            Long warmupSecondsRemaining) {
        this.granted = granted;
        this.denialReason = denialReason;
        this.message = message;
        this.serverMode = serverMode;
        this.license = license;
        this.warmupSecondsRemaining = warmupSecondsRemaining;
    }

    public static ActivationResponse granted(ServerMode serverMode, License license) {
        return new ActivationResponse(
            true,
            null,
            null,
            serverMode,
            license,
            null
        );
    }

    /**
     * Denial without a warmup figure, the same as the four-argument form called with null
     * remaining seconds.
     */
    public static ActivationResponse denied(ServerMode serverMode, DenialReason reason, String message) {
        return new ActivationResponse(
            false,
            reason,
            message,
            serverMode,
            null,
            null
        );
    }

    /**
     * Denial that also reports how many warmup seconds remain; the value is stored as given, null
     * included, and the license stays null.
     */
    public static ActivationResponse denied(ServerMode serverMode, DenialReason reason, String message, Long warmupRemaining) {
        return new ActivationResponse(
            false,
            reason,
            message,
            serverMode,
            null,
            warmupRemaining
        );
    }

    public boolean isGranted() {
        return granted;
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

    public License getLicense() {
        return license;
    }

    public Long getWarmupSecondsRemaining() {
        return warmupSecondsRemaining;
    }
}
