/*
 * Runs the default-package Installer in child JVMs on a temporary home. It checks the --patch job,
 * which applies files from patch/SNAP entries of a jar on the class path, and the --def job, which
 * reads an unattended install definition. The patch test builds that jar itself from the compiled
 * installer classes plus the patch entries, and puts it ahead of the test class path.
 */
package com.lanlaza.install.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ChildJvm;

/** The --patch and --def jobs, run as Installer in a child JVM. */
class CommandLineJobsTest {
    @TempDir
    Path home;

    @Test
    void patchReplacesOnlyFilesWithAListedCrc() throws Exception {
        Path inst = Files.createDirectories(home.resolve("inst/lib"));
        Files.writeString(inst.resolve("a.txt"), "old a\n");
        Files.writeString(inst.resolve("b.txt"), "old b\n");
        // The CRC32 of a.txt's old content goes into a.txt's .crc entry, while b.txt's entry lists
        // 12345, which does not match. So only a.txt should be replaced.
        CRC32 crc = new CRC32();
        crc.update("old a\n".getBytes());
        // an installer jar: the installer's classes plus patch/SNAP/<path> and <path>.crc entries
        Path classes = Path.of(Class.forName("Installer").getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = home.resolve("installer.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> walk = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
            }
            // crc32=0x%08x writes eight lowercase hex digits followed by the platform line end.
            String[][] entries = {{"lib/a.txt", "new a\n"}, {"lib/a.txt.crc", String.format("crc32=0x%08x%n", crc.getValue())},
                    {"lib/b.txt", "new b\n"}, {"lib/b.txt.crc", "12345\n"}};
            for (String[] e : entries) {
                out.putNextEntry(new JarEntry("patch/SNAP/" + e[0]));
                out.write(e[1].getBytes());
            }
        }
        // The built jar comes first on the class path, so its classes and patch entries are found
        // before the test's own.
        List<String> cp = List.of("-cp", jar + File.pathSeparator + System.getProperty("java.class.path"));
        ChildJvm run = ChildJvm.run(home, cp, "Installer", "--patch", home.resolve("inst").toString());
        assertEquals(0, run.exitCode, run.stderr);
        assertTrue(run.stdout.contains("SNAP was patched successfully: " + home.resolve("inst")), run.stdout);
        assertEquals("new a\n", Files.readString(inst.resolve("a.txt")));
        assertEquals("old b\n", Files.readString(inst.resolve("b.txt")));
        // The second run must leave a.txt untouched because its CRC is now that of the new
        // content, not the listed one. The 1100 ms sleep makes any rewrite show a later
        // modification time, even where timestamps have one-second resolution.
        FileTime patched = Files.getLastModifiedTime(inst.resolve("a.txt"));
        Thread.sleep(1100);
        run = ChildJvm.run(home, cp, "Installer", "--patch", home.resolve("inst").toString());
        assertEquals(0, run.exitCode, run.stderr);
        assertEquals(patched, Files.getLastModifiedTime(inst.resolve("a.txt")));
        assertEquals("old b\n", Files.readString(inst.resolve("b.txt")));
    }

    @Test
    void unattendedInstallStopsAtTheLicenceCheck() throws Exception {
        // DISABLE_GUI=true runs the install without windows; with no key file present, the licence
        // check fails before anything is installed.
        Path def = Files.writeString(home.resolve("snap.def"), "DISABLE_GUI=true\nINSTALL_DIR=" + home.resolve("inst") + "\n");
        ChildJvm run = ChildJvm.run(home, List.of(), "Installer", "--def", def.toString());
        assertEquals(1, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stderr.contains("Online license validation failed. Reason: Unable to read or locate license key file"),
                run.stderr);
        // The refused licence leaves behind neither an install folder nor a key file under .snap
        // in the home.
        assertFalse(Files.exists(home.resolve("inst")));
        assertFalse(Files.exists(home.resolve(".snap/key.txt")));
    }
}
