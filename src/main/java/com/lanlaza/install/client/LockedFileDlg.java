package com.lanlaza.install.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Lists the files that are in use and cannot be replaced, and offers Retry or Abort; closing the
 * window aborts. It is created and shown from the install thread, so it builds and shows itself
 * on the event thread.
 */
public class LockedFileDlg extends javax.swing.JDialog {

    private boolean aborted = true;

    public LockedFileDlg(java.awt.Frame parent, ArrayList<?> lockedFiles) {
        super(parent, true);
        Updater.swingInvokeAndWait(() -> initComponents(parent, lockedFiles));
    }

    private void initComponents(java.awt.Frame parent, ArrayList<?> lockedFiles) {
        setTitle("Files In Use");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        mainPanel.add(new JLabel("<html>The following files are in use and cannot be replaced."
                + "<br>Close the programs that use them, then press Retry.</html>"),
                BorderLayout.NORTH);

        StringBuilder text = new StringBuilder();
        for (Object file : lockedFiles) {
            text.append(String.valueOf(file)).append('\n');
        }
        JTextArea fileArea = new JTextArea(text.toString(), 8, 40);
        fileArea.setEditable(false);
        fileArea.setCaretPosition(0);
        mainPanel.add(new JScrollPane(fileArea), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton retryButton = new JButton("Retry");
        retryButton.addActionListener(evt -> {
            aborted = false;
            dispose();
        });
        buttonPanel.add(retryButton);
        JButton abortButton = new JButton("Abort");
        abortButton.addActionListener(evt -> dispose());
        buttonPanel.add(abortButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(retryButton);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Shows or hides the dialog on the event thread; showing returns once it is closed. */
    @Override
    public void setVisible(boolean visible) {
        Updater.swingInvokeAndWait(() -> super.setVisible(visible));
    }

    public boolean isAborted() {
        return aborted;
    }
}
