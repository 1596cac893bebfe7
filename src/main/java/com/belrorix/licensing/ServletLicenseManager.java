package com.belrorix.licensing;

import com.lanlaza.install.client.PluginManagerUtil;
import com.lanlaza.install.client.Updater;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.xdr.PibBlock;
import com.belrorix.licensing.data.AppFeatureSetInfo;
import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.belrorix.licensing.util.LicenseCacheStorage;
import com.belrorix.licensing.util.OnlineLicenseBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 *
 * Utilities for working with licenses.
 * Access and retrieve necessary parts of the license
 * for application usage
 *
 */
public final class ServletLicenseManager {
    /**
     * Validity period of an encoded offline license.
     */
    private static final Duration OFFLINE_TTL_DAYS = Duration.ofDays(365);
    /**
     * Licenses are reused for at most one minute per servlet, key and fingerprint before the
     * servlet is asked again.
     */
    private static final Duration LICENSE_CACHE_TTL = Duration.ofMinutes(1);
    private static final String PRODUCTS_DIR_ROOT = "ClientPortalImages";
    /**
     * Parsed PIB blocks are kept for the life of the class, keyed by canonical path.
     */
    private static final Map<String, CachedPibBlock> PIB_BLOCK_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, CachedLicense> LICENSE_CACHE = new ConcurrentHashMap<>();

    /**
     * <p>
     * Constructs the license builder that processes license requests against the given servlet.
     * </p>
     *
     * @param servletURL A valid Customer Portal servlet URL.
     * @return A license builder bound to the given servlet.
     * @throws OnlineValidationException if validation with servlet encounters an error.
     *
     */
    public static OnlineLicenseBuilder createLicenseBuilder(final String servletURL) throws OnlineValidationException {
        // Every call creates a new builder. Nothing is cached at this level.
        return new OnlineLicenseBuilder(servletURL, 5, 5);
    }

    /**
     * <p>
     * Constructs an offline license from the servlet response for the provided key and fingerprint
     * and returns its encoded contents. The returned license will be valid for 365 days.
     * </p>
     *
     * @param servletURL A valid Customer Portal servlet URL.
     * @param key A product key for the associated customer's application.
     * @param fingerprint A unique identifier representing a device.
     * @return The encoded offline license contents.
     * @throws OnlineValidationException if validation with servlet encounters an error.
     *
     */
    public static byte[] getEncodedOfflineLicense(final String servletURL, final String key, final String fingerprint) throws OnlineValidationException {
        writeDebug("ServletLicenseManager#getEncodedOfflineLicense: key = %s, fingerprint = %s", maskKey(key), fingerprint);
        // The license may be up to one minute old because it comes from the cache.
        final License license = getCachedLicense(servletURL, key, fingerprint).license;
        return LicenseCacheStorage.getEncodedLicenseContents(license, fingerprint, OFFLINE_TTL_DAYS);
    }

