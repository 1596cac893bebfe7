/*
 * Swing dialog in which the user types or browses to a Java executable; the path becomes the
 * result only when OK accepts it. Browse opens a file chooser and keeps the pick only if
 * isValidJavaVM finds a java launcher under the same installation root. OK runs the executable
 * with -version through getVMVersion, checks that version through a reflectively loaded
 * VersionCheck class, and asks for confirmation when it is unknown or too old. Callers seed the
 * field with setVmString before showing the dialog and read getVmString afterwards.
 */
package com.lanlaza.install.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A dialog for selecting a Java VM to use
 * 
 */
public class VmSelectorDialog extends javax.swing.JDialog {

    /**
     * Creates new form VmSelectorDialog
     */
    public VmSelectorDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        Updater.checkEventThread(this);
        initComponents();
        // Makes Enter in the text field trigger the same acceptance checks as clicking OK.
        getRootPane().setDefaultButton(okButton);
        Updater.setLocationRelativeTo(this, parent);
    }

    /**
     * This method is called from within the constructor to initialize the dialog.
     */
    private void initComponents() {
        centerPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        vmTextField = new javax.swing.JTextField();
        changeButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();

        // Grid layout: the label spans both columns of row 0, the text field and Browse button
        // share row 1, and the OK panel spans row 2.
        setTitle("Select Java VM");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
        centerPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("Select the Java virtual machine used to launch applications.");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        centerPanel.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Only the text field has horizontal weight, so widening the dialog stretches the field
        // while the Browse button keeps its preferred size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        centerPanel.add(vmTextField, gridBagConstraints);

        changeButton.setText("Browse");
        changeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 5);
        centerPanel.add(changeButton, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridLayout(1, 0, 5, 0));

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        centerPanel.add(jPanel1, gridBagConstraints);

        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

        // Sizes the dialog to the preferred sizes of the components added above, so it must come
        // after every add.
        pack();
    }

