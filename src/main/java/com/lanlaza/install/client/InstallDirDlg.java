/*
 * Builds a dialog with a prompt, a folder field filled from the default folder and a Browse
 * button, all laid out above OK and Cancel. The caller chooses modality; when the dialog is modal,
 * setVisible blocks until a button or the window closes it. The caller then reads isCancelled and
 * getInstallDir. Browse only replaces the field's text, so getInstallDir returns whatever is in
 * the field when it is called. setTextLabel rewords the prompt later.
 */
package com.lanlaza.install.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the folder to install into. Cancel or closing the window counts as cancelled.
 */
public class InstallDirDlg extends javax.swing.JDialog {

    /**
     * Starts true so that closing the window, which runs neither button handler, counts as
     * cancelled.
     */
    private boolean cancelled = true;

    private JLabel textLabel;

    private JTextField dirField;

    private JButton okButton;

    public InstallDirDlg(java.awt.Frame parent, boolean modal, String appName, File defaultDir) {
        super(parent, modal);
        Updater.checkEventThread(this);
        initComponents(appName, defaultDir);
        // Set after initComponents, which is what creates okButton; pressing Enter then presses
        // OK.
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(parent);
    }

    private void initComponents(String appName, File defaultDir) {
        setTitle("Installation Folder");

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        textLabel = new JLabel("Select the folder in which to install " + appName + ".");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The label spans both columns, above the field and the Browse button.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        centerPanel.add(textLabel, gridBagConstraints);

        // A null default leaves the field empty, which getInstallDir reports as null.
        dirField = new JTextField(defaultDir == null ? "" : defaultDir.getAbsolutePath(), 30);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only the field takes extra width when the dialog grows; the button keeps its size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        centerPanel.add(dirField, gridBagConstraints);

        JButton browseButton = new JButton("Browse");
        browseButton.addActionListener(evt -> browse());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 0, 0, 5);
        centerPanel.add(browseButton, gridBagConstraints);

        // One row of equal cells makes OK and Cancel the same width.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));
        okButton = new JButton("OK");
        okButton.addActionListener(evt -> {
            cancelled = false;
            setVisible(false);
        });
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> {
            cancelled = true;
            setVisible(false);
        });
        buttonPanel.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        centerPanel.add(buttonPanel, gridBagConstraints);

        getContentPane().add(centerPanel, BorderLayout.CENTER);
        pack();
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Installation Folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Opens at the typed folder, or at its nearest existing parent.
        File current = new File(dirField.getText().trim()).getAbsoluteFile();
        // For example, /opt/app/new with only /opt existing opens at /opt. An empty field resolves
        // to the working directory. If no ancestor exists, current becomes null and JFileChooser
        // falls back to its default folder.
        while (current != null && !current.exists()) {
            current = current.getParentFile();
        }
        chooser.setCurrentDirectory(current);
        if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
            dirField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    public void setTextLabel(String text) {
        textLabel.setText(text);
        // Repacks because a longer text changes the preferred size, then recentres the dialog on
        // its owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The folder typed or chosen, or null when the field is blank. */
    public File getInstallDir() {
        String text = dirField.getText().trim();
        return text.isEmpty() ? null : new File(text);
    }
}
