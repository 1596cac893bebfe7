package com.selladex;

import com.lanlaza.install.client.Updater;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Centralized SSL/TLS trust bootstrap.
 *
 * <p>This class serves two purposes:
 * <ul>
 *   <li>Initialize the process-wide default SSL trust to the JVM's standard
 *       trust store plus AIA fetching.</li>
 *   <li>Lazily build and install a fallback trust configuration from bundled
 *       certificates when a secure connection needs broader intermediate/root
 *       coverage.</li>
 * </ul>
 *
 * <p>The class also tracks whether TLS retries should prefer the fallback
 * trust configuration for the remainder of the process lifetime.
 */
public final class SSLBootstrap {
    private static final String DEFAULT_FALLBACK_CERT_RESOURCE = "/certs/fallback-ca-intermediates.pem";
    private static final String ENABLE_AIA_CA_ISSUERS_PROPERTY = "com.sun.security.enableAIAcaIssuers";
    private static volatile TlsConfig cachedDefaultTlsConfig;
    private static volatile TlsConfig cachedFallbackTlsConfig;
    private static volatile String cachedFallbackResource;
    private static volatile boolean preferFallbackTls;

    private SSLBootstrap() {
    }

    /**
     * Initialize the JVM-default SSL context with the default Java trust
     * managers and enable AIA fetching for missing intermediates.
     */
    public static void initDefaultTrust() {
        try {
            enableAiaCaIssuers();

            // The factory given to HttpsURLConnection comes from the context built inside the
            // config. The context created here is a separate one that becomes the JVM default.
            TlsConfig tlsConfig = buildDefaultTlsConfig();
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[] { tlsConfig.getTrustManager() }, new SecureRandom());
            SSLContext.setDefault(ctx);

            HttpsURLConnection.setDefaultSSLSocketFactory(tlsConfig.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize default JVM SSL context", e);
        }
    }

    /**
     * Attempt to initialize a fallback trust configuration built from the JVM's
     * default trust store plus bundled certificates.
     *
     * @return {@code true} when fallback trust was successfully installed,
     *         otherwise {@code false}
     */
    public static boolean initFallbackTrust() {
        try {
            TlsConfig tlsConfig = buildFallbackTlsConfig();
            if (tlsConfig == null) {
                return false;
            }

            // Set only after a non-null config exists. A false return leaves the connection
            // defaults untouched.
            preferFallbackTls = true;
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsConfig.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize fallback SSL trust", e);
        }
    }

