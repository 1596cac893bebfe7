/*
 * Shows a Swing window where the user picks one of three installation methods and then passes that
 * choice to the Updater: install directly from the update server, download packages into a folder,
 * or install from a folder of packages downloaded earlier. The constructor builds the components
 * and sets a default package folder next to the code the Updater class was loaded from, or the
 * home directory. It then preselects a method: a matching application package in that folder leads
 * to download or local install, depending on what the server lists; otherwise remote is chosen.
 * installType and packageDir are the shared state, written by the radio buttons, the option panels
 * and the folder chooser, and read by the continue handler, which validates the folder and calls
 * the matching Updater method. Once the window opens, a background thread checks whether the
 * server can be reached. Footer buttons open web pages or copy a machine fingerprint to the
 * clipboard.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallerVersion;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.belrorix.licensing.util.Fingerprinter;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This form lets the user choose whether to install from the net or from a local package.
 */
public class InstallOptionFrame extends JFrame {

	/**
	 * Changed only through setInstallType and compared with equals in
	 * continueButtonActionPerformed, so it must be non-null before Continue is pressed; each path
	 * through the constructor's initInstallType(true) call assigns it.
	 */
	private String installType = null; // TYPE_REMOTE, TYPE_LOCAL, or TYPE_DOWNLOAD
	/**
	 * Replaced by initPackageDir, by the folder chooser, and by isPackageDirValid, which re-reads
	 * it from packageDirTF. It can therefore lag behind the text field until one of those runs.
	 */
	private File packageDir = null;    // the offline package bundle containing the installation files	
	/**
	 * Receives the final action (remote install, package download or local install), plus the
	 * license-key and server-reachability calls.
	 */
	private Updater updater = null;
	/**
	 * Matched case-insensitively against each local Application name in initInstallType, and
	 * passed to the server filename lookup.
	 */
	private String appName=null;
	
	private final String ver = InstallerVersion.getVersionString();
	private final int year = Calendar.getInstance().get(Calendar.YEAR);
	
	/**
	 * Opened by the footer buttons through openWebsite; each of these four constants backs exactly
	 * one button.
	 */
	public static final String YOUTUBE_URL = "https://www.youtube.com/@acmetutorials";
	public static final String LINKEDIN_URL = "https://www.linkedin.com/company/acme-software";	
	public static final String ISL_CUST_PORTAL_URL = "https://customerportal.acme.example/";
	public static final String ISL_HELPDESK_URL = "https://support.acme.example/helpdesk/";
	
	/**
	 * The three values installType can take; they are compared with equals, so any other string
	 * falls through to the trace message in the continue handler.
	 */
	public static final String TYPE_REMOTE = "remote";
	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_DOWNLOAD = "download";
	
	/** Creates new form InstallOptionFrame */
	public InstallOptionFrame(String appName, Updater upd) {
		// Runs before any component is created or touched.
		Updater.checkEventThread(this);
		initComponents();

		// Has to be assigned before initInstallType, which compares local package names against it
		// and sends it to the server query.
		this.appName=appName;
		this.setTitle(appName+" Installation Options");

		updater = upd;
		// Fills packageDir and packageDirTF; initInstallType needs packageDir to be non-null.
		initPackageDir();
		initInstallFrame();
		// true allows the fallback to select remote when no matching package is found or an
		// exception occurs.
		initInstallType(true);
		// Packs again because initInstallType may have changed label text and which option panel
		// is visible.
		pack();
	}
	
	/**
	 * Initializes the copyright text, the frame position and the default button.
	 */
	private void initInstallFrame(){
		// Puts the installer version in place of any %%VER%% marker in the label's current text;
		// String.replace leaves the text as it is when no marker is present.
		copyrightLabel.setText(copyrightLabel.getText().replace("%%VER%%", InstallerVersion.getVersionString()));
		
		// A null argument centres the frame on the screen.
		this.setLocationRelativeTo(null);
		// Makes Enter anywhere in the window act as a press of Continue.
		getRootPane().setDefaultButton(continueButton);
	}

	/**
	 * Preselects a method from the contents of packageDir. The first file, in listFiles order,
	 * whose Application name equals appName ignoring case decides the result: download when the
	 * server lists a package whose name does not end with the newest local version, local
	 * otherwise. With allowRemoteSelection false, used after the user browses, finding no match or
	 * hitting an exception leaves the current selection alone instead of switching to remote.
	 */
	private void initInstallType(boolean allowRemoteSelection){
		try{
			if(packageDir.exists()){
				// Only the first matching application file matters, because the branch below
				// returns.
				for(File localFile: packageDir.listFiles()){
					Application app = Updater.getApplication(localFile);
					if(app!=null && app.getName().equalsIgnoreCase(appName)){
						// Starts empty, so a failed server query leaves it empty and the local
						// option is chosen.
						ArrayList serverFilenames=new ArrayList();

						try{
							if(Updater.TRACE) System.err.println("using update server = "+Updater.instance.getUpdateServer());
							// Queries by application name against the update server the Updater
							// instance is configured with.
							serverFilenames=APTWebsiteUtil.getFilenames(appName,Updater.instance.getUpdateServer());
						} catch(IOException e){
							// Network failure is only traced; the code then treats the server as
							// having listed nothing.
							if(Updater.isTrace()) e.printStackTrace();
						}

						// Both conditions are needed. Example: the server lists PLUGINX-2.2 and
						// the folder's newest PLUGINX is 2.1, so download is preselected; if the
						// server lists nothing, local is.
						if(!serverFilenames.isEmpty() && hasNewerFilesThanDownloaded(serverFilenames, packageDir)){
							// A null event is passed because the panel click handlers never read
							// their event argument.
							downloadInstallPanelMouseClicked(null);
							// The blue note marks that newer packages exist. The else branch sets
							// the plain text back, which matters when a later browse reruns this
							// method on another folder.
							downloadMainLabel.setText("<html><h3>Download Installation Packages to a<br> Local Folder<br><font color=blue>New packages are available to download!</font></h3></html>");
						}
						else{
							localInstallPanelMouseClicked(null);
							downloadMainLabel.setText("<html><h3>Download Installation Packages to a<br> Local Folder</h3></html>");
						}

						// Resizes for the label text and the option panel that setInstallType just
						// showed.
						pack();
						return;
					}
				}
			}

			// Reached when the folder does not exist or holds no package for this application.
			if(allowRemoteSelection)
				remoteInstallPanelMouseClicked(null);	
			
		} catch(Exception e){
			// Catches anything from the scan. For example, listFiles returns null when packageDir
			// is not a readable directory, the for-each then throws NullPointerException, and the
			// code lands here.
			if(allowRemoteSelection)
				remoteInstallPanelMouseClicked(null);
		}
	}

