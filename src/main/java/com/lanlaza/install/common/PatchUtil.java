/*
 * Finds a user's earlier installation and patches its files from entries bundled inside the
 * running jar. getUsersAppInstallDir reads a hidden per-user properties file under the home
 * directory to get the install directory. patchInstallation and hasPendingPatch both open the jar
 * holding this class and list its file entries under "patch/<name>/", skipping ".crc" ones. For
 * each entry they check that the matching installed file exists and that its CRC-32 is listed in
 * the sibling ".crc" entry. patchInstallation overwrites every such file, while hasPendingPatch
 * stops at the first one; isWriteAccessFailure lets callers recognise permission errors.
 */
package com.lanlaza.install.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.CRC32;

public class PatchUtil {

    private static final Logger LOGGER = Logger.getLogger(PatchUtil.class.getName());

    /**
     * The name is trimmed and lower-cased before use, so " MyApp " looks in ~/.myapp for the file
     * ~/.myapp/.myappinst; a missing directory or file is reported as an IOException rather than
     * returning null.
     */
    public static Path getUsersAppInstallDir(String applicationName) throws IOException {
        if (applicationName == null || applicationName.trim().isEmpty())
            throw new IllegalArgumentException("applicationName must not be null or empty");

        String appLower = applicationName.trim().toLowerCase();
        String userHome = System.getProperty("user.home");

        Path appDir = Paths.get(userHome, "." + appLower);
        Path propertiesFile = appDir.resolve("." + appLower + "inst");

        if (!Files.isDirectory(appDir))
            throw new IOException("Application directory does not exist: " + appDir);

        if (!Files.isRegularFile(propertiesFile))
            throw new IOException("Properties file does not exist: " + propertiesFile);

        // A relative DIR value is resolved against the process working directory by the directory
        // check below.
        Path appInstallDir = getInstallDirFromPropertiesFile(propertiesFile);

        if (!Files.isDirectory(appInstallDir)) {
            throw new IOException(
                    "Previously installed application directory does not exist or is not a directory: " +
                            appInstallDir
            );
        }

        return appInstallDir;
    }

    private static Path getInstallDirFromPropertiesFile(Path propertiesFile) throws IOException {
        String dir = readDirProperty(propertiesFile);

        if (dir == null || dir.trim().isEmpty())
            throw new IOException("DIR property not found or empty in: " + propertiesFile);

        String normalizedDir = normalizeDirValue(dir);

        try {
            return Paths.get(normalizedDir);
        } catch (InvalidPathException e) {
            throw new IOException("Invalid DIR property in " + propertiesFile + ": " + normalizedDir, e);
        }
    }

