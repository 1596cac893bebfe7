package testsupport;

import static testsupport.SwingProbe.collect;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs Installer.main with the given arguments and answers its windows as a user would, printing
 * what it saw ("WINDOW: title", "MESSAGE: text", "PLUGIN: ..."): options window -> Local -> the
 * folder of -Ddrv.pkg -> licence key -Ddrv.key -> install folder -Ddrv.target -> Yes/OK on the
 * other questions; in the Plugin Manager it ticks the rows named in -Ddrv.install (New / Updates)
 * and -Ddrv.remove (Remove), then Continue; it presses Close once the install window offers it.
 */
public final class LocalInstallDriver {
    private static final Set<Window> seen = new HashSet<>();
    private static boolean folderChosen;

    public static void main(String[] args) throws Exception {
        new Thread(() -> {
            try {
                Class.forName("Installer").getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }, "installer").start();
        long end = System.currentTimeMillis() + 100_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(LocalInstallDriver::step);
        }
        System.out.println("DRIVER: timeout");
        System.exit(3);
    }

    /** One look at the showing windows, on the EDT; buttons are pressed later so modal ones do not block. */
    private static void step() {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            String title = SwingProbe.title(w);
            boolean first = seen.add(w);
            if (first) {
                System.out.println("WINDOW: " + title);
                for (JOptionPane p : collect(w, JOptionPane.class, x -> true)) {
                    System.out.println("MESSAGE: " + String.valueOf(p.getMessage()).replace('\n', ' '));
                }
            }
            if (title.endsWith("Installation Options")) {
                if (first) {
                    List<JRadioButton> radios = collect(w, JRadioButton.class, x -> true);
                    radios.get(radios.size() - 1).doClick(); // the Local row is the last one
                    press(w, "...");
                } else if (folderChosen) {
                    folderChosen = false;
                    SwingProbe.press(button(w, b -> "Begin the Application Installation".equals(b.getToolTipText())));
                }
            } else if (title.equals("Select Installation Package Directory") && first) {
                JFileChooser chooser = collect(w, JFileChooser.class, x -> true).get(0);
                chooser.setSelectedFile(new File(System.getProperty("drv.pkg")));
                folderChosen = true;
                SwingUtilities.invokeLater(chooser::approveSelection);
            } else if (title.equals("License Key Required") && first) {
                collect(w, JTextField.class, x -> true).get(0).setText(System.getProperty("drv.key", ""));
                press(w, "OK");
            } else if (w.getClass().getSimpleName().equals("InstallDirDlg") && first) {
                collect(w, JTextField.class, x -> true).get(0).setText(System.getProperty("drv.target"));
                press(w, "OK");
            } else if (title.equals("Plugin Manager") && first) {
                List<JTable> tables = collect(w, JTable.class, x -> true);
                tick(tables.get(0), "drv.install", "PLUGIN: install ", true);
                tick(tables.get(1), "drv.remove", "PLUGIN: remove ", false);
                press(w, "Continue");
            } else if (title.contains("Tool") && !first) {
                JButton close = button(w, b -> "Close".equals(b.getText()));
                if (close != null && close.isShowing()) {
                    for (JLabel l : collect(w, JLabel.class, x -> true)) {
                        if (l.getText() != null && !l.getText().isBlank() && !l.getText().startsWith("<html")) {
                            System.out.println("STEP: " + l.getText());
                        }
                    }
                    System.out.flush();
                    SwingProbe.press(close);
                }
            } else if (first && !title.contains("Tool")) {
                for (String answer : new String[] {"Yes", "OK", "Agree"}) {
                    if (button(w, b -> answer.equals(b.getText())) != null) {
                        press(w, answer);
                        break;
                    }
                }
            }
        }
    }

    /** Prints every row, then ticks the ones the property names (and with untick, clears the others). */
    private static void tick(JTable table, String property, String prefix, boolean untick) {
        List<String> names = Arrays.asList(System.getProperty(property, "").split(","));
        for (int r = 0; r < table.getRowCount(); r++) {
            System.out.println(prefix + table.getValueAt(r, 1) + " " + table.getValueAt(r, 2));
        }
        for (boolean tick : new boolean[] {false, true}) { // clearing first keeps the prerequisites a tick adds
            for (int r = 0; r < table.getRowCount(); r++) {
                if (names.contains(String.valueOf(table.getValueAt(r, 1))) == tick && (tick || untick)) {
                    table.setValueAt(tick, r, 0);
                }
            }
        }
    }

    private static void press(Window w, String text) {
        SwingProbe.press(button(w, x -> text.equals(x.getText())));
    }

    /** The first button that passes the test, or null. */
    private static JButton button(Window w, Predicate<? super JButton> test) {
        List<JButton> found = collect(w, JButton.class, test);
        return found.isEmpty() ? null : found.get(0);
    }
}
