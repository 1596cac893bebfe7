/*
 * Adds a progress bar and a Cancel button below the text of BlockingDialog. Both the button and
 * the window close go to requestCancel. The base dialog does nothing on close, so the window stays
 * until run() sees isCancelRequested and ends with setVisible(false). The four setters hand their
 * change to the event thread when called from the worker.
 */
package com.lanlaza.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A blocking dialog with a progress bar and a Cancel button. Cancel, or closing the window, only
 * raises a flag that run() polls through {@link #isCancelRequested()}. The setters may be called
 * from any thread.
 */
public abstract class BlockingProgressDialog extends BlockingDialog {

    private final JProgressBar progressBar = new JProgressBar();

    private final JButton cancelButton = new JButton("Cancel");

    /**
     * It is volatile because the event thread sets it while run() reads it on the worker thread.
     */
    private volatile boolean cancelRequested = false;

    public BlockingProgressDialog(Window owner, boolean modal) {
        super(owner, modal);

        // Makes the bar show its string. While no label is set it shows the percent done, e.g. 25%
        // for value 50 of maximum 200.
        progressBar.setStringPainted(true);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 20));
        progressPanel.add(progressBar, BorderLayout.CENTER);
        getContentPane().add(progressPanel, BorderLayout.CENTER);

        cancelButton.addActionListener(e -> requestCancel());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestCancel();
            }
        });
    }

    private void requestCancel() {
        cancelRequested = true;
        // Disabling the button shows the request was taken and blocks further clicks. The flag is
        // never cleared.
        cancelButton.setEnabled(false);
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void setTopLabel(String text) {
        onEventThread(() -> setText(text));
    }

    public void setProgressBarLabel(String text) {
        onEventThread(() -> progressBar.setString(text));
    }

    public void setProgressBarMax(int max) {
        onEventThread(() -> progressBar.setMaximum(max));
    }

    public void setProgressBarValue(int value) {
        onEventThread(() -> progressBar.setValue(value));
    }

    /**
     * Runs the change at once on the event thread and otherwise queues it. Queued changes run in
     * call order, so a later value overwrites an earlier one.
     */
    private static void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