private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
{
    // An empty field becomes the current working directory once getVMVersion takes its absolute
    // path; running that fails, so the user gets the unknown-version question.
    String selectedVm = vmTextField.getText();
    String selectedJVMVersion = getVMVersion(new File(selectedVm));
    if (selectedJVMVersion == null) {
        int rc = JOptionPane.showConfirmDialog(this, 
                "Unable to determine the selected Java version.  Please be aware that \n" +
                "this application requires Java " + getRequiredAppVersion() + " or newer.\n" +
                "Continue?", "Unknown Java Version", JOptionPane.YES_NO_OPTION);
        if (rc != JOptionPane.YES_OPTION) {
            // Declining leaves the dialog open and vmString unchanged, so the user can pick
            // another VM.
            return; 
        }
    } else if (!isValidAppVersion(selectedJVMVersion)) {
        int rc = JOptionPane.showConfirmDialog(this, 
                "This application requires Java version " + getRequiredAppVersion() + " or newer. \n" +
                "The selected Java installation is version " + selectedJVMVersion + ".\n" +
                "Proceed anyway?", "Incorrect Java Version", JOptionPane.YES_NO_OPTION);
        if (rc != JOptionPane.YES_OPTION) {
            return; 
        }
    }
    // vmString changes only here and in setVmString, so closing the window keeps whatever value it
    // already held.
    vmString = selectedVm;
    setVisible(false);
    dispose();
}
    
    /**
     * This method takes location of java application and returns its version
     * If the java application executable doesn't exist, null is returned as well as in case when any error occurs
     * 
     * @param jvmExec This is the File object that contains the absolute path of the java application to be checked
     * @return Returned version string as {@code String} 
     **/       
    public static String getVMVersion(File jvmExec) {
        try {
            // The JVM prints its version banner to standard error, not standard output, so the
            // error stream is the one read below.
            String[] command = {jvmExec.getAbsolutePath(), "-version"};
            Runtime rt = Runtime.getRuntime();
            BufferedReader reader = new BufferedReader(new InputStreamReader(rt.exec(command).getErrorStream()));
            String line = reader.readLine();
            reader.close();
            // Only the first line is used; without a double quote on it there is no version to cut
            // out.
            if (line == null || !line.contains("\"")) {
                return null;
            } else {                
                line = line.toLowerCase();
                // Returns the text between the first and last double quote, e.g. java version
                // "1.8.0_292" gives 1.8.0_292. A line with a single quote makes substring throw,
                // and the catch below turns that into null.
                return line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    String vmString = null;    
    
    
    private javax.swing.JPanel centerPanel;
    private javax.swing.JButton changeButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField vmTextField;
    
private void changeButtonActionPerformed(java.awt.event.ActionEvent evt)
{
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Java VM");
        chooser.setApproveButtonText("Select");
        // Preselects the current field value in the chooser only when that path exists on disk.
        File selectedFile = new File(vmTextField.getText());
        if (selectedFile != null && selectedFile.exists()) {
            chooser.setSelectedFile(selectedFile);
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int rc = chooser.showOpenDialog(this);
        if (rc == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
            // On a rejected pick the field keeps its previous text.
            if (isValidJavaVM(selectedFile.getAbsolutePath())) {
                vmTextField.setText(selectedFile.getAbsolutePath());
            } else {
                JOptionPane.showMessageDialog(this, "Selection is not a valid Java virtual machine.");
            }
        }
}
    
    /**
     * Loads VersionCheck by its bare name and calls isSupportedApplicationVersion(String) on a new
     * instance, reading the result through toString. If the class or method cannot be loaded or
     * invoked, the exception is printed and the version counts as supported.
     */
    private boolean isValidAppVersion(String version) {
        try {
            Class c = Class.forName("VersionCheck");
            Constructor constructor = c.getConstructor();
            Object versionCheck = constructor.newInstance();
            
            Method m = c.getMethod("isSupportedApplicationVersion", String.class);
            Object rc = m.invoke(versionCheck, version);
            return Boolean.parseBoolean(rc.toString());
        } catch (Exception e) {
            e.printStackTrace();            
        } 
        return true;
    }
    
    /**
     * Same reflective lookup as isValidAppVersion; any failure is printed and gives null.
     */
    private String getRequiredAppVersion() {
        try {
            Class c = Class.forName("VersionCheck");
            Constructor constructor = c.getConstructor();
            Object versionCheck = constructor.newInstance();
            
            Method m = c.getMethod("getRequiredAppVersion");
            Object version = m.invoke(versionCheck);
            return version.toString();
        } catch (Exception e) {
            e.printStackTrace();            
        } 
        return null;
    }
    
    private boolean isValidJavaVM(String path) {
        File file = new File(path);
        if (file == null || !file.exists()) {
            return false;
        }
        // Climbs from the chosen file to its installation root by dropping the file name, then any
        // trailing javaws, bin and jre directories in that order. Example: /opt/jdk/bin/java
        // becomes /opt/jdk/bin, then /opt/jdk.
        if (!file.isDirectory()) {
            file = file.getParentFile();
        }
        if (file.getName().equalsIgnoreCase("javaws")) {
            file = file.getParentFile();
        }
        if (file.getName().equalsIgnoreCase("bin")) {
            file = file.getParentFile();
        }
        if (file.getName().equalsIgnoreCase("jre")) {
            file = file.getParentFile();
        }
        // Accepts the root if it holds jre/bin/java or bin/java; when GeneratorBase.isWindows() is
        // true the names become javaw.exe, so C:\jdk\jre\bin\javaw.exe reduces to C:\jdk and
        // matches jre\bin\javaw.exe.
        final char s = File.separatorChar;
        String jdkExt = s + "jre" + s + "bin" + s + "java";
        String jreExt = s + "bin" + s + "java";
        if (GeneratorBase.isWindows()) {
            jdkExt += "w.exe";
            jreExt += "w.exe";
        }
        if (!new File(file, jdkExt).exists() && !new File(file, jreExt).exists()) {
            return false;
        }
        return true;
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Unlike OK, closing the window hides the dialog without storing the typed path.
        setVisible(false);
        dispose();
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Shows the dialog modally with a new, unshown frame as its owner.
        new VmSelectorDialog(new javax.swing.JFrame(), true).show();
    }

    /**
     * Null unless setVmString was called or OK accepted a selection.
     */
    public String getVmString() {
        return vmString;
    }

    public void setVmString(String vmString) {
        this.vmString = vmString;
        // Also copies the value into the text field, so the dialog opens showing the current VM.
        this.vmTextField.setText(this.vmString);
    }

}
