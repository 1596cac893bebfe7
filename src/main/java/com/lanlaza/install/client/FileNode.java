/*
 * Carries one file described by a FileDescription from analysis through installation. The
 * constructor normalizes the destination directory, analyze decides whether the existing target
 * already matches the expected CRC and size, and checkWrite with canRename probes whether targets
 * can be locked and renamed. One of the retrieve methods or prepareTempFile must fill the
 * compressed temp file before install runs, and cleanup removes it afterwards. install inflates a
 * single-entry ZIP into the target, or, for ZIP-extract entries, removes what the previous
 * extraction recorded and unpacks the archive into the destination folder. Each extraction writes
 * an info file of created paths plus the package CRC and size, which later drives both the
 * up-to-date check and the next uninstall.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallConnection;
import com.lanlaza.install.common.InstallStepView;
import com.lanlaza.install.pib.FileBlock;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.install.pib.FileGroup;
import com.lanlaza.util.JarUtil;
import com.lanlaza.xdr.PibFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Utility class created by InstallEngine after loading PIB file.
 *
 */
public class FileNode {
    /**
     * The package's description of this file; its name, size, CRC, binary and zip-extract flags
     * steer every method below.
     */
    private FileDescription fileDesc = null;
    /**
     * Destination directory after constructor normalization: relative unless a variable was
     * substituted, ending in a separator, and using the local separator character.
     */
    private String dest = null;
    /**
     * Set by analyze when the existing target already matches and by install once it finishes;
     * read through isUpdated.
     */
    private boolean updated = false;
    /**
     * Holds the compressed data; set by either retrieve or by prepareTempFile, read by install,
     * deleted by cleanup.
     */
    private File tempFile = null;
    /**
     * Static, so getCRC on every instance resets and reuses this one checksum object.
     */
    private static CRC32 crc = new CRC32();

    /**
     * 64 KB buffer shared by all instances through getCRC and copyBinaryFile, so those calls must
     * not overlap.
     */
    private static byte[] fileBuffer = new byte[64 * 1024];

    /**
     * Constructs new FileNode instance.
     */
    public FileNode(FileDescription fileDesc, FileGroup group, InstallEngine engine) {
        this.fileDesc = fileDesc;
        dest = fileDesc.getDestLocation();
        // The group directory is prefixed only when the file's own destination is blank, e.g.
        // group "lib" with "" gives "lib/".
        if (group != null && dest.trim().length() <= 0) dest = group.getDestDirectory() + '/' + dest;

        // Check for a variable. If none, convert to relative path.
        if (dest.indexOf(">") > 0) {
            dest = engine.substituteVariables(dest);
        } else {
            // Without a variable a leading slash is dropped, so "/opt/app" becomes "opt/app" and a
            // lone "/" becomes empty, the root of the target directory.
            if (dest.startsWith("/")) {
                if (dest.length() > 1) {
                    dest = dest.substring(1);
                } else {
                    dest = "";
                }
            }
        }

        // The trailing slash lets callers append the file name directly, e.g. "opt/app/" plus
        // "run.sh".
        if (!dest.endsWith("/")) {
            dest = dest + "/";
        }
        // Done last so the package's '/' separators become the local separator and any doubled
        // ones collapse.
        dest = convertToPathChars(dest);
    }

    /**
     * Constructs new FileNode instance.
     */
    public FileNode(FileDescription fileDesc) {
        // With a null group no group directory is prefixed.
        this(fileDesc, null, null);
    }

