/*
 * Shows a window that lets the user pick application versions and plugin feature sets from an
 * update server and save them into a local folder, so a later run can install them from that
 * folder. The constructor builds the form and then calls internetSearch synchronously. That search
 * may self-update and exit, then lists server versions and feature sets, merges them with what the
 * folder already holds, and keeps only the best entries in fListAvailable, which the table model
 * displays. The selection buttons only change each entry's Action. Continue walks the list in
 * order and downloads each marked entry through a new ServletConnection, reusing the credentials
 * captured during the search. Continue, Cancel and closing the window each end the process with
 * System.exit.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.client.AbstractInstallEntry.Action;
import com.lanlaza.install.client.AbstractInstallEntry.Status;
import com.lanlaza.install.common.ServletConnection;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Passes itself to the table model as the DescriptionViewer, so the model can reach
 * changeDescription and fireDataChanged.
 */
public class DownloadManager extends javax.swing.JFrame implements DescriptionViewer {

    private final String appName;

    private final File downloadDir;

    /**
     * Selects which server query fills the plugin list: getAllFeatureSets when true,
     * getFeatureSets when false.
     */
    private final boolean allPlugins;

    /**
     * Global verbose flag.
     */
    private final boolean TRACE = Updater.TRACE;

    /**
     * Holds every entry known to this run: server application versions, server feature sets, and
     * extra files found in downloadDir. internetSearch sorts it twice.
     */
    private ArrayList<AbstractInstallEntry> fListComplete = new ArrayList<AbstractInstallEntry>();

    /**
     * Holds only the entries shown in the table, as filtered by findNecessaryItems. The table
     * model keeps a reference to this exact list, so it must be filled in place and never
     * replaced. Table row indexes are used directly as indexes into it.
     */
    private ArrayList<AbstractInstallEntry> fListAvailable = new ArrayList<AbstractInstallEntry>();

    /**
     * Stays null until internetSearch finishes and copies it from its connection. Credentials are
     * passed to later connections only when both uid and pwd are non-null.
     */
    private String uid;

    private String pwd;

    private String updateServer;

    /**
     * Starts with a header, and downloadApplication and downloadFeature each append one line per
     * download, marked " Download Cancelled." when the download returns false.
     */
    private StringBuilder message = new StringBuilder("Downloading Complete\n\n");

    /**
     * Shown in the details area at startup and whenever an application row is described.
     */
    private String defaultText = "Please select the packages to be downloaded from the "
            + "list on the left.  These packages can be later installed by re-running the "
            + "installation tool and selecting the \"Local Installation\" option.";

    /**
     * The launching option frame; internetSearch sets its wait cursor and disables its main panel
     * while the server is queried.
     */
    private InstallOptionFrame frame;

