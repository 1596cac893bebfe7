package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallerHttp;
import com.lanlaza.install.common.InstallerHttpConnection;
import com.github.markusbernhardt.proxy.ProxySearch;
import com.selladex.SSLBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for retrieving version lists from the update server.
 */
public class APTWebsiteUtil {
    /** Static constant string representing client portal XML file name and location. */
    private static final String VERSION_XML_LOCATION = "https://%s/ClientPortal/%s_Versions.xml";

    /**
     * Get a list of filenames with version numbers.
     *
     * @param appName The name of app
     * @param serverLocation Domain name
     * @return A list of filenames
     * @throws IOException when needed
     */
    public static ArrayList getFilenames(String appName, String serverLocation) throws IOException {
        //
        // Construct our version XML path by filling in the host server
        // and the application name. Then scan our file.
        //
        String surl = String.format(VERSION_XML_LOCATION, serverLocation, appName.toUpperCase());
        // URI.create throws an unchecked IllegalArgumentException on bad syntax, and that is
        // outside the try, so it is not wrapped into IOException.
        URI updateServerLoc = URI.create(surl);

        try {
            //
            // Run the retrieval through SSLBootstrap's HTTPS-error fallback logic.
            //
            return SSLBootstrap.withFallbackRetry(() -> doGetFilenames(updateServerLoc));
        } catch (IOException ioe) {
            // IOExceptions pass through unchanged; any other checked exception from the retry
            // wrapper is wrapped below with the URL and its message.
            throw ioe;
        } catch (Exception e) {
            if (e instanceof IOException)
                throw (IOException)e;

            throw new IOException("Unable to retrieve version list from " + updateServerLoc + " (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Internal implementation for getting a list of filenames with version numbers.
     */
    private static ArrayList doGetFilenames(URI updateServerLoc) throws IOException {
        // Holds Strings of the form "NAME_VERSION"; an empty list means the file had no matching
        // entries.
        ArrayList filenameList = new ArrayList();

        // May be null when no usable proxy answered.
        Proxy proxy = getDefaultProxy(updateServerLoc.getHost());

        // Open the connection to the update server
        InstallerHttpConnection connection = InstallerHttp.open(updateServerLoc.toURL(), proxy, false);
        // Both limits are in milliseconds: 10 s to connect and 10 s per read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.connect();

        // Reads version xml file so we can work off it.
        try (InputStream input = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)))
        {
            // read the file
            buildFilenameList(reader, filenameList);
        } finally {
            connection.disconnect();
        }

        return filenameList;
    }

    /**
     * Build the file list from the xml.
     *
     * @param  reader The input stream
     * @param  filenameList The list to append to
     * @throws IOException when needed
     */
    private static void buildFilenameList(BufferedReader reader, ArrayList filenameList) throws IOException {
        // create patterns to search for
        Pattern p = Pattern.compile("(AP ID|FS ID)=\"(.*?)\" VER=\"(.*?)\"");

        String line;

        while ((line = reader.readLine()) != null) {
            // Each line is uppercased before matching, so attribute names match in any case and
            // stored names and versions are uppercase. An ID attribute must directly precede VER
            // on the same line, separated by one space.
            Matcher m = p.matcher(line.toUpperCase());
            // find() loops so that several entries on one line are all collected.
            while (m.find()) {
                String name = m.group(2);
                String version = m.group(3);
                if (Updater.isTrace())
                    System.err.println("Found server file: " + name + ", with version: " + version);
                // For example, <ap id="tool" ver="1.2"> becomes "TOOL_1.2".
                filenameList.add(String.format("%s_%s", name, version));
            }
        }
    }

    /**
     * Get the correct proxy.
     *
     * @param  serverName The master server name.
     * @return The proxy object
     */
    public static Proxy getDefaultProxy(String serverName) {
        // This is a process-wide setting and stays set after this method returns.
        System.setProperty("java.net.useSystemProxies", "true");

        //
        // Create the target URL for our update attempt. Generally this is
        // simply the https endpoint for the update server, but the server
        // name can be overridden by the 'ssl.expectedHost' property if defined.
        //
        String expectedHost = System.getProperty("ssl.expectedHost");
        // A blank or whitespace-only override is ignored.
        if (expectedHost != null && !expectedHost.trim().isEmpty())
            serverName = expectedHost;

        URL updateUrl = null;
        try {
            if (!serverName.startsWith("https"))
                updateUrl = new URL("https://" + serverName);
            else
                updateUrl = new URL(serverName);

            if (Updater.isTrace())
                System.err.println("getDefaultProxy(): Using update server URL: " + updateUrl);
        } catch (MalformedURLException mfe) {
            if (Updater.isTrace()) {
                System.err.println("getDefaultProxy(): Invalid update server URL: " + mfe);
                mfe.printStackTrace();
            }

            // A null return means the caller gets no proxy.
            return null;
        }

        //
        // Use an external library (Proxy-Vole) for detecting proxy server definitions.
        //
        if (Updater.isTrace())
            System.err.println("Attempting to detect proxy server using Proxy-Vole system.");

        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        ProxySelector myProxySelector = proxySearch.getProxySelector();

        if (Updater.isTrace() && (myProxySelector == null))
            System.err.println("No valid proxy selector was found by the Proxy-Vole library.");

        // This replaces the JVM-wide default selector. If Proxy-Vole found none, passing null
        // unsets the default, so the check below returns null.
        ProxySelector.setDefault(myProxySelector);
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            if (Updater.isTrace())
                System.err.println("getDefaultProxy(): No default proxy selector available.");

            return null;
        }

        //
        // Ask the selector which proxies apply to the update URL.
        //
        List<Proxy> list = null;
        try {
            // toURI() can throw URISyntaxException even when the URL itself parsed.
            list = selector.select(updateUrl.toURI());
        } catch (URISyntaxException ex) {
            if (Updater.isTrace()) {
                System.err.println("getDefaultProxy(): Failed to retrieve proxy definition list: " + ex);
                ex.printStackTrace();
            }

            return null;
        }

        //
        // Scan the proxy list and evaluate each non-direct entry. If a proxy attempt
        // fails, we'll continue scanning the list, attempting each possibility in succession.
        //
        Iterator<Proxy> it = list.iterator();
        while (it.hasNext()) {
            Proxy proxy = it.next();
            // DIRECT entries are skipped, so a list holding only DIRECT yields null.
            if (proxy.type() == Proxy.Type.DIRECT) {
                if (Updater.isTrace())
                    System.err.println("getDefaultProxy(): Ignoring direct connection proxy definition: " + proxy);

                continue;
            }

            if (Updater.isTrace())
                System.err.println("getDefaultProxy(): Evaluating proxy definition: " + proxy);

            //
            // Attempt to inspect the update URL through the defined proxy
            //
            InstallerHttpConnection con = null;
            // From here on, any failure for this proxy moves on to the next entry instead of
            // aborting the search.
            try {
                con = InstallerHttp.open(updateUrl, proxy, false);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setUseCaches(false);
                // The lambda needs an effectively final copy because con is reassigned on every
                // pass.
                final InstallerHttpConnection c = con;
                SSLBootstrap.withFallbackRetry(() -> {
                    c.connect();
                    return null;
                });
            } catch (Throwable t) {
                if (Updater.isTrace()) {
                    System.err.println("getDefaultProxy(): Failed to connect to update URL via proxy: " + proxy);
                    t.printStackTrace();
                }

                // failed connection via this proxy
                continue;
            }

            //
            // Now, if we were able to make a connection, attempt to retrieve
            // a response and see if it's coming back from the intended location.
            //
            try {
                //
                // If our connection got HTTP 200 back, it means that we were able
                // to make the request, and something responded with a code of
                // OK.  We don't read through the response; the response code
                // is taken as the indicator of a valid server.
                //
                if (con.getResponseCode() != 200) {
                    if (Updater.isTrace()) {
                        System.err.println("getDefaultProxy(): Invalid response from update server: " + con.getResponseMessage());
                    }

                    // Only HTTP 200 accepts the proxy; redirects and other codes move on to the
                    // next entry.
                    continue;
                }

                //
                // If we've made it here, it means:
                //    1) We were able to drive a connection via this proxy
                //    2) We were able to send a request, and received a response from 'something', and
                //    3) That something answered with HTTP 200
                //
                if (Updater.isTrace()) {
                    System.err.println("getDefaultProxy(): Proxy connection OK: " + proxy);
                }

                //
                // We'll return our 'working proxy' here.  There's no logic in place to deal with multiple proxies
                // that return 'validated' connectivity.  The first one found will be used, and that's it.
                //
                return proxy;
            } catch (Throwable t) {
                if (Updater.isTrace()) {
                    System.err.println("getDefaultProxy(): Update server inspection failed.");
                    t.printStackTrace();
                }
            } finally {
                // This runs on every path after a successful connect, including the return above
                // and the continue for a non-200 response.
                try {
                    con.disconnect();
                } catch (Throwable t) {
                    // ignore these
                }
            }
        }

        // no usable proxy found
        if (Updater.isTrace()) {
            System.err.println("getDefaultProxy(): No proxy definitions found.");
        }

        // Reached when the list is empty or no non-direct proxy answered with 200.
        return null;
    }
}
