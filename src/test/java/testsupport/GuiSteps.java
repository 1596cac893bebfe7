package testsupport;

import static testsupport.SwingProbe.collect;
import static testsupport.SwingProbe.find;
import static testsupport.SwingProbe.labelled;
import static testsupport.SwingProbe.onEdt;
import static testsupport.SwingProbe.press;
import static testsupport.SwingProbe.title;
import static testsupport.SwingProbe.waitForWindow;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        Window window = waitForWindow(w -> matches(w, step[0], step[1].equals("click") ? step[2] : null), WAIT_MS);
        if (window == null) {
            System.out.println("MISSING " + String.join("|", step) + "; windows: " + onEdt(GuiSteps::shownTitles));
            System.exit(99);
        }
        String seen = "WINDOW " + title(window) + ": " + onEdt(() -> texts(window));
        if (!seen.equals(lastSeen)) {
            System.out.println(seen);
            lastSeen = seen;
        }
        act(window, step);
    }

    /** Has that title prefix; with a button label, shows that button enabled. On the event thread. */
    private static boolean matches(Window w, String title, String button) {
        return title(w).startsWith(title) && (button == null
                || !collect(w, AbstractButton.class, b -> b.isShowing() && b.isEnabled() && labelled(b, button)).isEmpty());
    }

    private static void act(Window window, String[] step) throws Exception {
        switch (step[1]) {
        case "click":
            // press clicks later: a button may open a modal dialog, which would hold invokeAndWait.
            press(find(window, AbstractButton.class, b -> b.isShowing() && labelled(b, step[2])).get(0));
            break;
        case "field": {
            int eq = step[2].indexOf('=');
            int n = Integer.parseInt(step[2].substring(0, eq));
            SwingUtilities.invokeAndWait(() -> collect(window, JTextField.class, f -> true).get(n).setText(step[2].substring(eq + 1)));
            break;
        }
        case "radio":
            press(find(window, JRadioButton.class, r -> true).get(Integer.parseInt(step[2])));
            break;
        default:
            break;
        }
        // Let a window that the step closes go before the next step looks.
        for (int i = 0; i < 10 && onEdt(window::isShowing); i++) {
            Thread.sleep(50);
        }
    }

    /** The labels, text areas and table rows of the window, in order. */
    private static String texts(Window w) {
        List<String> texts = new ArrayList<>();
        for (Component c : collect(w, Component.class, x -> true)) {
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
}
