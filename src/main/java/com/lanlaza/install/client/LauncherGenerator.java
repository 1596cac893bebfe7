package com.lanlaza.install.client;

import com.lanlaza.install.pib.Launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the shell launchers of an installation and its {@code bin/launch.cfg}.
 * <p>
 * A launcher is a {@code #!/bin/sh} script in the launcher's destination folder that runs the
 * selected Java VM with the launcher's Java arguments, class path, main class and application
 * arguments. {@code launch.cfg} is an INI file: section {@code [GLOBAL]} holds {@code JVM_HOME},
 * the folder of the VM (read back by the next install); each launcher has a section of its own
 * named after it. Windows launchers are not supported: no Windows launcher stub ships with the
 * installer.
 */
public class LauncherGenerator extends GeneratorBase {
    private static final String CONFIG_FILE_NAME = "launch.cfg";
    private static final String GLOBAL_SECTION = "GLOBAL";
    private boolean configLogged = false;

    /**
     * @param is64Bit the word size of the VM, which only a Windows launcher stub would need;
     *                not used
     */
    public LauncherGenerator(InstallEngine engine, boolean is64Bit) {
        super(engine);
    }

    /**
     * Returns the launcher script of {@code launcher}, or null on Windows or for a null
     * launcher.
     */
    public File getLauncherFile(Launcher launcher) {
        File launcherDir = getShellLauncherDir(launcher);
        if (launcherDir == null || isWindows()) return null;
        return new File(launcherDir, getShellLauncherName(launcher));
    }

    /**
     * Writes the launcher script (mode 755) and records it in the install log. Writes nothing
     * on Windows.
     *
     * @throws IOException if the script cannot be written or no Java VM is selected
     */
    public void generate(Launcher launcher) throws IOException {
        if (isWindows()) {
            if (TRACE) System.err.println("Windows launchers are not supported: " + launcher.getName());
            return;
        }
        File javaExec = Updater.instance.getJavaExecutable();
        if (javaExec == null) {
            throw new IOException("No Java VM is selected for the launcher " + launcher.getName());
        }

        File installDir = engine.getTargetDirectory();
        File launcherDir = getShellLauncherDir(launcher);
        InstallEngine.mkdirs(launcherDir);
        File script = new File(launcherDir, getShellLauncherName(launcher));

        String classpath = getClasspath(launcher, installDir);
        StringBuilder command = new StringBuilder("exec ");
        command.append(shellQuote(javaExec.getAbsolutePath()));
        appendWords(command, getJavaArgs(launcher, installDir));
        command.append(" -cp ").append(shellQuote(classpath));
        command.append(' ').append(shellQuote(launcher.getMainClass()));
        appendWords(command, launcher.getAppArgs());
        command.append(" \"$@\"");

        if (TRACE) System.err.println("Writing launcher: " + script.getAbsolutePath());
        try (PrintWriter out = new PrintWriter(new FileWriter(script))) {
            out.print("#!/bin/sh\n");
            out.print("# Launcher for " + launcher.getName() + ", written by the installer.\n");
            out.print(command + "\n");
        }
        try {
            Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (UnsupportedOperationException e) {
            script.setExecutable(true, false);
        }
        InstallEngine.logAction("FILE:" + script.getAbsolutePath());
    }

    /**
     * Writes or replaces the section of {@code launcher} in {@code <target>/bin/launch.cfg} and
     * records the file in the install log.
     */
    public void writeconfig(Launcher launcher) throws IOException {
        File installDir = engine.getTargetDirectory();
        File cfg = getConfigFile();
        Map<String, Map<String, String>> sections = readConfig(cfg);

        Map<String, String> section = new LinkedHashMap<String, String>();
        section.put("LAUNCHER", new File(getShellLauncherDir(launcher), getShellLauncherName(launcher)).getAbsolutePath());
        section.put("MAIN_CLASS", launcher.getMainClass());
        section.put("CLASSPATH", getClasspath(launcher, installDir));
        section.put("JAVA_ARGS", getJavaArgs(launcher, installDir));
        section.put("APP_ARGS", launcher.getAppArgs());
        sections.put(launcher.getName(), section);

        writeConfig(cfg, sections);
    }

    /**
     * Does nothing: no launcher settings jar ships with the installer.
     */
    public void copyLauncherSettingsJar(Launcher launcher) throws IOException {
    }

    /**
     * Sets {@code JVM_HOME} in section {@code [GLOBAL]} of {@code <target>/bin/launch.cfg} to
     * the folder that holds the selected VM's {@code bin} folder. Nothing is written when no VM
     * is selected.
     */
    public void replaceGlobalConfigEntry() throws IOException {
        File javaExec = Updater.instance.getJavaExecutable();
        if (javaExec == null || javaExec.getAbsoluteFile().getParentFile() == null
                || javaExec.getAbsoluteFile().getParentFile().getParentFile() == null) {
            if (TRACE) System.err.println("No Java VM selected: JVM_HOME is not written.");
            return;
        }
        File jvmHome = javaExec.getAbsoluteFile().getParentFile().getParentFile();

        File cfg = getConfigFile();
        Map<String, Map<String, String>> sections = readConfig(cfg);
        Map<String, String> global = sections.get(GLOBAL_SECTION);
        if (global == null) {
            global = new LinkedHashMap<String, String>();
            sections.put(GLOBAL_SECTION, global);
        }
        global.put("JVM_HOME", jvmHome.getAbsolutePath());
        writeConfig(cfg, sections);
    }

    /**
     * Returns the value of {@code key} in section {@code [section]} of the INI file
     * {@code cfg}, or null when it is absent or the file cannot be read.
     */
    public static String getLaunchProperty(File cfg, String section, String key) {
        try {
            Map<String, String> values = readConfig(cfg).get(section);
            return values == null ? null : values.get(key);
        } catch (IOException e) {
            if (TRACE) e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the launcher's class path with absolute entries. buildClasspath ends every entry
     * with a separator; the last one is dropped, since a trailing empty entry would put the
     * working directory on the class path.
     */
    private String getClasspath(Launcher launcher, File installDir) {
        String classpath = buildClasspath(launcher.getClasspath(), installDir);
        if (classpath.endsWith(File.pathSeparator)) {
            classpath = classpath.substring(0, classpath.length() - 1);
        }
        return classpath;
    }

    private File getConfigFile() {
        return new File(new File(engine.getTargetDirectory(), "bin"), CONFIG_FILE_NAME);
    }

    /**
     * Reads an INI file into sections of key/value pairs, in file order. A missing file gives
     * no sections; lines outside a section, blank lines and lines starting with ';' or '#' are
     * skipped.
     */
    private static Map<String, Map<String, String>> readConfig(File cfg) throws IOException {
        Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
        if (!cfg.exists()) return sections;

        try (BufferedReader in = new BufferedReader(new FileReader(cfg))) {
            Map<String, String> current = null;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith(";") || text.startsWith("#")) continue;
                if (text.startsWith("[") && text.endsWith("]")) {
                    String name = text.substring(1, text.length() - 1).trim();
                    current = sections.get(name);
                    if (current == null) {
                        current = new LinkedHashMap<String, String>();
                        sections.put(name, current);
                    }
                } else if (current != null && text.indexOf('=') > 0) {
                    int eq = text.indexOf('=');
                    current.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                }
            }
        }
        return sections;
    }

    /**
     * Writes the sections to {@code cfg}, creating its folder when needed. The file is
     * recorded in the install log once per generator, for application installs only: a plugin
     * shares the application's file, and removing the plugin must not delete it.
     */
    private void writeConfig(File cfg, Map<String, Map<String, String>> sections) throws IOException {
        InstallEngine.mkdirs(cfg.getParentFile());
        try (PrintWriter out = new PrintWriter(new FileWriter(cfg))) {
            for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
                out.print("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> value : section.getValue().entrySet()) {
                    out.print(value.getKey() + "=" + value.getValue() + "\n");
                }
                out.print("\n");
            }
        }
        if (!configLogged && engine.isApplication) {
            InstallEngine.logAction("FILE:" + cfg.getAbsolutePath());
            configLogged = true;
        }
    }

    /**
     * Appends the words of {@code words}, as written in the launcher data, after a space.
     */
    private static void appendWords(StringBuilder command, String words) {
        if (words != null && !words.trim().isEmpty()) {
            command.append(' ').append(words.trim());
        }
    }

    /**
     * Quotes {@code text} as one shell word.
     */
    private static String shellQuote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
