/*
 * Builds an application package and a feature-set package with PackageBuilder, places files that
 * are not packages next to them, and checks the versions XML that
 * ServletLicenseManager.writeVersionsFile writes from that folder. A helper swaps System.err
 * around the call so that the per-file error lines can be checked after it returns.
 */
package com.belrorix.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PackageBuilder;

/**
 * ServletLicenseManager.writeVersionsFile over a folder of packages made by the package-builder
 * stand-in.
 */
class ServletLicenseManagerVersionsTest {
    @TempDir
    File dir;

    @Test
    void listsTheApplicationAndFeatureSetPackagesPastUnreadableOnes() throws Exception {
        File packages = new File(dir, "packages");
        File files = new File(dir, "files");
        // One small file under lib gives both packages some content to hold.
        Files.createDirectories(files.toPath().resolve("lib"));
        Files.writeString(files.toPath().resolve("lib/readme.txt"), "hello\n");

        Properties app = new Properties();
        app.setProperty("type", "application");
        app.setProperty("name", "DEMO");
        app.setProperty("version", "2.0.1");
        File built = PackageBuilder.build(app, files, packages);
        // The application package is renamed with an .appfile suffix; the feature-set package
        // keeps the name the builder gave it.
        assertTrue(built.renameTo(new File(packages, built.getName() + ".appfile")));

        Properties plugin = new Properties();
        plugin.setProperty("type", "featureset");
        plugin.setProperty("name", "DEMOPLUG");
        plugin.setProperty("version", "1.4");
        plugin.setProperty("appName", "DEMO");
        PackageBuilder.build(plugin, files, packages);

        // Files that read as no package at all, next to the good ones of their group: whatever
        // order the folder lists them in, each is reported and none stops the listing.
        List<File> broken = List.of(new File(packages, "a.appfile"), new File(packages, "z.appfile"),
                new File(packages, "a.fts"), new File(packages, "z.fts"));
        for (File file : broken) {
            Files.writeString(file.toPath(), "not a package");
        }

        File out = new File(dir, "versions.xml");
        // Files that read as no package are reported on System.err rather than thrown, so the call
        // must complete and its output is captured.
        String errors = stderrOf(() -> ServletLicenseManager.writeVersionsFile(packages, out));

        // Expects an ISO-8859-1 XML declaration, then one ap element for the application and one
        // fs element for the feature set, each with its name as id and its version as ver, and the
        // platform line separator after the closing tag.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><versions>\n"
                + "<ap id=\"DEMO\" ver=\"2.0.1\">https://customerportal.example/</ap>\n"
                + "<fs id=\"DEMOPLUG\" ver=\"1.4\">https://customerportal.example/</fs>\n"
                + "</versions>" + System.lineSeparator(), Files.readString(out.toPath(), StandardCharsets.ISO_8859_1));
        for (File file : broken) {
            assertTrue(errors.contains("File " + file.getAbsolutePath() + " failed to be processed as a PibBlock."), errors);
        }
    }

    @Test
    void aMissingFolderIsAnIOException() {
        File missing = new File(dir, "missing");
        File out = new File(dir, "versions.xml");
        // A folder that does not exist fails the listing with an IOException naming its absolute
        // path, before any output file is created.
        IOException e = assertThrows(IOException.class, () -> ServletLicenseManager.writeVersionsFile(missing, out));
        assertEquals("Unable to list the directory " + missing.getAbsolutePath(), e.getMessage());
        assertFalse(out.exists());
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Restores the saved System.err in finally even when the action throws; the captured text is
     * returned only when the action completes.
     */
    private static String stderrOf(Action action) throws Exception {
        PrintStream saved = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(saved);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
