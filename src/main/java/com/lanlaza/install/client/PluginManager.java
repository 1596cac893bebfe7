/*
 * A modal Swing dialog that lists the features a PluginManagerUtil proposes to install or update
 * and to remove, lets the user change which entries are selected, and then hands control back to
 * the manager. The constructor builds the components and binds two table models to the manager's
 * install and remove lists. showDialog or installWithoutPrompts then runs initSearch, which asks
 * the manager to search, preselects updates, and sets the tab states, tab titles and button
 * states. Each selection button changes entry actions in the manager's lists and then calls
 * fireDataChanged, so both tables and the details panel redraw. The cancelled flag records how the
 * dialog ended, and hiding the dialog also disposes it.
 */
package com.lanlaza.install.client;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Class PluginManager.
 *
 */
public class PluginManager extends javax.swing.JDialog implements DescriptionViewer {

    /**
     * Shared with both table models and every button handler; the entry lists read and changed
     * here are the manager's own lists, so selections made in this dialog are what
     * proceedWithInstallation later sees.
     */
    private PluginManagerUtil manager;
    /**
     * Starts true, so any exit other than Continue, installWithoutPrompts or an empty install
     * table counts as cancelled.
     */
    private boolean cancelled = true;

    /** Panel holding the selection and continue buttons */
    private JPanel buttonPanel;

    /** Button to continue with install */
    private javax.swing.JButton continueButton;

    /** Scroll pane for description panel */
    private javax.swing.JScrollPane descScrollPane;

    /** Description JTextArea */
    private javax.swing.JTextArea descTextArea;

    /** Deselect all packages */
    private javax.swing.JButton deselectButton;

    /** Description panel */
    private javax.swing.JPanel detailsPanel;

    /** Panel that holds table tabs */
    private javax.swing.JPanel featuresPanel;
    /**
     * Empty filler in the button row; it has weightx 1.0 at gridx 7, so it takes the spare width
     * and pushes Continue (gridx 10) to the right edge.
     */
    private javax.swing.JPanel jPanel1;

    /** Main panel containing tables and description */
    private javax.swing.JPanel mainPanel;

    /** Scroll pane for the removal table */
    private javax.swing.JScrollPane removeScrollPane;

    /** Removal table */
    private javax.swing.JTable removeTable;

    /** Select all */
    private javax.swing.JButton selectAll;

    /** Select all available */
    private javax.swing.JButton selectAvailable;

    /** Select all updates */
    private javax.swing.JButton selectUpdatesButton;

    /** Tab to selection removed and new features */
    private javax.swing.JTabbedPane tableTabs;

    /** Scroll pane for the update table */
    private javax.swing.JScrollPane updateScrollPane;

    /** Table to show all updated and added features */
    private javax.swing.JTable updateTable;

    /** Creates the plugin manager dialog. */
    public PluginManager(Frame parent, PluginManagerUtil manager) {
        // The dialog is modal, so setVisible(true) in showDialog blocks until Continue or a
        // confirmed close hides it; the caller can then read isCancelled.
        super(parent, true);
        Updater.checkEventThread(this);

        this.manager = manager;

        // Must run before the models are assigned below, because it creates the tables and first
        // gives them placeholder four-column models.
        initComponents();

        // get the main table and assign a model to it
        updateTable.setModel(new InstallItemTableModel<FeatureInstallEntry>(
                manager.getfListInstall(),
                this,
                this, FeatureInstallEntry.Action.Install));
        // Column settings are applied after setModel because a new model makes JTable rebuild its
        // columns by default, which would drop earlier widths; the first column is capped at 20
        // pixels.
        TableColumnModel cmodel = updateTable.getColumnModel();
        cmodel.getColumn(0).setMaxWidth(20);
        cmodel.setColumnMargin(0);

        updateTable.setShowHorizontalLines(false);
        updateTable.setShowVerticalLines(false);
        updateTable.setRowHeight(16);
        // The row count comes from the install list as it stands at construction, before
        // initSearch runs, so an empty list already counts as not cancelled.
        if (updateTable.getRowCount() == 0) {
            cancelled = false;
        }
        // Unlike the install model, this model gets no default action argument.
        removeTable.setModel(new RemoveItemTableModel(
                manager.getfListRemove(),
                this,
                this));

        TableColumnModel cmodelRem = removeTable.getColumnModel();
        cmodelRem.getColumn(0).setMaxWidth(20);
        cmodelRem.setColumnMargin(0);
        removeTable.setShowHorizontalLines(false);
        removeTable.setShowVerticalLines(false);
        removeTable.setRowHeight(16);

        // Lets each table stretch to the full scroll pane height even when it has only a few rows.
        updateTable.setFillsViewportHeight(true);
        removeTable.setFillsViewportHeight(true);

        // set up the description panel
        changeDescription(null);

        // setup scrolling units
        updateScrollPane.getVerticalScrollBar().setUnitIncrement(8);
    }

