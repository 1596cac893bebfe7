package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallStepView;
import com.lanlaza.install.common.InstallerVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Main installer UI panel. Layout and interactions:
 * - Center: image panel (single JLabel) that shows the image centered.
 * - South: combined status strip containing the current action text and a one-line progress bar at the same height.
 * - Close button appears in a separate bottom panel after install completes.
 *
 * Messages may come from multiple threads. The following methods are safe to call
 * from any thread and will always be executed on the Swing EDT:
 * - setIcon(...)
 * - addStepView(...)
 * - showCloseButton()
 * - setActionText(...)
 * - setProgress(int)
 * - resetStatus()
 * - appendInfo(String) / appendWarning(String) / appendError(String) / appendNotification(Level, String, boolean)
 */
public class InstallPanel extends JPanel {

    // Centered image panel (single child label holding the top image)
    private JPanel imagePanel;
    private JLabel imageLabel;          // Top image

    // Combined status strip (text + progress bar) at bottom
    private JPanel statusStrip;
    private JLabel actionLabel;         // Left status text
    private JProgressBar stepBar;       // Single-line progress bar next to text

    // Bottom button strip (hidden initially) with Close button
    private JPanel buttonPanel;
    private JButton closeButton;

    // Copyright label
    private JPanel copyrightPanel;
    private JLabel copyrightLabel;

    // Snap / SNAP brand colors
    private static final Color SNAP_BLUE   = new Color(0x2E5CA7);
    private static final Color TEXT_GRAY   = new Color(100, 100, 100);

    public enum Level { INFO, WARN, ERROR }

    public InstallPanel() {
        initComponents();
        // These sizes replace the 100x42 minimum set in initComponents, so they must be set after
        // it.
        this.setMinimumSize(new Dimension(500, 420));
        this.setPreferredSize(new Dimension(1024, 600));
        this.setMaximumSize(new Dimension(1024, 600));
    }

    /**
     * Build and wire all UI components and layout containers.
     */
    private void initComponents() {
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(100, 42));

        // Center image area
        imagePanel = new JPanel(new GridBagLayout());
        imagePanel.setBackground(Color.WHITE); // Snap-ish neutral backdrop
        imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        imageLabel.setOpaque(false);
        imageLabel.setDoubleBuffered(true);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        // Full weight with fill NONE lets the cell absorb spare space while the label keeps the
        // icon's own size. This keeps the image centered.
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        imagePanel.add(imageLabel, gbc);

        add(imagePanel, BorderLayout.CENTER);

        // South container for status strip and buttons
        JPanel southStack = new JPanel();
        southStack.setLayout(new BoxLayout(southStack, BoxLayout.Y_AXIS));

        // Thin separator
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(new Color(200, 200, 200));
        southStack.add(sep);

        // Status strip: [status text] [progress bar]
        statusStrip = new JPanel(new GridBagLayout());
        statusStrip.setOpaque(true);
        statusStrip.setBackground(Color.WHITE);

