/*
 * Builds one application package, three plugin packages and compiled probe programs once, then
 * runs the GUI installer in a child JVM, passing options as system properties. The ordered tests
 * share one target folder and one home. Test 1 installs, test 2 checks the files the probes left,
 * test 3 reruns with a newer package and removes a plugin, and test 4 runs the uninstall jar
 * against what is left. The unordered test uses its own folder. props and read are also used by
 * InstallRulesTest.
 */
package com.lanlaza.install.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.PackageBuilder;
import testsupport.ChildJvm;

/**
 * The GUI local install, its plugins, actions, second run and uninstall, driven through the real
 * windows by testsupport.LocalInstallDriver in a child JVM. The tests run in order on one install.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalInstallJobsTest {
    Path dir;
    Path home;
    Path pkg;
    Path files;
    Path tgt;
    /**
     * Filled with i cast to byte, so values run 0..127, then -128..-1, then 0..43 again. The
     * installed app.jar is compared byte for byte.
     */
    final byte[] jarBytes = new byte[300];

    @BeforeAll
    void packages(@TempDir Path temp) throws Exception {
        // Skips the whole class when there is no display, before any package is built.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (DISPLAY)");
        dir = temp;
        home = Files.createDirectories(dir.resolve("home"));
        pkg = dir.resolve("pkg");
        tgt = dir.resolve("target");
        // Creates files/lib, then steps back so files is the package root and lib already exists
        // for app.jar.
        files = Files.createDirectories(dir.resolve("files/lib"));
        files = files.getParent();
        for (int i = 0; i < jarBytes.length; i++) {
            jarBytes[i] = (byte) i;
        }
        Files.write(files.resolve("lib/app.jar"), jarBytes);
        Files.writeString(files.resolve("README.txt"), "version 2.0\n");
        Files.createDirectories(files.resolve("bin"));
        Files.writeString(files.resolve("bin/run.sh"), "#!/bin/sh\necho run\n");
        Files.createDirectories(files.resolve("icons"));
        Files.write(files.resolve("icons/app.png"), new byte[] {1, 2, 3});
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(files.resolve("data.zip")))) {
            zip.putNextEntry(new ZipEntry("sub/"));
            zip.putNextEntry(new ZipEntry("sub/inner.txt"));
            zip.write("zipped\n".getBytes());
            zip.putNextEntry(new ZipEntry("top.dat"));
            zip.write(new byte[] {9, 8, 7});
        }
        // ProbePre stays a class file in files. ProbePost and ProbeAct are packed as jars, and
        // their class files are moved out of files.
        probe("ProbePre", null);
        probe("ProbePost", "post.jar");
        probe("ProbeAct", "act.jar");
        // The application is 2.0. PLUGA depends on PLUGZ, and PLUGZ and PLUGB have empty
        // dependencies.
        application("2.0");
        plugin("PLUGZ", "");
        plugin("PLUGA", "PLUGIN:PLUGZ");
        plugin("PLUGB", "");
    }

    @Test
    @Order(1)
    void localInstallWithPluginsInDependencyOrder() throws Exception {
        // Only PLUGA is ticked. PLUGZ must follow as its prerequisite, and PLUGB is offered but
        // not installed.
        String seen = drive(pkg, "drv.install=PLUGA");
        assertTrue(seen.contains("WINDOW: License Key Required"), seen);
        assertTrue(seen.contains("WINDOW: Select Features"), seen);
        assertTrue(seen.contains("PLUGIN: install PLUGA 1.0") && seen.contains("PLUGIN: install PLUGB 1.0")
                && seen.contains("PLUGIN: install PLUGZ 1.0"), seen);
        assertTrue(seen.contains("STEP: The SNAP installation has finished."), seen);
        assertEquals("version 2.0\n", read(tgt.resolve("README.txt")));
        assertTrue(java.util.Arrays.equals(jarBytes, Files.readAllBytes(tgt.resolve("lib/app.jar"))));
        assertTrue(Files.isExecutable(tgt.resolve("bin/run.sh")));
        assertEquals("zipped\n", read(tgt.resolve("sub/inner.txt")));
        assertTrue(read(tgt.resolve("snap.sh")).contains("lib/app.jar"));
        assertTrue(Files.isExecutable(tgt.resolve("snap.sh")));
        assertTrue(read(tgt.resolve("bin/launch.cfg")).contains("JVM_HOME=" + System.getProperty("java.home")));
        // The desktop entry goes under the child's home and runs the generated snap.sh.
        assertTrue(read(home.resolve(".local/share/applications/snap.desktop")).contains("Exec=" + tgt.resolve("snap.sh")));
        assertTrue(Files.isRegularFile(tgt.resolve("Uninstall_SNAP.jar")));
        assertTrue(read(home.resolve(".snap/.snapinst")).contains("DIR=" + tgt));
        // The key comes from -Ddrv.key set in drive.
        assertEquals("typed key", read(home.resolve(".snap/key.txt")));
        String log = read(tgt.resolve(".inst_SNAP"));
        assertTrue(log.startsWith("#INSTALL: SNAP\n#VERSION: 2.0\n"), log);
        assertTrue(log.contains("SHELL SCRIPT:" + tgt.resolve("bin/run.sh")), log);
        // z > 0 means the application section comes before PLUGZ, and PLUGA's section must come
        // after PLUGZ's.
        int z = log.indexOf("#INSTALL_FEATURE_SET: PLUGZ");
        assertTrue(z > 0 && log.indexOf("#INSTALL_FEATURE_SET: PLUGA") > z, log);
        assertFalse(log.contains("PLUGB") || Files.exists(tgt.resolve("lib/PLUGB.txt")), log);
        assertEquals("PLUGZ\n", read(tgt.resolve("lib/PLUGZ.txt")));
    }

    @Test
    @Order(2)
    void customPreAndPostInstallActionsRan() throws Exception {
        // The values the probes read from ~/.iac, written during install.
        String iac = " APP_NAME=SNAP INSTALL_DIR=" + tgt + " installation=" + tgt;
        assertEquals("args= cwd=" + tgt + iac, read(home.resolve("ProbePre.out")));
        assertEquals("args= cwd=" + tgt + iac, read(home.resolve("ProbePost.out")));
        // The custom action gets the target as its argument, runs in home and sees no ~/.iac
        // values, so all three print null.
        assertEquals("args=" + tgt + " cwd=" + home + " APP_NAME=null INSTALL_DIR=null installation=null",
                read(home.resolve("ProbeAct.out")));
        // Install-time programs are not left in the target.
        assertFalse(Files.exists(tgt.resolve("ProbePre.class")) || Files.exists(tgt.resolve("post.jar")));
    }

    @Test
    @Order(3)
    void secondRunOffersRemovalAndNewerPackageUpdates() throws Exception {
        // Rebuilding the application as 2.1 into the same pkg folder gives the second run a newer
        // package to offer.
        Files.writeString(files.resolve("README.txt"), "version 2.1\n");
        application("2.1");
        // Asking to remove PLUGZ must also remove PLUGA, which depends on it.
        String seen = drive(pkg, "drv.remove=PLUGZ");
        assertTrue(seen.contains("WINDOW: SNAP Version 2.1 - Installation Tool"), seen);
        assertTrue(seen.contains("PLUGIN: remove PLUGA 1.0") && seen.contains("PLUGIN: remove PLUGZ 1.0"), seen);
        String log = read(tgt.resolve(".inst_SNAP"));
        assertTrue(log.startsWith("#INSTALL: SNAP\n#VERSION: 2.1\n") && !log.contains("#VERSION: 2.0"), log);
        // With both plugins gone, no feature set section is left in the log.
        assertFalse(log.contains("#INSTALL_FEATURE_SET:"), log);
        assertFalse(Files.exists(tgt.resolve("lib/PLUGZ.txt")) || Files.exists(tgt.resolve("lib/PLUGA.txt")));
        assertEquals("version 2.1\n", read(tgt.resolve("README.txt")));
        assertTrue(read(home.resolve(".snap/.snapinst")).contains("VER=2.1"));
    }

    @Test
    @Order(4)
    void uninstallJarRemovesWhatTheLogRecords() throws Exception {
        List<Path> logged = new ArrayList<>();
        for (String line : Files.readAllLines(tgt.resolve(".inst_SNAP"))) {
            // replaceFirst strips a known prefix. If the line comes back unchanged, it had none
            // and is skipped.
            String path = line.replaceFirst("^(FILE|SHELL SCRIPT|DIR|ZIPFILE):", "");
            if (!path.equals(line)) {
                logged.add(Path.of(path));
                if (line.startsWith("ZIPFILE:")) {
                    // A ZIPFILE line points at the record of extracted entries. Its FILE: and DIR:
                    // lines are collected too, so sub and sub/inner.txt are checked.
                    for (String z : Files.readAllLines(Path.of(path))) {
                        if (z.startsWith("FILE:") || z.startsWith("DIR:")) {
                            logged.add(Path.of(z.substring(z.indexOf(':') + 1)));
                        }
                    }
                }
            }
        }
        assertTrue(logged.contains(tgt.resolve("bin/run.sh")) && logged.contains(tgt.resolve("sub/inner.txt"))
                && logged.contains(tgt.resolve("sub")), logged.toString());
        // The uninstall jar runs headless with stderr merged into stdout, so out holds both for
        // failure messages.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-jar", tgt.resolve("Uninstall_SNAP.jar").toString()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue(), out);
        for (Path path : logged) {
            assertFalse(Files.exists(path), path + " " + out);
        }
        // The uninstaller also deletes the log and its own jar.
        assertFalse(Files.exists(tgt.resolve(".inst_SNAP")) || Files.exists(tgt.resolve("Uninstall_SNAP.jar")));
    }

    @Test
    void folderWithoutApplicationPackageSaysSo() throws Exception {
        // Holds only a plugin package, so the installer must report the missing application file.
        Path plugins = Files.createDirectories(dir.resolve("plugins-only"));
        Files.copy(pkg.resolve("PLUGB_1.0.fts"), plugins.resolve("PLUGB_1.0.fts"));
        String seen = drive(plugins);
        assertTrue(seen.contains("MESSAGE: The SNAP application file could not be found in the specified "
                + "installation package directory."), seen);
    }

    /** Runs the installer under the driver and returns what the driver printed. */
    private String drive(Path folder, String... options) throws Exception {
        // The package folder, typed key and target go to the driver as system properties. Each
        // option like "drv.install=PLUGA" becomes another -D.
        List<String> jvm = new ArrayList<>(List.of("-Ddrv.pkg=" + folder, "-Ddrv.key=typed key", "-Ddrv.target=" + tgt));
        for (String o : options) {
            jvm.add("-D" + o);
        }
        // The child JVM runs with this home, which is why the tests read desktop, .snap and probe
        // files from it.
        ChildJvm run = ChildJvm.run(home, jvm, "testsupport.LocalInstallDriver", "--server", "127.0.0.1:9",
                "--java", System.getProperty("java.home") + "/bin/java");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        return run.stdout;
    }

    private void application(String version) throws IOException {
        // Every setting is a property: the zip to extract, the pre- and post-install programs, one
        // custom action and one launcher.
        PackageBuilder.build(props("type=application", "name=SNAP", "version=" + version, "useFeatureSet=true",
                "extract=data.zip", "preInstall=ProbePre.class", "postInstall=post.jar", "action.1.name=Act",
                "action.1.jar=act.jar", "launcher.1.name=snap", "launcher.1.mainClass=Main",
                "launcher.1.classpath=lib/app.jar", "launcher.1.menu=SNAP", "launcher.1.icon=icons/app.png"),
                files.toFile(), pkg.toFile());
    }

    private void plugin(String name, String deps) throws IOException {
        // Files sit under <name>/lib, and the package root is <name>, so they install to
        // lib/<name>.txt.
        Path f = Files.createDirectories(dir.resolve(name + "/lib"));
        Files.writeString(f.resolve(name + ".txt"), name + "\n");
        PackageBuilder.build(props("type=featureset", "name=" + name, "version=1.0", "appName=SNAP",
                "dependencies=" + deps), f.getParent().toFile(), pkg.toFile());
    }

    /**
     * Compiles a class that writes <home>/<name>.out: its arguments, working folder and the ~/.iac
     * values. The installer's child processes get the real home, so the home is taken from the
     * installer's -Duser.home. With a jar name it is packed as that runnable jar.
     */
    private void probe(String name, String jar) throws IOException {
        // The probe takes its home from the parent's -Duser.home argument when present, because
        // child processes see the real home.
        Path src = Files.createDirectories(dir.resolve("src")).resolve(name + ".java");
        Files.writeString(src, "import java.nio.file.*; import java.util.*;\npublic class " + name
                + " { public static void main(String[] a) throws Exception {\n"
                + "String home = System.getProperty(\"user.home\");\n"
                + "for (String s : ProcessHandle.current().parent().get().info().arguments().orElse(new String[0]))\n"
                + "  if (s.startsWith(\"-Duser.home=\")) home = s.substring(12);\n"
                + "Properties p = new Properties(); Path iac = Path.of(home, \".iac\");\n"
                + "if (Files.exists(iac)) try (var in = Files.newInputStream(iac)) { p.load(in); }\n"
                + "Files.writeString(Path.of(home, \"" + name + ".out\"), \"args=\" + String.join(\" \", a) + \" cwd=\""
                + " + Path.of(\"\").toAbsolutePath() + \" APP_NAME=\" + p.getProperty(\"APP_NAME\") + \" INSTALL_DIR=\""
                + " + p.getProperty(\"INSTALL_DIR\") + \" installation=\" + p.getProperty(\"installation\"));\n}}\n");
        // Compiled into files, so an unpacked probe ships with the package.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", files.toString(), src.toString()));
        if (jar != null) {
            Manifest m = new Manifest();
            m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, name);
            Path cls = files.resolve(name + ".class");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(files.resolve(jar)), m)) {
                out.putNextEntry(new JarEntry(name + ".class"));
                out.write(Files.readAllBytes(cls));
            }
            // Moving the class out of files keeps only the jar in the package.
            Files.move(cls, dir.resolve(name + ".class"));
        }
    }

    /**
     * Splits at the first '=', so "dependencies=" gives an empty value and later '=' stay in the
     * value. A pair without '=' throws.
     */
    static Properties props(String... pairs) {
        Properties p = new Properties();
        for (String pair : pairs) {
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return p;
    }

    static String read(Path p) throws IOException {
        return Files.readString(p);
    }
}