    /**
     * Build or reuse the default TLS configuration based on the JVM trust store.
     */
    public static TlsConfig buildDefaultTlsConfig() throws Exception {
        // The property is set before any trust manager or context is built, even when the cached
        // config is returned.
        enableAiaCaIssuers();

        TlsConfig cached = cachedDefaultTlsConfig;
        if (cached != null) {
            return cached;
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        TlsConfig tlsConfig = createTlsConfigFromTrustManagers(tmf, false);
        cachedDefaultTlsConfig = tlsConfig;
        return tlsConfig;
    }

    /**
     * Build or reuse the fallback TLS configuration derived from the JVM trust
     * store and bundled certificate resources.
     *
     * @return the cached fallback TLS configuration, or {@code null} when no
     *         bundled fallback certificates could be loaded
     */
    public static TlsConfig buildFallbackTlsConfig() throws Exception {
        enableAiaCaIssuers();

        String resource = System.getProperty("ssl.cert.resource", DEFAULT_FALLBACK_CERT_RESOURCE);

        TlsConfig cached = cachedFallbackTlsConfig;
        // The cache is keyed on the resource name, so changing ssl.cert.resource forces a rebuild.
        // A null result is never cached, so a missing resource is looked up again on every call.
        if (cached != null && resource.equals(cachedFallbackResource)) {
            return cached;
        }

        // Start from the JVM default trust store so we do not lose built-in roots when a fallback is needed.
        KeyStore mergedKeyStore = loadDefaultTrustStoreCopy();
        if (mergedKeyStore == null) {
            // Without a readable JVM store, the fallback trusts only the bundled certificates.
            mergedKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            mergedKeyStore.load(null, null); // create empty
            if (Updater.TRACE) {
                System.err.println("No default JVM trust store copy available; starting with empty KeyStore.");
            }
        } else {
            if (Updater.TRACE) {
                System.err.println("Loaded default JVM trust store copy.");
            }
        }

        int loaded;
        // getResourceAsStream resolves the leading "/" from the classpath root and yields null
        // when the resource is absent. The loader then reports 0.
        try (InputStream in = SSLBootstrap.class.getResourceAsStream(resource)) {
            loaded = loadAllPemCertsIntoKeyStore(in, mergedKeyStore, "fallback-ca-");
        }
        if (Updater.TRACE) {
            System.err.println("Loaded " + loaded + " bundled fallback cert(s) from " + resource);
        }

        // Even when the JVM store copy loaded, no bundled certificate means no fallback config.
        if (loaded == 0) {
            if (Updater.TRACE) {
                System.err.println("No bundled fallback certs found at " + resource
                                   + "; using default JVM trust only.");
            }
            return null;
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(mergedKeyStore);
        if (Updater.TRACE) {
            System.err.println("Initialized TrustManagerFactory from merged trust store.");
        }

        TlsConfig tlsConfig = createTlsConfigFromTrustManagers(tmf, true);
        cachedFallbackTlsConfig = tlsConfig;
        cachedFallbackResource = resource;
        return tlsConfig;
    }

    /**
     * Whether subsequent TLS retries should prefer the fallback trust
     * configuration.
     */
    public static boolean shouldPreferFallbackTls() {
        return preferFallbackTls;
    }

    /**
     * Record that fallback TLS should be preferred going forward.
     */
    public static void markFallbackTlsPreferred() {
        preferFallbackTls = true;
    }

    private static KeyStore loadDefaultTrustStoreCopy() throws Exception {
        KeyStore defaultStore = findDefaultJavaTrustStore();
        if (defaultStore == null) {
            return null;
        }

        KeyStore copy = KeyStore.getInstance(KeyStore.getDefaultType());
        copy.load(null, null);

        Enumeration<String> aliases = defaultStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Key entries contribute their certificate too, so it becomes a plain trusted entry in
            // the copy.
            if (!defaultStore.isCertificateEntry(alias) && !defaultStore.isKeyEntry(alias)) {
                continue;
            }

            Certificate cert = defaultStore.getCertificate(alias);
            if (cert != null) {
                // The "default-" prefix keeps these aliases apart from the "fallback-ca-" ones
                // added later.
                copy.setCertificateEntry("default-" + alias, cert);
            }
        }

        return copy;
    }

    private static KeyStore findDefaultJavaTrustStore() {
        String javaHome = System.getProperty("java.home");
        // jssecacerts is tried before cacerts at each level. The /jre/ paths cover a java.home
        // that contains a jre subdirectory.
        String[] candidates = new String[] {
            javaHome + "/lib/security/jssecacerts",
            javaHome + "/lib/security/cacerts",
            javaHome + "/jre/lib/security/jssecacerts",
            javaHome + "/jre/lib/security/cacerts"
        };

        for (String path : candidates) {
            try (InputStream in = new FileInputStream(path)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(in, "changeit".toCharArray());
                if (Updater.TRACE) {
                    System.err.println("Loaded default trust store from " + path);
                }
                return ks;
            } catch (Exception ignore) {
                // Try the next candidate location.
            }
        }

        if (Updater.TRACE) {
            System.err.println("Unable to locate default Java trust store on disk.");
        }
        return null;
    }

    /**
     * Reads every certificate from a stream of concatenated PEM or DER blocks, storing them under
     * consecutive aliases (prefix + "0", "1", ...) because count only advances on a successful
     * parse. A null stream adds nothing and returns 0.
     */
    private static int loadAllPemCertsIntoKeyStore(InputStream in, KeyStore ks, String aliasPrefix) throws Exception {
        if (in == null) return 0;
        int count = 0;
        try (BufferedInputStream bin = new BufferedInputStream(in)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            while (true) {
                // The reset in the catch below can only return here if the failed parse read no
                // more than 8192 bytes past this mark.
                bin.mark(8192);
                try {
                    Certificate cert = cf.generateCertificate(bin);
                    // An alias that is already present is overwritten rather than duplicated.
                    ks.setCertificateEntry(aliasPrefix + count, cert);
                    if (Updater.TRACE) {
                        System.err.println("Loaded cert alias=" + aliasPrefix + count + " type=" + cert.getType());
                    }
                    count++;
                } catch (CertificateException ce) {
                    // A failed parse rewinds to where it began and then drops a single byte, so
                    // text or junk between certificates is stepped over one byte at a time.
                    bin.reset();
                    if (bin.read() == -1) break; // EOF
                    // Otherwise skip one byte and try parsing again.
                }
            }
        }
        return count;
    }

    /**
     * Run an SSL-sensitive operation and promote to fallback trust once if the
     * first attempt fails with an {@link SSLException}.
     *
     * <p>If fallback trust is successfully installed, the action is retried a
     * single time. Any resulting exception is rethrown to the caller.
     */
    public static <T> T withFallbackRetry(CheckedSupplier<T> action) throws Exception {
        // Every call reinstalls default trust first, so fallback trust applies only to the single
        // retry inside this call. Setup failures here surface as IllegalStateException, not
        // SSLException.
        initDefaultTrust();
        try {
            return action.get();
        } catch (javax.net.ssl.SSLException e) {
            if (Updater.TRACE) {
                System.err.println("Default JVM SSL trust failed; retrying with bundled fallback certificates.");
            }
            // If building the fallback throws, the IllegalStateException propagates and replaces
            // the original SSLException.
            boolean fallbackInstalled = initFallbackTrust();
            if (!fallbackInstalled) {
                if (Updater.TRACE) {
                    System.err.println("Fallback trust was not installed.");
                }
                throw e;
            }
            if (Updater.TRACE) {
                System.err.println("Fallback trust installed successfully; retrying SSL operation.");
            }
            // Exceptions from this second attempt, SSL or not, reach the caller unchanged.
            return action.get();
        }
    }

    /**
     * Small checked supplier used by {@link #withFallbackRetry(CheckedSupplier)}.
     */
    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Paired SSL socket factory and X509 trust manager choices.
     */
    public static final class TlsConfig {
        private final SSLSocketFactory socketFactory;
        private final X509TrustManager trustManager;

        private TlsConfig(SSLSocketFactory socketFactory, X509TrustManager trustManager) {
            this.socketFactory = socketFactory;
            this.trustManager = trustManager;
        }

        public SSLSocketFactory getSocketFactory() {
            return socketFactory;
        }

        public X509TrustManager getTrustManager() {
            return trustManager;
        }
    }

    private static void enableAiaCaIssuers() {
        System.setProperty(ENABLE_AIA_CA_ISSUERS_PROPERTY, "true");
    }

    private static TlsConfig createTlsConfigFromTrustManagers(TrustManagerFactory tmf, boolean logFallbackInit)
            throws Exception {
        X509TrustManager trustManager = null;
        // Only the first X509TrustManager from the factory is used. Any others are ignored.
        for (javax.net.ssl.TrustManager trustManagerCandidate : tmf.getTrustManagers()) {
            if (trustManagerCandidate instanceof X509TrustManager) {
                trustManager = (X509TrustManager) trustManagerCandidate;
                break;
            }
        }
        if (trustManager == null) {
            throw new IllegalStateException("No X509TrustManager was available.");
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new javax.net.ssl.TrustManager[] { trustManager }, new SecureRandom());
        // Building any config, default or fallback, also replaces the process-wide default
        // SSLContext. A cache hit in the builders returns early and does not re-install it.
        SSLContext.setDefault(ctx);

        if (logFallbackInit && Updater.TRACE) {
            System.err.println("Initialized fallback SSLContext with merged trust store.");
        }

        return new TlsConfig(ctx.getSocketFactory(), trustManager);
    }
}