    /**
     * Properties.load treats a backslash as an escape, so a stored value like C:\Apps\Tool loads
     * as "C:AppsTool". The loaded value is therefore kept only if it names an existing directory
     * or does not look like a Windows path; otherwise the raw lines are scanned, where backslashes
     * survive.
     */
    private static String readDirProperty(Path propertiesFile) throws IOException {
        Properties props = new Properties();

        try (InputStream in = Files.newInputStream(propertiesFile)) {
            props.load(in);
        }

        String dir = props.getProperty("DIR");

        if (dir != null && !dir.trim().isEmpty()) {
            String normalizedDir = normalizeDirValue(dir);

            try {
                Path parsedPath = Paths.get(normalizedDir);

                // Example: "/opt/tool" is returned even if the directory is absent, but a mangled
                // "C:AppsTool" that does not exist falls through to the raw scan.
                if (Files.isDirectory(parsedPath) || !looksLikeWindowsPath(normalizedDir)) {
                    return normalizedDir;
                }
            } catch (InvalidPathException e) {
                LOGGER.fine(
                        "Unable to parse DIR property via Properties.load(), will inspect raw file: " +
                                normalizedDir + " (" + e.getMessage() + ")"
                );
            }
        }

        // Try once more by inspecting raw lines in case the file contains backslashes.
        try (BufferedReader reader = Files.newBufferedReader(propertiesFile)) {
            String line;

            // Only a line starting exactly with "DIR=" matches, so "DIR = x" or an indented key is
            // missed, and the first match wins. If nothing matches, the loaded value is used,
            // which may be null and is then rejected by the caller.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("DIR=")) {
                    return normalizeDirValue(line.substring(4));
                }
            }
        }

        // Fallback to initially loaded value.
        return normalizeDirValue(dir);
    }

    /**
     * Treats a drive-letter prefix such as "C:" or a UNC prefix of two backslashes as
     * Windows-style.
     */
    private static boolean looksLikeWindowsPath(String dir) {
        if (dir == null) {
            return false;
        }

        String trimmed = dir.trim();
        return trimmed.matches("^[A-Za-z]:.*") || trimmed.startsWith("\\\\");
    }

    /**
     * Removes one pair of matching surrounding quotes and trims again; the length check stops a
     * lone quote character from counting as both ends. Example: ' "C:\x" ' becomes C:\x.
     */
    private static String normalizeDirValue(String dir) {
        if (dir == null) {
            return null;
        }

        String trimmed = dir.trim();

        if (trimmed.length() >= 2 &&
                ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
                        (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }

        return trimmed;
    }

    /**
     * Only files already present in installationDir whose current CRC is listed are replaced;
     * entries with no installed counterpart are never created. The application name keeps its case
     * here, unlike in getUsersAppInstallDir. Example: entry "patch/MyApp/lib/a.jar" maps to
     * installationDir/lib/a.jar.
     */
    public static void patchInstallation(String applicationName, Path installationDir) throws IOException {
        if (applicationName == null || applicationName.trim().isEmpty()) {
            throw new IllegalArgumentException("applicationName must not be null or empty");
        }

        if (installationDir == null) {
            throw new IllegalArgumentException("installationDir must not be null");
        }

        if (!Files.isDirectory(installationDir)) {
            throw new IOException("installationDir is not a directory: " + installationDir);
        }

        String trimmedAppName = applicationName.trim();
        String patchRoot = "patch/" + trimmedAppName + "/";

        Path jarPath = getCurrentJarPath();

        if (jarPath == null) {
            throw new IOException("Unable to determine current jar file");
        }

        if (!Files.isRegularFile(jarPath)) {
            throw new IOException("Current code source is not a jar file: " + jarPath);
        }

        int patchedCount = 0;

        JarFile jarFile = null;

        // The jar is closed in the finally block even if a copy fails, but files replaced before
        // the failure stay replaced.
        try {
            jarFile = new JarFile(jarPath.toFile());

            List<String> patchEntries = getPatchEntries(jarFile, patchRoot);

            for (String patchEntryName : patchEntries) {
                if (shouldPatchFile(jarFile, patchRoot, patchEntryName, installationDir)) {
                    String relativePath = patchEntryName.substring(patchRoot.length());
                    Path installFile = installationDir.resolve(relativePath);

                    LOGGER.info("Patching file: " + installFile + " from jar entry: " + patchEntryName);

                    // After copying, the file's CRC changes, so a later run skips it unless the
                    // ".crc" entry also lists the new content's CRC.
                    replaceFileFromJar(jarFile, patchEntryName, installFile);
                    patchedCount++;
                }
            }
        } finally {
            if (jarFile != null) {
                jarFile.close();
            }
        }

        LOGGER.info("Patch installation complete. Patched " + patchedCount + " file(s).");
    }

    /**
     * Uses the same checks as patchInstallation without writing anything, returning true at the
     * first entry that would be patched.
     */
    public static boolean hasPendingPatch(String applicationName, Path installationDir) throws IOException {
        if (applicationName == null || applicationName.trim().isEmpty()) {
            throw new IllegalArgumentException("applicationName must not be null or empty");
        }

        if (installationDir == null) {
            throw new IllegalArgumentException("installationDir must not be null");
        }

        if (!Files.isDirectory(installationDir)) {
            throw new IOException("installationDir is not a directory: " + installationDir);
        }

        String trimmedAppName = applicationName.trim();
        String patchRoot = "patch/" + trimmedAppName + "/";

        Path jarPath = getCurrentJarPath();

        if (jarPath == null) {
            throw new IOException("Unable to determine current jar file");
        }

        if (!Files.isRegularFile(jarPath)) {
            throw new IOException("Current code source is not a jar file: " + jarPath);
        }

        JarFile jarFile = null;

        try {
            jarFile = new JarFile(jarPath.toFile());

            List<String> patchEntries = getPatchEntries(jarFile, patchRoot);

            for (String patchEntryName : patchEntries) {
                if (shouldPatchFile(jarFile, patchRoot, patchEntryName, installationDir)) {
                    return true;
                }
            }

            return false;
        } finally {
            if (jarFile != null) {
                jarFile.close();
            }
        }
    }

    /**
     * Walks the whole cause chain, matching an AccessDeniedException or any FileSystemException
     * whose reason contains "access is denied" in any letter case.
     */
    public static boolean isWriteAccessFailure(IOException exception) {
        Throwable current = exception;

        while (current != null) {
            if (current instanceof AccessDeniedException ||
                    (current instanceof FileSystemException &&
                            ((FileSystemException) current).getReason() != null &&
                            ((FileSystemException) current).getReason().toLowerCase(java.util.Locale.US).contains("access is denied"))) {
                return true;
            }

            current = current.getCause();
        }

        return false;
    }

    /**
     * Returns false when the installed file is not a regular file or the entry has no sibling
     * ".crc" entry; only then is the installed file read and checksummed.
     */
    private static boolean shouldPatchFile(
            JarFile jarFile,
            String patchRoot,
            String patchEntryName,
            Path installationDir
    ) throws IOException {
        String relativePath = patchEntryName.substring(patchRoot.length());
        Path installFile = installationDir.resolve(relativePath);

        if (!Files.isRegularFile(installFile)) {
            return false;
        }

        String crcEntryName = patchEntryName + ".crc";
        JarEntry crcEntry = jarFile.getJarEntry(crcEntryName);

        if (crcEntry == null) {
            return false;
        }

        long installFileCrc = calculateFileCrc(installFile);

        return crcFileContainsCrc(jarFile, crcEntry, installFileCrc);
    }

    /**
     * The code source location is a directory when classes are not loaded from a jar; callers
     * reject that through their regular-file check. A location that cannot be turned into a URI is
     * wrapped in an IOException.
     */
    private static Path getCurrentJarPath() throws IOException {
        CodeSource codeSource = PatchUtil.class.getProtectionDomain().getCodeSource();

        if (codeSource == null || codeSource.getLocation() == null) {
            return null;
        }

        try {
            return new File(codeSource.getLocation().toURI()).toPath();
        } catch (Exception e) {
            throw new IOException("Unable to resolve current jar path", e);
        }
    }

    /**
     * Keeps non-directory entries under patchRoot that do not end in ".crc", in the jar's
     * enumeration order.
     */
    private static List<String> getPatchEntries(JarFile jarFile, String patchRoot) {
        List<String> results = new ArrayList<>();
        Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();

            if (!name.startsWith(patchRoot)) {
                continue;
            }

            if (entry.isDirectory()) {
                continue;
            }

            if (name.endsWith(".crc")) {
                continue;
            }

            results.add(name);
        }

        return results;
    }

    /**
     * Reads in 8192-byte chunks so memory use does not grow with file size; getValue yields the
     * unsigned 32-bit value, from 0 to 4294967295.
     */
    private static long calculateFileCrc(Path file) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8192];
        int read;

        InputStream in = null;

        try {
            in = new BufferedInputStream(Files.newInputStream(file));

            while ((read = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return crc32.getValue();
    }

    /**
     * A line matches in decimal, unpadded hex or eight-digit zero-padded hex. Example: CRC 43981
     * matches "43981", "abcd", "0000abcd" or "CRC32=0xABCD"; an entry with no lines never matches.
     */
    private static boolean crcFileContainsCrc(JarFile jarFile, JarEntry crcEntry, long actualCrc) throws IOException {
        List<String> crcLines = readTrimmedNonEmptyLines(jarFile, crcEntry);

        String actualDecimal = Long.toString(actualCrc);
        String actualHex = Long.toHexString(actualCrc).toLowerCase(java.util.Locale.US);
        String actualHexPadded = padLeft(actualHex, 8, '0');

        for (String line : crcLines) {
            String normalized = normalizeCrcString(line);

            if (normalized.equals(actualDecimal)) {
                return true;
            }

            if (normalized.equals(actualHex)) {
                return true;
            }

            if (normalized.equals(actualHexPadded)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes as UTF-8 and drops blank lines. Closing the reader also closes the stream; the else
     * branch closes the stream alone if the reader was never built.
     */
    private static List<String> readTrimmedNonEmptyLines(JarFile jarFile, JarEntry entry) throws IOException {
        List<String> lines = new ArrayList<>();
        InputStream in = null;
        BufferedReader reader = null;

        try {
            in = jarFile.getInputStream(entry);
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            String line;

            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();

                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            } else if (in != null) {
                in.close();
            }
        }

        return lines;
    }

    /**
     * Strips at most one "crc=" or "crc32=" prefix, then one "0x", after lower-casing, so
     * "CRC=0x00FF" becomes "00ff".
     */
    private static String normalizeCrcString(String value) {
        String s = value.trim().toLowerCase(java.util.Locale.US);

        if (s.startsWith("crc=")) {
            s = s.substring(4).trim();
        } else if (s.startsWith("crc32=")) {
            s = s.substring(6).trim();
        }

        if (s.startsWith("0x")) {
            s = s.substring(2);
        }

        return s;
    }

    /**
     * Example: padLeft("abcd", 8, '0') gives "0000abcd"; values already at least length long are
     * returned unchanged.
     */
    private static String padLeft(String value, int length, char ch) {
        if (value.length() >= length) {
            return value;
        }

        StringBuilder sb = new StringBuilder(length);

        for (int i = value.length(); i < length; i++) {
            sb.append(ch);
        }

        sb.append(value);
        return sb.toString();
    }

    /**
     * Missing parent directories are created first, and REPLACE_EXISTING lets the copy overwrite
     * the installed file in place.
     */
    private static void replaceFileFromJar(JarFile jarFile, String patchEntryName, Path targetFile) throws IOException {
        JarEntry patchEntry = jarFile.getJarEntry(patchEntryName);

        if (patchEntry == null) {
            throw new IOException("Patch entry not found in jar: " + patchEntryName);
        }

        Path parent = targetFile.getParent();

        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }

        InputStream in = null;

        try {
            in = jarFile.getInputStream(patchEntry);
            Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