        actionLabel = new JLabel("Ready");
        actionLabel.setForeground(TEXT_GRAY);
        // The image must be on the classpath. ImageIcon throws on the null URL that getResource
        // returns for a missing file.
        actionLabel.setIcon(new ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/stopped16.png")));

        stepBar = new JProgressBar(0, 100);
        stepBar.setValue(0);
        stepBar.setStringPainted(true);
        stepBar.setForeground(SNAP_BLUE);
        stepBar.setBackground(new Color(245, 245, 245));
        mirrorActionToBar("Ready", Level.INFO);

        // Any change to the label text passes through mirrorActionToBar, always at INFO level.
        // This includes changes made by step views bound to actionLabel. JLabel fires no event
        // when the new text equals the old.
        actionLabel.addPropertyChangeListener("text", evt -> {
            String txt = (String) evt.getNewValue();
            mirrorActionToBar(txt != null ? txt : "", Level.INFO);
        });

        GridBagConstraints stripGbc = new GridBagConstraints();
        stripGbc.gridx = 0; stripGbc.gridy = 0; stripGbc.anchor = GridBagConstraints.WEST;
        stripGbc.insets = new Insets(6, 10, 6, 10);
        statusStrip.add(actionLabel, stripGbc);

        stripGbc = new GridBagConstraints();
        stripGbc.gridx = 1; stripGbc.gridy = 0; stripGbc.weightx = 1.0;
        stripGbc.fill = GridBagConstraints.HORIZONTAL;
        stripGbc.insets = new Insets(6, 0, 6, 10);
        statusStrip.add(stepBar, stripGbc);

        southStack.add(statusStrip);

        // Button strip (hidden initially)
        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        closeButton = new JButton("Close");
        // Close exits the whole application, not just this panel.
        closeButton.addActionListener(e -> Updater.instance.exitApp());
        buttonPanel.add(closeButton);
        buttonPanel.setVisible(false);
        southStack.add(buttonPanel);

        copyrightPanel = new JPanel(new GridBagLayout());
        copyrightPanel.setOpaque(false);

        String ver = safe(InstallerVersion.getVersionString());
        // The end year comes from the clock when the panel is built.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String cHtml =
                "<html><div style='text-align:center; color:#666666; font-style:italic; font-size:8px;'>" +
                "Acme Installer (" + ver + ") &copy; 2001–" + year +
                "<br>Acme Software, Ltd. — All rights reserved." +
                "</div></html>";
        copyrightLabel = new JLabel(cHtml);
        copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);

        copyrightPanel.add(copyrightLabel, gridBagConstraints);

        JPanel linksPanel = new JPanel();
        linksPanel.setLayout(new GridBagLayout());
        JLabel linksLabel = new javax.swing.JLabel();
        javax.swing.JButton youtubeButton = new javax.swing.JButton();
        javax.swing.JSeparator youtubeSeparator = new javax.swing.JSeparator();
        javax.swing.JButton linkedinButton = new javax.swing.JButton();
        javax.swing.JSeparator linkedinSeparator = new javax.swing.JSeparator();
        javax.swing.JButton islLogoButton = new javax.swing.JButton();
        javax.swing.JSeparator logoSeparator = new javax.swing.JSeparator();
        javax.swing.JButton helpdeskButton = new javax.swing.JButton();

        linksLabel.setFont(linksLabel.getFont().deriveFont(linksLabel.getFont().getStyle() | java.awt.Font.ITALIC, linksLabel.getFont().getSize()-2));
        linksLabel.setText("Visit us online:");
        linksLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        linksPanel.add(linksLabel, gridBagConstraints);

        youtubeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/youtube.png")));
        youtubeButton.setToolTipText("Visit our YouTube Channel");
        youtubeButton.setPreferredSize(new java.awt.Dimension(24, 24));
        youtubeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openWebsite("https://www.youtube.com/@acmetutorials");
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // GridBagLayout only uses the relative order of these columns. The unused indexes between
        // them have zero width.
        gridBagConstraints.gridx = 10;
        linksPanel.add(youtubeButton, gridBagConstraints);

        youtubeSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 13;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        linksPanel.add(youtubeSeparator, gridBagConstraints);

        linkedinButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/linkedin.png")));
        linkedinButton.setToolTipText("Connect with Acme on LinkedIn");
        linkedinButton.setPreferredSize(new java.awt.Dimension(24, 24));
        linkedinButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openWebsite("https://www.linkedin.com/company/acme-software");
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 20;
        linksPanel.add(linkedinButton, gridBagConstraints);

        linkedinSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 23;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        linksPanel.add(linkedinSeparator, gridBagConstraints);

        islLogoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/isl_logo.png")));
        islLogoButton.setToolTipText("Visit the Acme Customer Portal");
        islLogoButton.setPreferredSize(new java.awt.Dimension(24, 24));
        islLogoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openWebsite("https://portal.acme.example/");
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 30;
        linksPanel.add(islLogoButton, gridBagConstraints);

        logoSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 33;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        linksPanel.add(logoSeparator, gridBagConstraints);

        helpdeskButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/help_desk.png")));
        helpdeskButton.setToolTipText("Visit the Acme SNAP Helpdesk");
        helpdeskButton.setPreferredSize(new java.awt.Dimension(24, 24));
        helpdeskButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openWebsite("https://support.acme.example/helpdesk/");
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 40;
        linksPanel.add(helpdeskButton, gridBagConstraints);

