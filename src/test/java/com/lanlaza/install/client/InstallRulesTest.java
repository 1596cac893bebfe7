/*
 * Exercises the installer's rules without any windows. It covers version numbers and how feature
 * entries rank, the plugins pulled in when one is installed or removed, and a data source switched
 * from the application package to a plugin package. It also covers writing, reading and removing
 * install log sections, the size and CRC check that decides what to reinstall, zip extraction,
 * renaming a locked file, draining a custom action's output and version-based cleanup. Each test
 * builds its packages with PackageBuilder in a fresh temp folder. The helpers create plugin
 * packages, a PluginManagerUtil over the pkg and inst folders, hand-written log sections and bare
 * feature entries.
 */
package com.lanlaza.install.client;

import static com.lanlaza.install.client.AbstractInstallEntry.calcVerno;
import static com.lanlaza.install.client.LocalInstallJobsTest.props;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanlaza.install.client.AbstractInstallEntry.Action;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.CleanupFiles;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.install.pib.FileGroup;
import com.lanlaza.util.JarUtil;

import standin.PackageBuilder;

/** The rules the install jobs rest on, through the installer's own classes (no windows). */
class InstallRulesTest {
    /**
     * JUnit gives each test a new folder. pkg and inst are only resolved under it, and a test
     * creates them when it needs them.
     */
    @TempDir
    Path dir;
    Path pkg;
    Path inst;
    /**
     * JUnit makes a new test instance per test, so this Application and the name and version that
     * updater sets start fresh each time.
     */
    Application app = new Application();

    @BeforeEach
    void updater() {
        // The Updater instance exists only to set the Java executable from the running JVM's
        // java.home. LOCALDIST is a static field, so it stays set across tests.
        new Updater().setJavaExecutable(new File(System.getProperty("java.home"), "bin/java"));
        Updater.LOCALDIST = true;
        pkg = dir.resolve("pkg");
        inst = dir.resolve("inst");
        // SNAP matches the appName of every plugin package built here and the .inst_SNAP log name
        // the tests read and write.
        app.name = "SNAP";
        app.version = "2.0";
    }

    @Test
    void versionOrderingAndBetterVersion() {
        // Components compare as numbers, not as text: 1.10 ranks above 1.9. A trailing letter also
        // counts, so 1.2.3b ranks above 1.2.3a.
        assertTrue(calcVerno("1.10") > calcVerno("1.9"));
        assertTrue(calcVerno("2.0.1") > calcVerno("2.0.0"));
        assertTrue(calcVerno("1.2.3b") > calcVerno("1.2.3a"));
        // The three-int overload must yield the same number as parsing the dotted string.
        assertEquals(calcVerno("3.1.4"), calcVerno(3, 1, 4));
        // Both null and a non-numeric component such as "x" give -1.
        assertEquals(-1, calcVerno(null));
        assertEquals(-1, calcVerno("1.x"));
        // Entries with the same name and no group (a10, a11) rank by version. Entries sharing
        // group G (g2, g1) rank by priority, though their names differ.
        FeatureInstallEntry a10 = entry("A", "1.0", "", 0), a11 = entry("A", "1.1", "", 0);
        FeatureInstallEntry g2 = entry("B", "1.0", "G", 2), g1 = entry("C", "1.0", "G", 1);
        assertTrue(a11.isBetterVersion(a10));
        assertFalse(a10.isBetterVersion(a11));
        assertTrue(g2.isBetterVersion(g1));
        // The one-argument form says g2 beats g1 through their shared group. The two-argument form
        // with false does not.
        assertFalse(g2.isBetterVersion(g1, false));
        // An ungrouped A is never better than an entry of group G, even with a higher version.
        assertFalse(a11.isBetterVersion(g1));
        List<FeatureInstallEntry> sorted = new ArrayList<>(List.of(a10, g1, a11, g2));
        // The expected order is the ungrouped A entries newest first, then group G entries highest
        // priority first: a11, a10, g2, g1.
        Collections.sort(sorted);
        assertEquals(List.of(a11, a10, g2, g1), sorted);
    }

