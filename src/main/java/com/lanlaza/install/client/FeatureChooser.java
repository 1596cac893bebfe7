/*
 * Shows one check box per feature, each ticked from that feature's selected flag. showDialog
 * builds, shows and disposes the modal dialog in a single swingInvokeAndWait call. setVisible
 * therefore blocks until the dialog closes, and the caller then reads isCancelled and
 * getSelectedFeatures from the returned instance.
 */
package com.lanlaza.install.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.lanlaza.install.pib.FeatureDefinition;

/**
 * Lets the user pick the features to install, one check box per feature. OK writes the choices
 * back to the features; Cancel or closing the window counts as cancelled.
 */
public class FeatureChooser extends javax.swing.JDialog {

    private final FeatureDefinition[] features;

    private final JCheckBox[] checkBoxes;

    /**
     * Starts true so that closing the window, which never runs the OK handler, reads as cancelled.
     */
    private boolean cancelled = true;

    /**
     * Stays empty unless OK is pressed, so a cancelled dialog returns a zero-length array rather
     * than null.
     */
    private FeatureDefinition[] selectedFeatures = new FeatureDefinition[0];

    private FeatureChooser(java.awt.Frame parent, FeatureDefinition[] features) {
        super(parent, true);
        Updater.checkEventThread(this);
        this.features = features;
        // Parallel to features: box i stands for features[i], and okButtonActionPerformed relies
        // on that pairing.
        this.checkBoxes = new JCheckBox[features.length];
        initComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog on the event thread and returns once it is closed; may be called from any
     * thread.
     */
    public static FeatureChooser showDialog(java.awt.Frame parent, FeatureDefinition[] features) {
        // A one-element array lets the lambda hand the dialog out, since a captured local must be
        // effectively final.
        final FeatureChooser[] chooser = new FeatureChooser[1];
        Updater.swingInvokeAndWait(() -> {
            chooser[0] = new FeatureChooser(parent, features);
            chooser[0].setVisible(true);
            // Runs only after the modal setVisible returns; the disposed dialog's fields stay
            // readable for the caller.
            chooser[0].dispose();
        });
        return chooser[0];
    }

    private void initComponents() {
        setTitle("Select Features");

        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        mainPanel.add(new JLabel("Select the features to install."), BorderLayout.NORTH);

        JPanel boxPanel = new JPanel(new GridLayout(0, 1));
        for (int i = 0; i < features.length; i++) {
            checkBoxes[i] = new JCheckBox(features[i].getName(), features[i].getSelected());
            boxPanel.add(checkBoxes[i]);
        }
        // Placing the grid at the holder's north keeps the boxes at their natural height at the
        // top, instead of stretching them over the scroll pane.
        JPanel boxHolder = new JPanel(new BorderLayout());
        boxHolder.add(boxPanel, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(boxHolder);
        scrollPane.setPreferredSize(new java.awt.Dimension(350, 200));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(evt -> okButtonActionPerformed());
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        // Cancel only hides the dialog, leaving cancelled true.
        cancelButton.addActionListener(evt -> setVisible(false));
        buttonPanel.add(cancelButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void okButtonActionPerformed() {
        List<FeatureDefinition> selected = new ArrayList<FeatureDefinition>();
        for (int i = 0; i < features.length; i++) {
            // Every feature is updated, so unticked ones are written back as not selected.
            features[i].setSelected(checkBoxes[i].isSelected());
            if (checkBoxes[i].isSelected()) {
                selected.add(features[i]);
            }
        }
        selectedFeatures = selected.toArray(new FeatureDefinition[selected.size()]);
        cancelled = false;
        setVisible(false);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public FeatureDefinition[] getSelectedFeatures() {
        return selectedFeatures;
    }
}