    /**
     * Checks to see if the destination file/directory exists and needs updating.
     */
    public boolean analyze(File targetDir, InstallStepView stepView) {
        // Reset first so a failed or skipped check leaves the node marked as needing installation.
        updated = false;

        // An extracted archive has no single target file to checksum, so its state is judged from
        // the info file the last extraction wrote.
        if (isBinary() && isZipExtract()) {
            File destination = fileDesc.getDestRelativeTo() ? new File(targetDir, dest) : new File(dest);
            File zipInfoFile = JarUtil.getZipInfoFile(destination, getName());
            // The package CRC and size are compared with what that info file recorded, not with
            // the extracted files on disk.
            updated = isZipUpToDate(fileDesc.crc32, fileDesc.fileSize, zipInfoFile);
            if (InstallEngine.TRACE) {
                if (updated) {
                    System.err.println("ZIP file (" + getName() + ") is up-to-date.");
                } else {
                    System.err.println("ZIP file (" + getName() + ") is NOT up-to-date.");
                }
            }
        } else {
            String targetPath = dest + getName();
            File targetFile;
            if (fileDesc.getDestRelativeTo()) {
                targetFile = new File(targetDir, targetPath);
            } else {
                targetFile = new File(targetPath);
            }

            // Size is compared first so the CRC is read only for a file that could match; a
            // missing or differently sized file stays not updated.
            if (targetFile.exists() && targetFile.length() == fileDesc.getFileSize()) {
                if (stepView != null) {
                    stepView.progressReady(fileDesc.getFileSize());
                }

                // getCRC yields an unsigned 32-bit value in a long; the int cast keeps its low 32
                // bits for comparison with the CRC stored in the description.
                int existingCRC = (int) getCRC(targetFile, fileDesc.getFileSize(), stepView);
                updated = existingCRC == fileDesc.getCrc32();
            }
        }
        return updated;
    }