    @Test
    void pluginsInstallInDependencyOrderAndRemovalTakesDependents() throws Exception {
        // PLUGA needs PLUGZ, and PLUGB is unrelated, so PLUGB must not be dragged in.
        plugin("PLUGA", "dependencies=PLUGIN:PLUGZ");
        plugin("PLUGZ", "priority=0");
        plugin("PLUGB", "priority=0");
        PluginManagerUtil m = manager();
        FeatureInstallEntry a = find(m.getfListInstall(), "PLUGA");
        // Every action is cleared first, so the Install set holds only PLUGA and what
        // getPrerequisites adds for it.
        m.getfListInstall().forEach(e -> e.setAction(Action.None));
        a.setAction(Action.Install);
        m.ensureFeaturesInstalled(m.getPrerequisites(a));
        // The prerequisite's file comes before the plugin that needs it, and PLUGB is absent.
        assertEquals(List.of("PLUGZ_1.0.fts", "PLUGA_1.0.fts"),
                m.getFeatureSetFiles(Action.Install).stream().map(File::getName).collect(Collectors.toList()));

        Files.createDirectories(inst);
        // Writing these sections marks all three plugins as installed, so a new manager lists them
        // for removal.
        Files.writeString(inst.resolve(".inst_SNAP"), section("PLUGZ", "") + section("PLUGA", "PLUGIN:PLUGZ")
                + section("PLUGB", ""));
        m = manager();
        FeatureInstallEntry z = find(m.getfListRemove(), "PLUGZ");
        z.setAction(Action.Remove);
        // Removing PLUGZ also removes PLUGA, which depends on it, but not PLUGB. A set is compared
        // because order is not checked here.
        m.ensureFeaturesRemoved(m.getDependencies(z));
        assertEquals(Set.of("PLUGZ", "PLUGA"), Set.copyOf(m.getFeatureSetNames(Action.Remove)));
    }

    @Test
    void pluginsThatNeedEachOtherAreTickedInstalledAndRemovedTogether() throws Exception {
        // A dependency cycle: ticking either plugin must not loop and must tick the other.
        plugin("PLUGC", "dependencies=PLUGIN:PLUGD");
        plugin("PLUGD", "dependencies=PLUGIN:PLUGC");
        PluginManagerUtil m = manager();
        FeatureInstallEntry c = find(m.getfListInstall(), "PLUGC");
        m.getfListInstall().forEach(e -> e.setAction(Action.None));
        c.setAction(Action.Install);
        m.ensureFeaturesInstalled(m.getPrerequisites(c));
        // Expected order for the cycle is the ticked plugin first, then its partner.
        assertEquals(List.of("PLUGC_1.0.fts", "PLUGD_1.0.fts"),
                m.getFeatureSetFiles(Action.Install).stream().map(File::getName).collect(Collectors.toList()));

        Files.createDirectories(inst);
        Files.writeString(inst.resolve(".inst_SNAP"), section("PLUGC", "PLUGIN:PLUGD") + section("PLUGD", "PLUGIN:PLUGC"));
        m = manager();
        FeatureInstallEntry d = find(m.getfListRemove(), "PLUGD");
        d.setAction(Action.Remove);
        m.ensureFeaturesRemoved(m.getDependencies(d));
        // Removing D from the cycle takes C with it.
        assertEquals(Set.of("PLUGC", "PLUGD"), Set.copyOf(m.getFeatureSetNames(Action.Remove)));
    }

    @Test
    void aSourceSwitchedToAFeatureSetReadsItsFilesFromIt() throws Exception {
        plugin("PLUGZ", "priority=0");
        Path files = Files.createDirectories(dir.resolve("files"));
        Files.writeString(files.resolve("a.txt"), "app\n");
        File appFile = PackageBuilder.build(props("type=application", "name=SNAP", "version=2.0"), files.toFile(), pkg.toFile());
        LocalConnection source = new LocalConnection(false, false, appFile, true);
        source.setApplicationName("SNAP");
        File out = dir.resolve("out.txt").toFile();
        // Reads the first file of the first group of the first feature. With the application
        // source this is a.txt.
        source.retrieveFile(source.getApplication().getFeatures()[0].getFiles()[0].getFileList()[0], out, null, true);
        assertEquals("app\n", Files.readString(out.toPath()));
        // After switching file and name, the same retrieveFile call reads from the PLUGZ package,
        // whose only file is PLUGZ.txt.
        source.setFeatureSetFile(pkg.resolve("PLUGZ_1.0.fts").toFile());
        source.setFeatureSetName("PLUGZ");
        source.retrieveFile(source.getFeatureSet().getFeatures()[0].getFiles()[0].getFileList()[0], out, null, true);
        assertEquals("PLUGZ\n", Files.readString(out.toPath()));
    }