    /**
     * Method to generate a versions.xml file from the PIB blocks found in the provided directory.
     * <br/>
     * Files with the <b>.appfile</b> and <b>.fts</b> extensions are read as PIB blocks.
     * <br/>
     * Files ending in <b>Installer.jar</b> or <b>installer.jar</b> are included as installation programs.
     *
     * @param installationDirectory directory containing the installation files.
     * @param outputFile resulting parsed installation info
     * @throws IOException if unable to generate output file
     */
    public static void writeVersionsFile(final File installationDirectory, final File outputFile) throws IOException {
        // Output order is fixed: .appfile entries, then .fts entries, then installers.
        File[] files = installationDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".appfile");
            }
        });
        if (files == null) throw new IOException("Unable to list the directory " + installationDirectory.getAbsolutePath());
        final String header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><versions>\n";
        final StringBuilder fileBuilder = new StringBuilder(header);
        appendVersionsContent(files, fileBuilder);

        files = installationDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".fts");
            }
        });
        if (files == null) throw new IOException("Unable to list the directory " + installationDirectory.getAbsolutePath());
        appendVersionsContent(files, fileBuilder);

        files = installationDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return (name.endsWith("Installer.jar") || name.endsWith("installer.jar"));
            }
        });
        if (files == null) throw new IOException("Unable to list the directory " + installationDirectory.getAbsolutePath());

        for (final File installer: files) appendInstallerContent(installer, fileBuilder);

        // A directory without installers is only reported. The versions file is still written.
        if (files.length == 0) {
            System.err.printf("ServletLicenseManager#writeVersionsFile: Unable to locate installation program in directory %s", installationDirectory.getAbsolutePath());
        }

        fileBuilder.append("</versions>");
        // PrintWriter creates or truncates the output file, and try-with-resources closes it even
        // if writing fails.
        try (PrintWriter out = new PrintWriter(outputFile)) {
            out.println(fileBuilder.toString());
        }
    }

    private static void appendInstallerContent(final File installer, final StringBuilder fileBuilder) {
        // The second argument turns off signature checks when the jar is opened.
        try (final JarFile jarFile = new JarFile(installer, false)){
            final Manifest manifest = jarFile.getManifest();
            // A jar without a manifest adds nothing and logs nothing.
            if (manifest == null) {
                return;
            }
            final Attributes main = manifest.getMainAttributes();
            // "Installer.jar" and "installer.jar" have the same length, so either suffix is cut
            // the same way, e.g. "ProductInstaller.jar" gives "PRODUCT".
            final String installerAppName = installer.getName().substring(0, installer.getName().length() - ("Installer.jar").length()).toUpperCase();
            final String pathToInstaller = extractClientPortalImagesSuffix(installer);

            if (main != null && pathToInstaller != null && installerAppName != null) {
                final String installerVersion = main.getValue("Installer-Version");
                // An installer without an Installer-Version attribute is left out of the file. The
                // version is trimmed because manifest values can carry trailing spaces.
                if (installerVersion != null) {
                    fileBuilder.append("<inst id=\"").append(installerAppName).append("\" ver=\"").append(installerVersion.trim()).append("\">").append(pathToInstaller).append("</inst>").append("\n");
                }
            }
            if (main == null) System.err.printf("ServletLicenseManager#appendInstallerContent: Unable to find manifest information in this jar");
            if (pathToInstaller == null) System.err.printf("ServletLicenseManager#appendInstallerContent: Unable to find root path the the installer (" + installer.getAbsolutePath() + "). Looking for a path segment starting with root " + PRODUCTS_DIR_ROOT);
            if (installerAppName == null) System.err.printf("ServletLicenseManager#appendInstallerContent: Unable to find an installer application ending in " + ("Installer.jar"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Calculates the relative path after starting from the PRODUCTS_DIR_ROOT
    // example: C:/temp/ClientPortalImages/Product/ProductInstaller.jar => returns ClientPortalImages/Product/ProductInstaller.jar
    private static String extractClientPortalImagesSuffix(final File installer) {
        // Normalizing removes "." and ".." segments before the scan, so they cannot shift which
        // segment matches.
        final Path normalizedPath = installer.toPath().normalize();
        for (int i = 0; i < normalizedPath.getNameCount(); i++) {
            // The first segment equal to the root name, ignoring case, starts the result.
            if (normalizedPath.getName(i).toString().equalsIgnoreCase(PRODUCTS_DIR_ROOT)) {
                // Backslashes become forward slashes so Windows paths come out in URL form.
                return normalizedPath.subpath(i, normalizedPath.getNameCount()).toString().replace('\\', '/');
            }
        }
        // Null when no segment matches. The caller logs this and writes no entry.
        return null;
    }

    private static void appendVersionsContent(final File[] files, final StringBuilder fileBuilder) {
        for (final File file: files) {
            try {
                final PibBlock pibBlock = getPibBlockFromFTS(file).pibBlock;
                if (pibBlock == null) {
                    System.err.printf("ServletLicenseManager#appendVersionsContent: File %s failed to be processed as a PibBlock. Ensure file compatability with the application version.", file.getAbsolutePath());
                    continue;
                }
                // The type is chosen by extension alone. A .fts file is cast to FeatureSet and
                // anything else to Application, and a mismatch is caught below and logged.
                final boolean isFTS = file.getName().endsWith(".fts");
                final String name = isFTS ? ((FeatureSet) pibBlock).getName() : ((Application) pibBlock).getName();
                final String versionNumber = isFTS ? ((FeatureSet) pibBlock).getVersion() : ((Application) pibBlock).getVersion();

                fileBuilder.append(isFTS ? "<fs " : "<ap ").append("id=\"");
                // The element body is a fixed URL and not the file's own path.
                fileBuilder.append(name).append("\" ver=\"").append(versionNumber).append("\">https://customerportal.example/");
                fileBuilder.append(isFTS ? "</fs>" : "</ap>");
                fileBuilder.append("\n");
            } catch (final Exception e) {
                System.err.printf("ServletLicenseManager#appendVersionsContent: File %s failed to be processed as a PibBlock.", file.getAbsolutePath());
                e.printStackTrace();
            }
        }
    }

    /**
     * Loops through the provided directory to find app/features sets (.fts, .app and .appfile files) the user
     * is entitled to install and adds them to a map.
     * Files are matched by product name. If there are multiple files with the same product names, the most
     * current version will be used.
     *
     * @param servletURL A valid Customer Portal servlet URL.
     * @param key A product key for the associated customer's application.
     * @param fingerprint A unique identifier representing a device.
     * @param installationDirectory directory containing the installation files.
     * @return A map where the key represents an application or feature set and the Value represents the
     * File object and the PIB block associated with the provided key.
     * @throws OnlineValidationException if validation with servlet encounters an error.
     *
     */
    public static Map<String, AppFeatureSetInfo> getEntitledInstallationFiles(final String servletURL, final String key, final String fingerprint, final File installationDirectory) throws OnlineValidationException {
        writeDebug("ServletLicenseManager#getEntitledInstallationFiles: key = %s, fingerprint = %s", maskKey(key), fingerprint);
        // Keyed by the product name inside the PIB block, not the file name, so files of one
        // product collapse to one entry.
        final Map<String, AppFeatureSetInfo> fileMapping = new HashMap<String, AppFeatureSetInfo>();
        writeDebug("ServletLicenseManager#getEntitledInstallationFiles: Using servlet: %s", servletURL);
        // The license is fetched before the directory is read, so a servlet failure throws even
        // when the directory holds no matching files.
        final License license = getCachedLicense(servletURL, key, fingerprint).license;
        writeDebug("ServletLicenseManager#getEntitledInstallationFiles: Build the license");

        final File[] files = installationDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return (name.endsWith(".fts") || name.endsWith(".app") || name.endsWith(".appfile"));
            }
        });

        // listFiles returns null when the path is not a readable directory, which yields an empty
        // map.
        if (files == null) {
            writeDebug("ServletLicenseManager#getEntitledInstallationFiles: No files found in installation directory: %s", installationDirectory.getAbsolutePath());
            return fileMapping;
        }

        for (final File file: files) {
            try {
                final PibBlock pibBlock = getPibBlockFromFTS(file).pibBlock;
                if (pibBlock == null) {
                    writeDebug("ServletLicenseManager#getEntitledInstallationFiles: Skipping unreadable PIB file %s", file.getAbsolutePath());
                    continue;
                }
                final boolean isFTS = file.getName().endsWith(".fts");
                final String ftsName = isFTS ? ((FeatureSet) pibBlock).getName() : ((Application) pibBlock).getName();
                final String entitlementID = isFTS ? ((FeatureSet) pibBlock).getEntitlementID() : ((Application) pibBlock).getEntitlementID();
                final String versionNumber = isFTS ? ((FeatureSet) pibBlock).getVersion() : ((Application) pibBlock).getVersion();
                try {
                    // skip this file if a newer version of the same product is already in the map
                    if (fileMapping.get(ftsName) != null && getVersionComparisonValue(fileMapping.get(ftsName).getVersionNumber()) > getVersionComparisonValue(versionNumber)) {
                        writeDebug("ServletLicenseManager#getEntitledInstallationFiles: The Feature/App %s with verison %s is older than the current cached file %s with version %s.", file.getName(), versionNumber, fileMapping.get(ftsName).getFile().getName(), fileMapping.get(ftsName).getVersionNumber());
                    } else {
                        final boolean entitled = isInstallFileEntitlementValid(license, entitlementID);
                        if (entitled) {
                            fileMapping.put(ftsName, new AppFeatureSetInfo(file, pibBlock, entitlementID, versionNumber));
                        } else {
                            writeDebug("ServletLicenseManager#getEntitledInstallationFiles: File %s access is not permitted", file.getAbsolutePath());
                        }
                    }
                } catch (final IOException e) {
                    System.err.printf("ServletLicenseManager#getEntitledInstallationFiles: Failed to process %s: %s%n", file.getName(), e.getMessage());
                } catch (final NumberFormatException e) {
                    System.err.printf("ServletLicenseManager#getEntitledInstallationFiles: File %s has has invalid version number formatting (%s). Expected major.minor.bugfix where each value is less than 10000.", file.getAbsolutePath(), versionNumber);
                }
            } catch (final IOException e) {
                System.err.printf("ServletLicenseManager#getEntitledInstallationFiles: File %s failed to be processed as a PibBlock.", file.getAbsolutePath());
                e.printStackTrace();
            }
        }

        return fileMapping;
    }

    /**
     * Returns a value that can be used as a comparison to compare two versions of the same file
     * (like .app files or .fts files).
     * @param version The version to get the value from
     * @return An arbitrary long that is based off the algorithm V = (Maj * 10^8) + (Min * 10^4) + (Bug). Maj, Min, and Bug have to be less than 10000 for this to work
     * @throws NumberFormatException If there is an issue parsing the values
     */
    private static long getVersionComparisonValue(final String version) throws NumberFormatException {
        final String[] values = version.split("\\.");
        if (values.length != 3) {
            throw new NumberFormatException("Version must have 3 components");
        }
        final long major = Long.parseLong(values[0]);
        final long minor = Long.parseLong(values[1]);
        final long patch = Long.parseLong(values[2]);
        // Example: 1.2.3 gives 100020003, and 2.0.0 gives 200000000, which is above 1.9999.9999 at
        // 199999999. A component of 10000 or more spills into the next slot and breaks the
        // ordering.
        return (major * 100000000) + (minor * 10000) + (patch);
    }

    /**
     * <p>
     * Determines whether the user represented by the product key and fingerprint is licensed to access
     * the application or feature set represented by the {@literal .fts} or {@literal .app} file.
     * </p>
     *
     * @param servletURL A valid Customer Portal servlet URL.
     * @param key A product key for the associated customer's application.
     * @param fingerprint A unique identifier representing a device.
     * @param ftsOrAppFile .fts or .app file to determine if user is entitled to access
     * @return <b>true</b> if the license is valid, otherwise <b>false</b>.
     * @throws OnlineValidationException if validation with servlet encounters an error.
     * @throws IOException if error reading the installer file
     *
     */
    public static boolean isInstallFileEntitlementValid(final String servletURL, final String key, final String fingerprint, final File ftsOrAppFile) throws OnlineValidationException, IOException {
        writeDebug("ServletLicenseManager#isInstallFileEntitlementValid: key = " + maskKey(key) + ", fingerprint = " + fingerprint);
        // This overload always builds a fresh license from the servlet and does not use
        // LICENSE_CACHE.
        final License license = createLicenseBuilder(servletURL).buildForServlet(key, fingerprint);
        final boolean isFTS = ftsOrAppFile.getName().endsWith(".fts");
        final PibBlock pibBlock = getPibBlockFromFTS(ftsOrAppFile).pibBlock;
        if (pibBlock == null) {
            // An unreadable file is reported as an error here rather than as "not entitled".
            throw new IOException("Unable to read PIB block from " + ftsOrAppFile.getAbsolutePath());
        }
        final String entitlementID = isFTS ? ((FeatureSet) pibBlock).getEntitlementID() : ((Application) pibBlock).getEntitlementID();
        return isInstallFileEntitlementValid(license, entitlementID);
    }

    public static boolean isInstallFileEntitlementValid(final License license, String fileEntitlementID) throws IOException {

        // A site license grants every file whatever its entitlement ID. The license must be
        // non-null.
        if (license.isSiteLicense()) {
            return true;
        }

        // A null, empty or whitespace-only ID means the file needs no entitlement.
        final boolean requiresEntitlement = fileEntitlementID != null && !fileEntitlementID.trim().isEmpty();

        if (!requiresEntitlement) {
            // no entitlement required
            return true;
        }

        // Hyphens are removed before the lookup, e.g. "AB-12-CD" becomes "AB12CD".
        fileEntitlementID = fileEntitlementID.replace("-", "");
        writeDebug("Entitlement access required? " + requiresEntitlement);
        final boolean allowsEntitlementAccess = ClientLicenseManager.allowsEntitlementAccess(license, fileEntitlementID);
        writeDebug("Entitlement access allowed? " + allowsEntitlementAccess);
        return allowsEntitlementAccess;
    }

    private static CachedLicenseLookupResult getCachedLicense(final String servletURL, final String key, final String fingerprint) throws OnlineValidationException {
        // Expired entries are swept on every lookup, so the cache never outgrows the keys used
        // within the last minute.
        cleanupExpiredLicenseCacheEntries();

        // Null arguments become the text "null" in the key, so they still map to one entry.
        final String cacheKey = buildLicenseCacheKey(servletURL, key, fingerprint);
        final long now = System.currentTimeMillis();
        final CachedLicense cached = LICENSE_CACHE.get(cacheKey);
        // Concurrent misses for the same key may each contact the servlet. The last put wins.
        if (cached != null && !cached.isExpired(now)) {
            return new CachedLicenseLookupResult(cached.getLicense());
        }

        final OnlineLicenseBuilder builder = createLicenseBuilder(servletURL);
        final License license = builder.buildForServlet(key, fingerprint);
        // Expiry counts from the time taken before the servlet call, so the time spent fetching is
        // part of the one-minute window.
        LICENSE_CACHE.put(cacheKey, new CachedLicense(license, now + LICENSE_CACHE_TTL.toMillis()));
        return new CachedLicenseLookupResult(license);
    }

    private static String buildLicenseCacheKey(final String servletURL, final String key, final String fingerprint) {
        return String.valueOf(servletURL) + "|" + String.valueOf(key) + "|" + String.valueOf(fingerprint);
    }

    private static void cleanupExpiredLicenseCacheEntries() {
        final long now = System.currentTimeMillis();
        LICENSE_CACHE.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    private static CachedPibLookupResult getPibBlockFromFTS(final File ftsOrAppFile) throws IOException {
        // The canonical path makes different spellings of the same file share one entry. It can
        // throw IOException, which reaches the caller.
        final String cacheKey = ftsOrAppFile.getCanonicalPath();
        final long lastModified = ftsOrAppFile.lastModified();
        final long fileSize = ftsOrAppFile.length();

        final CachedPibBlock cached = PIB_BLOCK_CACHE.get(cacheKey);
        // A cached block is reused only while both the modification time and the length match the
        // current file.
        if (cached != null && cached.matches(lastModified, fileSize)) {
            return new CachedPibLookupResult(cached.getPibBlock());
        }

        final FeatureSet featureSet = PluginManagerUtil.getFeatureSet(ftsOrAppFile);
        // A feature set is tried first and an application is the fallback. A null result is cached
        // too, so an unreadable file is not parsed again until its timestamp or size changes.
        final PibBlock pibBlock = (featureSet != null) ? featureSet : Updater.getApplication(ftsOrAppFile);
        PIB_BLOCK_CACHE.put(cacheKey, new CachedPibBlock(lastModified, fileSize, pibBlock));
        return new CachedPibLookupResult(pibBlock);
    }

    private static final class CachedPibLookupResult {
        private final PibBlock pibBlock;

        private CachedPibLookupResult(final PibBlock pibBlock) {
            this.pibBlock = pibBlock;
        }
    }

    private static final class CachedLicenseLookupResult {
        private final License license;

        private CachedLicenseLookupResult(final License license) {
            this.license = license;
        }
    }

    private static final class CachedLicense {
        private final License license;
        private final long expiresAtMillis;

        private CachedLicense(final License license, final long expiresAtMillis) {
            this.license = license;
            this.expiresAtMillis = expiresAtMillis;
        }

        private boolean isExpired(final long nowMillis) {
            // An entry counts as expired at exactly its expiry instant.
            return nowMillis >= expiresAtMillis;
        }

        private License getLicense() {
            return license;
        }
    }

    private static final class CachedPibBlock {
        private final long lastModified;
        private final long fileSize;
        private final PibBlock pibBlock;

        private CachedPibBlock(final long lastModified, final long fileSize, final PibBlock pibBlock) {
            this.lastModified = lastModified;
            this.fileSize = fileSize;
            this.pibBlock = pibBlock;
        }

        private boolean matches(final long lastModified, final long fileSize) {
            return this.lastModified == lastModified && this.fileSize == fileSize;
        }

        private PibBlock getPibBlock() {
            return pibBlock;
        }
    }

    /**
     * Built once at class load with user, host, IP, OS and JVM, then repeated in every debug
     * block.
     */
    private static final String DEBUG_PREFIX;

    /**
     * The zone is captured once, so later changes to the default zone do not affect timestamps.
     */
    private static final ZoneId APP_ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter TS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSXXX");

    static {
        /* ---------- environment header ---------- */
        final String user = System.getProperty("user.name");
        final String os   = System.getProperty("os.name") + " " +
                System.getProperty("os.version");
        final String jvm  = System.getProperty("java.runtime.version");

        // These fallbacks stay when the local host name cannot be resolved.
        String hostname = "unknown-host";
        String ip       = "unknown-ip";
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.getHostName();
            ip       = addr.getHostAddress();
        } catch (UnknownHostException ignored) {}

        DEBUG_PREFIX = String.format(
                "user=%s | host=%s | ip=%s | os=%s | jvm=%s",
                user, hostname, ip, os, jvm);
    }

    // Shows only the last four characters of a product key in debug output
    private static String maskKey(final String key) {
        // Keys of four characters or fewer are fully hidden. Otherwise only the last four show,
        // e.g. "ABCD-1234-WXYZ" gives "****WXYZ".
        if (key == null || key.length() <= 4) {
            return "****";
        }
        return "****" + key.substring(key.length() - 4);
    }

    /* ---------- debug helper ---------- */
    private static void writeDebug(final String message, final String... args) {
        // Either system property set to "true", ignoring case, enables output. It is checked on
        // every call, so it can be switched at runtime.
        if (!Boolean.getBoolean("snap.debug") && !Boolean.getBoolean("snap.licensing.debug")) {
            return;
        }

        /* ---------- timestamp ---------- */
        final String timestamp = ZonedDateTime
                .now(APP_ZONE)
                .format(TS_FORMATTER);

        /* ---------- thread name ---------- */
        final String thread = Thread.currentThread().getName();

        /* ---------- JVM uptime ---------- */
        final long uptimeMs = ManagementFactory
                .getRuntimeMXBean()
                .getUptime();

        /* ---------- formatted user message ---------- */
        final String formattedUserMsg =
                (args == null || args.length == 0)
                        ? message
                        : String.format(message, (Object[]) args);

        /* ---------- final output ---------- */
        System.err.println("--- DEBUG START --------------------------------------------------");
        // The timestamp is padded to 29 characters so the following fields line up.
        System.err.printf("[%-29s] [thread=%s] [uptime=%dms]%n", timestamp, thread, uptimeMs);
        System.err.printf("[%s]%n", DEBUG_PREFIX);
        // The message went through String.format only when arguments were given, so a literal % in
        // an argument-free message prints unchanged.
        System.err.println(formattedUserMsg);
        System.err.println("--- DEBUG END ----------------------------------------------------");
    }


}
