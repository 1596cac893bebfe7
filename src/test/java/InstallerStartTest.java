/*
 * Starts the default-package Installer and the VM selector in child JVMs whose working directory
 * is a temporary home, then checks their output, exit status and windows. The command-line tests
 * read stdout directly. The window tests pass a mode word to the nested WindowDriver main, which
 * runs the real main inside the child and inspects windows through SwingProbe. It turns every
 * outcome into an exit status: 0 on success, 2 on a failed check or any thrown error, 3 when
 * Cancel does not end the process. Each window test is skipped unless SwingProbe reports a
 * display.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belrorix.licensing.util.Fingerprinter;
import com.lanlaza.install.client.VmSelectorDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ChildJvm;
import testsupport.SwingProbe;

/**
 * Issue 4: the installer starts. Installer's main is what the jar's VersionCheck hands on to; it is
 * run in a child JVM with a temp home as working directory, as its paths end in System.exit.
 */
class InstallerStartTest {
    /**
     * Captures two groups from the usage block: the bundled jar's relative path (group 1, no
     * spaces) and the version text after it (group 2). The match needs exactly three spaces of
     * indent and \n line ends.
     */
    private static final Pattern BUNDLED = Pattern.compile("Bundled patch components:\n {3}(\\S+) version: (.+)\n");

    @TempDir
    Path home;