    @Test
    void installLogIsWrittenReadAndRemovedBySection() throws Exception {
        Path files = Files.createDirectories(dir.resolve("files/lib"));
        Files.writeString(files.resolve("p.txt"), "p\n");
        Files.writeString(files.resolve("go.sh"), "#!/bin/sh\n");
        File fts = PackageBuilder.build(props("type=featureset", "name=PLUGP", "version=1.2", "appName=SNAP",
                "priority=3", "dependencies=PLUGIN:PLUGZ,PLUGY;PLUGIN:PLUGX"), files.getParent().toFile(), pkg.toFile());
        // The engine must run analyze, prepare, then install. setIsApplication(false) with a
        // feature-set source installs PLUGP as a plugin into inst.
        InstallEngine engine = new InstallEngine();
        engine.setApplication(app);
        engine.setIsApplication(false);
        engine.setFeatureSet(PluginManagerUtil.getFeatureSet(fts));
        LocalConnection source = new LocalConnection(false, false, fts, false);
        source.setFeatureSetName("PLUGP");
        engine.setFeatSetDataSource(source);
        engine.setTargetDirectory(inst.toFile());
        engine.analyzeInstallation();
        engine.prepareInstallation();
        engine.install(null);
        String log = Files.readString(inst.resolve(".inst_SNAP"));
        // A .sh file is logged with the SHELL SCRIPT prefix and its absolute path.
        assertTrue(log.contains("SHELL SCRIPT:" + inst.resolve("lib/go.sh")), log);

        // Reading the log back gives one section whose version, priority and dependency names
        // match the package properties.
        FeatureSet[] read = Updater.parseInstallLog(inst.toFile(), app);
        assertEquals(1, read.length);
        assertEquals("1.2", read[0].getVersion());
        assertEquals(3, read[0].getPriority());
        assertArrayEquals(new String[] {"PLUGZ", "PLUGY", "PLUGX"}, read[0].getDependencies().getDepValue());

        // Removal takes only the application and plugin names. Afterwards lib, which held p.txt
        // and go.sh, is gone, and so is the PLUGP section.
        InstallEngine.removeFeatureSet("SNAP", "PLUGP");
        assertFalse(Files.exists(inst.resolve("lib")), "files, script and folder of the section are removed");
        assertFalse(Files.readString(inst.resolve(".inst_SNAP")).contains("PLUGP"));
    }

