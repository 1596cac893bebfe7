package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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
            String title = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : "";
            boolean first = seen.add(w);
            if (first) {
                System.out.println("WINDOW: " + title);
                for (JOptionPane p : all(w, JOptionPane.class)) {
                    System.out.println("MESSAGE: " + String.valueOf(p.getMessage()).replace('\n', ' '));
                }
            }
            if (title.endsWith("Installation Options")) {
                if (first) {
                    List<JRadioButton> radios = all(w, JRadioButton.class);
                    radios.get(radios.size() - 1).doClick(); // the Local row is the last one
                    press(w, "...");
                } else if (folderChosen) {
                    folderChosen = false;
                    later(() -> button(w, b -> "Begin the Application Installation".equals(b.getToolTipText())).doClick());
                }
            } else if (title.equals("Select Installation Package Directory") && first) {
                JFileChooser chooser = all(w, JFileChooser.class).get(0);
                chooser.setSelectedFile(new File(System.getProperty("drv.pkg")));
                folderChosen = true;
                later(chooser::approveSelection);
            } else if (title.equals("License Key Required") && first) {
                all(w, JTextField.class).get(0).setText(System.getProperty("drv.key", ""));
                press(w, "OK");
            } else if (w.getClass().getSimpleName().equals("InstallDirDlg") && first) {
                all(w, JTextField.class).get(0).setText(System.getProperty("drv.target"));
                press(w, "OK");
            } else if (title.equals("Plugin Manager") && first) {
                List<JTable> tables = all(w, JTable.class);
                tick(tables.get(0), "drv.install", "PLUGIN: install ", true);
                tick(tables.get(1), "drv.remove", "PLUGIN: remove ", false);
                press(w, "Continue");
            } else if (title.contains("Tool") && !first) {
                JButton close = button(w, b -> "Close".equals(b.getText()));
                if (close != null && close.isShowing()) {
                    for (JLabel l : all(w, JLabel.class)) {
                        if (l.getText() != null && !l.getText().isBlank() && !l.getText().startsWith("<html")) {
                            System.out.println("STEP: " + l.getText());
                        }
                    }
                    System.out.flush();
                    later(close::doClick);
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
        JButton b = button(w, x -> text.equals(x.getText()));
        later(b::doClick);
    }

    private static JButton button(Window w, java.util.function.Predicate<AbstractButton> test) {
        for (JButton b : all(w, JButton.class)) {
            if (test.test(b)) {
                return b;
            }
        }
        return null;
    }

    private static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
