package com.lanlaza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Helpers for the jar and zip files the installer writes.
 */
public final class JarUtil {
    private JarUtil() {
    }

    /**
     * Returns the hidden file that lists what was extracted from the zip file
     * {@code zipFileName} into {@code folder}: {@code <folder>/.<zipFileName>.zipinfo}.
     */
    public static File getZipInfoFile(File folder, String zipFileName) {
        return new File(folder, "." + zipFileName + ".zipinfo");
    }

    /**
     * Writes {@code <dir>/MANIFEST.MF} with the attributes Manifest-Version, Main-Class and
     * Created-By.
     *
     * @param number not written; the only caller passes -1
     * @return the manifest file
     */
    public static File createManifestFile(File dir, String manifestVersion, String mainClass,
                                          String createdBy, int number) throws IOException {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, manifestVersion);
        main.put(Attributes.Name.MAIN_CLASS, mainClass);
        main.put(new Attributes.Name("Created-By"), createdBy);

        File file = new File(dir, "MANIFEST.MF");
        try (OutputStream out = new FileOutputStream(file)) {
            manifest.write(out);
        }
        return file;
    }

    /**
     * Writes a jar with the manifest read from {@code manifestFile}; entry i holds the bytes of
     * {@code files[i]} under the name {@code entryNames[i]}.
     */
    public static void createJar(File jarFile, File[] files, String[] entryNames, File manifestFile)
            throws IOException {
        Manifest manifest;
        try (InputStream in = new FileInputStream(manifestFile)) {
            manifest = new Manifest(in);
        }

        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            for (int i = 0; i < files.length; i++) {
                jar.putNextEntry(new JarEntry(entryNames[i]));
                try (InputStream in = new FileInputStream(files[i])) {
                    in.transferTo(jar);
                }
                jar.closeEntry();
            }
        }
    }
}