    /**
     * Reads "CRC:" and "SIZE:" lines in any order and returns as soon as both are seen; a missing
     * file, a read error or an info file lacking either line gives false.
     */
    private boolean isZipUpToDate(int newCRC, long newSize, File zipInfoFile) {
        if (!zipInfoFile.exists()) return false;

        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            Integer oldCRC = null;
            Long oldSize = null;
            String line;
            fileReader = new FileReader(zipInfoFile);
            reader = new BufferedReader(fileReader);
            while (null != (line = reader.readLine())) {
                if (line.startsWith("CRC:")) {
                    oldCRC = new Integer(line.substring(4).trim());
                } else if (line.startsWith("SIZE:")) {
                    oldSize = new Long(line.substring(5).trim());
                }

                if (oldCRC != null && oldSize != null) {
                    if (InstallEngine.TRACE) {
                        System.err.printf("Comparing zip info crc/size old[%d/%d] new[%d/%d]: %s%n", oldCRC, oldSize, newCRC, newSize, zipInfoFile.getName());
                    }
                    // Both wrappers unbox against the primitive parameters here, so values are
                    // compared, not references.
                    return oldCRC == newCRC && oldSize == newSize;
                }
            }
        } catch (IOException ex) {
            if (InstallEngine.TRACE) {
                System.err.println("Failed to read ZIP Info file: " + zipInfoFile);
            }
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (Throwable t) {
            }
            if (fileReader != null) try {
                fileReader.close();
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Checks to see if all files that will be installed can be renamed prior to installation.
     * If this check fails we know there are files locked by other processes.
     */
    public ArrayList checkWrite(File targetDir, InstallStepView stepView) {
        // Returns null rather than an empty list when no file failed the check, so callers test
        // for null.
        ArrayList lockedFileNames = new ArrayList();
        String targetPath = dest + getName();
        File targetFile;
        if (fileDesc.getDestRelativeTo()) {
            targetFile = new File(targetDir, targetPath);
        } else {
            targetFile = new File(targetPath);
        }

        // For a directory only its direct children are checked, not nested folders, and the
        // progress range is the child count.
        if (targetFile.isDirectory()) {
            File[] files = targetFile.listFiles();
            if (stepView != null) {
                stepView.progressReady(files.length);
            }

            for (int i = 0; i < files.length; i++) {
                if (stepView != null) {
                    stepView.progressUpdate(i + 1);
                }
                if (files[i].exists()) {
                    if (!canRename(files[i])) {
                        lockedFileNames.add(files[i].getPath());
                    }
                }
            }
        } else {
            if (targetFile.exists()) {
                if (!canRename(targetFile)) {
                    lockedFileNames.add(targetFile.getPath());
                }
            }
        }

        if (lockedFileNames.isEmpty()) {
            return null;
        } else {
            return lockedFileNames;
        }
    }

    /**
     * Attempts to obtain an exclusive file lock and then rename the file.
     */
    public static boolean canRename(File file) {
        // Missing, unreadable or read-only files count as not renamable.
        if (file.exists() && file.canRead() && file.canWrite()) {
            FileOutputStream out = null;
            FileLock lock = null;
            try {
                // This test will catch files that are locked such as program libraries when running.
                out = new FileOutputStream(file, true);
                // The stream above is opened in append mode so testing the lock never truncates
                // the file.
                lock = out.getChannel().tryLock(); // returns null if another program holds an overlapping lock
                // Throwing sends a null lock through the same catch that releases, closes and
                // returns false.
                if (lock == null) throw new IOException("File is locked by another program: " + file);
            } catch (Throwable t) {
                try {
                    lock.release();
                } catch (Throwable t2) {
                }
                try {
                    out.close();
                } catch (Throwable t2) {
                }
                return false;
            }
            // The lock and stream are released before the rename so this process's own handle is
            // not holding the file.
            try {
                lock.release();
            } catch (Throwable t) {
            }
            try {
                out.close();
            } catch (Throwable t) {
            }

            // A sibling name in the same folder, e.g. "app.jar" becomes "app.jar.rename_check", so
            // the rename stays within one directory.
            File newFile = new File(file.getParentFile(), file.getName() + ".rename_check");

            // Check with OS to see if the file is really renamable.
            boolean success = false;
            try {
                // A false return from renameTo becomes the method's result; the finally block runs
                // on every path, including the early return from the catch.
                success = file.renameTo(newFile);
            } catch (Throwable t) {
                if (Updater.TRACE) {
                    System.err.println("FileNode.canRename: Failed to rename file '" + file + "': " + t);
                    t.printStackTrace();
                }

                return false;
            } finally {
                //After RenameTo new file rename it back to old file name
                if (newFile.exists() && !file.exists()) {
                    try {
                        newFile.renameTo(file);
                    } catch (Throwable t) {
                    }
                }
            }

            return success;
        } else {
            return false;
        }
    }

    /**
     * Installs the file from the compressed temp file.
     */
    public void install(File targetDir, InstallStepView stepView) throws IOException, FileNotFoundException {
        // The progress range is the uncompressed size, which copyBinaryFile and copyAsciiFile
        // report against.
        if (stepView != null) {
            stepView.progressReady(fileDesc.getFileSize());
        }

        // dest already ends in a separator, so the extra '/' makes a double that the conversion
        // removes, e.g. on Windows "lib\" + '/' + "a.jar" becomes "lib\\a.jar" and then
        // "lib\a.jar".
        String targetPath = convertToPathChars(dest + '/' + getName());
        File targetFile;
        if (fileDesc.getDestRelativeTo()) {
            targetFile = new File(targetDir, targetPath);
        } else {
            targetFile = new File(targetPath);
        }

        // Any existing target is removed first; the result is ignored, so an absent file is not an
        // error.
        targetFile.delete();
        InstallEngine.mkdirs(targetFile.getParentFile());

        // tempFile must already be filled by retrieve or prepareTempFile; it is null until one of
        // them runs.
        if (isBinary()) {
            if (isZipExtract()) {
                File targetFolder;
                if (fileDesc.getDestRelativeTo()) {
                    targetFolder = new File(targetDir, convertToPathChars(dest));
                } else {
                    targetFolder = new File(convertToPathChars(dest));
                }

                File zipInfoFile = JarUtil.getZipInfoFile(targetFolder, getName());
                // Deletes what the previous extraction recorded before unpacking, so entries
                // dropped from the new archive do not linger; extractZipFile then rewrites the
                // same info file.
                uninstallZipFile(zipInfoFile);
                extractZipFile(tempFile, targetFolder, zipInfoFile);
                checkZipForJRE(targetFolder);
            } else {
                copyBinaryFile(tempFile, targetFile, stepView);
                InstallEngine.logAction("FILE:" + targetFile.getAbsolutePath());
            }
        } else {
            copyAsciiFile(tempFile, targetFile, stepView);
            // Only text files with a .sh name get permissions here; entries of extracted archives
            // get theirs in unzipFileEntry.
            if (targetFile.getName().endsWith(".sh") && !isWindows()) {
                try {
                    // rwxr-xr-x lets everyone read and run the script and only the owner write it;
                    // failures, such as a file system without POSIX attributes, are ignored.
                    Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
                    Files.setPosixFilePermissions(Paths.get(targetFile.getAbsolutePath()), permissions);
                } catch (Exception e) {
                    // ignore
                }
                InstallEngine.logAction("SHELL SCRIPT:" + targetFile.getAbsolutePath());
            } else {
                InstallEngine.logAction("FILE:" + targetFile.getAbsolutePath());
            }
        }
        // Reached only when every step above succeeded; an exception from copying or extracting
        // leaves it false.
        updated = true;
    }

    private static boolean isWindows() {
        // Compared after lowercasing, so any os.name starting with "Windows" matches.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    private void checkZipForJRE(File targetFolder) {
        // The engine decides and applies the permissions; this method only adds the trace message.
        if (InstallEngine.checkZipForJRE(targetFolder)) {
            if (InstallEngine.TRACE) System.err.println("Java Runtime ZIP file detected (" + getName() + "). Applying executable permission.");
        }
    }

    /**
     * Retrieves the file's data block from the PIB file.
     */
    public void retrieve(File tempDir, int[] blockparm, PibFile pibfile) throws IOException, FileNotFoundException {
        BufferedOutputStream out = null;
        // Each call creates a fresh temp file and points tempFile at it.
        tempFile = createTemp(tempDir);
        try {
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            // FileBlock.readBlock writes the block selected by blockparm into the temp file
            // through the buffered stream.
            FileBlock.readBlock(pibfile, blockparm, out, null);
        } finally {
            try {
                // Closing flushes the buffered stream so the data is on disk before install reads
                // it.
                out.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
    * Cleans any temp file that may be out there.
    */
    public void cleanup() {
        if (tempFile != null && tempFile.exists()) {
            // When delete fails, for instance while the file is still open, removal is deferred to
            // JVM exit.
            if (!tempFile.delete()) {
               tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Retrieves the specified file from the server.
     */
    public void retrieve(File tempDir, InstallConnection connection, InstallStepView stepView) throws IOException, FileNotFoundException {
        tempFile = createTemp(tempDir);
        // The connection writes the downloaded data into the temp file and reports progress to
        // stepView.
        connection.retrieveFile(fileDesc, tempFile, stepView);
    }

    /**
     * Creates a temporary file to hold the compressed data.
     */
    private File createTemp(File tempDirectory) throws IOException {
        // Names look like "apt" plus a random part plus ".Zi" in the given folder; deleteOnExit is
        // a fallback in case cleanup never runs.
        File f = File.createTempFile("apt", ".Zi", tempDirectory);
        f.deleteOnExit();
        return f;
    }

    /**
     * Creates a new temp file and returns it for external access.
     */
    public File prepareTempFile(File tempDirectory) throws IOException {
        // For callers that fill the file themselves; install later reads whatever they wrote.
        tempFile = createTemp(tempDirectory);
        return tempFile;
    }

    /**
     * Returns the file description.
     */
    public FileDescription getFileDescription() {
        return fileDesc;
    }

    /**
     * Returns the file ID.
     */
    public int getFileID() {
        return fileDesc.getFileID();
    }

    /**
     * Returns the compressed size.
     */
    public int getCompressedSize() {
        return fileDesc.getCompressedSize();
    }

    /**
     * Returns the file size.
     */
    public int getFileSize() {
        return fileDesc.getFileSize();
    }

    /**
     * Returns the file name.
     */
    public String getName() {
        return fileDesc.getName();
    }

    /**
     * Gets relative parent directory for unzip
     */
    public String getDestination() {
        // Normalized by the constructor: relative unless it came from a variable, ending in a
        // separator and using local separators.
        return dest;
    }

    /**
     * Converts string from "/" separator to OS-specific separator.
     */
    protected final String convertToPathChars(String s) {
        // On Unix both characters are '/', so only the doubled-separator collapse has any effect.
        return convertChars(s, '/', File.separatorChar);
    }

    /**
     * Converts string from OS-specific separator to "/" separator.
     */
    protected final String convertFromPathChars(String s) {
        return convertChars(s, File.separatorChar, '/');
    }

    private String convertChars(String s, char find, char replace) {
        String path = s.replace(find, replace);
        // Collapsing runs only when a doubled separator exists, so most paths return straight
        // after the replace.
        int index = path.indexOf("" + replace + replace);
        if (index == -1) {
            return path;
        }
        return fixSeperators(path, replace);
    }

    /**
     * Keeps the first character, then drops each separator that directly follows another, e.g.
     * "a//b///c" becomes "a/b/c" and a leading "//" becomes "/"; it is reached only with a doubled
     * separator, so the string has at least two characters.
     */
    private String fixSeperators(String path, char seperator) {
        char[] in = path.toCharArray();
        StringBuilder out = new StringBuilder();
        out.append(in[0]);
        for (int i = 1; i < in.length; i++) {
            if (!(in[i] == seperator && in[i - 1] == seperator)) {
                out.append(in[i]);
            }
        }
        return out.toString();
    }

    /**
     * Call to get the CRC of a file on the local machine.
     * Returns Long.MAX_VALUE if the operation fails.
     */
    private long getCRC(File file, long fileSize, InstallStepView stepView) {
        // Uses the shared static crc and fileBuffer, resetting the checksum before reading.
        int n, progress = 0;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            crc.reset();
            // Reads at most 65535 bytes per call, one less than the buffer size.
            while ((n = is.read(fileBuffer, 0, fileBuffer.length - 1)) >= 0) {
                crc.update(fileBuffer, 0, n);
                progress += n;

                // Progress is pushed only when it has grown by more than 1% of fileSize since the
                // last reported value, e.g. for 10,000,000 bytes, after more than 100,000 new
                // bytes.
                if (stepView != null && (double) (progress - stepView.getProgress()) / (double) fileSize > .01) {
                    stepView.progressUpdate(progress);
                }
            }
            return crc.getValue();
        } catch (IOException e) {
            // An IOException yields the sentinel Long.MAX_VALUE; the finally block still closes
            // the stream.
            long result = 0;
            try {
                result = Long.MAX_VALUE;
                is.close();
            } catch (Exception closeEx) {
            }
            return result;
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies the binary file from the source to the destination.
     */
    private void copyBinaryFile(File inputFile, File outputFile, InstallStepView stepView) throws IOException {
        // The temp file is a ZIP stream whose first entry holds the file's data; only that entry
        // is inflated.
        int n, progress = 0;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(inputFile));
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            ZipInputStream inflater = new ZipInputStream(in);
            // Positions the stream at the first entry; any later entries are never read.
            inflater.getNextEntry();
            while ((n = inflater.read(fileBuffer, 0, fileBuffer.length)) >= 0) {
                out.write(fileBuffer, 0, n);
                progress += n;
                // Progress counts uncompressed bytes, matching the file size given to
                // progressReady in install.
                if (stepView != null) stepView.progressUpdate(progress);
            }
            inflater.close();
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
            try {
                out.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Same single-entry ZIP layout as copyBinaryFile, but decoded as text with the platform
     * charset and written line by line, so line endings become the local system's.
     */
    private void copyAsciiFile(File inputFile, File outputFile, InstallStepView stepView) throws IOException {
        int progress = 0;
        FileInputStream fileIn = null;
        BufferedReader reader = null;
        FileWriter fileWriter = null;
        PrintWriter writer = null;
        try {
            fileIn = new FileInputStream(inputFile);
            ZipInputStream zipIn = new ZipInputStream(fileIn);
            zipIn.getNextEntry();
            reader = new BufferedReader(new InputStreamReader(zipIn));
            fileWriter = new FileWriter(outputFile);
            writer = new PrintWriter(fileWriter, false);

            String line;
            while ((line = reader.readLine()) != null) {
                writer.println(line);
                // Adds one per line for the line break and counts characters rather than bytes, so
                // progress against the file size is an estimate.
                progress += line.length() + 1;
                if (stepView != null) {
                    stepView.progressUpdate(progress);
                }
            }
        } finally {
            // Closing the reader also closes the ZIP stream beneath it, and closing the writer
            // flushes buffered text before fileWriter closes.
            try {
                reader.close();
            } catch (Throwable t) {}
            try {
                fileIn.close();
            } catch (Throwable t) {}
            try {
                writer.close();
            } catch (Throwable t) {}
            try {
                fileWriter.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Writes an info file listing every extracted path, which uninstallZipFile reads on the next
     * install and isZipUpToDate reads in analyze; the 16 KB buffer is reused for every entry.
     */
    private void extractZipFile(File archive, File targetFolder, File zipInfoFile) throws IOException {
        byte[] buffer = new byte[16384];
        InstallEngine.logAction("ZIPFILE:" + zipInfoFile.getAbsolutePath());

        // Creating the writer truncates the old info file, which uninstallZipFile has already read
        // by this point.
        PrintWriter zipInfoWriter = new PrintWriter(zipInfoFile);
        // The '#' header matches none of the "FILE:", "DIR:", "CRC:" or "SIZE:" prefixes, so both
        // readers skip it.
        zipInfoWriter.println("#ZIPFILE: " + fileDesc.getName());

        try (ZipFile zipFile = new ZipFile(archive)) {
            // Loop through the list of files and pull out the info.
            Enumeration<? extends ZipArchiveEntry> e = zipFile.getEntries();
            // commons-compress ZipFile reads entries from the archive's central directory, which
            // exposes Unix modes and symlink flags.
            while (e.hasMoreElements()) {
                unzipFileEntry(targetFolder, e.nextElement(), zipInfoWriter, zipFile, buffer);
            }
            // Recorded only once every entry is written, so that a failed extraction is not up to date.
            zipInfoWriter.println("CRC: " + fileDesc.getCrc32());
            zipInfoWriter.println("SIZE: " + fileDesc.getFileSize());
        } finally {
            zipInfoWriter.close();
        }
    }

    private void unzipFileEntry(File targetFolder, ZipArchiveEntry entry, PrintWriter zipInfoWriter, ZipFile zipFile, byte[] buffer) throws IOException {
        // Resolved under the target folder; the canonical check below rejects names such as "../x"
        // that land outside it.
        File file = new File(targetFolder, entry.getName());
        Path basePath = targetFolder.getCanonicalFile().toPath();
        if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
            // Recorded before the folder is created, so a later uninstall knows about it.
            zipInfoWriter.println("DIR:" + file.getAbsolutePath());
            file.mkdirs();
        } else if (file.exists() || file.createNewFile()) {
            // Recorded before the content is written, so a partly written file is still listed for
            // removal.
            zipInfoWriter.println("FILE:" + file.getAbsolutePath());
            InputStream input = zipFile.getInputStream(entry);

            // The entry's data is the link target; the placeholder file is deleted so the link can
            // take its name.
            if (isSymbolicLink(entry)) {
                file.delete();
                createSymbolicLink(zipFile, entry, file.getAbsolutePath());
                // The target is resolved against the link's parent folder, and a link leaving the
                // target folder is deleted before the error is thrown.
                Path linkTarget = file.getParentFile().getCanonicalFile().toPath()
                        .resolve(Files.readSymbolicLink(file.toPath())).normalize();
                if (!linkTarget.startsWith(basePath)) {
                    file.delete();
                    throw new IOException("Zip symbolic link points outside of the target folder: " + entry.getName());
                }
            } else if (entry.getName().endsWith(".txt")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                try (PrintWriter output = new PrintWriter(file)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.println(line);
                    }
                }
            } else {
                try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            input.close(); // the ZipFile closes the streams that an error leaves open
            // Runs for every file entry, after its content or link is in place.
            if (isExecutable(entry)) {
                setExecutable(file.getAbsolutePath());
            }
        }
    }

    private static boolean isSymbolicLink(ZipArchiveEntry entry) {
        return entry.isUnixSymlink();
    }

    /**
     * The entry's bytes, decoded with the platform charset, are the link target, used as stored
     * whether relative or absolute.
     */
    private static void createSymbolicLink(ZipFile zipFile, ZipArchiveEntry entry, String filePath) throws IOException {
        Path linkPath = Paths.get(filePath);

        try (InputStream is = zipFile.getInputStream(entry)) {
            String target = new String(readAllBytes(is));
            Files.createSymbolicLink(linkPath, Paths.get(target));
        }
    }

    /**
     * Reads 4 KB chunks until end of stream and returns them joined; an empty stream gives an
     * empty array, and the stream is left open.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int bytesRead;
        byte[] data = new byte[4096];

        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    private static boolean isExecutable(ZipArchiveEntry entry) {
        // 73 is octal 0111, the owner, group and other execute bits, so any one of them marks the
        // entry executable, as does a .sh name.
        return entry.getName().endsWith(".sh") || ((entry.getUnixMode() & 73) != 0);
    }

    /**
     * Windows has no execute bit, so only the read-only attribute is cleared; elsewhere owner
     * execute is added and the other bits kept.
     */
    private static void setExecutable(final String filePath) throws IOException {
        Path path = Paths.get(filePath);

        try {
            if (isWindows()) {
                Files.setAttribute(path, "dos:readonly", false, LinkOption.NOFOLLOW_LINKS);
            } else {
                Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                Files.setPosixFilePermissions(path, perms);
            }
        } catch (NoSuchFileException e) {
            // ignore
        }
    }

    /**
     * Deletes the paths listed by the previous extraction's info file; no info file means nothing
     * to remove, and a read error leaves only the lines read so far.
     */
    private void uninstallZipFile(File zipInfoFile) {
        if (!zipInfoFile.exists()) return;

        if (InstallEngine.TRACE) {
            System.err.println("Uninstalling ZIP file (" + getName() + ") using ZIP info file: " + zipInfoFile);
        }

        // The initial capacity assumes about 60 characters per line and only sizes the list.
        ArrayList<String> commands = new ArrayList<>((int) (zipInfoFile.length() / 60));
        String line;
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(zipInfoFile);
            reader = new BufferedReader(fileReader);
            while (null != (line = reader.readLine())) {
                // Only FILE: and DIR: lines are removal commands; header, CRC and SIZE lines are
                // skipped.
                if (line.startsWith("FILE:") || line.startsWith("DIR:")) {
                    commands.add(line);
                }
            }
        } catch (IOException ex) {
            if (InstallEngine.TRACE) {
                System.err.println("Failed to read ZIP Info file: " + zipInfoFile);
            }
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (Throwable t) {
            }
            if (fileReader != null) try {
                fileReader.close();
            } catch (Throwable t) {
            }
        }

        // Walks backwards, so entries recorded later, such as files inside a folder listed
        // earlier, go before that folder; a folder still not empty stays in place.
        for (int i = commands.size() - 1; i >= 0; --i) {
            line = commands.get(i);
            if (line.startsWith("FILE:")) {
                File delFile = new File(line.substring(5));
                if (delFile.exists()) {
                    if (InstallEngine.TRACE) {
                        System.err.println("Uninstalling file for zip (" + getName() + "): " + delFile);
                    }

                    // Deletion failures are only traced, never thrown, so install continues with
                    // the new extraction.
                    if (!delFile.delete() && InstallEngine.TRACE) {
                        System.err.println("Failed to delete file for zip (" + getName() + "): " + delFile);
                    }
                }
            } else if (line.startsWith("DIR:")) {
                File delDir = new File(line.substring(4));
                if (delDir.exists()) {
                    if (InstallEngine.TRACE) {
                        System.err.println("Uninstalling folder for zip (" + getName() + "):" + delDir);
                    }

                    if (!delDir.delete() && InstallEngine.TRACE) {
                        System.err.println("Failed to delete folder for zip (" + getName() + "): " + delDir);
                    }
                }
            }
        }
    }

    /**
     * Returns the file name.
     */
    @Override
    public String toString() {
        return fileDesc.getName();
    }

    /**
     * Returns true if the file is up-to-date.
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * Returns true if the file type is ascii.
     */
    public boolean isAscii() {
        return !fileDesc.getBinary();
    }

    /**
     * Returns true if the file type is binary.
     */
    public boolean isBinary() {
        return fileDesc.getBinary();
    }

    /**
     * Returns true if the file supports zip extract processing
     */
    public boolean isZipExtract() {
        return fileDesc.getZipExtract();
    }
}