	/**
	 * Returns true as soon as a server filename begins with a local package name but does not end
	 * with that package's newest local version string, both compared in upper case. Example: local
	 * newest PLUGINX at 2.1 with server file pluginx-2.2 gives true; with server file pluginx-2.1
	 * that pair gives no hit. The test is purely textual, so any differing suffix counts.
	 */
	private boolean hasNewerFilesThanDownloaded(ArrayList serverFilenames, File localPackageFolder){
		// Only the highest version per package name is compared, so older copies left in the
		// folder do not trigger a download.
		ArrayList<PackageNameVersion> newestPackagesInDir = getNewestPackagesInDir(localPackageFolder);

		for(PackageNameVersion pnv: newestPackagesInDir){
			String name = pnv.name;
			String version = pnv.version;

			for(Object val: serverFilenames){
				// Elements are raw objects, so toString is used. Upper-casing both sides makes the
				// prefix and suffix tests ignore case.
				String serverFilename = val.toString().toUpperCase();
				if(serverFilename.startsWith(name.toUpperCase())){
					if(!serverFilename.endsWith(version.toUpperCase()))
						return true;
				}
			}
		}

		// Also the result when the folder holds no recognised packages or no server name starts
		// with a local package name.
		return false;
	}

	/**
	 * Searches the local packageDir for the latest version of all system and
	 * plugin packages.
	 * @return a list of instances containing the name and version of the newest packages
	 */
	private ArrayList<PackageNameVersion> getNewestPackagesInDir(File localPackageDir){
		// map keeps one entry per upper-cased package name, always the one with the highest
		// versionNo seen so far. packageList is filled from it at the end.
		ArrayList<PackageNameVersion> packageList = new ArrayList<PackageNameVersion>();
		HashMap<String, PackageNameVersion> map = new HashMap<String, PackageNameVersion>();
		File[] localFiles = localPackageDir.listFiles();
		// A null from listFiles throws here; the only caller, via hasNewerFilesThanDownloaded,
		// runs inside initInstallType's try block.
		for(File localFile : localFiles){
			// The feature-set reading is tried first; a file is treated as an application only
			// when it is not a feature set.
			FeatureSet fs = PluginManagerUtil.getFeatureSet(localFile);
			if(fs!=null){
				// Upper-casing the key merges packages whose names differ only in case.
				String fsName = fs.getName().toUpperCase();
				PackageNameVersion newPnv = new PackageNameVersion(fsName, fs.getVersion(), localFile);
				PackageNameVersion oldPnv = map.get(fsName);
				addPNVToMap(oldPnv, newPnv, map, fsName);
			}
			else{
				Application app = Updater.getApplication(localFile);
				if(app!=null){
					String appName = app.getName().toUpperCase();
					PackageNameVersion newPnv = new PackageNameVersion(appName, app.getVersion(), localFile);
					PackageNameVersion oldPnv = map.get(appName);
					addPNVToMap(oldPnv, newPnv, map, appName);
				}
			}
		}

		// The list order follows HashMap iteration, which is unspecified; callers only scan the
		// whole list.
		for(String key : map.keySet()) {
			PackageNameVersion pnv = map.get(key);

			if(Updater.isTrace())
				System.err.println("Newest package found: "+pnv.toString());

			packageList.add(pnv);
		}

		return packageList;
	}

	/**
	 * Stores newPnv when no entry exists for name, or when its versionNo is strictly larger.
	 * Example: stored 300 and new 310 replaces the entry; new 300 keeps the earlier file, so on
	 * equal numbers the first file listed wins.
	 */
	private void addPNVToMap(PackageNameVersion oldPnv, PackageNameVersion newPnv, HashMap<String, PackageNameVersion> map, String name){
		if(oldPnv!=null){
			if(newPnv.versionNo > oldPnv.versionNo)
				map.put(name, newPnv);
		}
		else{
			map.put(name, newPnv);
		}
	}

	/**
	 * Groups a package name with its version string, the numeric form used for ordering, and the
	 * file it was read from.
	 */
	private class PackageNameVersion{
		private String name;
		/**
		 * Used only for the greater-than comparison in addPNVToMap.
		 */
		private long versionNo;
		private File file;
		/**
		 * Kept as text because hasNewerFilesThanDownloaded matches it as a filename suffix.
		 */
		private String version;

		public PackageNameVersion(String name, String version, File file){
			this.name = name;
			this.version = version;
			// Computed once here so repeated comparisons do not reparse the version string.
			this.versionNo = AbstractInstallEntry.calcVerno(version);
			this.file = file;
		}

		@Override
		public String toString(){
			// Used for trace output of the newest packages found.
			return "Name = "+name+", Version = "+version+", File = "+file.getName();
		}
	}

