/*
 * Talks to an update servlet for an installer. It logs a user on, fetches application and
 * feature-set metadata, downloads files one at a time, in batches or as whole packages with
 * resume, uploads distributions and feature sets, and checks for a newer installer. Every request
 * goes through openSupportConnection, which adds Basic authorization, the chosen proxy and a
 * shared cookie jar. sendSupportCommand then writes the line-based header, and the reply's content
 * type decides how the reply is read. openConnection must run first, because it performs the logon
 * and sets supportURL. The version, feature-set name and license key held on the object shape
 * every later request, and metadata replies are kept in JVM-wide caches keyed by that context.
 */
package com.lanlaza.install.common;

import com.lanlaza.install.client.Updater;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.util.BlockingDialog;
import com.lanlaza.util.BlockingProgressDialog;
import com.lanlaza.util.LogonDialog;
import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.Logger;
import com.belrorix.licensing.util.OnlineLicenseBuilder;
import com.selladex.SSLBootstrap;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extends InstallConnection. The suppression covers deprecated platform calls used below, such as
 * Class.newInstance in getSecurityProvider and the URL constructors.
 */
@SuppressWarnings("deprecation")
public class ServletConnection extends InstallConnection
{
    /**
     * This flag is static, so the value given to the most recent constructor controls debug
     * output, the proxy-vole log backend and the trust-manager traces for every instance.
     */
    private static boolean TRACE = false;
    
    /**
     * Chunk size for every stream copy and for chunked uploads. Several read buffers are one byte
     * larger than this, but no read asks for more than BUFFER_SIZE bytes.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Caps the download attempts that add no new bytes. For SSL, EOF and socket-reset failures, an
     * attempt that grew the file resets the count. Refused connects and timeouts count every time.
     */
    private static final int MAX_GET_FILE_RETRIES = 10;

    /**
     * Download timeouts replace the 10-second defaults that openSupportConnection sets, once the
     * connection has been opened.
     */
    private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 30000;

    private static final int DOWNLOAD_READ_TIMEOUT_MS = 120000;

    /**
     * Total logon tries, including the first one; only timeouts and refused connects use them.
     */
    private static final int MAX_LOGON_RETRIES = 3;
    private static final int LOGON_CONNECT_TIMEOUT_MS = 15000;
    private static final int LOGON_READ_TIMEOUT_MS = 15000;

    /**
     * Total tries for each metadata request made through withMetadataRetries, including the first
     * one.
     */
    private static final int MAX_METADATA_RETRIES = 3;
    private static final int METADATA_CONNECT_TIMEOUT_MS = 15000;
    private static final int METADATA_READ_TIMEOUT_MS = 15000;
    
    /**
     * Static caches, shared by every instance for the life of the JVM; entries are only ever added
     * here. Each key embeds the server URL, user, license and versions, so different contexts get
     * separate entries.
     */
    private static final Map<String, List<String>> FEATURE_NAME_CACHE = new ConcurrentHashMap<String, List<String>>();
    private static final Map<String, String[]> FEATURE_VERSION_CACHE = new ConcurrentHashMap<String, String[]>();
    private static final Map<String, FeatureSet> FEATURE_SET_CACHE = new ConcurrentHashMap<String, FeatureSet>();
    
    /**
     * Credentials from the logon dialog or the setters. When both uid and pwd are non-null, every
     * support request carries them as Basic authorization.
     */
    private String uid = null;
    private String pwd = null;
    /**
     * The last raw logon reply, or the exception text when the connection failed. dialogLogon
     * searches it for a license key and for an error field.
     */
    private String logOnMsg = "";
    /**
     * Set only when the connection or SSL validation fails. It makes dialogLogon stop instead of
     * asking for credentials again.
     */
    private boolean logonError = false;
    private boolean loggedOn = false;
    /**
     * Static, so setSecureOnly affects all instances. It chooses https URLs and the provider setup
     * that the constructor performs.
     */
    private static boolean secureOnly = true;
    /**
     * Kept as a string. It replaces the port only when serverName names one, and doLogon parses it
     * to an int when building the logon URL.
     */
    private static String sslPort = "443";
    /**
     * Passed to InstallerHttp.open for every support connection, and set to true by
     * enableUnsafeSSLForCurrentSession.
     */
    private static boolean sslNoVerify = false;
    private static boolean unsafeSslWarningLogged = false;

    /**
     * Null until openConnection succeeds. Every metadata, download and upload request posts to
     * this URL.
     */
    private URL supportURL = null;
    /**
     * May be a bare host or host:port. setServerName and getDefaultProxy replace it with the
     * ssl.expectedHost property when that is set.
     */
    private String serverName = "";
    /**
     * The proxy settings are copied from LogonDialog on each logon pass; buildProxy parses
     * proxyPort when a connection is opened.
     */
    private boolean usingProxy = false;
    private String proxyHost = "";
    private String proxyPort = "";

    private Frame parent = null;
    private boolean userCancel = false;
    /**
     * One jar, passed to every connection that openSupportConnection opens, so all requests from
     * this object share its cookie state.
     */
    private final InstallerHttpConnection.SharedCookieJar cookieJar = new InstallerHttpConnection.SharedCookieJar();

    /**
     * A public static path appended after the host. setServletName changes it for all instances,
     * and getServletName may rewrite it.
     */
    public static String SERVLET_NAME = "ClientPortal/SnapUpdaterServlet";
    
    private String applicationName;
    /**
     * The application version sent as the VERSION line when non-empty. getApplication fills it
     * from the server's list when it is empty, and versionExists swaps it for one call.
     */
    private String getAppVersion;

    /**
     * Sent as SOFTWARE and SOFTWAREVERSION when non-empty. getFeatureSets and
     * getFeatureSetVersions overwrite these fields while they iterate.
     */
    private String featureSetName;
    private String getFeatSetVersion;

    /**
     * Taken from a successful logon reply or from setLicenseKey. It is written on every command
     * and forms part of every cache key.
     */
    private String licenseKey;
    /**
     * The lazy group stops at the first closing quote, so {"LICENSEKEY" : "K1","x":"y"} yields K1.
     */
    private static final Pattern LICENSE_KEY_PATTERN = Pattern.compile("\"LICENSEKEY\"\\s*:\\s*\"(.*?)\"");

    /**
     * A static hook; when set, it is told after an upload's response has been read.
     */
    public static AbstractBuilderProgressCommand InstallBuilder = null;

    /**
     * The secure setup below runs once per construction and changes process-wide state: the
     * protocol handler property and the registered security providers.
     */
    public ServletConnection(boolean t) {
        // This overwrites the static flag, so constructing a second instance with another value
        // changes tracing for the earlier ones too.
        TRACE = t;
        debug("ServletConnection secureOnly:" + isSecureOnly());
        if (isSecureOnly()) {
            // Prepends the com.sun SSL handler package to the JVM-wide handler list, keeping any
            // packages already listed after a '|' separator.
            String handlers = System.getProperty("java.protocol.handler.pkgs");
            if (handlers == null) {
                System.setProperty("java.protocol.handler.pkgs",
                        "com.sun.net.ssl.internal.www.protocol");
            } else {
                System.setProperty("java.protocol.handler.pkgs",
                        "com.sun.net.ssl.internal.www.protocol|" + handlers);
            }
            // The provider from getSecurityProvider is added at the lowest priority. If none is
            // found, only a message is printed and construction continues.
            Provider provider = getSecurityProvider();
            if (provider != null) {
                Security.addProvider(provider);
            } else {
                System.err.println("Unable to find load security provider.");
            }
        }
    }
    
    /**
     * Loads the named provider class reflectively. If the class is missing or can't be
     * instantiated, it falls back to whatever provider is registered as "SUN", which may be null.
     */
    private Provider getSecurityProvider()
    {
        try {
            Class providerClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
            return (Provider) providerClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException cnfe) {
            return Security.getProvider("SUN");
        }
    }

    /**
     * Resets the logon and cancel state and, with doLogin, runs the logon dialog; then it builds
     * supportURL. It returns false on a failed or cancelled logon or a malformed URL. With doLogin
     * false it only builds the URL and keeps the stored credentials for later requests.
     */
    public boolean openConnection(boolean doLogin)
    {
        loggedOn = false;
        userCancel = false;
        if (doLogin) {
            LogonDialog dlg = new LogonDialog(parent, "Server Logon");

            // getDefaultProxy probes each candidate proxy with a real request, so the dialog can
            // wait up to the probe timeouts per candidate. The call also replaces the JVM-wide
            // default ProxySelector.
            Proxy defaultProxy = getDefaultProxy();
            debug("System-defined proxy: " + defaultProxy);
            if (defaultProxy != null && defaultProxy.address() instanceof InetSocketAddress) {
                debug("Initializing logon dialog with system-defined proxy: " + defaultProxy);
                InetSocketAddress inetProxy = (InetSocketAddress) defaultProxy.address();
                LogonDialog.setProxyHost(inetProxy.getHostName());
                // For an unresolved address, the name is looked up. If the lookup fails, the name
                // already placed in the dialog stays there.
                if (inetProxy.isUnresolved()) {
                    try {
                        debug("Resolving proxy host name...");
                        LogonDialog.setProxyHost(InetAddress.getByName(inetProxy.getHostName()).getHostName());
                    } catch (IOException ioe) {
                        debug("Failed to resolve proxy host name. Using IP address: " + ioe);
                        ioe.printStackTrace();
                    }
                }
                LogonDialog.setProxyPort(Integer.toString(inetProxy.getPort()));
                LogonDialog.setProxyUsed(true);
            }

            debug("Opening Logon Dialog...");
            // On success dialogLogon has stored uid, pwd, the proxy fields and usually the license
            // key on this object.
            loggedOn = dialogLogon(dlg);
            debug("Logon Dialog returned:" + loggedOn);
            if (!loggedOn) {
                return false;
            }
        }

        String urlPath;
        // The debug.localtest system property points every request at a local servlet over plain
        // HTTP, whatever secureOnly says.
        if (Boolean.getBoolean("debug.localtest")) {
            urlPath = "http://localhost:8080/" + getServletName();
        } else if (isSecureOnly()) {
            String server = serverName;
            // The check uses indexOf > 0, so a name starting with ':' is left alone. For example,
            // serverName host:8080 with sslPort 443 becomes host:443 in the https URL.
            if (server.indexOf(":") > 0) {
                server = serverName.substring(0, serverName.indexOf(":")) + ":" + getSSLPort();
            }
            urlPath = "https://" + server + "/" + getServletName();
        } else {
            urlPath = "http://" + serverName + "/" + getServletName();
        }
        try {
            supportURL = new URL(urlPath);
            debug("Support URL now : " + supportURL);
        } catch (MalformedURLException mfu) {
            mfu.printStackTrace();
            debug(mfu);
            return false;
        }
        return true;
    }

    @Override
    public boolean openConnection() {
        return openConnection(true);
    }

