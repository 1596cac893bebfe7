package com.belrorix.licensing.util;

/**
 * JVM-wide TLS settings for the licensing HTTP calls.
 */
public final class TlsSettings {
    private static final String AIA_CA_ISSUERS_PROPERTY = "com.sun.security.enableAIAcaIssuers";

    private TlsSettings() {
    }

    /**
     * Lets certificate path building fetch missing intermediate certificates named in the
     * server certificate. A value already set, by the user or on the command line, is kept.
     */
    public static void enableAiaCaIssuersByDefault() {
        if (System.getProperty(AIA_CA_ISSUERS_PROPERTY) == null) {
            System.setProperty(AIA_CA_ISSUERS_PROPERTY, "true");
        }
    }
}
