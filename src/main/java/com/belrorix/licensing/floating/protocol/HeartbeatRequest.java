/*
 * Heartbeat a client sends to keep or restore a claim, identified by client fingerprint and claim
 * id, with an optional username, machine name and application name. Four constructors build fuller
 * and fuller requests. Any field a constructor does not take stays null, and Gson fills all five
 * from JSON keys of the same names.
 */
package com.belrorix.licensing.floating.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Request sent by a client to maintain or restore a claim lease.
 */
public final class HeartbeatRequest {
    @SerializedName("clientFingerprint")
    private String clientFingerprint;
    
    @SerializedName("claimId")
    private String claimId;
    
    @SerializedName("username")
    private String username;
    
    @SerializedName("machineName")
    private String machineName;
    
    @SerializedName("applicationName")
    private String applicationName;

    public HeartbeatRequest() {
    }

    /**
     * Sends identity only; username, machineName and applicationName stay null.
     */
    public HeartbeatRequest(String clientFingerprint, String claimId) {
        this.clientFingerprint = clientFingerprint;
        this.claimId = claimId;
    }

    /**
     * Leaves applicationName null, so a request built here carries no application name.
     */
    public HeartbeatRequest(String clientFingerprint, String claimId, String username, String machineName) {
        this.clientFingerprint = clientFingerprint;
        this.claimId = claimId;
        this.username = username;
        this.machineName = machineName;
    }

    /**
     * The only constructor that sets all five fields; values are stored as given, with no checks.
     */
    public HeartbeatRequest(String clientFingerprint, String claimId, String username, String machineName, String applicationName) {
        this.clientFingerprint = clientFingerprint;
        this.claimId = claimId;
        this.username = username;
        this.machineName = machineName;
        this.applicationName = applicationName;
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public String getClaimId() {
        return claimId;
    }

    public String getUsername() {
        return username;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
