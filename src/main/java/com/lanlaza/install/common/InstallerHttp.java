package com.lanlaza.install.common;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

/**
 * Factory for HTTP connections to the installer servlet.
 * 
 */
public final class InstallerHttp {
    /** No instances allowed. */
    private InstallerHttp() {}

    /**
     * Opens the installer servlet connection.
     * No proxy, no cookie jar and hostname verification enabled.
     */
    public static InstallerHttpConnection open(URL servlet) throws IOException {
        return open(servlet, null, false, null);
    }

    /** Opens the installer servlet connection without a cookie jar. */
    public static InstallerHttpConnection open(URL servlet, Proxy proxy, boolean disableHostnameVerification)
            throws IOException {
        return open(servlet, proxy, disableHostnameVerification, null);
    }

    /** Opens the installer servlet connection. */
    public static InstallerHttpConnection open(URL servlet, Proxy proxy,
            boolean disableHostnameVerification, InstallerHttpConnection.SharedCookieJar cookieJar)
            throws IOException {
        return new InstallerHttpConnection(servlet, proxy, disableHostnameVerification, cookieJar);
    }
}
