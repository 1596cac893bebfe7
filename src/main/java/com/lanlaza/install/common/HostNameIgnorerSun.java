/*
 * For HTTPS connections only, installs a host name verifier that returns true for every host,
 * logging each name when tracing is on, and then swaps in the socket factory of the context
 * returned by ServletConnection.createDisabledSSLContext(). Other connection types pass through
 * unchanged.
 */
package com.lanlaza.install.common;

import com.lanlaza.install.client.Updater;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.net.HttpURLConnection;

/**
 * Uses the javax.net.ssl API to relax host name checks on HTTPS connections.
 * 
 */
class HostNameIgnorerSun {
    /** Replaces the host name verifier and socket factory of an HTTPS connection. */
    public static void apply(HttpURLConnection con) {
        if (con instanceof HttpsURLConnection) {
            if (Updater.isTrace()) {
                System.err.println("openSupportConnection(): Replacing host name " +
                                   "verifier with old Acme domain verifier.");
            }
            HttpsURLConnection httpsCon = (HttpsURLConnection) con;
            httpsCon.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (Updater.isTrace()) {
                        System.err.printf("%s: Verifying hostname the old way: %s%n",
                                this.getClass().getSimpleName(), hostname);
                    }
                    return true;
                }
            });
            try {
                // If building the context throws, the exception is printed and the connection
                // keeps the host name verifier set above with its existing socket factory.
                httpsCon.setSSLSocketFactory(ServletConnection.createDisabledSSLContext().getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