    @Test
    void analyzeInstallationQueuesAFeatureUnlessSizeAndCrcMatch() throws Exception {
        Path files = Files.createDirectories(dir.resolve("files"));
        Files.writeString(files.resolve("a.txt"), "hello\n");
        File appFile = PackageBuilder.build(props("type=application", "name=SNAP", "version=1.0"), files.toFile(), pkg.toFile());
        Files.createDirectories(inst);
        // There are four cases: no file, the same size with one byte changed, a different size,
        // and identical. "hellp\n" has the 6 bytes of "hello\n", so only the CRC can catch it,
        // while "hello!\n" has 7 bytes. Only the identical file is left out of the queue.
        String[] contents = {null, "hellp\n", "hello!\n", "hello\n"};
        int[] queued = {1, 1, 1, 0};
        // Cases run in turn on the same inst. The null case runs first, with no a.txt yet, and
        // later cases overwrite it.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                Files.writeString(inst.resolve("a.txt"), contents[i]);
            }
            InstallEngine engine = new InstallEngine();
            LocalConnection source = new LocalConnection(false, false, appFile, true);
            source.setApplicationName("SNAP");
            engine.setDataSource(source);
            engine.setTargetDirectory(inst.toFile());
            engine.analyzeInstallation();
            assertEquals(queued[i], engine.getFeatureList().length, String.valueOf(contents[i]));
        }
    }

    @Test
    void zipExtractionIsUpToDateWhereItWasWrittenAndIsRemovedFromTheLog() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The archive holds a directory entry, a file inside it and a top-level file.
            zip.putNextEntry(new ZipEntry("sub/"));
            zip.putNextEntry(new ZipEntry("sub/in.txt"));
            zip.write("in\n".getBytes());
            zip.putNextEntry(new ZipEntry("top.dat"));
            zip.write(new byte[] {1, 2});
        }
        // Size and CRC are of the whole archive, which is how the description is checked before
        // extraction.
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        FileDescription fd = new FileDescription();
        fd.name = "data.zip";
        fd.binary = true;
        fd.zipExtract = true;
        fd.destLocation = "<data>"; // not relative to the install folder
        fd.destRelativeTo = false;
        fd.fileSize = bytes.size();
        fd.crc32 = (int) crc.getValue();
        Path data = Files.createDirectories(dir.resolve("data"));
        InstallEngine engine = new InstallEngine();
        // destLocation "<data>" resolves through this variable, so entries land in data and not in
        // inst.
        engine.setVariable("data", data.toString());
        engine.setTargetDirectory(Files.createDirectories(inst).toFile());
        FileNode node = new FileNode(fd, new FileGroup(), engine);
        // Nothing has been extracted yet, so the node is not up to date.
        assertFalse(node.analyze(inst.toFile(), null));
        // install extracts whatever sits in the temp file that prepareTempFile returns, so the
        // archive bytes are written there first.
        Files.write(node.prepareTempFile(dir.toFile()).toPath(), bytes.toByteArray());
        node.install(inst.toFile(), null);
        assertEquals("in\n", Files.readString(data.resolve("sub/in.txt")));
        // A new node finds the extraction where destLocation points and reports it as up to date.
        assertTrue(new FileNode(fd, new FileGroup(), engine).analyze(inst.toFile(), null));

        // The zip info file records what was extracted into data. A ZIPFILE log line pointing at
        // it lets removeApplication delete the entries and the record, leaving data empty.
        File zipInfo = JarUtil.getZipInfoFile(data.toFile(), "data.zip");
        Files.writeString(inst.resolve(".inst_SNAP"), "#INSTALL: SNAP\n#VERSION: 1.0\nZIPFILE:" + zipInfo + "\n");
        InstallEngine.removeApplication("SNAP", "1.0");
        try (var left = Files.list(data)) {
            assertEquals(List.of(), left.collect(Collectors.toList()));
        }
    }

    @Test
    void aFailedZipExtractionIsNotUpToDate() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("top.dat"));
            zip.write(new byte[] {1, 2});
        }
        FileDescription fd = new FileDescription();
        fd.name = "data.zip";
        fd.binary = true;
        fd.zipExtract = true;
        fd.fileSize = bytes.size();
        // A folder named top.dat blocks writing the file top.dat, so extraction must throw.
        Files.createDirectories(inst.resolve("top.dat")); // a folder stands where the zip has a file
        FileNode node = new FileNode(fd);
        Files.write(node.prepareTempFile(dir.toFile()).toPath(), bytes.toByteArray());
        assertThrows(IOException.class, () -> node.install(inst.toFile(), null));
        // After the failed extraction, a new node must still want to install the zip.
        assertFalse(new FileNode(fd).analyze(inst.toFile(), null));
    }

    @Test
    void aFileLockedByAnotherProgramCannotBeRenamed() throws Exception {
        Path file = Files.writeString(dir.resolve("held.dat"), "x");
        // The holder is launched from source by the child JVM. It opens the file, takes an OS
        // lock, prints "held" and waits on stdin.
        Path holder = Files.writeString(dir.resolve("Hold.java"), "class Hold { public static void main(String[] a) throws Exception {"
                + " try (var c = java.nio.channels.FileChannel.open(java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.WRITE);"
                + " var lock = c.lock()) { System.out.println(\"held\"); System.in.read(); } } }");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", holder.toString(), file.toString()).start();
        try {
            // Waiting for "held" makes sure the lock is taken before canRename is checked.
            assertEquals("held", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
            assertFalse(FileNode.canRename(file.toFile()));
        } finally {
            // Destroying the child releases the lock. waitFor below makes sure the process has
            // ended before the second check.
            p.destroy();
        }
        p.waitFor();
        assertTrue(FileNode.canRename(file.toFile()));
    }

    @Test
    void aCustomActionWithMoreOutputThanAPipeHoldsRunsToItsEnd() throws Exception {
        Path files = Files.createDirectories(dir.resolve("loud"));
        Files.writeString(files.resolve("a.txt"), "a\n");
        // Loud writes 100000 characters to each of stdout and stderr. Unless the installer drains
        // both streams, the child blocks and the install never ends.
        Path src = Files.writeString(dir.resolve("Loud.java"), "public class Loud { public static void main(String[] a) {"
                + " System.out.print(\"o\".repeat(100000)); System.err.print(\"e\".repeat(100000)); } }");
        // The class is compiled into dir and then packed alone as a runnable jar inside the
        // plugin's files.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Loud");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(files.resolve("loud.jar")), m)) {
            jar.putNextEntry(new JarEntry("Loud.class"));
            jar.write(Files.readAllBytes(dir.resolve("Loud.class")));
        }
        // action.1.jar makes loud.jar a custom action that install runs.
        File fts = PackageBuilder.build(props("type=featureset", "name=LOUD", "version=1.0", "appName=SNAP",
                "action.1.jar=loud.jar"), files.toFile(), pkg.toFile());
        InstallEngine engine = new InstallEngine();
        engine.setApplication(app);
        engine.setIsApplication(false);
        engine.setFeatureSet(PluginManagerUtil.getFeatureSet(fts));
        LocalConnection source = new LocalConnection(false, false, fts, false);
        source.setFeatureSetName("LOUD");
        engine.setFeatSetDataSource(source);
        engine.setTargetDirectory(inst.toFile());
        engine.analyzeInstallation();
        engine.prepareInstallation();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream copiedOut = new ByteArrayOutputStream(), copiedErr = new ByteArrayOutputStream();
        // Both streams are captured, because the installer passes the child's output on to
        // System.out and System.err. They are restored in finally even on timeout.
        System.setOut(new PrintStream(copiedOut, true));
        System.setErr(new PrintStream(copiedErr, true));
        try {
            // The preemptive timeout turns a blocked child into a failure after 30 seconds instead
            // of a hang.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> engine.install(null));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(copiedOut.toString().contains("o".repeat(100000)) && copiedErr.toString().contains("e".repeat(100000)));
    }

    @Test
    void cleanupReadsAMultiDigitMajorVersion() throws Exception {
        Path lib = Files.createDirectories(inst.resolve("lib"));
        List<CleanupFiles> cleanup = new ArrayList<>();
        // Against a limit of 10, 9.5.0 (major 9) goes and 12.0.0 (major 12) stays. Reading only
        // the first digit would give 1 and wrongly remove 12.0.0.
        for (String version : List.of("9.5.0", "12.0.0")) {
            Manifest m = new Manifest();
            m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // The version is taken from this manifest attribute, not from the file name.
            m.getMainAttributes().putValue("APTLIB-Version", version);
            new JarOutputStream(Files.newOutputStream(lib.resolve(version + ".jar")), m).close();
            CleanupFiles c = new CleanupFiles();
            c.file = "lib/" + version + ".jar";
            c.majorVersion = 10; // older jars are removed
            cleanup.add(c);
        }
        app.cleanupFiles = cleanup.toArray(new CleanupFiles[0]);
        InstallEngine engine = new InstallEngine();
        engine.setApplication(app);
        engine.setTargetDirectory(inst.toFile());
        engine.cleanupFiles();
        assertFalse(Files.exists(lib.resolve("9.5.0.jar")));
        assertTrue(Files.exists(lib.resolve("12.0.0.jar")));
    }

    private PluginManagerUtil manager() {
        // A new manager each call reflects the current log in inst and the packages in pkg.
        // initSearch must succeed before its install and remove lists are used.
        PluginManagerUtil m = new PluginManagerUtil("", app, inst.toFile(), pkg.toFile(), "", "", false, true, true);
        assertTrue(m.initSearch(null));
        return m;
    }

    private void plugin(String name, String extra) throws Exception {
        // Each plugin package holds one file, <name>.txt, whose text is its name. extra adds one
        // more property such as dependencies or priority.
        Path files = Files.createDirectories(dir.resolve(name));
        Files.writeString(files.resolve(name + ".txt"), name);
        PackageBuilder.build(props("type=featureset", "name=" + name, "version=1.0", "appName=SNAP", extra),
                files.toFile(), pkg.toFile());
    }

    /** A plugin section as InstallEngine writes it for a plugin without a group. */
    private static String section(String name, String deps) {
        // deps follows "#DEPENDENCIES:" with no space and is empty for none. The version is always
        // 1.0 and the priority 0, matching plugin().
        return "#INSTALL_FEATURE_SET: " + name + "\n#VERSION: 1.0\n#MIN_APP_VERSION: \n#MAX_APP_VERSION: \n"
                + "#FEATURE_SET_PRIORITY: 0\n#DEPENDENCIES:" + deps + "\n#DATE: 20260101_000000\n";
    }

    private static FeatureInstallEntry find(List<FeatureInstallEntry> list, String name) {
        // orElseThrow fails the test if no entry has that name.
        return list.stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    private static FeatureInstallEntry entry(String name, String version, String group, int priority) {
        FeatureSet fs = new FeatureSet();
        fs.name = name;
        fs.version = version;
        fs.group = group;
        fs.priority = priority;
        // Only name, version, group and priority are set, which are the fields the ranking above
        // reads.
        return new FeatureInstallEntry(fs);
    }
}