    public void showDialog() {
        // show the dialog only if installation can be properly initialized
        setLocationRelativeTo(getParent());
        // When the manager's search fails, the dialog is never shown and cancelled keeps its
        // constructor value.
        if (initSearch()) {
            setVisible(true);
        }
    }

    // perform the search and installation without showing this dialog
    public void installWithoutPrompts() {
        // The result of initSearch is not checked here; the Continue handler then runs with a null
        // event, calling proceedWithInstallation and hiding (and so disposing) the dialog.
        initSearch();
        continueButtonActionPerformed(null);
        cancelled = false;
    }


    /**
     * Enables Select Available when some available entry is NotInstalled with action None, and
     * Select Updates when some Installed entry has a non-installed entry in the same list for
     * which isBetterVersion returns true.
     */
    private void setButtonEnabled() {
        boolean succUpdates = false;
        for (FeatureInstallEntry inst : manager.getfListAvailable()) {
            if (inst.getStatus() == FeatureInstallEntry.Status.NotInstalled &&
                    inst.getAction() == FeatureInstallEntry.Action.None) {
                succUpdates = true;
                break;
            }
        }
        boolean versionUpgrade = false;
        for (FeatureInstallEntry inst : manager.getfListAvailable()) {
            if (inst.getStatus() == FeatureInstallEntry.Status.Installed) {
                // A break leaves only this inner loop, so the outer loop keeps scanning; the
                // result is the same, only the number of checks grows.
                for (FeatureInstallEntry availableInst : manager.getfListAvailable()) {
                    if (availableInst.getStatus() != FeatureInstallEntry.Status.Installed &&
                            availableInst.isBetterVersion(inst)) {
                        versionUpgrade = true;
                        break;
                    }
                }
            }
        }
        selectAvailable.setEnabled(succUpdates);
        selectUpdatesButton.setEnabled(versionUpgrade);
    }


