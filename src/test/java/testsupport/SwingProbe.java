package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds and works the Swing windows of a program started in this JVM. Meant for small driver
 * mains run in a child JVM (see {@link ChildJvm}) under a display; tests skip without one
 * ({@link #hasDisplay()}).
 */
public final class SwingProbe {
    private SwingProbe() {
    }

    /** True when windows can be opened: DISPLAY is set and AWT is not headless. */
    public static boolean hasDisplay() {
        String display = System.getenv("DISPLAY");
        return display != null && !display.isEmpty() && !GraphicsEnvironment.isHeadless();
    }

    /** Waits for a showing window whose title ends with titleSuffix; null after timeoutMillis. */
    public static Window waitForWindow(String titleSuffix, long timeoutMillis) throws Exception {
        return waitForWindow(w -> title(w).endsWith(titleSuffix), timeoutMillis);
    }

    /**
     * Waits for a showing window that matches (tested on the event thread, every 100 ms); null
     * after timeoutMillis.
     */
    public static Window waitForWindow(Predicate<? super Window> match, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Window found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && match.test(w)) {
                        return w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The components of root (at any depth) of the given type that match, in layout order. */
    public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<? super T> match)
            throws Exception {
        return onEdt(() -> collect(root, type, match));
    }

    /** What {@link #find} finds, for a caller already on the event thread. */
    public static <T extends Component> List<T> collect(Container root, Class<T> type, Predicate<? super T> match) {
        List<T> found = new ArrayList<T>();
        collect(root, type, match, found);
        return found;
    }

    /** The one button of root whose text or tooltip equals label. */
    public static AbstractButton button(Container root, String label) throws Exception {
        List<AbstractButton> buttons = find(root, AbstractButton.class, b -> labelled(b, label));
        if (buttons.size() != 1) {
            throw new AssertionError(buttons.size() + " buttons labelled '" + label + "'");
        }
        return buttons.get(0);
    }

    /** Clicks the button on the event thread, without waiting for what the click does. */
    public static void press(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Sends the window a close request, as its title bar's close box would. */
    public static void close(Window window) {
        SwingUtilities.invokeLater(() -> window.dispatchEvent(
                new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** Runs the call on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** True when the button's text or tooltip equals label. */
    public static boolean labelled(AbstractButton b, String label) {
        return label.equals(b.getText()) || label.equals(b.getToolTipText());
    }

    /** The window's title; "" for none or a window that has no title. */
    public static String title(Window w) {
        String title = (w instanceof java.awt.Frame) ? ((java.awt.Frame) w).getTitle()
                : (w instanceof java.awt.Dialog) ? ((java.awt.Dialog) w).getTitle() : null;
        return title == null ? "" : title;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<? super T> match,
            List<T> found) {
        if (type.isInstance(c) && match.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, match, found);
            }
        }
    }
}