    /** Creates new form DownloadManager. */
    public DownloadManager(String appName, String appVer, String updateServer, File downloadDir,
            boolean allPlugins, InstallOptionFrame frame) {
        Updater.checkEventThread(this);

        this.updateServer = updateServer;
        this.appName = appName;
        this.downloadDir = downloadDir;
        this.allPlugins = allPlugins;
        this.frame = frame;

        initComponents();
        setLocationRelativeTo(null);

        // The model wraps fListAvailable while it is still empty. Rows appear only because
        // internetSearch later adds to this same list object.
        installTable.setModel(new InstallItemTableModel<AbstractInstallEntry>(fListAvailable, null,
                this, Action.Download));

        installTable.getColumnModel().getColumn(0).setPreferredWidth(10);
        installTable.getColumnModel().setColumnMargin(0);
        installTable.setShowHorizontalLines(false);
        installTable.setShowVerticalLines(false);
        installTable.setRowHeight(16);
        updateScrollPane.getVerticalScrollBar().setUnitIncrement(8);

        // Runs the whole server query inside the constructor, so the window is not shown until it
        // returns (or the process exits from inside it).
        internetSearch();

        // An empty list covers every early return in internetSearch: a failed connection that was
        // not cancelled, or an IOException while listing versions or plugins. It also covers a
        // server that simply offers nothing. Each case ends the process here with status 0.
        if (fListAvailable.isEmpty()) {
            JOptionPane.showMessageDialog(null,
                    "There are no plugins available from the update server.", "Download Failed",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        descTextArea.setText(defaultText);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        featuresPanel = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        updateScrollPane = new javax.swing.JScrollPane();
        installTable = new javax.swing.JTable();
        detailsPanel = new javax.swing.JPanel();
        descScrollPane = new javax.swing.JScrollPane();
        descTextArea = new javax.swing.JTextArea();
        selectionButtonPanel = new javax.swing.JPanel();
        selectAllButton = new javax.swing.JButton();
        deselectButton = new javax.swing.JButton();
        selectUpdatesButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        // Closing still exits the process, because windowClosing routes to
        // cancelButtonActionPerformed before any dispose happens.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Download Manager");
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        mainPanel.setMinimumSize(new java.awt.Dimension(658, 450));
        mainPanel.setPreferredSize(new java.awt.Dimension(660, 320));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        featuresPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Downloads"));
        featuresPanel.setLayout(new java.awt.GridBagLayout());

        jPanel2.setLayout(new java.awt.GridBagLayout());

        updateScrollPane.setMinimumSize(new java.awt.Dimension(319, 240));
        updateScrollPane.setPreferredSize(new java.awt.Dimension(319, 240));

        installTable.setFont(installTable.getFont());
        // Placeholder model with four dummy columns; the constructor replaces it with the
        // InstallItemTableModel.
        installTable.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {

        }, new String[] {
                "Title 1", "Title 2", "Title 3", "Title 4"
        }));
        installTable.getTableHeader().setReorderingAllowed(false);
        updateScrollPane.setViewportView(installTable);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(updateScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // RELATIVE makes jPanel2 the next-to-last cell in its row of featuresPanel.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        featuresPanel.add(jPanel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 5);
        mainPanel.add(featuresPanel, gridBagConstraints);

        detailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Details"));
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
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        detailsPanel.add(descScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 0, 10);
        mainPanel.add(detailsPanel, gridBagConstraints);

        selectionButtonPanel.setLayout(new java.awt.GridBagLayout());

        selectAllButton.setText("Select Available");
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        selectionButtonPanel.add(selectAllButton, gridBagConstraints);

        deselectButton.setText("Deselect All");
        deselectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deselectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        selectionButtonPanel.add(deselectButton, gridBagConstraints);

        selectUpdatesButton.setText("Select Updates");
        selectUpdatesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectUpdatesButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        selectionButtonPanel.add(selectUpdatesButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // Cancel and Continue sit in grid columns 9 and 10. The weighted filler jPanel1 in column
        // 7 takes all spare width, so these two are pushed to the right edge while the selection
        // buttons stay on the left.
        gridBagConstraints.gridx = 9;
        selectionButtonPanel.add(cancelButton, gridBagConstraints);

        continueButton.setText("Continue");
        continueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                continueButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 10;
        selectionButtonPanel.add(continueButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // Empty panel with weightx 1.0, used purely as a stretchable spacer; the unused columns
        // between it and the buttons have zero width.
        gridBagConstraints.gridx = 7;
        gridBagConstraints.weightx = 1.0;
        selectionButtonPanel.add(jPanel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        mainPanel.add(selectionButtonPanel, gridBagConstraints);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    // </editor-fold>//GEN-END:initComponents

    private void deselectButtonActionPerformed(java.awt.event.ActionEvent evt)
    {

        // Clears every entry's Action, including entries already marked Downloaded. It only
        // repaints, so the description pane is not refreshed.
        for (AbstractInstallEntry inst : fListAvailable) {
            inst.setAction(Action.None);
        }
        installTable.repaint();
    }

    private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt)
    {

        // Skips entries whose status is Downloaded, so files already in the folder are not queued
        // again. Entries of any other status are marked for download.
        for (AbstractInstallEntry inst : fListAvailable) {
            if (inst.getStatus() != Status.Downloaded) {
                inst.setAction(Action.Download);
            }
        }
        installTable.repaint();
    }

    /**
     * Returns false only for a null entry, a download that reports false, or an IOException; the
     * caller then exits the whole process. Every other outcome returns true so the loop goes on.
     * That includes the user declining to replace an existing file and the version being missing
     * on the server.
     */
    private boolean downloadApplication(AbstractInstallEntry inst)
    {
        if (inst == null) {
            JOptionPane.showMessageDialog(this, "No application entry was selected for download.",
                    "Download Failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Looks for a non-.fts file in downloadDir whose embedded Application matches this entry's
        // name and version.
        if (checkExists(inst.getName(), inst.getVersion())) {
            if (JOptionPane.showConfirmDialog(this, inst.getName() + " version "
                    + inst.getVersion()
                    + " file already exists.\n\nDo you want to replace the existing file?",
                    "Replace File?", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                // Skipping the replacement still counts as success, so the caller increments
                // numNewPackages for this entry.
                return true;
            }
        }

        ServletConnection connection = new ServletConnection(TRACE);
        connection.setParent(this);
        connection.setServerName(updateServer);
        connection.setApplicationName(appName);
        connection.setAppVersion(inst.getVersion());
        if (uid != null && pwd != null) {
            connection.setUid(uid);
            connection.setPwd(pwd);
        }

        connection.openConnection();

        // If user cancelled, just exit.
        if (connection.cancelled()) {
            // Cancelling the connection dialog ends the process at once; nothing appended to
            // message is shown.
            System.exit(0);
        }

        if (connection.versionExists(inst.getVersion())) {

            try {
                String fileName = null;
                // For an entry already marked Downloaded, the existing file's name is passed on to
                // downloadFile; otherwise null is passed.
                if (inst.getStatus() == Status.Downloaded) {
                    fileName = inst.getFile().getName();
                }

                // Application downloads pass true as the third argument, whereas downloadFeature
                // passes false.
                if (connection.downloadFile(downloadDir, fileName, true)) {
                    message.append(inst.getName());
                    message.append(" version ");
                    message.append(inst.getVersion());
                    message.append("\n");
                    return true;
                } else {
                    message.append(inst.getName());
                    message.append(" version ");
                    message.append(inst.getVersion());
                    message.append(" Download Cancelled.");
                    message.append("\n");
                    return false;
                }
            } catch (IOException ioe) {
                if (TRACE) {
                    ioe.printStackTrace();
                }

                // The exception text, when present, is added after a blank line so the user sees
                // the server or IO reason beneath the summary sentence.
                String errorMessage = "The download of " + inst.getName() + " version "
                        + inst.getVersion() + " failed.";
                if (ioe.getMessage() != null) {
                    errorMessage += "\n\n" + ioe.getMessage();
                }
                JOptionPane.showMessageDialog(this, errorMessage, "Download Failed",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            JOptionPane.showMessageDialog(this, "The installation file for " + inst.getName()
                    + " version " + inst.getVersion() + " does not exist on the server.");
        }
        // Reached only when the server lacks the version; the user has been told, and true lets
        // later selected entries still download.
        return true;
    }

    /**
     * appVersion is the application version the feature set is requested for. It can be null when
     * the list holds no application entry at all. Unlike downloadApplication, there is no
     * versionExists check before the download starts.
     */
    private boolean downloadFeature(AbstractInstallEntry inst, String appVersion)
    {

        // Matches only .fts files whose FeatureSet has this application name, feature-set name and
        // version.
        if (checkExists(appName, inst.getName(), inst.getVersion())) {
            if (JOptionPane.showConfirmDialog(this, inst.getName() + " version "
                    + inst.getVersion() + " file for " + appName
                    + " already exists.\n\nDo you want to replace the existing file?",
                    "Replace File?", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                return true;
            }
        }

        ServletConnection connection = new ServletConnection(TRACE);
        connection.setParent(this);
        connection.setServerName(updateServer);
        connection.setApplicationName(appName);
        connection.setAppVersion(appVersion);
        connection.setFeatureSetName(inst.getName());
        connection.setFeatSetVersion(inst.getVersion());
        if (uid != null && pwd != null) {
            connection.setUid(uid);
            connection.setPwd(pwd);
        }

        connection.openConnection();

        if (connection.cancelled()) {
            // Same rule as for applications: a cancelled connection dialog terminates the process.
            System.exit(0);
        }

        try {
            String filename = null;
            if (inst.getStatus() == Status.Downloaded) {
                filename = inst.getFile().getName();
            }

            // A false result is recorded as a cancellation and stops the caller's loop via break,
            // rather than exiting.
            if (connection.downloadFile(downloadDir, filename, false)) {
                message.append(inst.getName());
                message.append(" version ");
                message.append(inst.getVersion()).append("\n");
                return true;
            } else {
                message.append(inst.getName());
                message.append(" version ");
                message.append(inst.getVersion());
                message.append(" Download Cancelled. \n");
                return false;
            }
        } catch (IOException ioe) {
            if (TRACE) {
                ioe.printStackTrace();
            }

            String errorMessage = "The download of " + inst.getName() + " version " + inst.getVersion()
                    + " failed.";
            if (ioe.getMessage() != null) {
                errorMessage += "\n\n" + ioe.getMessage();
            }
            JOptionPane.showMessageDialog(this, errorMessage, "Download Failed",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void continueButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // The folder is created on demand, since findDownloaded* and checkExists tolerate its
        // absence. If mkdirs fails, the process exits.
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                JOptionPane.showMessageDialog(this,
                        "The Download folder cannot be created.\n  " + downloadDir,
                        "Download Failed", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
        int numNewPackages = 0;
        String selectedAppVersion = null;
        // Entries are handled in list order, which is the sorted order from fListComplete. So
        // selectedAppVersion always reflects the most recent application entry handled before the
        // current feature.
        for (int i = 0; i < fListAvailable.size(); i++) {
            AbstractInstallEntry inst = fListAvailable.get(i);
            if (inst.getAction() == Action.Download) {
                if (inst instanceof AppInstallEntry) {
                    // Any application failure exits immediately without the completion dialog,
                    // even if earlier packages were saved.
                    if (!downloadApplication(inst)) {
                        setVisible(false);
                        System.exit(0);
                        return;
                    }
                    selectedAppVersion = inst.getVersion();
                    numNewPackages++;
                } else {
                    // A feature met before any application download falls back to the best
                    // application version in the list. Example: available apps 2.0 and 2.1 with
                    // only plugin X marked, so X is requested for 2.1. If an app 2.0 entry is
                    // downloaded later, features after it use 2.0.
                    if (selectedAppVersion == null) {
                        AppInstallEntry bestApp = getBestApp(fListAvailable);
                        if (bestApp != null) {
                            selectedAppVersion = bestApp.getVersion();
                        }
                    }
                    if (!downloadFeature(inst, selectedAppVersion)) {
                        // A feature failure stops further downloads but still falls through to the
                        // summary if earlier packages counted.
                        break;
                    }
                    numNewPackages++;
                }
            }

        }
        // numNewPackages also counts entries skipped because the user kept an existing file, so
        // the dialog can appear even when nothing new was written.
        if (numNewPackages > 0) {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "The installation packages have been downloaded to:\n\n  "
                                    + downloadDir
                                    + "\n\nTo install the software, rerun this installer and select the"
                                    + "\n\"Install or Update from a Local Folder\"  option.\n  ",
                            "Download Complete", JOptionPane.INFORMATION_MESSAGE);
        }
        setVisible(false);
        System.exit(0);
        return;
    }// GEN-LAST:event_continueButtonActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)
    {
        // Passes null as the event; cancelButtonActionPerformed ignores its argument.
        cancelButtonActionPerformed(null);
    }// GEN-LAST:event_formWindowClosing

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        setVisible(false);
        System.exit(0);
    }// GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Marks an entry NotInstalled for download only if some Downloaded entry in fListComplete
     * passes isBetterVersion against it. Example: folder holds plugin X 1.0 and the server offers
     * X 1.2 NotInstalled; X 1.2 is selected when isBetterVersion reports it better than X 1.0.
     * Entries with no downloaded counterpart stay unselected, and actions already set are never
     * cleared here.
     */
    private void selectUpdatesButtonActionPerformed(java.awt.event.ActionEvent evt)
    {

        for (AbstractInstallEntry available : fListAvailable) {
            // Select ones that we don't have yet
            if (available.getStatus() == Status.NotInstalled) {
                // ..but only if there is a newer version available
                for (AbstractInstallEntry complete : fListComplete) {
                    if (complete.getStatus() == Status.Downloaded
                            && available.isBetterVersion(complete)) {
                        // found it
                        available.setAction(Action.Download);
                        break;
                    }
                }
            }
        }
        // Uses fireDataChanged rather than repaint, so the model reloads and the description of
        // the selected row is refreshed too.
        fireDataChanged();
    }// GEN-LAST:event_selectUpdatesButtonActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt)
    {// GEN-FIRST:event_formWindowClosed
    }// GEN-LAST:event_formWindowClosed

    /**
     * Parses every non-.fts file in downloadDir on each call, so cost grows with folder size.
     * internetSearch calls it once per server version. A missing folder makes listFiles return
     * null, which yields false.
     */
    private boolean checkExists(final String appName, final String version)
    {
        File[] files = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                if (file.getAbsolutePath().endsWith(".fts"))
                    return false;
                Application app = Updater.getApplication(file);
                if (app == null)
                    return false;
                if (!app.getName().equals(appName))
                    return false;
                if (!app.getVersion().equals(version))
                    return false;
                return true;
            }
        });

        return files != null && files.length > 0;
    }

    /**
     * Feature-set check: only .fts files are parsed, and all three of application name,
     * feature-set name and version must match exactly.
     */
    private boolean checkExists(final String appName, final String featSetName,
            final String version)
    {
        File[] files = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                if (!file.getAbsolutePath().endsWith(".fts"))
                    return false;
                FeatureSet featSet = PluginManagerUtil.getFeatureSet(file);
                if (featSet == null)
                    return false;
                if (!featSet.getAppName().equals(appName))
                    return false;
                if (!featSet.getName().equals(featSetName))
                    return false;
                if (!featSet.getVersion().equals(version))
                    return false;
                return true;
            }
        });
        return files != null && files.length > 0;
    }

    /**
     * Order matters: connect, lock the option frame, try a self-update, list versions, list
     * feature sets, merge local files, filter, preselect, and finally capture credentials. Each
     * early return leaves fListAvailable empty, which the constructor treats as fatal.
     */
    private void internetSearch()
    {
        // Check with the server for file updates
        ServletConnection connection = new ServletConnection(Updater.TRACE);
        connection.setParent(this);
        connection.setServerName(updateServer);
        connection.setApplicationName(appName);
        if (uid != null && pwd != null) {
            connection.setUid(uid);
            connection.setPwd(pwd);
        }

        // A connection that fails without being cancelled returns quietly; one that was cancelled
        // exits the process.
        if (!connection.openConnection()) {
            // If user cancelled, just exit.
            if (!connection.cancelled()) {
                return;
            }

            System.exit(0);
        }

        // Queued onto the event dispatch thread rather than run inline; the option frame stays
        // disabled through the rest of this window's life.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                frame.disableMainPanel();
            }
        });

        // Attempt to update ourself
        SelfUpdaterManager selfUpdater = new SelfUpdaterManager(connection);
        // A successful self-update ends the process before any lists are built.
        if (selfUpdater.updateSelf(appName)) {
            // It worked!!! Hopefully...just EXIT!
            System.exit(0);
        }

        try {
            for (String version : connection.getVersions()) {
                Application app = new Application();
                app.setName(appName);
                // The server may tag one version string with a current-version marker. The part
                // before the first space is kept, so "3.2 <<--current" becomes version "3.2".
                if (version.contains(" <<--current")) {
                    app.setVersion(version.split(" ")[0]);
                } else {
                    app.setVersion(version);
                }

                AppInstallEntry entry = new AppInstallEntry(app);
                // Marks the entry Downloaded when a matching application file already exists in
                // downloadDir.
                if (checkExists(appName, app.getVersion())) {
                    entry.setStatus(Status.Downloaded);
                }

                fListComplete.add(entry);
            }
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Could not retrieve " + appName
                    + " versions from internet source.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Sorted before the feature sets are appended; the whole list is sorted again once local
        // files are merged.
        Collections.sort(fListComplete);

        FeatureSet[] features;
        try {
            if (allPlugins) {
                features = connection.getAllFeatureSets();
            } else {
                features = connection.getFeatureSets();
            }
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Could not retrieve plugins from internet source.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        List<FeatureInstallEntry> featureEntries = new ArrayList<FeatureInstallEntry>();
        // A null feature-set array is tolerated and simply adds no plugin entries.
        if (features != null) {
            for (FeatureSet feature : features) {
                FeatureInstallEntry entry = new FeatureInstallEntry(feature);
                if (checkExists(appName, feature.getName(), feature.getVersion())) {
                    entry.setStatus(Status.Downloaded);
                }
                featureEntries.add(entry);
            }
        }
        fListComplete.addAll(featureEntries);
        // Each finder marks matching existing entries Downloaded with their file, and returns new
        // entries only for local files whose name the list already knows. The feature finder runs
        // on the list that already includes any local-only applications.
        fListComplete.addAll(findDownloadedApps(fListComplete));
        fListComplete.addAll(findDownloadedFeatures(fListComplete));
        Collections.sort(fListComplete);
        // Keeps only entries that no other entry beats, so superseded versions never reach the
        // table.
        fListAvailable.addAll(findNecessaryItems(fListComplete));

        // Called with a null event to preselect updates before the window is first shown.
        selectUpdatesButtonActionPerformed(null);
        // Captured after every server call, so later download connections reuse whatever
        // credentials this connection ended up with.
        uid = connection.getUid();
        pwd = connection.getPwd();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;

    private javax.swing.JButton continueButton;

    private javax.swing.JScrollPane descScrollPane;

    private javax.swing.JTextArea descTextArea;

    private javax.swing.JButton deselectButton;

    private javax.swing.JPanel detailsPanel;

    private javax.swing.JPanel featuresPanel;

    private javax.swing.JTable installTable;

    private javax.swing.JPanel jPanel1;

    private javax.swing.JPanel jPanel2;

    private javax.swing.JPanel mainPanel;

    private javax.swing.JButton selectAllButton;

    private javax.swing.JButton selectUpdatesButton;

    private javax.swing.JPanel selectionButtonPanel;

    private javax.swing.JScrollPane updateScrollPane;

    // End of variables declaration//GEN-END:variables

    public void changeDescription(AbstractInstallEntry inst)
    {

        // Application rows reset the text to defaultText and clear the border title. Any other
        // entry shows its own description and uses its name as the title.
        if (inst instanceof AppInstallEntry) {
            descTextArea.setText(defaultText);
            ((TitledBorder) detailsPanel.getBorder()).setTitle("");
        } else {
            descTextArea.setText(inst.getDescription());
            ((TitledBorder) detailsPanel.getBorder()).setTitle(inst.getName());
        }

        // Scrolls the description back to its first line after each text change.
        descTextArea.setCaretPosition(0);
    }

    /**
     * Assumes the table is neither sorted nor filtered, because the selected view row is used
     * directly as an index into fListAvailable.
     */
    public void fireDataChanged()
    {

        ((AbstractTableModel) installTable.getModel()).fireTableDataChanged();

        // Change the description
        if (installTable.getSelectedRow() >= 0) {
            changeDescription(fListAvailable.get(installTable.getSelectedRow()));
        }
    }

    /**
     * Matches each .fts file against the given list by feature-set name and version only. If name
     * and version match, that entry gets Downloaded status and the file. If only the name matches,
     * a new Downloaded entry is built from the file. If no entry has that name, the file is
     * ignored. Example: server X 1.2, folder X 1.0 and X 1.2, so the 1.2 entry is marked and X 1.0
     * is added.
     */
    private List<AbstractInstallEntry> findDownloadedFeatures(
            ArrayList<AbstractInstallEntry> availableList)
    {
        File[] files = downloadDir.listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                return file.getAbsolutePath().endsWith(".fts");
            }
        });

        // The download folder may not exist yet
        if (files == null) {
            return new ArrayList<AbstractInstallEntry>();
        }

        List<AbstractInstallEntry> list = new ArrayList<AbstractInstallEntry>(files.length);

        // The label lets a match in the inner loop move straight to the next file, skipping the
        // add step.
        featloop: for (File file : files) {
            FeatureSet featSet = PluginManagerUtil.getFeatureSet(file);

            if (featSet == null) {
                if (Updater.isTrace()) {
                    System.err
                            .println("This file does not contain a FeatureSet or is incompatible with the application: "
                                    + file);
                }
                continue;
            }

            boolean foundName = false;

            for (AbstractInstallEntry entry: availableList) {
                if (entry.getName().equals(featSet.getName())) {
                    foundName = true;
                    if (entry.getVersion().equals(featSet.getVersion())) {
                        entry.setStatus(Status.Downloaded);
                        entry.setFile(file);
                        continue featloop;
                    }
                }
            }
            // Only files for names the list already knows are added, so stray plugins do not
            // appear in the table.
            if (foundName) {
                FeatureInstallEntry entry = new FeatureInstallEntry(featSet);
                entry.setStatus(Status.Downloaded);
                entry.setFile(file);
                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Same matching scheme as findDownloadedFeatures, for non-.fts files. A file must hold an
     * Application named appName, and entries are matched by that name and the file's version.
     */
    private List<AbstractInstallEntry> findDownloadedApps(
            ArrayList<AbstractInstallEntry> availableList)
    {
        File[] files = downloadDir.listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                return !file.getAbsolutePath().endsWith(".fts");
            }
        });

        // The download folder may not exist yet
        if (files == null) {
            return new ArrayList<AbstractInstallEntry>();
        }

        List<AbstractInstallEntry> list = new ArrayList<AbstractInstallEntry>(files.length);

        fileloop: for (File file : files) {
            Application app = Updater.getApplication(file);
            if (app == null) {
                if (Updater.isTrace()) {
                    System.err.println("This file does not contain an Application: " + file);
                }
                continue;
            }

            // Files for other applications in the shared folder are skipped, logged only when
            // tracing.
            if (!app.getName().equals(appName)) {
                if (Updater.isTrace()) {
                    System.err.println("This file contains a different Application ("
                            + app.getName() + "): " + file);
                }
                continue;
            }

            boolean foundName = false;

            for (AbstractInstallEntry entry: availableList) {
                if (entry.getName().equals(appName)) {
                    foundName = true;
                    if (entry.getVersion().equals(app.getVersion())) {
                        entry.setStatus(Status.Downloaded);
                        entry.setFile(file);
                        continue fileloop;
                    }
                }
            }
            if (foundName) {
                AppInstallEntry entry = new AppInstallEntry(app);
                entry.setStatus(Status.Downloaded);
                entry.setFile(file);
                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Pairwise O(n²) scan: an item is dropped as soon as any other entry reports
     * isBetterVersion(item, false). Survivors keep their original order. The identity check item
     * != other means equal but distinct entries are still compared with each other.
     */
    private static <T extends AbstractInstallEntry> List<T> findNecessaryItems(List<T> originalList)
    {
        if (Updater.isTrace()) {
            System.err.println("DownloadManager: Finding necessary feature entries.");
        }

        List<T> results = new ArrayList<T>(originalList.size());
        nextItem: for (T item : originalList) {
            for (T other : originalList) {
                if (item != other && other.isBetterVersion(item, false)) {
                    if (Updater.isTrace()) {
                        System.err.printf(
                                "DownloadManager: Discarding %s v%s (%s v%s is better)%n",
                                item.getName(), item.getVersion(), other.getName(), other
                                        .getVersion());
                    }
                    continue nextItem;
                }

            }
            if (Updater.isTrace()) {
                System.err.printf("DownloadManager: Keeping %s v%s (%s) Group[%s] Priority [%d]%n",
                        item.getName(), item.getVersion(), item.getStatus(), item.getGroup(), item
                                .getPriority());
            }
            results.add(item);
        }

        return results;
    }

    /**
     * Returns the application entry that beats all others under isBetterVersion, or null when the
     * list has none. On a tie the earlier entry stays, since a candidate replaces best only when
     * strictly better.
     */
    private static AppInstallEntry getBestApp(List<AbstractInstallEntry> list)
    {
        AppInstallEntry best = null;

        for (AbstractInstallEntry entry : list) {
            if (!(entry instanceof AppInstallEntry))
                continue;
            AppInstallEntry candidate = (AppInstallEntry) entry;
            if (best == null) {
                best = candidate;
                continue;
            }
            if (candidate.isBetterVersion(best)) {
                best = candidate;
            }
        }

        return best;
    }
}
