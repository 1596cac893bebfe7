package com.lanlaza.install.client;

import com.lanlaza.install.pib.Launcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the menu entries of an installation's launchers.
 * <p>
 * On Linux an entry is a desktop entry file in {@code $XDG_DATA_HOME/applications} (default
 * {@code ~/.local/share/applications}) that runs the launcher's shell script. Other systems get
 * no entry: Windows Start Menu entries are not supported.
 */
public class MenuEntryGenerator extends GeneratorBase {
    public MenuEntryGenerator(InstallEngine engine) {
        super(engine);
    }

    /**
     * Writes the desktop entry of {@code launcher} and records it in the install log (Linux
     * only). The program group is not used on Linux.
     */
    public void generate(Launcher launcher, String programGroup) throws IOException {
        if (!isLinux()) {
            if (TRACE) System.err.println("Menu entries are not supported on " + getOs() + ": " + launcher.getName());
            return;
        }

        String name = launcher.getName();
        boolean console = name.endsWith("[CON]");
        if (console) {
            name = name.substring(0, name.indexOf("[CON]"));
        }

        // The folder is a shared one: it is created when missing but not recorded for removal.
        File applicationsDir = getApplicationsDir();
        applicationsDir.mkdirs();
        File entry = new File(applicationsDir, getLauncherDesktopName(launcher));

        if (TRACE) System.err.println("Writing menu entry: " + entry.getAbsolutePath());
        try (PrintWriter out = new PrintWriter(new FileWriter(entry))) {
            out.print("[Desktop Entry]\n");
            out.print("Type=Application\n");
            out.print("Name=" + name.trim() + "\n");
            out.print("Exec=" + quoteExec(getShellLauncherPath(launcher) + getShellLauncherName(launcher)) + "\n");
            out.print("Icon=" + getLauncherIconPath(launcher) + "\n");
            out.print("Terminal=" + console + "\n");
        }
        InstallEngine.logAction("FILE:" + entry.getAbsolutePath());
    }

    /**
     * Not supported: Windows Start Menu entries are not written by this installer.
     *
     * @throws IOException always
     */
    public void buildStartMenuEntry(String name, File target, File icon, String programGroup) throws IOException {
        throw new IOException("Start Menu entries are not supported: " + name);
    }

    private static File getApplicationsDir() {
        String dataHome = System.getenv("XDG_DATA_HOME");
        File dataDir;
        if (dataHome != null && new File(dataHome).isAbsolute()) {
            dataDir = new File(dataHome);
        } else {
            dataDir = new File(new File(System.getProperty("user.home"), ".local"), "share");
        }
        return new File(dataDir, "applications");
    }

    /**
     * Writes a program path as the Exec key of a desktop entry: quoted when it holds a
     * character the Exec syntax reserves, '%' doubled.
     */
    private static String quoteExec(String path) {
        String exec = path.replace("%", "%%");
        if (!exec.matches(".*[\\s\"'\\\\><~|&;$*?#()`].*")) {
            return exec;
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : exec.toCharArray()) {
            if (c == '"' || c == '`' || c == '$') {
                quoted.append("\\\\").append(c);
            } else if (c == '\\') {
                quoted.append("\\\\\\\\");
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