    /**
     * Loops until a reply carries a license key. Each pass shows the dialog, except the first when
     * credentials were preset. It returns false on dismissal, or after a connection or SSL failure
     * has been reported in a message box.
     */
    private boolean dialogLogon(LogonDialog dlg)
    {
        boolean loggedOn = false;
        logonError = false;
        boolean oneTime = false;
        // oneTime is set only when both credentials are already non-empty, for example from setUid
        // and setPwd.
        if (uid != null && pwd != null && uid.length() > 0 && pwd.length() > 0) {
            oneTime = true;
        }
        while (!loggedOn) {
            dlg.setUserIDString(uid);
            dlg.setPasswordString(pwd);
            // A dismissed dialog ends the logon with false whether or not it was a cancel;
            // userCancel just records the dialog's own cancel flag for cancelled().
            if (!oneTime && !dlg.showModal()) {
                userCancel = dlg.getUserCancel();
                if (userCancel) {
                    debug("dialogLogon: user cancel.");
                    return false;
                }
                return false;
            }

            // The password is kept as plain text in pwd and reused for Basic authorization on
            // every later request.
            uid = dlg.getUserIDString();
            pwd = dlg.getPlainPasswordString();

            // The proxy fields are static on LogonDialog, so they carry what openConnection
            // detected or what the user edited.
            setUsingProxy(LogonDialog.isProxyUsed());
            setProxyHost(LogonDialog.getProxyHost());
            setProxyPort(LogonDialog.getProxyPort());

            try {
                // A connection or SSL failure is not thrown further. Its message becomes logOnMsg,
                // so the matching below shows it to the user.
                logOnMsg = logon();
            } catch (ConnectException ce) {
                logonError = true;
                logOnMsg = ce.getMessage();
            } catch (SSLValidationFailedException th) {
                logonError = true;
                logOnMsg = th.getMessage();
                debug("dialogLogon: SSL validation failed.", th);
            }
            // Any reply containing a LICENSEKEY field counts as success, whatever else it holds.
            // For example, {"LICENSEKEY":"K1"} stores K1.
            Matcher licenseKeyMatcher = LICENSE_KEY_PATTERN.matcher(logOnMsg);
            if (licenseKeyMatcher.find()) {
                loggedOn = true;
                licenseKey = licenseKeyMatcher.group(1);
                debug("Acquired license key from server.");
                // The folder is a dot plus the lower-cased application name, so application FOO
                // writes ~/.foo/key.txt. A write failure is only traced; the logon still succeeds.
                String appHomeFolderName = String.format(".%s", getApplicationName().toLowerCase());
                try {
                    Path keyFile = Paths.get(System.getProperty("user.home"),
                                             appHomeFolderName,
                                             "key.txt");
                    Files.createDirectories(keyFile.getParent());
                    Files.write(keyFile, licenseKey.getBytes(StandardCharsets.UTF_8));
                    debug("License key written to " + keyFile);
                } catch (IOException e) {
                    debug(String.format("Failed to write license key to ~/%s/key.txt: %s",
                                appHomeFolderName, e.getMessage()));
                }
            } else {
                // Shows the value of an "Error" field when there is one, so {"Error":"Bad
                // password"} shows Bad password. Otherwise it shows the whole reply or exception
                // text.
                String regex = "\"Error\".*?:.*?\"(.*?)\"";
                Matcher m = Pattern.compile(regex).matcher(logOnMsg);
                JOptionPane.showMessageDialog(parent,
                                              m.find() ? m.group(1) : String.format("%s", logOnMsg),
                                              "Login Error", JOptionPane.ERROR_MESSAGE);
                debug(String.format("Update server returned: %s", logOnMsg));
            }

            // A connection or SSL failure ends the loop straight after its message box, rather
            // than showing the dialog again.
            if (logonError) {
                return false;
            }
            // Preset credentials are tried once; after a refusal the dialog asks.
            oneTime = false;
        }
        dlg.setUserIDString(uid);
        return loggedOn;
    }

    @Override
    public boolean cancelled()
    {
        debug("ServletConnection.cancelled() returns: " + userCancel);
        return userCancel;
    }

    /**
     * Wraps doLogon with retries and turns every failure into a ConnectException, except
     * SSLValidationFailedException, so that dialogLogon only has to catch these two types.
     */
    private String logon() throws ConnectException, SSLValidationFailedException {
        int attempt = 1;
        while (true) {
            try {
                // doLogon is run through SSLBootstrap.withFallbackRetry; whatever that lets
                // through is sorted by the clauses below.
                return SSLBootstrap.withFallbackRetry(this::doLogon);
            } catch (SSLHandshakeException e) {
                debug(e);
                throw new ConnectException("Unable to connect to update server. (" + e.getMessage() + ")");
            } catch (SocketTimeoutException | ConnectException timeoutLike) {
                debug(timeoutLike);
                if (++attempt > MAX_LOGON_RETRIES) {
                    throw new ConnectException("Unable to connect to update server. ("
                            + timeoutLike.getMessage() + ")");
                }
                debug("logon(): retrying transient network error "
                        + timeoutLike + " (attempt = " + attempt + ")");
            } catch (IOException ioe) {
                debug(ioe);
                throw new ConnectException("Unable to connect to update server. (" + ioe.getMessage() + ")");
            } catch (Exception e) {
                debug(e);
                if (e instanceof ConnectException) {
                    throw (ConnectException) e;
                }
                if (e instanceof SSLValidationFailedException) {
                    throw (SSLValidationFailedException) e;
                }
                throw new ConnectException("Unable to connect to update server. ("
                        + e.getMessage() + ")");
            }
        }
    }