    @Test
    void helpAndUnknownFlagPrintUsageWithTheBundledJarVersion() throws Exception {
        // This first run happens before the jar exists, so the usage reports "not found" for its
        // version; the second run below reuses this output as its expected text.
        ChildJvm help = ChildJvm.run(home, List.of(), Installer.class.getName(), "--help");
        assertEquals(0, help.exitCode, help.stderr);
        assertTrue(help.stdout.startsWith("Usage:\n java -jar <AppInstall>.jar "), help.stdout);
        assertTrue(help.stdout.contains("\n   --fingerprint Creates an identifier for this machine for licensing.\n"), help.stdout);
        Matcher bundled = BUNDLED.matcher(help.stdout);
        assertTrue(bundled.find(), help.stdout);
        assertEquals("not found", bundled.group(2));

        // The bundled jar named in the usage, put under the working directory, gives its version.
        Path jar = home.resolve(bundled.group(1));
        // The jar path taken from the usage may name subfolders, so they are created under the
        // home first.
        Files.createDirectories(jar.getParent());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "7.1.2");
        // The try body is empty because JarOutputStream writes the manifest when constructed and
        // close finishes the archive, leaving a jar with no other entries.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // the manifest is all the version lookup reads
        }
        ChildJvm unknown = ChildJvm.run(home, List.of(), Installer.class.getName(), "--no-such-flag");
        assertEquals(0, unknown.exitCode, unknown.stderr);
        // An unknown flag prints the same usage as --help and also exits 0; the only expected
        // difference is the version, now read from the manifest's Implementation-Version, 7.1.2.
        assertEquals(help.stdout.replace("version: not found", "version: 7.1.2"), unknown.stdout);
    }

    @Test
    void fingerprintPrintsTheLicensingLibrarysMachineIdentifier() throws Exception {
        ChildJvm run = ChildJvm.run(home, List.of(), Installer.class.getName(), "--fingerprint");
        assertEquals(0, run.exitCode, run.stderr);
        // The parent computes the fingerprint itself, so this relies on a child JVM on the same
        // machine producing identical text, followed by a single \n.
        assertEquals("Machine Identifier: " + Fingerprinter.getMachineFingerprint().get() + "\n", run.stdout);
    }

    @Test
    void optionsWindowOffersThreeInstallMethodsAndCancelExitsZero() throws Exception {
        assumeTrue(SwingProbe.hasDisplay(), "needs a display (DISPLAY, not headless)");
        // The installer runs inside a child through WindowDriver, so the installer's own
        // System.exit on Cancel ends that child and not the test JVM.
        ChildJvm run = ChildJvm.run(home, List.of(), WindowDriver.class.getName(), "options");
        // Status 0 comes from the installer's exit after Cancel. A Cancel that does nothing gives
        // 3 after 30 s, and a failed window check gives 2.
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("Cancel pressed"), run.stdout + run.stderr);
    }

    @Test
    void optionsWindowAnswersInputWhileTheServerCheckWaitsOnASilentServer() throws Exception {
        assumeTrue(SwingProbe.hasDisplay(), "needs a display (DISPLAY, not headless)");
        ChildJvm run = ChildJvm.run(home, List.of(), WindowDriver.class.getName(), "silent");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        // The driver prints this text only after the event thread answered in under 1000 ms and
        // the window showed the unreachable-server status.
        assertTrue(run.stdout.contains("Unable to reach server"), run.stdout + run.stderr);
    }

    @Test
    void vmSelectorMainOpensItsDialog() throws Exception {
        assumeTrue(SwingProbe.hasDisplay(), "needs a display (DISPLAY, not headless)");
        ChildJvm run = ChildJvm.run(home, List.of(), WindowDriver.class.getName(), "vm");
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        // Printed only when VmSelectorDialog's main thread has ended within 30 s of its dialog
        // being closed.
        assertTrue(run.stdout.contains("dialog closed, main returned"), run.stdout + run.stderr);
    }

    /**
     * Child JVM main. "options": runs Installer's main, checks its options window, presses Cancel
     * (the installer's own exit gives the status). "silent": runs it against a server that takes
     * connections but never answers, and times the event thread during the server check. "vm": runs
     * VmSelectorDialog's main, checks its modal dialog, closes it and waits for main to return. A
     * failed check exits 2, a wait that runs out exits 3.
     */
    public static final class WindowDriver {
        /**
         * Dispatches on args[0]; any word other than "options" or "silent" runs the VM check.
         * Every Throwable, including the AssertionError from check, becomes exit 2. Reaching the
         * end exits 0 explicitly, so Swing threads still running cannot keep the child alive.
         */
        public static void main(String[] args) throws Exception {
            try {
                if (args[0].equals("options")) {
                    options();
                } else if (args[0].equals("silent")) {
                    silentServer();
                } else {
                    vmSelector();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(2);
            }
            System.exit(0);
        }

        private static void options() throws Exception {
            Installer.main(new String[0]);
            // Waits up to 30000 ms for a window found by this title text. The full title is then
            // compared with the application name from Installer.dat plus the same suffix.
            Window frame = SwingProbe.waitForWindow(" Installation Options", 30000);
            check(frame instanceof Frame, "no options window");
            check(((Frame) frame).getTitle().equals(appName() + " Installation Options"), ((Frame) frame).getTitle());

            // Every radio button anywhere in the frame is counted, so an extra one fails the count
            // of 3.
            List<JRadioButton> methods = SwingProbe.find(frame, JRadioButton.class, b -> true);
            check(methods.size() == 3, methods.size() + " install methods");
            for (JRadioButton method : methods) {
                // An icon counts only when present with a positive width; both the normal and the
                // selected image are required for each method.
                check(loaded(method.getIcon()) && loaded(method.getSelectedIcon()), "icon missing: " + method);
            }
            for (String method : List.of("Directly from the", "Download Installation Packages", "from a Local Folder")) {
                // Each phrase must appear in exactly one label, so a missing or duplicated label
                // fails.
                check(SwingProbe.find(frame, JLabel.class, l -> l.getText() != null && l.getText().contains(method)).size() == 1,
                        "no method label: " + method);
            }
            AbstractButton cancel = SwingProbe.button(frame, "Exit the Installation Program");
            check(loaded(cancel.getIcon()), "Cancel icon missing");
            // Printed before the press because a working Cancel ends the process at once, and no
            // later line would be written.
            System.out.println("Cancel pressed");
            SwingProbe.press(cancel);
            // The press should exit the JVM; still running after 30000 ms means it did not, which
            // is reported as exit 3.
            Thread.sleep(30000);
            System.err.println("Cancel did not exit");
            System.exit(3);
        }

        private static void silentServer() throws Exception {
            // Port 0 lets the system pick a free port. The socket is never accepted from, read or
            // written, so the installer's server check can end only by its own timeout. The same
            // port is given as both server port and SSL port.
            try (ServerSocket silent = new ServerSocket(0)) {
                String port = String.valueOf(silent.getLocalPort());
                Installer.main(new String[] {"--server", "localhost:" + port, "--sslPort", port});
                Window frame = SwingProbe.waitForWindow(" Installation Options", 30000);
                check(frame != null, "no options window");
                Thread.sleep(3000); // the check starts 2 s after the window opens and waits up to 4 s
                // An empty task's round trip through the event thread measures how long that
                // thread was busy. After the 3 s sleep the check has waited about 1 s, with up to
                // 3 s left. A check run on the event thread would therefore hold it well over the
                // 1000 ms limit.
                long start = System.currentTimeMillis();
                SwingProbe.onEdt(() -> null);
                long held = System.currentTimeMillis() - start;
                check(held < 1000, "the event thread was held " + held + " ms");
                // Waits up to 20000 ms for that same frame to hold a label whose text is exactly
                // this status.
                check(SwingProbe.waitForWindow(w -> w == frame && !SwingProbe.collect(frame, JLabel.class,
                        l -> "Unable to reach server".equals(l.getText())).isEmpty(), 20000) != null, "no server status");
                System.out.println("Unable to reach server; event thread held " + held + " ms");
            }
        }

        private static void vmSelector() throws Exception {
            // VmSelectorDialog.main runs on its own thread because the test expects it to block
            // until its modal dialog closes, while this thread finds and closes the dialog.
            Thread main = new Thread(() -> VmSelectorDialog.main(new String[0]));
            main.start();
            Window dialog = SwingProbe.waitForWindow("Select Java VM", 30000);
            check(dialog instanceof Dialog && ((Dialog) dialog).isModal(), "no modal dialog");
            // OK and Browse are only looked up, not pressed; the dialog is then closed as a window
            // rather than through a button.
            SwingProbe.button(dialog, "OK");
            SwingProbe.button(dialog, "Browse");
            SwingProbe.close(dialog);
            // join waits at most 30000 ms; a main thread still alive after that fails the check.
            main.join(30000);
            check(!main.isAlive(), "main still waits on its dialog");
            System.out.println("dialog closed, main returned");
        }

        /**
         * Reads Installer.dat as UTF-8 lines and returns the line right after the first line equal
         * to APP. A file with no such line gives an AssertionError, which main turns into exit 2.
         */
        private static String appName() throws Exception {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Installer.class.getResourceAsStream("Installer.dat"), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.equals("APP")) {
                        return in.readLine();
                    }
                }
            }
            throw new AssertionError("Installer.dat names no APP");
        }

        private static boolean loaded(Icon icon) {
            return icon != null && icon.getIconWidth() > 0;
        }

        /**
         * Throws instead of returning false, so the first failed check ends the mode and main
         * reports it as exit 2.
         */
        private static void check(boolean ok, String message) {
            if (!ok) {
                throw new AssertionError(message);
            }
        }
    }
}
