package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the installer's Swing windows as a user would; tests start it through {@link ChildJvm}
 * on a display. It runs {@code Installer.main} with the arguments after "--" in a thread, then does
 * each step before "--" in order. A step is {@code title|verb|argument}: it waits for a showing
 * window whose title starts with title, prints {@code WINDOW <title>: <its texts>} and then
 * <pre>
 *   click Label     presses the button whose text or tool tip is Label
 *   field N=text    types text into the N-th text field (0 first, password fields included)
 *   radio N         presses the N-th radio button
 *   print           nothing more
 * </pre>
 * A step whose window does not come prints {@code MISSING <step>} and the windows shown, exit 99;
 * an installer still running 30 s after the last step, exit 98. The installer's own exit ends the
 * run otherwise.
 */
public final class GuiSteps {
    private static final long WAIT_MS = 30_000;

    private static String lastSeen = "";

    private GuiSteps() {
    }

    public static void main(String[] args) throws Exception {
        int split = Arrays.asList(args).indexOf("--");
        String[] installerArgs = Arrays.copyOfRange(args, split + 1, args.length);
        // Installer is in the default package, so it is reached by name.
        Thread installer = new Thread(() -> {
            try {
                Class.forName("Installer").getMethod("main", String[].class).invoke(null, (Object) installerArgs);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }, "installer");
        installer.start();
        for (String step : Arrays.copyOfRange(args, 0, split)) {
            doStep(step.split("\\|", 3));
        }
        Thread.sleep(WAIT_MS);
        System.out.println("STILL RUNNING; windows: " + onEdt(GuiSteps::shownTitles));
        System.exit(98);
    }

    private static void doStep(String[] step) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            Window window = onEdt(() -> find(step[0], step[1].equals("click") ? step[2] : null));
            if (window != null) {
                String seen = "WINDOW " + title(window) + ": " + onEdt(() -> texts(window));
                if (!seen.equals(lastSeen)) {
                    System.out.println(seen);
                    lastSeen = seen;
                }
                act(window, step);
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("MISSING " + String.join("|", step) + "; windows: " + onEdt(GuiSteps::shownTitles));
        System.exit(99);
    }

    /** A showing window with that title prefix; with a button label, only one where it is enabled. */
    private static Window find(String title, String button) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && title(w).startsWith(title)
                    && (button == null || components(w, AbstractButton.class).stream()
                            .anyMatch(b -> b.isShowing() && b.isEnabled() && labelled(b, button)))) {
                return w;
            }
        }
        return null;
    }

    private static void act(Window window, String[] step) throws Exception {
        switch (step[1]) {
        case "click":
            // invokeLater: a button may open a modal dialog, which would hold invokeAndWait.
            SwingUtilities.invokeLater(() -> components(window, AbstractButton.class).stream()
                    .filter(b -> b.isShowing() && labelled(b, step[2])).findFirst().get().doClick());
            break;
        case "field": {
            int eq = step[2].indexOf('=');
            int n = Integer.parseInt(step[2].substring(0, eq));
            SwingUtilities.invokeAndWait(() -> components(window, JTextField.class).get(n).setText(step[2].substring(eq + 1)));
            break;
        }
        case "radio":
            SwingUtilities.invokeLater(() -> components(window, JRadioButton.class).get(Integer.parseInt(step[2])).doClick());
            break;
        default:
            break;
        }
        // Let a window that the step closes go before the next step looks.
        for (int i = 0; i < 10 && onEdt(window::isShowing); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean labelled(AbstractButton b, String label) {
        return label.equals(b.getText()) || label.equals(b.getToolTipText());
    }

    private static String title(Window w) {
        String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
        return t == null ? "" : t;
    }

    /** The labels, text areas and table rows of the window, in order. */
    private static String texts(Window w) {
        List<String> texts = new ArrayList<>();
        for (Component c : components(w, Component.class)) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null && c.isShowing()) {
                texts.add(((JLabel) c).getText().replaceAll("<[^>]*>", " ").trim());
            } else if (c instanceof JCheckBox) {
                texts.add((((JCheckBox) c).isSelected() ? "[x] " : "[ ] ") + ((JCheckBox) c).getText());
            } else if (c instanceof JTextArea) {
                texts.add(((JTextArea) c).getText());
            } else if (c instanceof JTable) {
                JTable t = (JTable) c;
                for (int r = 0; r < t.getRowCount(); r++) {
                    StringBuilder row = new StringBuilder("ROW");
                    for (int col = 0; col < t.getColumnCount(); col++) {
                        Object v = t.getValueAt(r, col);
                        row.append(' ').append(v instanceof Boolean ? ((Boolean) v ? "[x]" : "[ ]") : v);
                    }
                    texts.add(row.toString());
                }
            }
        }
        texts.removeIf(String::isEmpty);
        return String.join(" | ", texts);
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                titles.add(title(w) + " [" + texts(w) + "]");
            }
        }
        return titles;
    }

    private static <T extends Component> List<T> components(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(components((Container) c, type));
            }
        }
        return found;
    }

    private interface EdtCall<T> {
        T call() throws Exception;
    }

    private static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }
}