    private boolean initSearch() {

        // The manager receives this dialog; a false result stops here, before any tab or button is
        // touched.
        if (!manager.initSearch(this)) {
            return false;
        }

        // Reuses the Select Updates handler so updates start out selected and both tables refresh.
        selectUpdatesButtonActionPerformed(null);

        // enable only the tabs that have entries
        tableTabs.setEnabledAt(0, !manager.getfListInstall().isEmpty());
        tableTabs.setEnabledAt(1, !manager.getfListRemove().isEmpty());

        // show the number of entries in the tab titles
        tableTabs.setTitleAt(0, "New / Updates (" + manager.getfListInstall().size() + ")");
        tableTabs.setTitleAt(1, "Remove (" + manager.getfListRemove().size() + ")");

        // Runs after the updates are preselected, so the Select Available check sees the actions
        // that selection has just set.
        setButtonEnabled();
        return true;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        featuresPanel = new javax.swing.JPanel();
        tableTabs = new javax.swing.JTabbedPane();
        updateScrollPane = new javax.swing.JScrollPane();
        updateTable = new javax.swing.JTable();
        removeScrollPane = new javax.swing.JScrollPane();
        removeTable = new javax.swing.JTable();
        detailsPanel = new javax.swing.JPanel();
        descScrollPane = new javax.swing.JScrollPane();
        descTextArea = new javax.swing.JTextArea();
        buttonPanel = new javax.swing.JPanel();
        selectAvailable = new javax.swing.JButton();
        deselectButton = new javax.swing.JButton();
        selectUpdatesButton = new javax.swing.JButton();
        selectAll = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        // Closing the window does nothing by itself; the listener below routes it through
        // formWindowClosing, which asks for confirmation first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Plugin Manager");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        mainPanel.setMinimumSize(new java.awt.Dimension(658, 450));
        mainPanel.setPreferredSize(new java.awt.Dimension(660, 320));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        featuresPanel.setLayout(new java.awt.BorderLayout());

        tableTabs.setBackground(new java.awt.Color(255, 255, 255));
        // Switching tabs swaps which selection buttons are visible; see tableTabsStateChanged.
        tableTabs.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tableTabsStateChanged(evt);
            }
        });

        updateScrollPane.setBackground(new java.awt.Color(255, 255, 255));
        updateScrollPane.setDoubleBuffered(true);
        updateScrollPane.setMinimumSize(new java.awt.Dimension(319, 240));
        updateScrollPane.setPreferredSize(new java.awt.Dimension(319, 240));

        updateTable.setFont(updateTable.getFont());
        // Placeholder model only; the constructor replaces it with InstallItemTableModel.
        updateTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        updateTable.setGridColor(new java.awt.Color(204, 204, 204));
        updateTable.getTableHeader().setReorderingAllowed(false);
        updateScrollPane.setViewportView(updateTable);

        tableTabs.addTab("New/Updates", updateScrollPane);

        removeScrollPane.setBackground(new java.awt.Color(255, 255, 255));
        removeScrollPane.setDoubleBuffered(true);
        removeScrollPane.setMinimumSize(new java.awt.Dimension(319, 240));
        removeScrollPane.setPreferredSize(new java.awt.Dimension(319, 240));

        removeTable.setFont(removeTable.getFont());
        removeTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        removeTable.setGridColor(new java.awt.Color(204, 204, 204));
        removeTable.getTableHeader().setReorderingAllowed(false);
        removeScrollPane.setViewportView(removeTable);

        tableTabs.addTab("Remove", removeScrollPane);

        featuresPanel.add(tableTabs, BorderLayout.CENTER);

        // The main panel grid has the tabs at cell (0,0), details at (1,0), and the button row at
        // (0,1) spanning both columns.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 5);
        mainPanel.add(featuresPanel, gridBagConstraints);

        detailsPanel.setBorder(BorderFactory.createTitledBorder("Details"));
        detailsPanel.setMinimumSize(new java.awt.Dimension(319, 340));
        detailsPanel.setPreferredSize(new java.awt.Dimension(319, 480));
        detailsPanel.setLayout(new java.awt.GridBagLayout());

        descScrollPane.setMinimumSize(new java.awt.Dimension(24, 60));
        descScrollPane.setPreferredSize(new java.awt.Dimension(204, 0));
        descTextArea.setColumns(20);
        descTextArea.setEditable(false);
        descTextArea.setLineWrap(true);
        descTextArea.setRows(3);
        descTextArea.setWrapStyleWord(true);
        descTextArea.setMinimumSize(new java.awt.Dimension(280, 0));
        descScrollPane.setViewportView(descTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // The description takes the rest of its row inside the details panel and grows in both
        // directions.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        detailsPanel.add(descScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 10);
        mainPanel.add(detailsPanel, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        selectAvailable.setText("Select Available");
        selectAvailable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAvailableActionPerformed(evt);
            }
        });

        // Select Available and Select All share cell (0,0); tableTabsStateChanged keeps only one
        // of them visible at a time, so they never overlap on screen.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 2, 2);
        buttonPanel.add(selectAvailable, gridBagConstraints);

        deselectButton.setText("Deselect All");
        deselectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deselectButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 0);
        buttonPanel.add(deselectButton, gridBagConstraints);

        selectUpdatesButton.setText("Select Updates");
        selectUpdatesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectUpdatesButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        buttonPanel.add(selectUpdatesButton, gridBagConstraints);

        selectAll.setText("Select All");
        selectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        buttonPanel.add(selectAll, gridBagConstraints);

        continueButton.setText("Continue");
        continueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                continueButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        // Continue sits at gridx 10, after the filler at gridx 7, so spare width lands between the
        // selection buttons and Continue.
        gridBagConstraints.gridx = 10;
        buttonPanel.add(continueButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.weightx = 1.0;
        buttonPanel.add(jPanel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        mainPanel.add(buttonPanel, gridBagConstraints);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Sizes the dialog from the preferred sizes set above before showDialog centers it.
        pack();
    }//GEN-END:initComponents

    private void selectUpdatesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectUpdatesButtonActionPerformed
        // The manager decides which entries count as updates; this handler only refreshes the view
        // afterwards.
        manager.selectAllUpdates();
        fireDataChanged();
    }//GEN-LAST:event_selectUpdatesButtonActionPerformed

    private void deselectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deselectButtonActionPerformed
        // Clears the action of every entry in the available list, not only those shown in the
        // install table.
        for (FeatureInstallEntry inst : manager.getfListAvailable()) {
            inst.setAction(FeatureInstallEntry.Action.None);
        }
        fireDataChanged();
    }//GEN-LAST:event_deselectButtonActionPerformed

    private void selectAvailableActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectAvailableActionPerformed
        // The update table is refreshed here and again in fireDataChanged; the second call also
        // refreshes the remove table and the details panel.
        manager.selectAllAvailable();
        ((AbstractTableModel) updateTable.getModel()).fireTableDataChanged();
        fireDataChanged();
    }//GEN-LAST:event_selectAvailableActionPerformed

    private void continueButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_continueButtonActionPerformed
        // Installation runs before the dialog hides, so a modal showDialog call returns only after
        // proceedWithInstallation has finished.
        manager.proceedWithInstallation();
        cancelled = false;
        setVisible(false);
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Answering No leaves the dialog open and cancelled unchanged.
        int rc = JOptionPane.showConfirmDialog(this, "Are you sure you want to cancel installation?", "Cancel Installation?", JOptionPane.YES_NO_OPTION);
        if (rc == JOptionPane.YES_OPTION) {
            cancelled = true;
            setVisible(false);
        }
    }//GEN-LAST:event_formWindowClosing

    private void tableTabsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tableTabsStateChanged
        // Tab 0 (install) shows Select Available and Select Updates; tab 1 (remove) shows Select
        // All. Deselect All and Continue stay visible on both tabs.
        selectAvailable.setVisible(tableTabs.getSelectedIndex() == 0);
        selectUpdatesButton.setVisible(tableTabs.getSelectedIndex() == 0);
        selectAll.setVisible(tableTabs.getSelectedIndex() == 1);

    }//GEN-LAST:event_tableTabsStateChanged

    private void selectAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectAllActionPerformed
        // Each remove entry is marked Remove, and the manager is then asked to remove that entry's
        // dependencies too; the update table is refreshed once per entry because those dependency
        // changes can alter rows it shows.
        for (FeatureInstallEntry inst : manager.getfListRemove()) {
            inst.setAction(FeatureInstallEntry.Action.Remove);
            manager.ensureFeaturesRemoved(manager.getDependencies(inst));
            ((AbstractTableModel) updateTable.getModel()).fireTableDataChanged();
        }
        fireDataChanged();
    }//GEN-LAST:event_selectAllActionPerformed

    @Override
    public void setVisible(boolean visible) {
        // Both exit paths, Continue and a confirmed close, call this with false, so hiding the
        // dialog always disposes it.
        super.setVisible(visible);
        // release the dialog's resources once it is hidden
        if (!visible)
        {
            dispose();
        }
    }

    /**
     * Changes the description panel to reflect the contents of <code>entry</code>.
     * If <code>entry</code> is null then the initial description will be displayed.
     * @param entry the entry whose details need to be reflected in the panel.
     */
    @Override
    public final void changeDescription(AbstractInstallEntry entry) {
        // The caret is reset before and after setText so the text area scrolls to the top. An
        // entry that is neither null nor a FeatureInstallEntry leaves the title and text as they
        // were, but the panel is still laid out and repainted.
        descTextArea.setCaretPosition(0);
        if (entry == null) {
            ((TitledBorder) detailsPanel.getBorder()).setTitle("");
            descTextArea.setText("Please select the packages to be installed from the list on the left.");
        } else if (entry instanceof FeatureInstallEntry) {
            FeatureInstallEntry fe = (FeatureInstallEntry) entry;
            ((TitledBorder) detailsPanel.getBorder()).setTitle(fe.getName());
            descTextArea.setText(fe.getDescription());
        }

        descTextArea.setCaretPosition(0);
        detailsPanel.doLayout();
        detailsPanel.repaint();
    }

    @Override
    public void fireDataChanged() {
        ((AbstractTableModel) updateTable.getModel()).fireTableDataChanged();
        ((AbstractTableModel) removeTable.getModel()).fireTableDataChanged();
        // The selected row index is used directly as a position in the install list, so the
        // details panel follows the highlighted row after each refresh.
        if (updateTable.getSelectedRow() >= 0) {
            changeDescription(manager.getfListInstall().get(updateTable.getSelectedRow()));
        }
    }

    public PluginManagerUtil getManager() {
        return manager;
    }

    /**
     * Meaningful once the modal dialog has been hidden: false after Continue,
     * installWithoutPrompts or an empty install table, otherwise true.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
