import com.lanlaza.win32.StartMenu;
import com.lanlaza.win32.WindowsException;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Removes an installed application: the main class of the {@code Uninstall_<APP>.jar} that the
 * installer writes into the installation folder.
 * <p>
 * The jar holds only this class, the {@code com.lanlaza.win32} classes and
 * {@code UnInstaller.dat} ({@code APP: <name>}), so this class uses nothing else and has no
 * nested, inner or anonymous classes.
 * <p>
 * The installation folder is {@code args[0]}, a file URI, or else the folder of this jar. Every
 * section of the install log {@code <folder>/.inst_<APP>} is removed: the {@code FILE:} and
 * {@code SHELL SCRIPT:} files, each {@code ZIPFILE:} info file with the {@code FILE:} and
 * {@code DIR:} entries it lists, then the {@code DIR:} folders in reverse order (only empty
 * ones go). On Windows the {@code PROGRAM_GROUP:} is removed from the Start Menu. Then the log
 * and this jar are deleted. The location file and {@code ~/.<app>/} stay.
 * <p>
 * With a display, a dialog asks first. Exit status: 0 when everything listed is gone or the
 * user cancelled, 1 otherwise.
 */
public class UnInstaller {
    private static final String TITLE = "Uninstall";

    public static void main(String[] args) {
        boolean gui = !GraphicsEnvironment.isHeadless();
        int status;
        try {
            status = uninstall(args, gui);
        } catch (IOException | RuntimeException e) {
            report(gui, "Uninstall failed: " + e.getMessage(), true);
            status = 1;
        }
        System.exit(status);
    }

    private static int uninstall(String[] args, boolean gui) throws IOException {
        String app = readAppName();
        File installDir = getInstallDir(args);
        File logFile = new File(installDir, ".inst_" + app);
        if (!logFile.isFile()) {
            throw new IOException("No installation log " + logFile.getAbsolutePath());
        }

        if (gui) {
            int answer = JOptionPane.showConfirmDialog(null,
                    "Remove " + app + " from " + installDir.getAbsolutePath() + "?",
                    TITLE + " " + app, JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) return 0;
        }

        List<String> files = new ArrayList<String>();
        List<String> dirs = new ArrayList<String>();
        List<String> programGroups = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new FileReader(logFile))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("FILE:")) {
                    files.add(line.substring("FILE:".length()));
                } else if (line.startsWith("SHELL SCRIPT:")) {
                    files.add(line.substring("SHELL SCRIPT:".length()));
                } else if (line.startsWith("ZIPFILE:")) {
                    String zipInfo = line.substring("ZIPFILE:".length()).trim();
                    readZipInfo(new File(zipInfo), files, dirs);
                    files.add(zipInfo);
                } else if (line.startsWith("DIR:")) {
                    dirs.add(line.substring("DIR:".length()));
                } else if (line.startsWith("PROGRAM_GROUP:")) {
                    programGroups.add(line.substring("PROGRAM_GROUP:".length()));
                }
            }
        }

        List<String> failures = new ArrayList<String>();
        for (String name : files) {
            File file = new File(name);
            if ((file.exists() || Files.isSymbolicLink(file.toPath())) && !file.delete()) {
                failures.add(name);
            }
        }
        for (int i = dirs.size() - 1; i >= 0; i--) {
            File dir = new File(dirs.get(i));
            if (dir.isDirectory() && !dir.delete()) {
                failures.add(dirs.get(i));
            }
        }
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            for (String group : programGroups) {
                try {
                    StartMenu.removeProgramGroup(group);
                } catch (WindowsException e) {
                    failures.add(e.getMessage());
                }
            }
        }

        if (!logFile.delete()) {
            failures.add(logFile.getAbsolutePath());
        }
        File ownJar = getOwnJar();
        if (ownJar != null) {
            ownJar.deleteOnExit();
        }

        if (failures.isEmpty()) {
            report(gui, app + " was removed from " + installDir.getAbsolutePath() + ".", false);
            return 0;
        }
        StringBuilder message = new StringBuilder(app + " was removed, but these could not be deleted:");
        for (String failure : failures) {
            message.append(System.lineSeparator()).append("  ").append(failure);
        }
        report(gui, message.toString(), true);
        return 1;
    }

    /**
     * Reads the application name from the {@code APP: <name>} line of {@code /UnInstaller.dat}.
     */
    private static String readAppName() throws IOException {
        try (InputStream stream = UnInstaller.class.getResourceAsStream("/UnInstaller.dat")) {
            if (stream == null) throw new IOException("UnInstaller.dat is missing");
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("APP:")) {
                    String app = line.substring("APP:".length()).trim();
                    if (!app.isEmpty()) return app;
                }
            }
        }
        throw new IOException("UnInstaller.dat names no application");
    }

    private static File getInstallDir(String[] args) throws IOException {
        if (args.length > 0) {
            try {
                return new File(new URI(args[0]));
            } catch (Exception e) {
                throw new IOException("Not a file URI: " + args[0]);
            }
        }
        File ownJar = getOwnJar();
        if (ownJar == null) throw new IOException("No installation folder given");
        return ownJar.getAbsoluteFile().getParentFile();
    }

    /**
     * Returns the jar this class was loaded from, or null when it was not loaded from a jar.
     */
    private static File getOwnJar() {
        try {
            File location = new File(UnInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the {@code FILE:} and {@code DIR:} entries of a zip info file; a missing one adds
     * nothing.
     */
    private static void readZipInfo(File zipInfo, List<String> files, List<String> dirs) throws IOException {
        if (!zipInfo.isFile()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(zipInfo))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("FILE:")) {
                    files.add(line.substring("FILE:".length()));
                } else if (line.startsWith("DIR:")) {
                    dirs.add(line.substring("DIR:".length()));
                }
            }
        }
    }

    private static void report(boolean gui, String message, boolean error) {
        if (error) {
            System.err.println(message);
        } else {
            System.out.println(message);
        }
        if (gui) {
            JOptionPane.showMessageDialog(null, message, TITLE,
                    error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