	/**
	 * Sets packageDir to the parent of the location the Updater class was loaded from; for a jar,
	 * that is the folder containing the jar. If that cannot be resolved or does not exist, it
	 * falls back to the user's home directory, then shows the path in packageDirTF.
	 */
	private void initPackageDir() {
		URI uri = null;
		try{
			// Any failure in this chain, such as a missing code source or a location that is not a
			// valid URI, is caught below and leaves uri null.
			Path jarPath = Paths.get( Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
			uri = jarPath.toAbsolutePath().getParent().toUri();
		}
		catch(Exception e){
			// The exception is only traced, and the home-directory fallback takes over.
			if(Updater.TRACE)
				System.err.println(e.getMessage());
		}

		packageDir = uri != null ? Paths.get( uri ).toFile() : null;
		// Also covers a resolved folder that does not exist on disk.
		if( packageDir == null || !packageDir.exists() )
			packageDir = new File(System.getProperty("user.home"));

		// The text field must mirror packageDir, because isPackageDirValid and the continue-button
		// enabling both read the field rather than the field value.
		packageDirTF.setText( packageDir.getAbsolutePath() );
	}

	/**
	 * Copies the trimmed text field into packageDir and checks it. An empty path always fails.
	 * With writeAccess true (the download path), a missing folder can be created after the user
	 * confirms, and write permission is then probed. With writeAccess false, only the empty check
	 * applies. Each false return has already shown the user a message, except the one where folder
	 * creation was declined.
	 */
	private boolean isPackageDirValid(boolean writeAccess) {
		String path = packageDirTF.getText();
		// A path of only whitespace counts as empty.
		if( path == null || path.trim().length() <= 0 ) {
			JOptionPane.showMessageDialog(null, 
					"Please select an installation package directory.", "Message", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// From here on packageDir holds the trimmed field value, which getPackageDir returns to
		// the caller.
		packageDir = new File( path.trim() );

		///////////////////////////////////
		// Verify the package directory. //
		boolean validDir = true;
		// A missing folder is only a problem when files must be written into it.
		if( !getPackageDir().exists() && writeAccess ) {
			// Only need to create directory if Download
			int result = JOptionPane.showConfirmDialog(null,
					"The directory " + packageDir.getAbsolutePath() + " does not exist.\n\n" +
					"Do you want to create the directory?", "Create Directory?", JOptionPane.YES_NO_OPTION);
			
			if( result == JOptionPane.YES_OPTION ) {
				if( !getPackageDir().mkdirs() ) {
					// A failed mkdirs is reported below as "could not create", because the folder
					// still does not exist.
					validDir = false;
				}
			}
			else {
				// Don't proceed if user does not want to create directory
				return false;
			}

		}

		// When write access is requested, the directory must be writable
		if( writeAccess && !canWrite(getPackageDir()) ) {
			// Covers an existing folder without write permission, and also a just-created folder
			// that cannot be written.
			validDir = false;
		}

		if( !validDir ) {
			// The message depends on whether the folder exists: if it exists, the failure was
			// write access; if not, creation failed.
			if( getPackageDir().exists() ) {
				JOptionPane.showMessageDialog(null, "Write access is denied to this directory. Select another directory or try again after gaining access to the directory.",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(null, "Could not create the specified directory.",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		return validDir;
	}

	/**
	 * Tests write access by creating a temporary file with prefix and suffix _apt_ inside dir and
	 * then deleting it. Any exception, such as an IOException or a SecurityException, gives false.
	 */
	private static boolean canWrite(File dir) {

		File tempFile = null;
		try {
			tempFile = File.createTempFile("_apt_", "_apt_", dir);
			if(tempFile==null)
				return false;
			tempFile.delete();
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the selected TYPE_ constant, which continueButtonActionPerformed dispatches on.
	 */
	public String getInstallType() {
		return installType;
	}
	
	/**
	 * Returns the field as it stands; isPackageDirValid refreshes it from the text field first.
	 */
	private File getPackageDir() {
		return packageDir;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Every component is created first, so the configuration steps below can reference any of
    // them.
    installButtonGroup = new javax.swing.ButtonGroup();
    javax.swing.JLabel directionLabel = new javax.swing.JLabel();
    fingerprintButton = new javax.swing.JButton();
    remoteInstallRButton = new javax.swing.JRadioButton();
    remoteInstallPanel = new javax.swing.JPanel();
    javax.swing.JLabel jLabel6 = new javax.swing.JLabel();
    javax.swing.JLabel jLabel7 = new javax.swing.JLabel();
    orPanel = new javax.swing.JPanel();
    jSeparator1 = new javax.swing.JSeparator();
    jLabel1 = new javax.swing.JLabel();
    jSeparator2 = new javax.swing.JSeparator();
    downloadRButton = new javax.swing.JRadioButton();
    downloadInstallPanel = new javax.swing.JPanel();
    downloadMainLabel = new javax.swing.JLabel();
    javax.swing.JLabel jLabel3 = new javax.swing.JLabel();
    localInstallRButton = new javax.swing.JRadioButton();
    localInstallPanel = new javax.swing.JPanel();
    javax.swing.JLabel jLabel4 = new javax.swing.JLabel();
    javax.swing.JLabel jLabel5 = new javax.swing.JLabel();
    javax.swing.JPanel installActionPanel = new javax.swing.JPanel();
    cancelButton = new javax.swing.JButton();
    continueButton = new javax.swing.JButton();
    optPanel = new javax.swing.JPanel();
    optPanelInner1 = new javax.swing.JPanel();
    sourceLabel = new javax.swing.JLabel();
    packageDirTF = new javax.swing.JTextField();
    browseButton = new javax.swing.JButton();
    optPanelInner2 = new javax.swing.JPanel();
    sourceLabel1 = new javax.swing.JLabel();
    validateConnectionLabel = new javax.swing.JLabel();
    javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
    jPanel2 = new javax.swing.JPanel();
    jSeparator3 = new javax.swing.JSeparator();
    copyrightPanel = new javax.swing.JPanel();
    copyrightLabel = new javax.swing.JLabel();
    javax.swing.JPanel linksPanel = new javax.swing.JPanel();
    jLabel2 = new javax.swing.JLabel();
    youtubeButton = new javax.swing.JButton();
    jSeparator4 = new javax.swing.JSeparator();
    linkedinButton = new javax.swing.JButton();
    jSeparator5 = new javax.swing.JSeparator();
    islLogoButton = new javax.swing.JButton();
    jSeparator6 = new javax.swing.JSeparator();
    helpdeskButton = new javax.swing.JButton();

    // Closing the window ends the JVM, the same effect as the cancel button.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("Installation Options");
    // The window-opened event starts the background server check in formWindowOpened.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowOpened(java.awt.event.WindowEvent evt) {
        formWindowOpened(evt);
      }
    });
    // Outer grid rows: 0 for the heading and fingerprint button, 1 for remote, 2 for the "or"
    // divider, 3 for download, 5 for local, and 10 for the folder or status row beside the action
    // buttons; the footer sits at row 100.
    getContentPane().setLayout(new java.awt.GridBagLayout());

    directionLabel.setFont(directionLabel.getFont().deriveFont(directionLabel.getFont().getStyle() | java.awt.Font.BOLD, directionLabel.getFont().getSize()+1));
    directionLabel.setText("Please select your installation method:");
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 20, 10);
    getContentPane().add(directionLabel, gridBagConstraints);

    fingerprintButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/fingerprint.png"))); // NOI18N
    fingerprintButton.setToolTipText("Copy Machine ID to Clipboard");
    fingerprintButton.setMaximumSize(null);
    fingerprintButton.setPreferredSize(new java.awt.Dimension(24, 24));
    fingerprintButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        fingerprintButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
    getContentPane().add(fingerprintButton, gridBagConstraints);

    // The group keeps the three radio buttons mutually exclusive.
    installButtonGroup.add(remoteInstallRButton);
    // Remote is only marked selected visually here; installType stays null until initInstallType
    // runs in the constructor.
    remoteInstallRButton.setSelected(true);
    remoteInstallRButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    remoteInstallRButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/remote_install_unsel.png"))); // NOI18N
    remoteInstallRButton.setInheritsPopupMenu(true);
    remoteInstallRButton.setMaximumSize(new java.awt.Dimension(133, 80));
    remoteInstallRButton.setMinimumSize(new java.awt.Dimension(133, 80));
    remoteInstallRButton.setPreferredSize(new java.awt.Dimension(141, 80));
    remoteInstallRButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/remote_install_sel.png"))); // NOI18N
    remoteInstallRButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        remoteInstallRButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
    getContentPane().add(remoteInstallRButton, gridBagConstraints);

    // Each option panel has a click handler that also selects its radio button, so clicking the
    // description text works like clicking the icon.
    remoteInstallPanel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        remoteInstallPanelMouseClicked(evt);
      }
    });
    remoteInstallPanel.setLayout(new java.awt.GridBagLayout());

    jLabel6.setText("<html><h3>Install or Update Directly from the<br> Internet</h3></html>");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    remoteInstallPanel.add(jLabel6, gridBagConstraints);

    jLabel7.setFont(new java.awt.Font("Liberation Sans", java.awt.Font.ITALIC, 15)); // NOI18N
    jLabel7.setForeground(new java.awt.Color(51, 51, 51));
    jLabel7.setText("(Recommended for most users)");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    remoteInstallPanel.add(jLabel7, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 10);
    getContentPane().add(remoteInstallPanel, gridBagConstraints);

    // A thin row holding two separators with "or" between them, placed between the remote option
    // and the folder-based options.
    orPanel.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 15));
    orPanel.setPreferredSize(new java.awt.Dimension(100, 15));
    orPanel.setLayout(new java.awt.GridBagLayout());

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
    orPanel.add(jSeparator1, gridBagConstraints);

    jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.ITALIC | java.awt.Font.BOLD));
    jLabel1.setForeground(javax.swing.UIManager.getDefaults().getColor("Separator.foreground"));
    jLabel1.setText("or");
    jLabel1.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridy = 0;
    orPanel.add(jLabel1, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
    orPanel.add(jSeparator2, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    getContentPane().add(orPanel, gridBagConstraints);

    // The download option joins the same group and uses the same selected and unselected icon
    // scheme as the remote option.
    installButtonGroup.add(downloadRButton);
    downloadRButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    downloadRButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/download_unsel.png"))); // NOI18N
    downloadRButton.setInheritsPopupMenu(true);
    downloadRButton.setMaximumSize(new java.awt.Dimension(133, 80));
    downloadRButton.setMinimumSize(new java.awt.Dimension(133, 80));
    downloadRButton.setPreferredSize(new java.awt.Dimension(141, 80));
    downloadRButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/download_sel.png"))); // NOI18N
    downloadRButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        downloadRButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
    getContentPane().add(downloadRButton, gridBagConstraints);

    // downloadMainLabel's text is rewritten later by initInstallType to show or hide the
    // new-packages note.
    downloadInstallPanel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        downloadInstallPanelMouseClicked(evt);
      }
    });
    downloadInstallPanel.setLayout(new java.awt.GridBagLayout());

    downloadMainLabel.setText("<html><h3>Download Installation Packages to a<br> Local Folder</h3></html>");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    downloadInstallPanel.add(downloadMainLabel, gridBagConstraints);

    jLabel3.setFont(new java.awt.Font("Liberation Sans", java.awt.Font.ITALIC, 15)); // NOI18N
    jLabel3.setForeground(new java.awt.Color(51, 51, 51));
    jLabel3.setText("Note: This option does not install the software.");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    downloadInstallPanel.add(jLabel3, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 10);
    getContentPane().add(downloadInstallPanel, gridBagConstraints);

    // The local option is the third member of the group, placed at row 5.
    installButtonGroup.add(localInstallRButton);
    localInstallRButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    localInstallRButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/local_install_unsel.png"))); // NOI18N
    localInstallRButton.setInheritsPopupMenu(true);
    localInstallRButton.setMaximumSize(new java.awt.Dimension(133, 80));
    localInstallRButton.setMinimumSize(new java.awt.Dimension(133, 80));
    localInstallRButton.setPreferredSize(new java.awt.Dimension(141, 80));
    localInstallRButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/local_install_sel.png"))); // NOI18N
    localInstallRButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        localInstallRButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
    getContentPane().add(localInstallRButton, gridBagConstraints);

    localInstallPanel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        localInstallPanelMouseClicked(evt);
      }
    });
    localInstallPanel.setLayout(new java.awt.GridBagLayout());

    jLabel4.setText("<html><h3>Install or Update from a Local Folder</h3></html>");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    localInstallPanel.add(jLabel4, gridBagConstraints);

    jLabel5.setFont(new java.awt.Font("Liberation Sans", java.awt.Font.ITALIC, 15)); // NOI18N
    jLabel5.setForeground(new java.awt.Color(51, 51, 51));
    jLabel5.setText("Run after downloading the packages to a local folder.");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    localInstallPanel.add(jLabel5, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 10);
    getContentPane().add(localInstallPanel, gridBagConstraints);

    // Holds cancel at column 5 and continue at column 10, so continue appears to the right of
    // cancel.
    installActionPanel.setLayout(new java.awt.GridBagLayout());

    cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/exit_installer.png"))); // NOI18N
    cancelButton.setToolTipText("Exit the Installation Program");
    cancelButton.setPreferredSize(new java.awt.Dimension(48, 48));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
    installActionPanel.add(cancelButton, gridBagConstraints);

    continueButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/install_icon.png"))); // NOI18N
    continueButton.setToolTipText("Begin the Application Installation");
    continueButton.setPreferredSize(new java.awt.Dimension(48, 48));
    continueButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        continueButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 10;
    installActionPanel.add(continueButton, gridBagConstraints);

    // Sits at column 2 of row 10, beside optPanel, which spans columns 0 and 1 of the same row.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 0.1;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
    getContentPane().add(installActionPanel, gridBagConstraints);

    // Both inner panels below go into the same cell (0,0); setInstallType makes exactly one of
    // them visible at a time.
    optPanel.setLayout(new java.awt.GridBagLayout());

    optPanelInner1.setLayout(new java.awt.GridBagLayout());

    sourceLabel.setFont(sourceLabel.getFont().deriveFont(sourceLabel.getFont().getStyle() | java.awt.Font.BOLD));
    sourceLabel.setText("Select installation Package Source:");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
    optPanelInner1.add(sourceLabel, gridBagConstraints);

    // The path cannot be typed; a click on the field opens the same chooser as the browse button.
    packageDirTF.setEditable(false);
    packageDirTF.setHorizontalAlignment(javax.swing.JTextField.LEFT);
    packageDirTF.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        packageDirTFMouseClicked(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 5);
    optPanelInner1.add(packageDirTF, gridBagConstraints);

    browseButton.setText("...");
    browseButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onBrowseButtonClick(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    optPanelInner1.add(browseButton, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
    optPanel.add(optPanelInner1, gridBagConstraints);

    optPanelInner2.setLayout(new java.awt.GridBagLayout());

    sourceLabel1.setFont(sourceLabel1.getFont().deriveFont(sourceLabel1.getFont().getStyle() | java.awt.Font.BOLD));
    sourceLabel1.setText("Server Status:");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
    optPanelInner2.add(sourceLabel1, gridBagConstraints);

    // Shows a spinner until formWindowOpened replaces the text and icon with the result of the
    // server check.
    validateConnectionLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    validateConnectionLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/spinner_rotating.gif"))); // NOI18N
    validateConnectionLabel.setText("Validating connection");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    optPanelInner2.add(validateConnectionLabel, gridBagConstraints);

    // Shares the cell with optPanelInner1, so the folder row and the server-status row take turns
    // in one place.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
    optPanel.add(optPanelInner2, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.9;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
    getContentPane().add(optPanel, gridBagConstraints);

    // Holds an empty panel and a separator spanning the content width above the footer.
    buttonPanel.setLayout(new java.awt.GridBagLayout());

    jPanel2.setLayout(new java.awt.GridBagLayout());

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
    buttonPanel.add(jPanel2, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 99;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    buttonPanel.add(jSeparator3, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
    getContentPane().add(buttonPanel, gridBagConstraints);

    copyrightPanel.setLayout(new java.awt.GridBagLayout());

    copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(copyrightLabel.getFont().getStyle() | java.awt.Font.BOLD, copyrightLabel.getFont().getSize()-2));
    copyrightLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    // The text is HTML so it can be centred, coloured and split over two lines inside a single
    // label.
    copyrightLabel.setText("<html><div style='text-align:center; color:#666666; font-style:italic; font-size:8px;'>Acme Installer ("
        + ver + ") &copy; 2001\u2013" + year
        + "<br>Acme Software Co. \u2014 All rights reserved.</div></html>");
    copyrightLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
    copyrightPanel.add(copyrightLabel, gridBagConstraints);

    // Buttons and vertical separators use increasing gridx values so they lay out left to right in
    // a single row.
    linksPanel.setLayout(new java.awt.GridBagLayout());

    jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.ITALIC, jLabel2.getFont().getSize()-2));
    jLabel2.setText("Visit us online!");
    jLabel2.setEnabled(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
    linksPanel.add(jLabel2, gridBagConstraints);

    youtubeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/youtube.png"))); // NOI18N
    youtubeButton.setToolTipText("Visit our YouTube Channel");
    youtubeButton.setPreferredSize(new java.awt.Dimension(24, 24));
    youtubeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        youtubeButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 10;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(youtubeButton, gridBagConstraints);

    jSeparator4.setOrientation(javax.swing.SwingConstants.VERTICAL);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 13;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(jSeparator4, gridBagConstraints);

    linkedinButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/linkedin.png"))); // NOI18N
    linkedinButton.setToolTipText("Connect with Acme on LinkedIn");
    linkedinButton.setPreferredSize(new java.awt.Dimension(24, 24));
    linkedinButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        linkedinButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 20;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(linkedinButton, gridBagConstraints);

    jSeparator5.setOrientation(javax.swing.SwingConstants.VERTICAL);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 23;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(jSeparator5, gridBagConstraints);

    islLogoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/isl_logo.png"))); // NOI18N
    islLogoButton.setToolTipText("Visit the Acme Customer Portal");
    islLogoButton.setPreferredSize(new java.awt.Dimension(24, 24));
    islLogoButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        islLogoButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 30;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(islLogoButton, gridBagConstraints);

    jSeparator6.setOrientation(javax.swing.SwingConstants.VERTICAL);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 33;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(jSeparator6, gridBagConstraints);

    helpdeskButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/help_desk.png"))); // NOI18N
    helpdeskButton.setToolTipText("Visit the Acme SNAP Helpdesk");
    helpdeskButton.setPreferredSize(new java.awt.Dimension(24, 24));
    helpdeskButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        helpdeskButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 40;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
    linksPanel.add(helpdeskButton, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    copyrightPanel.add(linksPanel, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    // Row 100 keeps the footer below every other row of the outer grid.
    gridBagConstraints.gridy = 100;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
    getContentPane().add(copyrightPanel, gridBagConstraints);

    // Sizes the frame to the preferred sizes just set; later changes call pack again.
    pack();
  }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a directories-only chooser at the current path. On approval it stores the folder in
     * packageDir and the text field, then reruns initInstallType(false): the method may switch to
     * download or local for a folder holding this application's packages, but it never switches to
     * remote. Cancelling the dialog changes nothing.
     */
    private void onBrowseButtonClick( ActionEvent evt)
    {
    	JFileChooser chooser = new JFileChooser();
    	chooser.setDialogTitle("Select Installation Package Directory");
    	chooser.setDialogType( JFileChooser.CUSTOM_DIALOG );
    	// For a path with no parent this passes null, and JFileChooser then opens at the user's
    	// default directory.
    	chooser.setCurrentDirectory(new File(packageDirTF.getText()).getParentFile() );
    	chooser.setSelectedFile(new File(packageDirTF.getText()));
    	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	int rc = chooser.showOpenDialog( this );
    	if(rc == JFileChooser.APPROVE_OPTION )
    	{
    		packageDir = chooser.getSelectedFile();
    		packageDirTF.setText( packageDir.getAbsolutePath() );
    		initInstallType(false);
    		// The field now holds an absolute path, so this enables Continue.
    		continueButton.setEnabled( packageDirTF.getText().trim().length() > 0 );
    	}
    }

    /**
     * Dispatches on installType. Remote calls the Updater at once. Download first validates the
     * folder with write access. Local locks the form, shows a wait cursor, settles the license
     * key, then starts the install. Continue is disabled before each Updater call so a second
     * click cannot start another run.
     */
    private void continueButtonActionPerformed(ActionEvent evt) {
    	
    	// installType is non-null here because the constructor always assigns it.
    	if(getInstallType().equals(TYPE_REMOTE)) {
    		continueButton.setEnabled(false);
    		updater.doRemoteInstall( this );
    	}
    	else if (getInstallType().equals(TYPE_DOWNLOAD)) {
        	// On failure the dialog has already told the user why, and Continue stays enabled so
        	// they can try again.
        	if(isPackageDirValid(true)) {
        		continueButton.setEnabled(false);
        		updater.doDownloadPkgs(getPackageDir(), this);
        	}
        }
    	else if (getInstallType().equals(TYPE_LOCAL)) {
    		// The form stays locked and the wait cursor stays set; nothing in this class reverses
    		// either.
    		disableMainPanel();
            continueButton.setEnabled(false);
    		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );    		
    		// Runs before doLocalInstall and can end the process if the user gives no license key.
    		validateLocalInstall();
    		updater.doLocalInstall( getPackageDir(), this );
    	}
    	else {
    		// Reached only for a value that is not one of the three TYPE_ constants.
    		if(Updater.TRACE)
    			System.err.println("Wrong Install type: "+getInstallType());
    	}
    }

    /**
	 * Validate Installer. Install dirs must be set before can validate Installer.
	 * @throws HeadlessException
	 */
	public void validateLocalInstall() throws HeadlessException {		
		// The package folder is used both to look for bundled keys and to install them.
		Path installPkgDir = getPackageDir().toPath();
		
		// If in local install, check for new keys, otherwise, check for existing license key and prompt for key.
		if(Updater.hasLicenseKeyInInstallPkg(installPkgDir)) {
			// Keys bundled with the packages take precedence over asking the user.
			updater.installKeysFromPkg(installPkgDir);
		}
		else if(!updater.hasInstalledLicense()) {
			// The prompt appears only when the folder holds no key and no license is installed
			// yet.
			String key = JOptionPane.showInputDialog(null, "Enter a License Key:", "License Key Required", JOptionPane.QUESTION_MESSAGE);
			if(key == null || key.trim().isEmpty()) {
				// Cancelling the dialog returns null, and a blank entry is treated the same way:
				// both end the installer with status 1.
				System.exit(1);
			}
			
			try{
				updater.saveLicenseKey(key);
			}
			catch(IOException ex){
				// A save failure is only reported; the method returns normally, so the local
				// install still proceeds.
				JOptionPane.showMessageDialog(this, "Failed to store key file. Reason: "+ex.getMessage());
			}
		}
	}

	/**
	 * The click has already selected the radio button itself, so only installType and the options
	 * area need updating.
	 */
	private void remoteInstallRButtonActionPerformed(ActionEvent evt) {
    	setInstallType(TYPE_REMOTE);  	
    }

    private void downloadRButtonActionPerformed(ActionEvent evt) {
        setInstallType(TYPE_DOWNLOAD);
    }

    private void localInstallRButtonActionPerformed(ActionEvent evt) {
        setInstallType(TYPE_LOCAL);
    }

    /**
     * The panel handlers select the radio button themselves, because clicks on a panel do not
     * reach the button. initInstallType also calls them with null to preselect a method.
     */
    private void remoteInstallPanelMouseClicked(MouseEvent evt) {
    	remoteInstallRButton.setSelected(true);
    	setInstallType(TYPE_REMOTE);
    }
 
    private void downloadInstallPanelMouseClicked(MouseEvent evt) {
        downloadRButton.setSelected(true);
        setInstallType(TYPE_DOWNLOAD);
    }

    private void localInstallPanelMouseClicked(MouseEvent evt) {
        localInstallRButton.setSelected(true);
        setInstallType(TYPE_LOCAL);
    }

    /**
     * Reports the result of the clipboard copy in a dialog either way.
     */
    private void fingerprintButtonActionPerformed(ActionEvent evt) {
    	if (!copyMachineFingerprintToClipboard()) {
    		JOptionPane.showMessageDialog(this,
    				"Failed to copy the machine identifier to the system clipboard.",
    				"Copy Error",
    				JOptionPane.ERROR_MESSAGE);
		} 
    	else { 
    		JOptionPane.showMessageDialog(this,
    			"Successfully copied the machine identifier to the system clipboard.",
    			"Copy Success",
    			JOptionPane.INFORMATION_MESSAGE);
		}
    }

    /**
     * Opens the video channel page.
     */
    private void youtubeButtonActionPerformed(ActionEvent evt) {    
    	this.openWebsite(YOUTUBE_URL);
    }

   
    /**
     * Opens the professional network page.
     */
    private void linkedinButtonActionPerformed(ActionEvent evt) {    
    	this.openWebsite(LINKEDIN_URL);
    }

    
    /**
     * Opens the customer portal.
     */
    private void islLogoButtonActionPerformed(ActionEvent evt) {    
    	this.openWebsite(ISL_CUST_PORTAL_URL);
    }

    /**
     * Opens the help desk site.
     */
    private void helpdeskButtonActionPerformed(ActionEvent evt) {    
    	this.openWebsite(ISL_HELPDESK_URL);
    }

    /**
     * Because the field is not editable, a click on it opens the folder chooser instead.
     */
    private void packageDirTFMouseClicked(MouseEvent evt) {
    	onBrowseButtonClick(null);
    }

    /**
     * Shows server reachability once the window is visible. The background thread waits 2000 ms
     * and runs canReachServer; only the label update is handed to the event thread, so the form
     * keeps reacting to input while the server is checked.
     */
    private void formWindowOpened(WindowEvent evt) {
    	Thread t = new Thread(()->{
    		// An interrupt just ends the wait early. The check still runs.
    		try{ Thread.sleep(2000);} catch(InterruptedException e){}
    		// This call runs on the background thread, so a slow network check does not freeze the
    		// window.
    		boolean reachable = updater.canReachServer();
    		SwingUtilities.invokeLater(()->{
    			if(reachable) {
    				validateConnectionLabel.setText("Download server online");
    				// The result icon replaces the spinner that was set in initComponents.
    				validateConnectionLabel.setIcon(new ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/complete16.png")));
    			}
    			else {
    				validateConnectionLabel.setText("Unable to reach server");
    				validateConnectionLabel.setIcon(new ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/error16.png")));
    			}
    		});
    	});
    	t.start();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
    	// Ends the JVM at once, along with the server-check thread if it is still running.
    	System.exit(0);
    }
    

	/**
	 * Copy this machine's fingerprint to the system clipboard.
	 * Prints the fingerprint to standard output when one is available.
	 * Safe to call in headless environments; will not copy to clipboard when headless=true.
	 * Includes a short retry loop to mitigate transient clipboard contention.
	 *
	 * @return true if the fingerprint was copied to the clipboard, false otherwise
	 */
	public static boolean copyMachineFingerprintToClipboard() {
		// An empty result returns false without printing anything.
		Optional<String> fp = Fingerprinter.getMachineFingerprint();
		if (!fp.isPresent()) {
			return false;
		}

		String print = fp.get();
		// Printed before the clipboard attempt, so the identifier still reaches standard output on
		// headless systems or when copying fails.
		System.out.println(print);

		// Nothing to do on headless systems (no X11/clipboard)
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}

		// The same selection object is reused for every attempt.
		StringSelection selection = new StringSelection(print);
		// Try up to 3 times in case another app is holding the clipboard
		for (int i = 0; i < 3; i++) {
			try {
				// The system clipboard throws IllegalStateException while it is unavailable; the
				// loop then waits and tries again.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
				return true;
			} catch (IllegalStateException busy) {
				// Waits 120 ms between attempts. Three failures block the caller for about 360 ms,
				// and when the fingerprint button triggers this, the caller is the event thread.
				try { Thread.sleep(120); } catch (InterruptedException ignored) {}
			} catch (HeadlessException e) {
				return false; // can't use clipboard in headless
			}
		}

		// Reached when all three attempts found the clipboard busy.
		return false;
	}
	
	/**
	 * The single place that changes installType and the options area. Local and download show the
	 * folder row, each with its own prompt; remote shows the server-status row. A null type leaves
	 * everything unchanged.
	 */
	private void setInstallType(String type) {
		if(null == type) {
			return;
		}
		
		installType = type;
		if(installType.equals(TYPE_LOCAL)) {
			optPanelInner1.setVisible(true);
			optPanelInner2.setVisible(false);
			sourceLabel.setText("Location of the downloaded installation packages:");
		}
		else if (installType.equals(TYPE_DOWNLOAD)) {			
			optPanelInner1.setVisible(true);
			optPanelInner2.setVisible(false);
			sourceLabel.setText("Select a folder to download the installation packages:");
		}
		else {
			optPanelInner1.setVisible(false);
			optPanelInner2.setVisible(true);		
		}
		
		// Switching between the two inner panels changes the preferred size, so the frame is
		// resized.
		pack();
		if(installType.equals(TYPE_REMOTE)) {
			// Remote needs no folder, so Continue is always enabled for it.
			continueButton.setEnabled(true);
		}
		else {
			// The folder methods need a non-empty path before Continue is enabled.
			continueButton.setEnabled( packageDirTF.getText().trim().length() > 0 );
		}
	}

	/**
	 * Freezes the form while a local install runs. It removes the click listeners from all three
	 * option panels, disables cancel, continue, the folder field and browse, and disables each
	 * unselected radio button. The selected radio button stays enabled, showing its selected icon,
	 * but loses its action listeners. Nothing in this class adds the listeners back.
	 */
	public void disableMainPanel() {
		// The array is a snapshot taken before removal, so removing listeners while looping over
		// it does not skip any.
		MouseListener[] ml = localInstallPanel.getMouseListeners();
		for(int i=0; i<ml.length; i++)
			localInstallPanel.removeMouseListener(ml[i]);
		
		localInstallPanel.setEnabled(false);
		
		ml = remoteInstallPanel.getMouseListeners();
		for(int i=0; i<ml.length; i++) {
			remoteInstallPanel.removeMouseListener(ml[i]);
		}
		
		remoteInstallPanel.setEnabled(false);
		
		ml = downloadInstallPanel.getMouseListeners();
		for(int i=0; i<ml.length; i++) {
			downloadInstallPanel.removeMouseListener(ml[i]);
		}
		
		downloadInstallPanel.setEnabled(false);
		
		cancelButton.setEnabled(false);
		continueButton.setEnabled(false);
		
		// Only one radio button is selected, so exactly one of these three blocks takes the else
		// path.
		if(!downloadRButton.isSelected())
			downloadRButton.setEnabled(false);
		else {
			ActionListener[] al = downloadRButton.getActionListeners();
			for(int i=0; i<al.length; i++)
				downloadRButton.removeActionListener(al[i]);
		}
		
		if(!localInstallRButton.isSelected())
			localInstallRButton.setEnabled(false);
		else {
			ActionListener[] al = localInstallRButton.getActionListeners();
			for(int i=0; i<al.length; i++)
				localInstallRButton.removeActionListener(al[i]);
		}
		
		if(!remoteInstallRButton.isSelected())
			remoteInstallRButton.setEnabled(false);
		else {
			ActionListener[] al = remoteInstallRButton.getActionListeners();
			for(int i=0; i<al.length; i++)
				remoteInstallRButton.removeActionListener(al[i]);
		}
		
		// With the field and browse disabled, packageDir can no longer change while the install
		// runs.
		packageDirTF.setEnabled(false);
		browseButton.setEnabled(false);		
	}

	private void processKey( KeyEvent evt )
    {
		// Enables Continue only while the folder field holds non-blank text, the same rule
		// setInstallType applies for the folder methods.
		continueButton.setEnabled( packageDirTF.getText().trim().length() > 0 );
    }
    
    /**
     * Opens url in the default browser through java.awt.Desktop when the BROWSE action is
     * supported, and otherwise prints the reason to standard error. A malformed URI or a failing
     * browse call is caught and its stack trace printed, so callers never receive an exception.
     */
    public void openWebsite(String url){
	  try {
		if (Desktop.isDesktopSupported()) {
		  Desktop desktop = java.awt.Desktop.getDesktop();
		  if (desktop.isSupported(Desktop.Action.BROWSE)) {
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

  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JButton browseButton;
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton continueButton;
  private javax.swing.JLabel copyrightLabel;
  private javax.swing.JPanel copyrightPanel;
  /**
   * Its click listener is removed by disableMainPanel; a single entry point handles all three
   * panels.
   */
  private javax.swing.JPanel downloadInstallPanel;
  /**
   * Its text is rewritten by initInstallType to show or clear the new-packages note.
   */
  private javax.swing.JLabel downloadMainLabel;
  private javax.swing.JRadioButton downloadRButton;
  private javax.swing.JButton fingerprintButton;
  private javax.swing.JButton helpdeskButton;
  /**
   * Groups the three method radio buttons so selecting one deselects the others.
   */
  private javax.swing.ButtonGroup installButtonGroup;
  private javax.swing.JButton islLogoButton;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JSeparator jSeparator1;
  private javax.swing.JSeparator jSeparator2;
  private javax.swing.JSeparator jSeparator3;
  private javax.swing.JSeparator jSeparator4;
  private javax.swing.JSeparator jSeparator5;
  private javax.swing.JSeparator jSeparator6;
  private javax.swing.JButton linkedinButton;
  private javax.swing.JPanel localInstallPanel;
  private javax.swing.JRadioButton localInstallRButton;
  private javax.swing.JPanel optPanel;
  /**
   * The folder row, visible for the local and download methods.
   */
  private javax.swing.JPanel optPanelInner1;
  /**
   * The server-status row, visible for the remote method.
   */
  private javax.swing.JPanel optPanelInner2;
  private javax.swing.JPanel orPanel;
  /**
   * The source that isPackageDirValid reads packageDir from, and the text checked when enabling
   * Continue.
   */
  private javax.swing.JTextField packageDirTF;
  private javax.swing.JPanel remoteInstallPanel;
  private javax.swing.JRadioButton remoteInstallRButton;
  private javax.swing.JLabel sourceLabel;
  private javax.swing.JLabel sourceLabel1;
  /**
   * Updated from the background check, always through invokeLater.
   */
  private javax.swing.JLabel validateConnectionLabel;
  private javax.swing.JButton youtubeButton;
  // End of variables declaration//GEN-END:variables

}
