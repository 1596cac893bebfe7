/*
 * Builds a modal dialog that joins every note's title and text into one read-only, wrapped,
 * scrolling text area and records whether the first button was pressed. The constructor calls
 * Updater.checkEventThread before building any component. A caller shows the dialog, which blocks
 * until it is hidden, then reads isAgreed.
 */
package com.lanlaza.install.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the title and text of each note. When a note must be accepted the choice is Agree or
 * Decline, otherwise only OK; closing the window counts as not agreed.
 */
public class NotificationDialog extends javax.swing.JDialog {

    private boolean agreed = false;

    public NotificationDialog(java.awt.Frame parent, List<UserLicense> notes) {
        super(parent, true);
        Updater.checkEventThread(this);
        initComponents(notes);
        setLocationRelativeTo(parent);
    }

    private void initComponents(List<UserLicense> notes) {
        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        mainPanel.add(new JLabel("Please read the following carefully."), BorderLayout.NORTH);

        // A single note that must be accepted switches the whole dialog to Agree and Decline; an
        // empty list gives an empty text and only OK.
        boolean requiresAccept = false;
        StringBuilder text = new StringBuilder();
        for (UserLicense note : notes) {
            requiresAccept |= note.getRequiresAccept();
            // The separator goes only between notes, so two notes read T1, blank line, X1, blank
            // line, T2, blank line, X2.
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(note.getTitle()).append("\n\n").append(note.getText());
        }
        JTextArea textArea = new JTextArea(text.toString(), 20, 70);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Keeps the scroll pane showing the top of the text.
        textArea.setCaretPosition(0);
        mainPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton agreeButton = new JButton(requiresAccept ? "Agree" : "OK");
        agreeButton.addActionListener(evt -> {
            // agreed is set before hiding because hiding a modal dialog returns from the caller's
            // setVisible(true), and the caller reads isAgreed right after.
            agreed = true;
            setVisible(false);
        });
        buttonPanel.add(agreeButton);
        if (requiresAccept) {
            JButton declineButton = new JButton("Decline");
            // Decline only hides the dialog and leaves agreed false, the same result as closing
            // the window.
            declineButton.addActionListener(evt -> setVisible(false));
            buttonPanel.add(declineButton);
        }
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        pack();
    }

    public boolean isAgreed() {
        return agreed;
    }
}