        // center it in copyrightPanel
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        copyrightPanel.add(linksPanel, gridBagConstraints);

        southStack.add(copyrightPanel);


        add(southStack, BorderLayout.SOUTH);
    }

    /**
     * Set or replace the top image, shown centered in the image panel.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void setIcon(ImageIcon icon) {
        SwingUtilities.invokeLater(() -> {
            imageLabel.setIcon(icon);
        });
    }

    /**
     * Attach a step view and indent if requested. Binds progress bar and status
     * label, and, if the step view offers setExternalNotifier, routes its
     * notifications to this panel.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void addStepView(InstallStepView stepView, boolean indent) {
        SwingUtilities.invokeLater(() -> {
            // Every step view writes to the same shared bar and label.
            stepView.setIndented(indent);
            stepView.setProgressBar(stepBar);
            stepView.setExternalActionLabel(actionLabel);
            stepBar.setStringPainted(true);
            try {
                // getMethod finds public methods only. A step view without setExternalNotifier
                // throws here, and the exception is ignored, so that view forwards no
                // notifications. Forwarded warnings and errors also show a toast.
                Method m = stepView.getClass().getMethod("setExternalNotifier", java.util.function.BiConsumer.class);
                m.invoke(stepView, (java.util.function.BiConsumer<Level,String>) (level, msg) ->
                        appendNotification(level, msg, true));
            } catch (Exception ignore) { }
        });
    }

    /**
     * Swap the status strip for the Close button and refresh layout.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void showCloseButton() {
        SwingUtilities.invokeLater(() -> {
            // The status strip and the Close button take turns in the south stack. Revalidating
            // lays the stack out again after the swap.
            statusStrip.setVisible(false);
            buttonPanel.setVisible(true);
            revalidate();
        });
    }

    /**
     * Update the user-visible status message. If the text starts with "Initializing"
     * or "Finished", mirror it into the progress bar string as well.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void setActionText(String text) {
        SwingUtilities.invokeLater(() -> {
            actionLabel.setText(text);
            actionLabel.setForeground(SNAP_BLUE);

            // A null text is treated as empty for the prefix check.
            String lower = (text != null) ? text.toLowerCase() : "";
            if (lower.startsWith("initializing") || lower.startsWith("finished")) {
                mirrorActionToBar(text, Level.INFO);
            }
        });
    }

    /**
     * Update the progress bar to a percentage (0..100). Automatically converts
     * from indeterminate to determinate mode if the bar was indeterminate.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void setProgress(int percent) {
        SwingUtilities.invokeLater(() -> {
            stepBar.setIndeterminate(false);
            // Values are clamped to 0..100, so 150 shows as 100 and -5 as 0.
            stepBar.setValue(Math.max(0, Math.min(100, percent)));
        });
    }

    /**
     * Restore default status text and color.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void resetStatus() {
        SwingUtilities.invokeLater(() -> {
            actionLabel.setText("Ready");
            actionLabel.setForeground(TEXT_GRAY);
            mirrorActionToBar("Ready", Level.INFO);
        });
    }

    /**
     * Delegate to the Updater instance to exit the application cleanly.
     */
    public void exitApp() {
        Updater.instance.exitApp();
    }

    // ==== Message helpers (all routed to actionLabel/status) ====

    /**
     * Append an informational message. Displays in the status label and updates
     * the progress bar string if it is an Initializing/Finished-style message.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void appendInfo(String msg) {
        appendNotification(Level.INFO, msg, false);
    }

    /**
     * Append a warning. Displays in the status label (amber tint). Optionally
     * participates in state updates for the progress bar string.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void appendWarning(String msg) {
        appendNotification(Level.WARN, msg, true);
    }

    /**
     * Append an error. Displays in the status label (red tint). Optionally
     * participates in state updates for the progress bar string.
     *
     * Thread-safe; ensures work occurs on the EDT.
     */
    public void appendError(String msg) {
        appendNotification(Level.ERROR, msg, true);
    }

    public void appendNotification(Level level, String m, boolean toast) {
        SwingUtilities.invokeLater(() -> {
            // A null message shows as empty text, and a null level is treated as INFO.
            String message = (m == null) ? "" : m;
            Level lvl = (level != null) ? level : Level.INFO;

            switch (lvl) {
                case ERROR: actionLabel.setForeground(new Color(180, 0, 0)); break;
                case WARN:  actionLabel.setForeground(new Color(180, 120, 0)); break;
                default:    actionLabel.setForeground(SNAP_BLUE); break;
            }

            actionLabel.setText(message);

            // Mirror Initializing/Finished messages into the progress bar string.
            String lower = message.toLowerCase();
            if (lower.startsWith("initializing") || lower.startsWith("finished")) {
                // The text listener has already mirrored this message. Here it is set again
                // through formatForBar with the actual level.
                stepBar.setString(formatForBar(lvl, message));
                stepBar.setToolTipText(message);
            }

            // Optional small, non-blocking notice for warn/error in addition to left label state.
            if (toast && (lvl == Level.WARN || lvl == Level.ERROR)) {
                showToast(lvl, message);
            }
        });
    }

    private String formatForBar(Level lvl, String message) {
        String base = (message == null) ? "" : message.trim();
        // The text is trimmed, then cut to 55 characters plus an ellipsis, 56 in all. A
        // 70-character message loses its last 15 characters.
        int max = 56;
        if (base.length() > max) {
            base = base.substring(0, max - 1) + "\u2026";
        }
        return base;
    }

    /**
     * Only text starting with "initializing" or "finished", in any case, reaches the bar. Any
     * other text leaves the bar string and tooltip as they were.
     */
    private void mirrorActionToBar(String text, Level lvl) {
        if (text == null) text = "";
        String lower = text.toLowerCase();
        if (lower.startsWith("initializing") || lower.startsWith("finished")) {
            String barText = formatForBar(lvl != null ? lvl : Level.INFO, text);
            stepBar.setString(barText);
            stepBar.setToolTipText(text);
        }
    }

    /**
     * Runs on the EDT, since it is only called from the task queued by appendNotification. Shows
     * nothing when the panel is not inside a window.
     */
    private void showToast(Level level, String text) {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w == null) return;

        Color bg;
        // The default branch is not reached from appendNotification, which only shows toasts for
        // WARN and ERROR.
        switch (level) {
            case ERROR: bg = new Color(220, 53, 69); break;   // red
            case WARN:  bg = new Color(255, 193, 7); break;   // amber
            default:    bg = new Color(40, 167, 69); break;   // green
        }

        final JWindow toast = new JWindow(w);
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0,0,0,50)),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)
        ));
        p.setBackground(bg);

        JLabel l = new JLabel(text);
        l.setForeground(Color.WHITE);
        l.setFont(l.getFont().deriveFont(Font.PLAIN));
        p.add(l);

        toast.setContentPane(p);
        toast.pack();

        Point base = w.getLocationOnScreen();
        int margin = 16;
        int x = base.x + margin;
        // The toast sits at the lower left, 16 px in and 76 px above the window bottom, but never
        // higher than 16 px below the window top. For a window at y=100, 600 high, with a 30 px
        // toast: y = 100 + 600 - 30 - 16 - 60 = 594.
        int y = base.y + w.getHeight() - toast.getHeight() - margin - 60;
        toast.setLocation(x, Math.max(y, base.y + margin));

        toast.setAlwaysOnTop(true);
        toast.setVisible(true);

        // A daemon timer does not keep the JVM alive, and each toast gets its own timer thread,
        // which ends after its one task. The hide after 2500 ms is handed back to the EDT because
        // the timer thread is not the EDT.
        Timer t = new Timer("toast-hide", true);
        t.schedule(new TimerTask() {
            @Override public void run() {
                t.cancel();
                SwingUtilities.invokeLater(() -> {
                    toast.setVisible(false);
                    toast.dispose();
                });
            }
        }, 2500);
    }

    private static String safe(String s) {
        return (s == null) ? "" : s;
    }
    
    public void openWebsite(String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();

                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    // Errors from a malformed URL or a failed browser launch are printed and not
                    // passed to the caller.
                    desktop.browse(new URI(url));
                } else {
                    System.err.println("Browse action not supported on this platform.");
                }
            } else {
                System.err.println("Desktop API is not supported on this system.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