    /**
     * Sends the logon command on a fresh connection with 15-second timeouts and returns the reply
     * body as text. A bad server name or SSL port becomes a ConnectException with a readable
     * message.
     */
    private String doLogon() throws IOException {
        String        result = "";
        InstallerHttpConnection con = null;
        if (isUsingProxy()) {
            debug("Proxy settings->"
                    + " proxySet:" + isUsingProxy()
                    + " proxyHost:" + getProxyHost()
                    + " proxyPort:" + getProxyPort());
            // These are JVM-wide properties, so they also shape later plain URL connections in the
            // process, beyond this object's own requests.
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", getProxyHost());
            System.setProperty("http.proxyPort", getProxyPort());
            System.setProperty("https.proxyHost", getProxyHost());
            System.setProperty("https.proxyPort", getProxyPort());
        } else {
            // An unticked proxy box turns off what an earlier logon set for every connection.
            System.clearProperty("http.proxySet");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        try {
            URL logonURL;
            if (Boolean.getBoolean("debug.localtest")) {
                logonURL = new URL("http://localhost:8080/" + getServletName());
            } else if (isSecureOnly()) {
                debug("Using servername: " + serverName);
                String server = serverName;
                // In the host:port form, the port from serverName is dropped in favour of the
                // parsed sslPort. A non-numeric sslPort ends up in the NumberFormatException
                // clause.
                if (server.contains(":")) {
                    server = server.substring(0, server.indexOf(":"));
                    logonURL = new URL("https", server, Integer.parseInt(getSSLPort()),
                                           "/" + getServletName());
                } else {
                    // Without a port in serverName, the URL uses the https default port.
                    logonURL = new URL("https", server, "/" + getServletName());
                }
            } else {
                logonURL = new URL("http://" + serverName + "/" + getServletName());
            }
            debug("Using logon URL: " + logonURL);
            con = openSupportConnection(logonURL);
            con.setConnectTimeout(LOGON_CONNECT_TIMEOUT_MS);
            con.setReadTimeout(LOGON_READ_TIMEOUT_MS);
            // Both values go through escapeJson so a quote can't end the JSON string early. For
            // example, the password pa"ss is sent as pa\"ss.
            String logonCmd = String.format("Logon {\"username\":\"%s\",\"password\":\"%s\"}",
                    escapeJson(uid), escapeJson(pwd));
            sendSupportCommand(con, logonCmd);
            result = readMessageString(con);
        } catch (MalformedURLException mfu) {
            debug(mfu);
            throw new ConnectException("Invalid server name: " + serverName);
        } catch (NumberFormatException nfe) {
            debug(nfe);
            throw new ConnectException("Invalid ssl port number: " + getSSLPort());
        } finally {
            // Disconnect errors are ignored so they can't replace the reply or the exception
            // already in flight.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ignoreExceptions) {
                }
            }
        }
        return result;
    }

    // Escapes backslashes and quotes so the value stays a single JSON string.
    private static String escapeJson(String value)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
        // isn't doubled again: a"b becomes a\"b and a\b becomes a\\b. A null stays null, and the
        // format call then writes the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public Application getApplication() throws IOException
    {
        return getApplication(true);
    }

    /**
     * Returns the Application parsed from an application/appentry reply. It returns null when
     * access is denied or no distribution exists, after an optional dialog, and throws for any
     * other server message.
     */
    public Application getApplication(boolean displayErrors) throws IOException
    {
        return withMetadataRetries("getApplication()", con -> {
            Application application = null;
            String msg = "";

            debug("getApplication(): connecting to " + supportURL);

            // When no version is chosen, getVersions fetches the list over its own connection. The
            // line marked " <<--current" supplies the version, so "3.2.1 <<--current" sets 3.2.1;
            // if several lines carry the mark, the last one wins.
            if (getAppVersion == null || getAppVersion.isEmpty()) {
                String[] vers = getVersions();
                for (int i = 0; i < vers.length; i++) {
                    if (vers[i].contains(" <<--current"))
                        setAppVersion(vers[i].split(" ")[0]);
                }
            }
            debug("getVersion = " + getAppVersion);

            debug("getApplication(): established connection.");
            sendSupportCommand(con, "getCategory");

            // The content type decides the branch: application/appentry carries a binary block,
            // and anything else is read as a text message.
            String ct = con.getContentType();
            debug("getApplication(): ContentType=" + ct);

            if (ct.equalsIgnoreCase("application/appentry")) {
                debug("getApplication(): connecting to servlet stream.");
                InputStream input = con.getInputStream();
                DataInputStream appStream = new DataInputStream(input);

                application = new Application();
                debug("getApplication(): preparing to read Application block.");
                // Three ints lead the block. Only the third is passed to readBlock; the first two
                // are only traced.
                int[] blockparm = new int[3];
                blockparm[0] = appStream.readInt();
                blockparm[1] = appStream.readInt();
                blockparm[2] = appStream.readInt();
                debug("getApplication():  blockparm=" + blockparm[0] + "," +
                blockparm[1] + "," + blockparm[2]);
                application.readBlock(appStream,blockparm[2]);
                debug("getApplication(): have Application block.");
                appStream.close();
                input.close();
            } else {
                msg = readMessageString(con);
                String displayMsg;
                // The two known refusals give a null result. Any other message becomes an
                // IOException, which withMetadataRetries does not retry.
                if (msg.contains("access denied")) {
                    displayMsg = "Access to " + applicationName + " is denied";
                    // The printed detail starts at the last "denied" in the message, so "...
                    // access denied: expired" prints "denied: expired" after the display text.
                    System.err.println(displayMsg + " " + msg.substring(msg.lastIndexOf("denied")));
                } else if (msg.contains("Distribution not available")) {
                    displayMsg = "Distribution not available for " + applicationName;
                    System.err.println(displayMsg);
                } else {
                    displayMsg = msg;
                    System.err.println(displayMsg);
                    throw new IOException(msg);
                }
                if (displayErrors) {
                    JOptionPane.showMessageDialog(null, displayMsg, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            debug("getApplication(): dropped connection.");
            return application;
        });
    }

    @Override
    public void listVersion() throws IOException
    {
        // Prints each line of the version list to standard output. Read errors are printed and
        // swallowed, so they never trigger a retry; the null return only satisfies
        // MetadataRequest.
        withMetadataRetries("listVersion()", con -> {
            debug("listVersion(): established connection.");
            sendSupportCommand(con, "getCategoryVersionList");

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = br.readLine();
                    while (line != null) {
                        System.out.println(line);
                        line = br.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        });
    }

    
    /**
     * Returns the trimmed, non-blank lines of the version list, in server order. A reply that
     * isn't text/plain gives an empty array, never null.
     */
    public String[] getVersions() throws IOException
    {
        return withMetadataRetries("getVersions()", con -> {
            Vector versions = new Vector();

            debug("getVersions(): established connection.");
            sendSupportCommand(con, "getCategoryVersionList");

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = br.readLine();
                    while (line != null) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            debug("getVersions(): " + line);
                            versions.add(line);
                        }
                        line = br.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            return (String[]) versions.toArray(new String[0]);
        });
    }

    @Override
    public boolean versionExists(String ver)
    {
        boolean found = false;
        // The VERSION line names the version asked about; the connection's own version is kept.
        String appVersion = getAppVersion;
        try {
            InstallerHttpConnection con = openSupportConnection(supportURL);

            debug("versionExists(): established connection.");
            getAppVersion = ver;
            sendSupportCommand(con, "checkCategoryExists");

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = br.readLine();
                while (line != null) {
                    debug("versionExists(): " + line);
                    if (line.startsWith("EXISTS")) {
                        found = true;
                        break;
                    }
                    line = br.readLine();
                }
            }

            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getAppVersion = appVersion;
        }

        return found;
    }

    /**
     * Unlike versionExists, the version travels inside the command after a colon, for example
     * checkSoftwareExists:2.0. The SOFTWARE line comes from featureSetName, which must already be
     * set.
     */
    public boolean featSetVersionExists(String ver)
    {
        boolean found = false;
        try {
            InstallerHttpConnection con = openSupportConnection(supportURL);

            debug("versionExists(): established connection.");
            sendSupportCommand(con, "checkSoftwareExists:" + ver);

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = br.readLine();
                while (line != null) {
                    debug("softwareVersionExists(): " + line);
                    if (line.startsWith("EXISTS")) {
                        found = true;
                        break;
                    }
                    line = br.readLine();
                }
            }

            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return found;
    }

    @Override
    public void retrieveFile(FileDescription desc, File destination, InstallStepView stepView) throws IOException
    {
        // Unpacking applies only to binary files flagged for ZIP extraction; everything else is
        // written as received.
        if (desc.getBinary() && desc.getZipExtract())
            retrieveFile(desc, destination, stepView, true);
        else
            retrieveFile(desc, destination, stepView, false);
    }

    @Override
    public void retrieveFile(FileDescription desc, File destination, InstallStepView stepView, boolean decompress) throws IOException
    {
        debug("ServletConnection.retrieveFile: Retrieving '" + desc.getName() + "' id " + desc.getFileID() + " decompress=" + decompress);
        File targetFile;
        if (decompress) {
            // The temp name ends in .f plus the file ID; deleteOnExit covers paths that leave the
            // file behind.
            targetFile = File.createTempFile("aptInst", ".f" + desc.getFileID());
            targetFile.deleteOnExit();
        } else {
            targetFile = destination;
        }
        boolean append = false;
        long resumeLocation = 0;
        int attempt = 1;
        boolean retry;
        do {
            InstallerHttpConnection con = openSupportConnection(supportURL);
            con.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
            con.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
            retry = false;
            // Sends the byte offset after a partial transfer, for example "getFile 12 65536" when
            // 65536 bytes are already on disk.
            if (resumeLocation > 0) {
                sendSupportCommand(con, "getFile " + desc.getFileID() + " " + resumeLocation);
            } else {
                sendSupportCommand(con, "getFile " + desc.getFileID());
            }
            try {
                String ct = con.getContentType();
                // A non-binary reply is the server's error text. The reference check removes only
                // the temp file, never destination, and this IOException isn't one of the retried
                // types, so it ends the download.
                if (!ct.equalsIgnoreCase("application/binary")) {
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                    throw new IOException(readMessageString(con));
                }
                // copyStream closes both streams, which flushes the file, so targetFile.length()
                // in the handlers below is the true resume point.
                copyStream(con.getInputStream(), new FileOutputStream(targetFile, append), true, stepView);
            } catch (SSLException ssle) {
                String message = ssle.getMessage().trim().toLowerCase();
                // Only these two SSL record errors count as transient. Any other SSLException
                // removes the temp file and is rethrown.
                if (message.equals("bad record mac") || message.equals("invalid padding")) {
                    retry = true;
                    // When no bytes arrived since the last resume point, the pass counts as an
                    // attempt; when the file grew, the count restarts at 1. With a cap of 10, ten
                    // failures in a row without new data end the download.
                    if (targetFile.length() == resumeLocation) {
                        debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                              desc.getName() + "' id " + desc.getFileID() + " at " + (destination.length()) +
                              " bytes. (attempt = " + attempt + ")");
                        if (++attempt > MAX_GET_FILE_RETRIES) {
                            debug(
                                    "ServletConnection.retrieveFile: Error: Failed to retrieve file " + desc.getName() +
                                    " id " + desc.getFileID() + " after " + MAX_GET_FILE_RETRIES + " attempts.");
                            throw new IOException("Failed to retrieve file after "
                                    + MAX_GET_FILE_RETRIES + " attempts.", ssle);
                        }
                    } else {
                        debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                              desc.getName() + "' id " + desc.getFileID() + " at " + (destination.length()) +
                              " bytes.");
                        attempt = 1;
                    }
                    // The next pass resumes at the current file length and appends to it.
                    resumeLocation = targetFile.length();
                    append = true;
                } else {
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                    throw ssle;
                }
            } catch (EOFException eofe) {
                retry = true;
                if (targetFile.length() == resumeLocation) {
                    debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                          desc.getName() + "' id " + desc.getFileID() + " after premature EOF at " +
                          (targetFile.length()) + " bytes. (attempt = " + attempt + ")");
                    if (++attempt > MAX_GET_FILE_RETRIES) {
                        if (targetFile != destination) {
                            targetFile.delete();
                        }
                        throw new IOException("Failed to retrieve file after "
                                + MAX_GET_FILE_RETRIES + " attempts due to premature EOF.", eofe);
                    }
                } else {
                    debug("ServletConnection.retrieveFile: Resuming file download for name '" +
                          desc.getName() + "' id " + desc.getFileID() + " after premature EOF at " +
                          (targetFile.length()) + " bytes.");
                    attempt = 1;
                }
                resumeLocation = targetFile.length();
                // append is set only when something is already on disk, so a failure at zero bytes
                // starts the next pass with a truncated file.
                append = resumeLocation > 0;
            } catch (ConnectException connectException) {
                retry = true;
                if ((++attempt) > MAX_GET_FILE_RETRIES) {
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                    throw new IOException("Failed to retrieve file after "
                            + MAX_GET_FILE_RETRIES + " attempts due to network timeouts.", connectException);
                }
                debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                      desc.getName() + "' id " + desc.getFileID() + " after transient network error: "
                      + connectException + ". (attempt = " + attempt + ")");
                // The resume point moves only when the file exists; otherwise the next pass
                // repeats the previous request.
                if (targetFile.exists()) {
                    resumeLocation = targetFile.length();
                    append = resumeLocation > 0;
                }
            } catch (SocketException socketException) {
                String message = socketException.getMessage() == null ? "" : socketException.getMessage().trim().toLowerCase();
                // Only connection resets and broken pipes are retried. Other socket errors remove
                // the temp file and propagate.
                if (message.contains("connection reset") || message.contains("broken pipe")) {
                    retry = true;
                    if (targetFile.length() == resumeLocation) {
                        debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                              desc.getName() + "' id " + desc.getFileID() + " after socket interruption at " +
                              (targetFile.length()) + " bytes. (attempt = " + attempt + ")");
                        if (++attempt > MAX_GET_FILE_RETRIES) {
                            if (targetFile != destination) {
                                targetFile.delete();
                            }
                            throw new IOException("Failed to retrieve file after "
                                    + MAX_GET_FILE_RETRIES + " attempts due to socket interruption.", socketException);
                        }
                    } else {
                        debug("ServletConnection.retrieveFile: Resuming file download for name '" +
                              desc.getName() + "' id " + desc.getFileID() + " after socket interruption at " +
                              (targetFile.length()) + " bytes.");
                        attempt = 1;
                    }
                    resumeLocation = targetFile.length();
                    append = resumeLocation > 0;
                } else {
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                    throw socketException;
                }
            } catch (SocketTimeoutException timeoutLike) {
                retry = true;
                if ((++attempt) > MAX_GET_FILE_RETRIES) {
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                    throw new IOException("Failed to retrieve file after "
                            + MAX_GET_FILE_RETRIES + " attempts due to network timeouts.", timeoutLike);
                }
                debug("ServletConnection.retrieveFile: Retrying file download for name '" +
                      desc.getName() + "' id " + desc.getFileID() + " after transient network error: "
                      + timeoutLike + ". (attempt = " + attempt + ")");
                if (targetFile.exists()) {
                    resumeLocation = targetFile.length();
                    append = resumeLocation > 0;
                }
            } finally {
                // Every pass disconnects its own connection, so a retry never reuses a stream that
                // has failed.
                con.disconnect();
            }
            // If we completed so far successfully, decompress the file if necessary.
            if (!retry) {
                try {
                    // Unpacks the first ZIP entry only. The bar restarts at 0 with the file's size
                    // as its new maximum, so it tracks the unpacking rather than the download.
                    if (decompress) {
                        ZipInputStream unZipper = new ZipInputStream(new FileInputStream(targetFile));
                        unZipper.getNextEntry();
                        InputStream input = new BufferedInputStream(unZipper);
                        FileOutputStream fos = new FileOutputStream(destination);
                        if (stepView != null) {
                            stepView.progressUpdate(0);
                            stepView.progressReady(desc.getFileSize());
                        }
                        copyStream(input, fos, true, stepView);
                    }
                } finally {
                    // The temp file is removed whether unpacking succeeds or throws; the reference
                    // check keeps destination.
                    if (targetFile != destination) {
                        targetFile.delete();
                    }
                }
            }
        } while (retry);
    }

    @Override
    public void retrieveFilesBatch(List<FileDescription> descriptions, List<File> destinations, InstallStepView stepView) throws IOException
    {
        // The two lists must pair up by index; null or unequal sizes throw before any request is
        // made.
        if (descriptions == null || destinations == null || descriptions.size() != destinations.size()) {
            throw new IOException("Batch retrieval input mismatch.");
        }
        if (descriptions.isEmpty()) {
            return;
        }

        Map<Integer, BatchTarget> targets = new HashMap<Integer, BatchTarget>();
        List<File> stagingFiles = new ArrayList<File>();
        for (int i = 0; i < descriptions.size(); i++) {
            FileDescription desc = descriptions.get(i);
            File destination = destinations.get(i);
            boolean decompress = desc.getBinary() && desc.getZipExtract();
            File stagingFile = decompress ?
                    File.createTempFile("aptInst", ".f" + desc.getFileID()) :
                    destination;
            if (decompress) {
                stagingFile.deleteOnExit();
                stagingFiles.add(stagingFile);
            }
            // Targets are keyed by file ID so reply entries can be matched in any order. A later
            // description with the same ID replaces the earlier one in the map.
            targets.put(desc.getFileID(), new BatchTarget(desc, destination, stagingFile, decompress));
        }

        try {
            retrieveFilesBatchInternal(descriptions, targets, stepView);
        } catch (IOException ioe) {
            debug("ServletConnection.retrieveFilesBatch: Falling back to per-file retrieval after batch failure: " + ioe);
            for (File stagingFile : stagingFiles) {
                if (stagingFile.exists()) {
                    stagingFile.delete();
                }
            }
            // Progress carries on from the bar's current value, which may already include bytes
            // from the failed batch. The per-file calls get no stepView, so the bar moves by each
            // file's compressed size instead, with negative sizes counting as 0.
            int progress = stepView == null ? 0 : stepView.getProgress();
            for (int i = 0; i < descriptions.size(); i++) {
                retrieveFile(descriptions.get(i), destinations.get(i), null);
                if (stepView != null) {
                    progress += Math.max(descriptions.get(i).getCompressedSize(), 0);
                    stepView.progressUpdate(progress);
                }
            }
        }
    }

    private void retrieveFilesBatchInternal(List<FileDescription> descriptions, Map<Integer, BatchTarget> targets, InstallStepView stepView) throws IOException
    {
        InstallerHttpConnection con = openSupportConnection(supportURL);
        con.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
        con.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
        sendSupportBatchCommand(con, descriptions);

        try {
            String ct = con.getContentType();
            // A missing content type is treated like any other non-batch reply: its body becomes
            // the exception message.
            if (ct == null || !ct.toLowerCase().startsWith("application/filebatch")) {
                throw new IOException(readMessageString(con));
            }

            DataInputStream batchStream = new DataInputStream(new BufferedInputStream(con.getInputStream()));
            int fileCount = batchStream.readInt();
            // The reply must list exactly as many files as were requested; IDs are checked one by
            // one below.
            if (fileCount != descriptions.size()) {
                throw new IOException("Batch response count mismatch. Expected " + descriptions.size()
                        + " but received " + fileCount + ".");
            }

            for (int i = 0; i < fileCount; i++) {
                int fileId = batchStream.readInt();
                long payloadLength = batchStream.readLong();
                BatchTarget target = targets.get(fileId);
                if (target == null) {
                    throw new IOException("Batch response contained unexpected file ID " + fileId + ".");
                }
                // Negative lengths and lengths above Integer.MAX_VALUE are refused before any byte
                // of the payload is read.
                if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE) {
                    throw new IOException("Invalid batch payload length for file ID " + fileId + ": " + payloadLength);
                }
                // Payloads are handled in reply order, and each is fully consumed before the next
                // entry's header is read from the same stream.
                writeBatchPayload(batchStream, target, payloadLength, stepView);
            }
        } finally {
            con.disconnect();
        }
    }

    private void writeBatchPayload(InputStream batchStream, BatchTarget target, long payloadLength, InstallStepView stepView) throws IOException
    {
        // Caps reads at payloadLength so copyStream sees end-of-stream where the payload ends. The
        // wrapper's close() does nothing, so copyStream's closing leaves the batch stream open.
        LimitedInputStream payloadStream = new LimitedInputStream(batchStream, payloadLength);
        try {
            // The staging file is overwritten, not appended. Without decompress it is destination
            // itself.
            copyStream(payloadStream, new FileOutputStream(target.stagingFile, false), true, stepView);
        } finally {
            // Skip whatever remains of this payload so the stream is positioned at the next entry.
            while (payloadStream.getRemaining() > 0) {
                long skipped = payloadStream.skip(payloadStream.getRemaining());
                // Stops when skip makes no progress, for example at end of stream, instead of
                // looping forever. The next readInt then fails with an EOF.
                if (skipped <= 0) {
                    break;
                }
            }
        }

        // Only the first ZIP entry is unpacked. An archive with no entries throws, and the staging
        // file is still removed.
        if (target.decompress) {
            try {
                ZipInputStream unZipper = new ZipInputStream(new FileInputStream(target.stagingFile));
                ZipEntry ze = unZipper.getNextEntry();
                if (ze == null) {
                    throw new IOException("Batch file " + target.description.getName()
                            + " did not contain a ZIP entry.");
                }
                InputStream input = new BufferedInputStream(unZipper);
                FileOutputStream fos = new FileOutputStream(target.destination);
                copyStream(input, fos, true, null);
            } finally {
                if (target.stagingFile != target.destination) {
                    target.stagingFile.delete();
                }
            }
        }
    }

    /**
     * Pairs a requested file with the place its bytes are staged and the place they end up;
     * stagingFile is destination itself unless decompress is set.
     */
    private static final class BatchTarget
    {
        private final FileDescription description;
        private final File destination;
        private final File stagingFile;
        private final boolean decompress;

        private BatchTarget(FileDescription description, File destination, File stagingFile, boolean decompress)
        {
            this.description = description;
            this.destination = destination;
            this.stagingFile = stagingFile;
            this.decompress = decompress;
        }
    }

    /**
     * Presents at most remaining bytes of a shared stream as a stream of its own. For example,
     * with 5 remaining a read asking for 16384 bytes gets at most 5, and the read after that
     * returns -1.
     */
    private static final class LimitedInputStream extends InputStream
    {
        private final InputStream delegate;
        private long remaining;

        private LimitedInputStream(InputStream delegate, long remaining)
        {
            this.delegate = delegate;
            this.remaining = remaining;
        }

        private long getRemaining()
        {
            return remaining;
        }

        @Override
        public int read() throws IOException
        {
            if (remaining <= 0) {
                return -1;
            }
            // A single-byte read counts only when a byte actually arrived, so an early end of the
            // shared stream leaves remaining unchanged.
            int value = delegate.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (remaining <= 0) {
                return -1;
            }
            // remaining is positive here, so the minimum fits in an int and never exceeds len.
            int boundedLen = (int) Math.min(len, remaining);
            int read = delegate.read(b, off, boundedLen);
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException
        {
            // Skips are bounded in the same way, so a skip can't move past this payload into the
            // next entry.
            long bounded = Math.min(n, remaining);
            long skipped = delegate.skip(bounded);
            if (skipped > 0) {
                remaining -= skipped;
            }
            return skipped;
        }

        @Override
        public void close() throws IOException
        {
            // The shared batch stream must stay open for the following payloads.
        }
    }

    @Override
    public String retrieveTextFile(FileDescription desc) throws IOException
    {

        StringBuilder message = new StringBuilder();

        InstallerHttpConnection con = openSupportConnection(supportURL);
        sendSupportCommand(con, "getFile " + desc.getFileID());
        if (con.getContentType().equalsIgnoreCase("application/binary")) {
            byte[] resultbuffer = new byte[BUFFER_SIZE+1];
            try {
                ZipInputStream unZipper = new ZipInputStream(con.getInputStream());
                ZipEntry ze = unZipper.getNextEntry();
                BufferedInputStream input = new BufferedInputStream(unZipper);
                int len = input.read(resultbuffer, 0, BUFFER_SIZE);
                while (len >= 0) {
                    message.append(new String(resultbuffer, 0, len));
                    len = input.read(resultbuffer, 0, BUFFER_SIZE);
                }
            }
            catch (IOException ex) {
                debug(ex);
                message.delete(0,message.length());
                message.append("Unable to read notification from server: ");
                message.append(ex.getMessage());
            }
            con.disconnect();
            return message.toString();
        }
        else {
            String message1 = readMessageString(con);
            con.disconnect();
            throw new IOException("Unable to read notification from server:" + message1);
        }
    }

    @Override
    public String uploadDistribution(String filename, String distribution, String version)
    {
        // The delimiter written in the body is the declared boundary with more leading dashes in
        // front, since multipart bodies put dashes before the declared boundary to mark each part.
        final String contentTypeBoundary = "---------------------------7d12ce266f064a";
        final String inputBoundary = "-----------------------------7d12ce266f064a";
        String mess = "";

        try {
            InstallerHttpConnection con = openSupportConnection(supportURL);
            con.setChunkedStreamingMode(BUFFER_SIZE);
            con.setFollowRedirects(true);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Content-Type",
               "multipart/form-data; boundary=" + contentTypeBoundary);

            final DataOutputStream output = new DataOutputStream(con.getOutputStream());

            // The text fields are written before any dialog appears; DESCRIPTION always carries
            // the fixed text testdescription.
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"CODE\"\n\n");
            output.writeBytes(distribution);
            output.writeBytes("\n" + inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"VERSION\"\n\n");
            output.writeBytes(version + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"DESCRIPTION\"\n\n");
            output.writeBytes("testdescription");
            output.writeBytes("\n" + inputBoundary);

            // The file part is written inside the dialog's run. success is set only after the
            // whole body, including the closing delimiter, has been written and the stream closed.
            BlockingDialog uploaderDialog = new BlockingDialog(parent, true) {
                @Override
                public void run() {
                    try {
                        output.writeBytes("\nContent-Disposition: form-data; name=\"file-to-upload-01\"; filename=\"testfile.pib\"\n");
                        output.writeBytes("Content-Type: application/binary\n\n");
                        try (InputStream fileInput = new FileInputStream(filename)) {
                            // closeFiles is false so the request stream stays open for the
                            // trailing parts; try-with-resources closes the local file.
                            copyStream(fileInput, output, false, null);
                        }
                        output.writeBytes("\n\n");
                        output.writeBytes(inputBoundary);
                        output.writeBytes("\nContent-Disposition: form-data; name=\"Submit\"\n\n");
                        output.writeBytes("Submit\n");
                        output.writeBytes(inputBoundary);
                        output.close();
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    this.setVisible(false);
                }
            };

            uploaderDialog.setTitle("Uploading Distribution");
            uploaderDialog.setText("Uploading Distribution to " + getServerName() + ":" + sslPort);
            uploaderDialog.addText("Please wait.");
            uploaderDialog.start();

            // A failed send returns at once, without reading any reply.
            if (!uploaderDialog.succeeded()) {
                return "Upload Failed.";
            }

            BlockingDialog responseDialog = new BlockingDialog(parent, true) {
                @Override
                public void run() {
                    try {
                        // A single read of up to BUFFER_SIZE bytes forms the reply. The String is
                        // built from the whole new buffer, and trim also strips the zero bytes
                        // that were never filled.
                        BufferedInputStream input = new BufferedInputStream(con.getInputStream());
                        byte[] resultbuffer = new byte[BUFFER_SIZE];
                        try {
                            int len = input.read(resultbuffer, 0, BUFFER_SIZE);
                            if (len >= 0) {
                                data = new String(resultbuffer, 0, BUFFER_SIZE).trim();
                            }
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            data = ioException.toString();
                        }
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.setVisible(false);
                    // The static hook, when present, is told the upload command has finished after
                    // the reply has been read or has failed.
                    if (InstallBuilder != null) {
                        InstallBuilder.setProgessCmdInProgress(false);
                    }
                }
            };
            responseDialog.setTitle("Reading Response");
            responseDialog.setText("Uploading Distribution to " + getServerName() + ":" + sslPort);
            responseDialog.addText("Please wait.");
            responseDialog.start();

            // The reply text read in the dialog becomes the result. An exception anywhere above
            // becomes its toString instead.
            mess = (String) responseDialog.getData();

            con.disconnect();
        } catch (Exception ex) {
            mess = ex.toString();
            ex.printStackTrace();
        }
        return mess;
    }

    /**
     * Copies until end of stream in reads of at most BUFFER_SIZE bytes, adding each chunk to the
     * step view's progress. With closeFiles it closes both streams afterwards, ignoring close
     * errors so they can't hide the copy's own outcome.
     */
    private void copyStream(InputStream input, OutputStream output, boolean closeFiles, InstallStepView stepView) throws IOException
    {
        int totalRead = 0;
        int totalWritten = 0;
        try {
            int len = 0;
            byte[] resultbuffer = new byte[BUFFER_SIZE+1];
            len = input.read(resultbuffer, 0, BUFFER_SIZE);
            // The loop runs until read returns -1; a read of zero bytes just goes round again.
            while (len >= 0) {
                totalRead += len;
                output.write(resultbuffer, 0, len);
                totalWritten += len;

                if (stepView != null) {
                    // Adds to the bar's current value instead of setting an absolute one, so a new
                    // phase has to reset the bar first, as retrieveFile does before unpacking.
                    stepView.progressUpdate(stepView.getProgress() + len);
                }

                len = input.read(resultbuffer, 0, BUFFER_SIZE);
            }

        } catch (IOException ioe) {
            // The byte counts go only to the trace; the original IOException is rethrown
            // unchanged.
            debug(
                    "ServletConnection.copyStream: Failed to copy stream after " + totalRead +
                    " bytes read and " + totalWritten + " written.");
            throw ioe;
        } finally {
            if (closeFiles) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * readMessage returns the entire contents of the response
     * as a java String value.
     * @param con InstallerHttpConnection
     * @throws IOException
     * @return String
     */
    private String readMessageString(InstallerHttpConnection con) throws IOException
    {
        // Each chunk is trimmed before it is appended, and bytes are decoded with the platform
        // default charset.
        byte[] resultbuffer = new byte[BUFFER_SIZE+1];
        StringBuilder message = new StringBuilder();
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(con.getInputStream());
            int len = input.read(resultbuffer, 0, BUFFER_SIZE);
            while (len >= 0) {
                message.append(new String(resultbuffer, 0, len).trim());
                len = input.read(resultbuffer, 0, BUFFER_SIZE);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Gated by Updater.TRACE rather than this class's TRACE. Each status query is wrapped so
        // that tracing can't make the call fail.
        if (Updater.TRACE) {
            int responseCode = -1;
            String responseMessage = "";
            String contentType = "";
            try {
                responseCode = con.getResponseCode();
            } catch (Exception ignored) {
            }
            try {
                responseMessage = con.getResponseMessage();
            } catch (Exception ignored) {
            }
            try {
                contentType = con.getContentType();
            } catch (Exception ignored) {
            }
            System.err.println("ServletConnection.readMessageString(): responseCode=" + responseCode +
                    " responseMessage=" + responseMessage + " contentType=" + contentType);
            System.err.println("ServletConnection.readMessageString(): body-start");
            System.err.println(message.toString());
            System.err.println("ServletConnection.readMessageString(): body-end");
        }

        return message.toString();
    }

    private void sendSupportCommand(InstallerHttpConnection con, String command) throws IOException
    {
        sendSupportCommand(con, command, null);
    }

    private void sendSupportBatchCommand(InstallerHttpConnection con, List<FileDescription> descriptions) throws IOException
    {
        StringBuilder fileIds = new StringBuilder();
        for (int i = 0; i < descriptions.size(); i++) {
            if (i > 0) {
                fileIds.append(",");
            }
            fileIds.append(descriptions.get(i).getFileID());
        }
        sendSupportCommand(con, "getFileBatch", new String[]{"FILEIDS:" + fileIds.toString()});
    }

    private void sendSupportCommand(InstallerHttpConnection con, String command, String[] extraLines) throws IOException
    {
        PrintWriter pw = new PrintWriter(con.getOutputStream());
        pw.println("CATEGORY:" + applicationName);
        debug("ServletConnection CATEGORY:" + applicationName);
        if (getAppVersion != null && getAppVersion.length() > 0) {
            pw.println("VERSION:" + getAppVersion);
            debug("ServletConnection VERSION:" + getAppVersion);
        }

        if (featureSetName != null && featureSetName.length() > 0) {
            pw.println("SOFTWARE:" + featureSetName);
            debug("ServletConnection SOFTWARE:" + featureSetName);
        }
        if (getFeatSetVersion != null && getFeatSetVersion.length() > 0) {
            pw.println("SOFTWAREVERSION:" + getFeatSetVersion);
            debug("ServletConnection SOFTWAREVERSION:" + getFeatSetVersion);
        }

        pw.println("COMMAND:" + command);
        // The logon command carries the password, so only its name is logged.
        debug("ServletConnection COMMAND:" + (command.startsWith("Logon ") ? "Logon" : command));

        // Always written. When no key is held, String concatenation makes the line
        // LICENSEKEY:null.
        pw.println("LICENSEKEY:" + licenseKey);
        debug("ServletConnection LICENSEKEY:" + (licenseKey != null ? "set" : "not set"));

        pw.println("FINGERPRINT:" + Updater.getFingerprint());
        debug("ServletConnection FINGERPRINT:" + Updater.getFingerprint());

        if (extraLines != null) {
            for (String line : extraLines) {
                // Null or blank extra lines are skipped, so callers can pass optional values
                // without checking them.
                if (line != null && !line.trim().isEmpty()) {
                    pw.println(line);
                    debug("ServletConnection " + line);
                }
            }
        }

        // Closing the writer flushes the lines and closes the connection's output stream. Every
        // caller reads the reply only after this returns.
        pw.close();
    }

    private InstallerHttpConnection openSupportConnection(URL url) throws IOException
    {
        debug("openSupportConnection():" + url);
        String s = null;
        String encodedString = null;
        String authString = null;
        if (uid != null && pwd != null) {
            // Both parts are trimmed before encoding, so " user " and "pass" give user:pass.
            // getBytes uses the platform default charset.
            s = uid.trim() + ":" + pwd.trim();
            encodedString = new String(Base64.encode(s.getBytes()));
            authString = "Basic " + encodedString;
        }
        debug("openSupportConnection(): authorization " + (authString != null ? "set" : "not set"));

        InstallerHttpConnection con = InstallerHttp.open(url, buildProxy(), sslNoVerify, cookieJar);
        // These are defaults; the download, logon and metadata paths set their own longer timeouts
        // after this returns.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        debug("openSupportConnection(): establising connection.");

        if (uid != null && pwd != null) {
            con.setRequestProperty("Authorization", authString);
        }
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        // Redirects are off here; the upload methods turn them back on for their connections.
        con.setFollowRedirects(false);
        con.setAllowUserInteraction(false);
        con.setRequestProperty("Content-Type", "text/plain");

        return con;
    }

    @Override
    public String getServerName() {return serverName;}

    @Override
    public void setServerName(String s) {
        String expectedHost = System.getProperty("ssl.expectedHost");
        if (expectedHost != null && !expectedHost.trim().isEmpty()) {
            serverName = expectedHost.trim();
            if (Updater.TRACE) {
                System.err.println("Using server name override from ssl.expectedHost = " + serverName);
            }
        } else {
            serverName = s;
            if (Updater.TRACE) {
                System.err.println("Using configured server name = " + serverName);
            }
        }
    }

    @Override
    public boolean isSecureOnly() {
        return secureOnly;
    }

    /**
     * Static, so it changes the URL scheme for every instance and the provider setup of any later
     * constructor.
     */
    public static void setSecureOnly(boolean so) {
        secureOnly = so;
    }

    @Override
    public String getProxyHost() {return proxyHost;}

    @Override
    public void setProxyHost(String s) {proxyHost = s;}

    @Override
    public String getProxyPort() {return proxyPort;}

    @Override
    public void setProxyPort(String s) {proxyPort = s;}

    @Override
    public boolean isLoggedOn() {return loggedOn;}

    @Override
    public boolean isUsingProxy() {return usingProxy;}

    @Override
    public void setUsingProxy(boolean b) {usingProxy = b;}

    @Override
    public URL getSupportURL() {return supportURL;}

    @Override
    public Frame getParent() {return parent;}

    @Override
    public void setParent(Frame f) {parent = f;}

    @Override
    public String getPwd() {return pwd;}

    @Override
    public void setPwd(String s) {pwd = s;}

    @Override
    public String getUid() {return uid;}

    @Override
    public void setUid(String s) {uid = s;}

    @Override
    public String getApplicationName() {return (applicationName);}

    @Override
    public void setApplicationName(String name) {applicationName = name;}

    @Override
    public void setServletName(String name)
    {
        SERVLET_NAME = name;
    }

    @Override
    public String getServletName()
    {
        if (Boolean.getBoolean("test_servlet")) {
            return (SERVLET_NAME.replace("ClientPortal/", "ClientPortal2/"));
        }
        return (SERVLET_NAME);
    }

    @Override
    public String getAppVersion() {return (getAppVersion);}

    @Override
    public void setAppVersion(String version) {
        debug("ServletConnection.setAppVersion:" + version);
        getAppVersion = version;
    }

    public void setFeatureSetName(String fsName) {
        featureSetName = fsName;
    }

    public String getFeatureSetName() {
        return featureSetName;
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @SuppressWarnings("unchecked")
    public List<String> listFeatureSet(boolean checkValid) throws IOException
    {
        String cacheKey = buildFeatureNameCacheKey(checkValid);
        List<String> cached = FEATURE_NAME_CACHE.get(cacheKey);
        if (cached != null) {
            debug("listFeatureSet(): using cached feature list.");
            return new ArrayList<String>(cached);
        }
        return withMetadataRetries("listFeatureSet()", con -> {
            List<String> list = new ArrayList<String>();

            debug("listFeatureSet(): established connection.");
            // checkValid chooses between the two list commands, and each has its own cache entry.
            if (checkValid)
                sendSupportCommand(con, "getSoftwareList");
            else
                sendSupportCommand(con, "getSoftwareFullList");

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = br.readLine();
                    while (line != null) {
                        debug(line);
                        // Lines are trimmed, but blank lines are kept and give empty names.
                        list.add(line.trim());
                        line = br.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                // Only text/plain replies are cached; any other content type returns an empty list
                // and leaves the cache untouched.
                FEATURE_NAME_CACHE.put(cacheKey, new ArrayList<String>(list));
            }
            return list;
        });
    }

    public String[] getFeatureSetVersions(String featSet) throws IOException
    {
        String cacheKey = buildFeatureVersionCacheKey(featSet);
        String[] cached = FEATURE_VERSION_CACHE.get(cacheKey);
        if (cached != null) {
            debug("getFeatureSetVersions(): using cached versions for " + featSet);
            return cached.clone();
        }
        return withMetadataRetries("getFeatureSetVersions()", con -> {
            String featSetVersions = "";

            debug("getFeatureSetVersions(): established connection.");
            // Sets featureSetName as a side effect so the SOFTWARE line names featSet, and the
            // name stays set afterwards. A cache hit returns before this line and leaves the name
            // unchanged.
            setFeatureSetName(featSet);
            sendSupportCommand(con, "getSoftwareVersionList");

            String ct = con.getContentType();
            if (ct.toLowerCase().startsWith("text/plain")) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = br.readLine();
                    while (line != null) {
                        debug(line);
                        if (!line.trim().equalsIgnoreCase("No versions available."))
                            featSetVersions += line.trim() + File.pathSeparator;
                        line = br.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            // The null result is not cached, so the next call asks the server again.
            if (featSetVersions.length() == 0)
                return null;
            String[] versions = featSetVersions.split(File.pathSeparator);
            FEATURE_VERSION_CACHE.put(cacheKey, versions.clone());
            return versions;
        });
    }

    public FeatureSet[] getFeatureSets() throws IOException
    {
        LinkedList<FeatureSet> featSets = new LinkedList<FeatureSet>();
        try {
            List<String> fsmList = listFeatureSet(true);
            for (String fsetName : fsmList) {
                debug("getSoftware(): current feature set: " + fsetName);
                // getFeatureSet reads featureSetName for both its request and its cache key, so
                // the name must be set before each call.
                setFeatureSetName(fsetName);

                FeatureSet temp = getFeatureSet();
                if (temp != null)
                    featSets.add(temp);
            }

            // Clears the name so later requests don't carry a SOFTWARE line; the feature-set
            // version is left as it was.
            setFeatureSetName(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (featSets != null && featSets.size() > 0) {
            return featSets.toArray(new FeatureSet[featSets.size()]);
        } else
            return null;

    }

    public FeatureSet[] getAllFeatureSets() throws IOException
    {
        LinkedList<FeatureSet> featSets = new LinkedList<FeatureSet>();
        try {
            List<String> fsmList = listFeatureSet(false);
            for (String fsetName: fsmList) {
                debug("getFeatureSets(): current feature set: " + fsetName);

                String[] versions = getFeatureSetVersions(fsetName);
                if (versions == null)
                    continue;
                for (String ver: versions) {
                    setFeatureSetName(fsetName);
                    setFeatSetVersion(ver);

                    FeatureSet temp = getFeatureSet();
                    if (temp != null)
                        featSets.add(temp);
                }
            }

            setFeatureSetName(null);
            setFeatSetVersion(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (featSets != null && featSets.size() > 0) {
            removeGroupDuplicates(featSets, null);
            return featSets.toArray(new FeatureSet[featSets.size()]);
        } else {
            return null;
        }

    }

    @Override
    public FeatureSet getFeatureSet() throws IOException {return getFeatureSet(true);}

    public FeatureSet getFeatureSet(boolean displayErrors) throws IOException
    {
        String cacheKey = buildFeatureSetCacheKey();
        FeatureSet cached = FEATURE_SET_CACHE.get(cacheKey);
        if (cached != null) {
            debug("getFeatureSet(): using cached FeatureSet for " + featureSetName);
            // A cached set is returned as the same object every time, not as a copy.
            return cached;
        }
        return withMetadataRetries("getFeatureSet()", con -> {
            FeatureSet featureSet = null;
            debug("getSoftware(): connecting to " + supportURL);
            debug("getSoftware(): established connection.");
            sendSupportCommand(con, "getSoftware");
            String ct = con.getContentType();
            debug("getSoftware(): ContentType=" + ct);
            boolean readSuccess = false;
            if (ct.equalsIgnoreCase("application/appentry")) {
                debug("getSoftware(): connecting to servlet stream.");
                InputStream input = con.getInputStream();
                DataInputStream appStream = new DataInputStream(input);
                featureSet = new FeatureSet();
                debug("getSoftware(): preparing to read FeatureSet block.");
                int[] blockparm = new int[3];
                blockparm[0] = appStream.readInt();
                blockparm[1] = appStream.readInt();
                blockparm[2] = appStream.readInt();
                debug("getSoftware():  blockparm=" + blockparm[0] + "," +
                blockparm[1] + "," + blockparm[2]);
                // readBlock's result decides whether the set is returned and cached; a false
                // result gives null.
                readSuccess = featureSet.readBlock(appStream,blockparm[2]);
                debug("getSoftware(): have FeatureSet block.");
                appStream.close();
                input.close();
            } else {
                String msg = readMessageString(con);
                String displayMsg;
                if (msg.contains("access denied")) {
                    displayMsg = "Access to " + featureSetName + " is denied";
                    System.err.println(displayMsg + " " + msg.substring(msg.lastIndexOf("denied")));
                } else if (msg.contains("Distribution not available")) {
                    displayMsg = "Distribution not available for " + featureSetName;
                    System.err.println(displayMsg);
                } else if (msg.contains("Feature Set " + featureSetName + " not available")) {
                    displayMsg = msg;
                    System.err.println(displayMsg);
                } else {
                    displayMsg = msg;
                    System.err.println(displayMsg);
                    throw new IOException(msg);
                }
                if (displayErrors) {
                    // With displayErrors, two boxes appear in turn: the content type first, then
                    // the message.
                    JOptionPane.showMessageDialog(null, "Content-type: " + ct, "Error", JOptionPane.ERROR_MESSAGE);
                    JOptionPane.showMessageDialog(null, displayMsg, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            debug("getSoftware(): dropped connection.");
            // Failed reads are not cached, so a later call tries the server again.
            if (!readSuccess) {
                return null;
            }
            FEATURE_SET_CACHE.put(cacheKey, featureSet);
            return featureSet;
        });
    }

    private String buildFeatureNameCacheKey(boolean checkValid)
    {
        StringBuilder key = new StringBuilder();
        appendMetadataContext(key);
        key.append("|command=").append(checkValid ? "getSoftwareList" : "getSoftwareFullList");
        return key.toString();
    }

    private String buildFeatureVersionCacheKey(String featSet)
    {
        StringBuilder key = new StringBuilder();
        appendMetadataContext(key);
        key.append("|command=getSoftwareVersionList");
        key.append("|feature=").append(safeCacheValue(featSet));
        return key.toString();
    }

    private String buildFeatureSetCacheKey()
    {
        StringBuilder key = new StringBuilder();
        appendMetadataContext(key);
        key.append("|command=getSoftware");
        key.append("|feature=").append(safeCacheValue(featureSetName));
        key.append("|featureVersion=").append(safeCacheValue(getFeatSetVersion));
        return key.toString();
    }

    private void appendMetadataContext(StringBuilder key)
    {
        key.append("url=").append(safeCacheValue(supportURL));
        key.append("|app=").append(safeCacheValue(applicationName));
        key.append("|appVersion=").append(safeCacheValue(getAppVersion));
        key.append("|user=").append(safeCacheValue(uid));
        key.append("|license=").append(safeCacheValue(licenseKey));
    }

    private static String safeCacheValue(Object value)
    {
        return value == null ? "" : String.valueOf(value);
    }

    private <T> T withMetadataRetries(String operation, MetadataRequest<T> request) throws IOException
    {
        int attempt = 1;
        while (true) {
            InstallerHttpConnection con = openSupportConnection(supportURL);
            con.setConnectTimeout(METADATA_CONNECT_TIMEOUT_MS);
            con.setReadTimeout(METADATA_READ_TIMEOUT_MS);
            try {
                // The connection is disconnected in the finally block as soon as execute returns,
                // so a request must read everything it needs before returning.
                return request.execute(con);
            } catch (SocketTimeoutException | ConnectException timeoutLike) {
                // attempt starts at 1, so the third timeout or refused connect is wrapped in an
                // IOException that names the operation.
                if (++attempt > MAX_METADATA_RETRIES) {
                    throw new IOException(operation + " failed after " + MAX_METADATA_RETRIES
                            + " attempts due to network timeouts.", timeoutLike);
                }
                debug(operation + ": retrying transient network error "
                        + timeoutLike + " (attempt = " + attempt + ")");
            } finally {
                try {
                    con.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @FunctionalInterface
    private interface MetadataRequest<T>
    {
        /**
         * Lets request lambdas throw IOException, which a standard functional interface would not
         * allow.
         */
        T execute(InstallerHttpConnection con) throws IOException;
    }

    @Override
    public String uploadFeatureSet(String filename, FeatureSet featSet)
    {
        final String contentTypeBoundary = "---------------------------7d12ce266f064a";
        final String inputBoundary = "-----------------------------7d12ce266f064a";
        String msg = "";

        try {
            InstallerHttpConnection con = openSupportConnection(supportURL);
            con.setFollowRedirects(true);
            con.setInstanceFollowRedirects(true);
            con.setChunkedStreamingMode(BUFFER_SIZE);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + contentTypeBoundary);

            final DataOutputStream output = new DataOutputStream(con.getOutputStream());

            // The fields come from featSet: NAME, CODE (the application name), VERSION, MIN, MAX
            // and DESCRIPTION, each written on its own line after its header.
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"NAME\"\n\n");
            output.writeBytes(featSet.getName() + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"CODE\"\n\n");
            output.writeBytes(featSet.getAppName() + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"VERSION\"\n\n");
            output.writeBytes(featSet.getVersion() + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"MIN\"\n\n");
            output.writeBytes(featSet.getMinAppVersion() + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"MAX\"\n\n");
            output.writeBytes(featSet.getMaxAppVersion() + "\n");
            output.writeBytes(inputBoundary);
            output.writeBytes("\nContent-Disposition: form-data; name=\"DESCRIPTION\"\n\n");
            output.writeBytes(featSet.getDescription() + "\n");
            output.writeBytes(inputBoundary);

            BlockingDialog uploaderDialog = new BlockingDialog(parent, true) {
                @Override
                public void run() {
                    try {
                        output.writeBytes("\nContent-Disposition: form-data; name=\"file-to-upload-01\"; filename=\"testfile.pib\"\n");
                        output.writeBytes("Content-Type: application/binary\n\n");
                        try (InputStream fileInput = new FileInputStream(filename)) {
                            copyStream(fileInput, output, false, null);
                        }
                        // The trailing parts mirror uploadDistribution; the stream is closed only
                        // after the final delimiter has been written.
                        output.writeBytes("\n\n" + inputBoundary);
                        output.writeBytes("\nContent-Disposition: form-data; name=\"Submit\"\n\n");
                        output.writeBytes("Submit\n");
                        output.writeBytes(inputBoundary);
                        output.close();
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    this.setVisible(false);
                }
            };

            uploaderDialog.setTitle("Uploading Distribution");
            uploaderDialog.setText("Uploading Distribution to " + getServerName() + ":" + sslPort);
            uploaderDialog.addText("Please wait.");
            uploaderDialog.start();

            if (!uploaderDialog.succeeded()) {
                return "Upload Failed.";
            }

            BlockingDialog responseDialog = new BlockingDialog(parent, true) {
                @Override
                public void run() {
                    try {
                        BufferedInputStream input = new BufferedInputStream(con.getInputStream());
                        byte[] resultbuffer = new byte[BUFFER_SIZE];
                        try {
                            int len = input.read(resultbuffer, 0, BUFFER_SIZE);
                            if (len >= 0) {
                                data = new String(resultbuffer, 0, BUFFER_SIZE).trim();
                            }
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            data = ioException.toString();
                        }
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.setVisible(false);
                    if (InstallBuilder != null) {
                        InstallBuilder.setProgessCmdInProgress(false);
                    }
                }
            };
            responseDialog.setTitle("Reading Response");
            responseDialog.setText("Receiving Server Response.");
            responseDialog.addText("Please wait.");
            responseDialog.start();

            msg = (String) responseDialog.getData();

            con.disconnect();

        } catch (Exception ex) {
            msg = ex.toString();
            ex.printStackTrace();
        }
        return msg;
    }

    @Override
    public String getFeatSetVersion()
    {
        return (getFeatSetVersion);
    }

    @Override
    public void setFeatSetVersion(String featSetVersion)
    {
        getFeatSetVersion = featSetVersion;
    }

    public File requestLatestInstaller(String appName, String version) {
        // Returns a downloaded installer jar when the server lists a newer version than version.
        // It returns null when the installer is up to date, when no local version is given, when
        // nothing is listed, or when any IOException occurs.
        File xmlTmp = null;
        try {
            // A missing local version skips the check before any file is created or downloaded.
            if (version == null || version.trim().isEmpty()) {
                debug("requestLatestInstaller: local version not provided; skipping update check");
                return null;
            }

            // Create a temp file for the new versions.xml resource
            xmlTmp =  Files.createTempFile(String.format("%s_Versions", appName.toUpperCase()), ".xml").toFile();
            // The resource path uses the upper-cased name, so appName foo gives
            // ClientPortal/FOO_Versions.xml; the temp file gets the same prefix.
            String versionsLocation = String.format(
                    "ClientPortal/%s_Versions.xml", appName.toUpperCase());

            // Download the xml file which identifies the remote installer to the temp file
            OnlineLicenseBuilder.writeClientPortalFileResource(versionsLocation,
                    getDefaultProxy(), xmlTmp);
            // The parser matches on getApplicationName(), not on the appName argument. Null means
            // no inst element carried that name.
            Map versionXMLInfo = parseInstallerInfoFromVersionsFile(xmlTmp);

            if (versionXMLInfo == null) {
                debug("requestLatestInstaller: failed to find installer information in file https://updates.example/"
                        + versionsLocation);
                return null;
            }


            // Get version and location of latest installer
            // The map holds a single entry
            String remoteVer = versionXMLInfo.keySet().toArray()[0].toString();
            // An inst element without a ver attribute gives an empty key here, which the check
            // below turns into a null result.
            String remoteInstallerPath = versionXMLInfo.get(remoteVer).toString();

            if (remoteVer == null || remoteVer.trim().isEmpty()) {
                debug(String.format("requestLatestInstaller: no INSTALLER version found in %s_Versions.xml",
                                   appName.toUpperCase()));
                return null;
            }
            // Downloads only when the remote version is strictly newer by compareVersions, for
            // example remote 2.10 against local 2.9. An equal or older version falls through to
            // the up-to-date result.
            if (remoteInstallerPath != null && compareVersions(remoteVer, version) > 0) {
                // Create the output installer with .jar suffix
                File out = Files.createTempFile(getApplicationName().toUpperCase() + "Installer_", ".jar").toFile();
                // getDefaultProxy runs again here, probing the proxies a second time; the jar's
                // name comes from getApplicationName().
                OnlineLicenseBuilder.writeClientPortalFileResource(remoteInstallerPath,
                        getDefaultProxy(), out);
                debug(String.format("requestLatestInstaller: downloaded new installer to %s (remote=%s, local=%s)",
                        out.getAbsolutePath(), remoteVer, version));
                return out;
            } else if (remoteInstallerPath == null) {
                debug("requestLatestInstaller: Failed to find installer at https://updates.example/"
                        + remoteInstallerPath);
            }

            debug(String.format("requestLatestInstaller: up to date (remote=%s, local=%s)", remoteVer, version));
            return null;
        } catch (IOException e) {
            debug(String.format("requestLatestInstaller: failed (%s); treating as up-to-date", e.toString()));
            return null;
        } finally {
            // The versions file is removed on every path; the jar is kept for the caller.
            if (xmlTmp != null) {
                // if we downloaded a versions.xml, remove it
                try {
                    Files.deleteIfExists(xmlTmp.toPath());
                } catch (Exception ignore) {
                }
            }
        }
    }

    private Map<String, String> parseInstallerInfoFromVersionsFile(File xmlFile) throws IOException
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are refused and external entities are not loaded, so the parse
            // reads only the downloaded file itself.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(xmlFile);
            doc.getDocumentElement().normalize();
            NodeList fsNodes = doc.getElementsByTagName("inst");
            for (int i = 0; i < fsNodes.getLength(); i++) {
                Element fs = (Element) fsNodes.item(i);
                if (getApplicationName().toUpperCase().equals(fs.getAttribute("id"))) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(fs.getAttribute("ver"), fs.getTextContent());
                    return map;
                }
            }
        } catch (ParserConfigurationException | SAXException e) {
            // Parser failures become an IOException, which requestLatestInstaller treats as up to
            // date.
            throw new IOException("Failed to parse " + getApplicationName().toUpperCase() +
                    "_Versions.xml: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Compares the runs of digits one position at a time, treating missing or empty runs as 0, and
     * returns the sign of the first difference.
     */
    private static int compareVersions(String remoteVersion, String localVersion) {
        // Splitting on non-digits gives "2.10.1" → [2,10,1] and "2.9" → [2,9]. At index 1, 10 > 9,
        // so the result is positive. A leading letter, as in "v1.2", yields an empty first run
        // that counts as 0.
        String[] A = (remoteVersion == null ? "" : remoteVersion).split("\\D+");
        String[] B = (localVersion  == null ? "" : localVersion ).split("\\D+");
        int n = Math.max(A.length, B.length);
        for (int i = 0; i < n; i++) {
            int ai = (i < A.length && !A[i].trim().isEmpty()) ? Integer.parseInt(A[i]) : 0;
            int bi = (i < B.length && !B[i].trim().isEmpty()) ? Integer.parseInt(B[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    public boolean downloadFile(File downloadDir, String fileName, boolean application) throws IOException
    {
        final DownloadDialog downloadDialog = new DownloadDialog(downloadDir, fileName, application);
        downloadDialog.start();
        if (downloadDialog.isCancelRequested()) {
            return false;
        }
        if (downloadDialog.isFailure()) {
            throw downloadDialog.exception;
        }
        return true;
    }

    /**
     * A modal progress dialog whose run downloads the whole application or feature-set package.
     * Like retrieveFile, it retries and resumes, using the resume state kept in its fields.
     */
    private class DownloadDialog extends BlockingProgressDialog
    {
        private final NumberFormat bytesFormat = NumberFormat.getNumberInstance();
        private final byte[] buf = new byte[BUFFER_SIZE];
        private final File downloadFile;
        private final boolean application;

        /**
         * failure starts true and is cleared only after a download returns normally. Both fields
         * are volatile because run sets them and the caller of downloadFile reads them.
         */
        private volatile boolean failure = true;
        private volatile IOException exception = null;

        /**
         * The resume state lives across attempts within one run. A complete download resets it
         * inside the inner downloadFile.
         */
        private long resumeLocation = 0;
        private boolean append = false;
        private int attempt = 1;

        public DownloadDialog(File downloadDir, String fileName, boolean application)
        {
            super(ServletConnection.this.parent, true);
            this.application = application;
            // With no file name given, an application is saved as <name>_<version> with no
            // extension, and a feature set as <name>_<version>.fts.
            if (fileName == null) {
                if (application) {
                    downloadFile = new File(downloadDir, getApplicationName() + "_" + getAppVersion());
                } else {
                    downloadFile = new File(downloadDir, getFeatureSetName() + "_" + getFeatSetVersion() + ".fts");
                }
            } else {
                downloadFile = new File(downloadDir, fileName);
            }
            setTitle("Package Download");
            if (application) {
                setTopLabel("Downloading " + getApplicationName());
            } else {
                setTopLabel("Downloading " + getFeatureSetName());
            }
            setProgressBarLabel("Waiting...");
            bytesFormat.setMaximumFractionDigits(1);
        }

        @Override
        public void run()
        {
            try {
                // Each failure kind either updates the resume state and loops again, or records
                // exception and breaks. A normal return, which includes a cancel, ends the loop
                // with failure cleared.
                while (true) {
                    try {
                        downloadFile();
                        failure = false;
                        break;
                    } catch (SSLException ssle) {
                        String message = ssle.getMessage() == null ? "" : ssle.getMessage().trim().toLowerCase();
                        if (message.equals("bad record mac") || message.equals("invalid padding")) {
                            // No new bytes counts as an attempt, while progress restarts the count
                            // at 1, the same rule retrieveFile applies.
                            if (downloadFile.length() == resumeLocation) {
                                debug("ServletConnection.DownloadDialog: Retrying download for file '" +
                                      downloadFile.getName() + "' at " + (downloadFile.length()) + " bytes. (attempt = " + attempt + ")");
                                if (++attempt > MAX_GET_FILE_RETRIES) {
                                    debug(
                                            "ServletConnection.DownloadDialog: Error: Failed to retrieve file '" + downloadFile.getName() +
                                            "' after " + MAX_GET_FILE_RETRIES + " attempts.");
                                    exception = new IOException("Failed to retrieve file after "
                                            + MAX_GET_FILE_RETRIES + " attempts.", ssle);
                                    break;
                                }
                            } else {
                                debug("ServletConnection.DownloadDialog: Resuming download for file '" +
                                      downloadFile.getName() + "' at " + (downloadFile.length()) + " bytes.");
                                attempt = 1;
                            }
                            resumeLocation = downloadFile.length();
                            append = true;
                        } else {
                            debug("ServletConnection.DownloadDialog: Error: Failed to retrieve file '" + downloadFile.getName() + "': " + ssle, ssle);
                            exception = ssle;
                            break;
                        }
                    } catch (EOFException eofe) {
                        if (downloadFile.length() == resumeLocation) {
                            debug("ServletConnection.DownloadDialog: Retrying download for file '" +
                                  downloadFile.getName() + "' after premature EOF at " + (downloadFile.length()) + " bytes. (attempt = " + attempt + ")");
                            if (++attempt > MAX_GET_FILE_RETRIES) {
                                exception = new IOException("Failed to retrieve file after "
                                        + MAX_GET_FILE_RETRIES + " attempts due to premature EOF.", eofe);
                                break;
                            }
                        } else {
                            debug("ServletConnection.DownloadDialog: Resuming download for file '" +
                                  downloadFile.getName() + "' after premature EOF at " + (downloadFile.length()) + " bytes.");
                            attempt = 1;
                        }
                        resumeLocation = downloadFile.length();
                        append = resumeLocation > 0;
                    } catch (SocketTimeoutException timeoutException) {
                        if (downloadFile.length() == resumeLocation) {
                            debug("ServletConnection.DownloadDialog: Retrying download for file '" +
                                  downloadFile.getName() + "' after timeout at " + (downloadFile.length()) + " bytes. (attempt = " + attempt + ")");
                            if (++attempt > MAX_GET_FILE_RETRIES) {
                                exception = new IOException("Failed to retrieve file after "
                                        + MAX_GET_FILE_RETRIES + " attempts due to timeout.", timeoutException);
                                break;
                            }
                        } else {
                            debug("ServletConnection.DownloadDialog: Resuming download for file '" +
                                  downloadFile.getName() + "' after timeout at " + (downloadFile.length()) + " bytes.");
                            attempt = 1;
                        }
                        resumeLocation = downloadFile.length();
                        append = resumeLocation > 0;
                    } catch (ConnectException connectException) {
                        if ((++attempt) > MAX_GET_FILE_RETRIES) {
                            exception = new IOException("Failed to retrieve file after "
                                    + MAX_GET_FILE_RETRIES + " attempts due to network timeouts.", connectException);
                            break;
                        }
                        debug("ServletConnection.DownloadDialog: Retrying download for file '" +
                              downloadFile.getName() + "' after transient network error: "
                              + connectException + ". (attempt = " + attempt + ")");
                        if (downloadFile.exists()) {
                            resumeLocation = downloadFile.length();
                            append = resumeLocation > 0;
                        }
                    } catch (SocketException socketException) {
                        String message = socketException.getMessage() == null ? "" : socketException.getMessage().trim().toLowerCase();
                        // Unlike retrieveFile, a "socket closed" message is retried here too.
                        if (message.contains("connection reset") || message.contains("broken pipe") || message.contains("socket closed")) {
                            if (downloadFile.length() == resumeLocation) {
                                debug("ServletConnection.DownloadDialog: Retrying download for file '" +
                                      downloadFile.getName() + "' after socket interruption at " + (downloadFile.length()) + " bytes. (attempt = " + attempt + ")");
                                if (++attempt > MAX_GET_FILE_RETRIES) {
                                    exception = new IOException("Failed to retrieve file after "
                                            + MAX_GET_FILE_RETRIES + " attempts due to socket interruption.", socketException);
                                    break;
                                }
                            } else {
                                debug("ServletConnection.DownloadDialog: Resuming download for file '" +
                                      downloadFile.getName() + "' after socket interruption at " + (downloadFile.length()) + " bytes.");
                                attempt = 1;
                            }
                            resumeLocation = downloadFile.length();
                            append = resumeLocation > 0;
                        } else {
                            debug("ServletConnection.DownloadDialog: Error: Failed to retrieve file '" + downloadFile.getName() + "': " + socketException, socketException);
                            exception = socketException;
                            break;
                        }
                    } catch (IOException ioe) {
                        debug("ServletConnection.DownloadDialog: Error: Failed to retrieve file '" + downloadFile.getName() + "': " + ioe, ioe);
                        exception = ioe;
                        break;
                    }
                }
            } finally {
                // A failed download deletes the partial file, so a later call starts from zero.
                setVisible(false);
                if (isFailure()) {
                    downloadFile.delete();
                }
            }
        }

        private void downloadFile() throws IOException
        {
            DataInputStream in = null;
            OutputStream out = null;
            InstallerHttpConnection con = null;
            long contentLength = 0;
            try {
                con = openSupportConnection(supportURL);
                con.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
                con.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
                if (application) {
                    // The offset is sent inside the command, for example "downloadCategory 65536"
                    // after 65536 bytes.
                    sendSupportCommand(con, "downloadCategory " + resumeLocation);
                } else {
                    sendSupportCommand(con, "downloadSoftware " + resumeLocation);
                }
                String ct = con.getContentType();
                contentLength = con.getContentLengthLong();
                debug("downloadFile(): ContentType=" + ct);
                debug("downloadFile(): ContentLength=" + contentLength);
                if (!ct.equalsIgnoreCase("binary/octet-stream")) {
                    throw new IOException("response = " + con.getResponseMessage());
                } else {
                    // A negative length means the server gave none, and the loop below needs an
                    // exact byte count.
                    if (contentLength < 0) {
                        throw new IOException("Server did not provide a valid content length.");
                    }
                    // The bar covers the whole file, for example 1000 bytes resumed plus 4000 new
                    // bytes gives a maximum of 5000, capped at Integer.MAX_VALUE.
                    long totalLength = contentLength + resumeLocation;
                    setProgressBarMax(totalLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalLength);
                    out = new BufferedOutputStream(new FileOutputStream(downloadFile, append), BUFFER_SIZE);
                    in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
                    long offset = 0;
                    int count = 0;
                    long beforeTime = System.currentTimeMillis();
                    while (offset < contentLength && !isCancelRequested()) {
                        final int readLength = (int) Math.min(BUFFER_SIZE, contentLength - offset);
                        // readFully throws EOFException when the stream ends early, which run
                        // handles as a premature EOF and resumes.
                        in.readFully(buf, 0, readLength);
                        long afterTime = System.currentTimeMillis();
                        count++;
                        out.write(buf, 0, readLength);
                        offset += readLength;
                        // The label updates at most once a second. For example, 64 buffers in 1000
                        // ms give 16384 × 64 / 1024 / 1000 × 1000 = 1024 KB/s.
                        if (afterTime - beforeTime >= 1000) {
                            String kbPerSec =
                                    bytesFormat.format(((double) BUFFER_SIZE * (double) count)/1024.0/(double)(afterTime-beforeTime)*1000.0);
                            long progressValue = offset + resumeLocation;
                            setProgressBarValue(progressValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) progressValue);
                            setProgressBarLabel(String.format("%s / %s KB (%s KB/s)",
                                    bytesFormat.format((double) (offset + resumeLocation) / 1024.0),
                                    bytesFormat.format((double) (contentLength + resumeLocation) / 1024.0),
                                    kbPerSec));
                            beforeTime = afterTime;
                            count = 0;
                        }
                    }
                    out.flush();
                    long finalProgress = offset + resumeLocation;
                    setProgressBarValue(finalProgress > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) finalProgress);
                    // On completion the resume state is reset so a later call starts a fresh
                    // download.
                    if (!isCancelRequested() && offset == contentLength) {
                        setProgressBarLabel("Complete");
                        resumeLocation = 0;
                        append = false;
                        attempt = 1;
                    } else {
                        // A short count without a cancel throws; a cancel just labels the bar and
                        // returns normally.
                        if (!isCancelRequested()) {
                            throw new IOException("Download ended before expected content length was received. "
                                    + "Expected " + contentLength + " bytes, received " + offset + " bytes.");
                        } else {
                            setProgressBarLabel("Cancelled");
                        }
                    }
                }
            } finally {
                // Each close is guarded separately, so a failing one can't skip the others or
                // replace the original exception.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }

        public boolean isFailure()
        {
            return (failure);
        }
    }

    /**
     * Detects a working proxy for the update server. It turns on system proxies, installs
     * proxy-vole's selector as the JVM default, and tries each non-direct candidate with a real
     * request. It returns the first candidate that answers 200, or null.
     */
    private Proxy getDefaultProxy() {
        System.setProperty("java.net.useSystemProxies", "true");
        String expectedHost = System.getProperty("ssl.expectedHost");
        // A side effect: a non-blank ssl.expectedHost overwrites serverName as given, untrimmed.
        if (expectedHost != null && !expectedHost.trim().isEmpty()) {
            serverName = expectedHost;
        }
        URL updateUrl = null;
        try {
            if (!serverName.startsWith("https"))
                updateUrl = new URL("https://" + serverName);
            else
                updateUrl = new URL(serverName);
            debug("getDefaultProxy(): Using update server URL: " + updateUrl);
        } catch (MalformedURLException mfe) {
            debug("getDefaultProxy(): Invalid update server URL: " + mfe, mfe);
            return null;
        }
        debug("Attempting to detect proxy server using Proxy-Vole system.");
        if (TRACE) {
            // Routes proxy-vole's log lines to standard error, and only while tracing is on.
            Logger.setBackend(new MyLogger());
        }
        ProxySearch proxySearch = _getProxySearch();
        ProxySelector myProxySelector = proxySearch.getProxySelector();
        if (myProxySelector == null) {
            debug("No valid proxy selector was found by the Proxy-Vole library.");
        }
        // Installs the selector JVM-wide. A null selector clears the default, and the null check
        // below then returns null.
        ProxySelector.setDefault(myProxySelector);
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            debug("getDefaultProxy(): No default proxy selector available.");
            return null;
        }
        List list;
        try {
            list = selector.select(updateUrl.toURI());
        } catch (URISyntaxException ex) {
            debug("getDefaultProxy(): Failed to retrieve proxy definition list: " + ex, ex);
            return null;
        }
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Proxy proxy = (Proxy) it.next();
            // Direct entries are skipped, so the method returns only a real proxy or null.
            if (proxy.type() == Proxy.Type.DIRECT) {
                debug("getDefaultProxy(): Ignoring direct connection proxy definition: " + proxy);
                continue;
            }
            debug("getDefaultProxy(): Evaluating proxy definition: " + proxy);
            InstallerHttpConnection con = null;
            try {
                // The probe doesn't use the cookie jar or the no-verify flag, so it checks the
                // proxy with certificate validation in place.
                con = InstallerHttp.open(updateUrl, proxy, false);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.connect();
            } catch (Throwable t) {
                debug("getDefaultProxy(): Failed to connect to update URL via proxy: " + proxy, t);
                continue;
            }
            try {
                // Only a 200 answer makes a proxy count; other codes and errors move on to the
                // next candidate.
                if (con.getResponseCode() == 200) {
                    debug("getDefaultProxy(): Proxy connection OK: " + proxy);
                    return proxy;
                } else {
                    debug("getDefaultProxy(): Invalid response from update server: " + con.getResponseMessage());
                }
            } catch (Throwable t) {
                debug("getDefaultProxy(): Update server inspection failed.", t);
            } finally {
                try {
                    con.disconnect();
                } catch (Throwable t) {
                }
            }
        }
        debug("getDefaultProxy(): No proxy definitions found.");
        return null;
    }

    public static boolean shouldUseSSL(String serverUrl)
    {
        return true;
    }

    public static String getSSLPort()
    {
        return sslPort;
    }

    /**
     * Static, so the port applies to every instance's later URLs.
     */
    public static void setSSLPort(String port)
    {
        sslPort = port;
    }

    /**
     * Static; the flag is read each time a support connection is opened.
     */
    public static void setSslNoVerify(boolean noverify)
    {
        sslNoVerify = noverify;
    }

    public static void enableUnsafeSSLForCurrentSession() throws NoSuchAlgorithmException, KeyManagementException
    {
        sslNoVerify = true;
        disableSSLCertificateValidation();
        if (!unsafeSslWarningLogged) {
            unsafeSslWarningLogged = true;
            System.err.println("Warning: SSL certificate validation is disabled for this installer session.");
        }
    }

    private ProxySearch _getProxySearch() {return ProxySearch.getDefaultProxySearch();}

    private class MyLogger implements Logger.LogBackEnd {
        /**
         * Prints each proxy-vole message to standard error, formatted with MessageFormat. Any
         * Throwable among the parameters gets its stack trace printed between marker lines.
         */
        @Override
        public void log(Class<?> type, Logger.LogLevel ll, String string, Object... params) {
            System.err.println("[Proxy-Vole]: " + MessageFormat.format(string, params));
            for (Object p: params) {
                if (p instanceof Throwable) {
                    System.err.println("[Proxy-Vole] ------------------------------Begin Stack Trace------------------------------");
                    ((Throwable)p).printStackTrace(System.err);
                    System.err.println("[Proxy-Vole] ------------------------------ End Stack Trace ------------------------------");
                }
            }
        }

        @Override
        public boolean isLogginEnabled(Logger.LogLevel ll) {
            // Reports every level as enabled, so proxy-vole sends all of its messages.
            return true;
        }
    }

    /**
     * Returns an HTTP proxy built from the stored host and port, or null for a direct connection.
     * A non-numeric port is traced and also gives null.
     */
    private Proxy buildProxy()
    {
        if (!isUsingProxy()) {
            return null;
        }
        try {
            int port = Integer.parseInt(getProxyPort());
            // The InetSocketAddress constructor tries to resolve the host at once; an unresolvable
            // host yields an unresolved address rather than an exception.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), port));
        } catch (NumberFormatException nfe) {
            debug("Invalid proxy port: " + getProxyPort(), nfe);
            return null;
        }
    }

    private void disableSSLHostVerification(InstallerHttpConnection con)
    {
        if (con != null) {
            debug("openSupportConnection(): SSL host name verification disabled for OkHttp transport.");
        }
    }

    public static void disableSSLCertificateValidation()
            throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext sc = createDisabledSSLContext();
        SSLContext.setDefault(sc);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostNameIgnorer());
    }

    protected static SSLContext createDisabledSSLContext() throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[] {new InvalidTrustManager()}, new SecureRandom());
        return sc;
    }

    /**
     * The check methods return normally for any chain, which JSSE treats as acceptance. The method
     * that reports accepted issuers returns an empty array.
     */
    private static class InvalidTrustManager implements X509TrustManager
    {
        public X509Certificate[] getAcceptedIssuers()
        {
            if (TRACE) System.err.printf("%s: getAcceptedIssuers.%n", this.getClass().getSimpleName());
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
            if (TRACE) System.err.printf("%s: checkClientTrusted.%n", this.getClass().getSimpleName());
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
            if (TRACE) System.err.printf("%s: checkServerTrusted.%n", this.getClass().getSimpleName());
        }
    }

    /**
     * verify returns true for every host name and session.
     */
    private static class HostNameIgnorer implements HostnameVerifier
    {
        public boolean verify(String hostName, SSLSession session)
        {
            if (TRACE) System.err.printf("%s: Verifying hostname the new way: %s%n", this.getClass().getSimpleName(), hostName);
            return true;
        }
    }

    private static void debug(String msg)
    {
        debug(msg, null);
    }

    private static void debug(Throwable t)
    {
        debug(null, t);
    }

    /**
     * Prints only while the static TRACE flag is set; a message and a stack trace can be given
     * together or alone.
     */
    private static void debug(String msg, Throwable t)
    {
        if (TRACE) {
            if (msg != null) {
                System.err.println(msg);
            }
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
