/*
 * Builds and manages the catalogue of installable feature sets for one application and the install
 * or remove action chosen for each. initSearch must run first: it gathers entries from files whose
 * names end in fts in a local directory, or from an update server, marks those recorded in the
 * installation log as installed, keeps only the best version of each uninstalled feature, drops
 * features whose plugin dependencies are absent, and fills the available, install and remove lists
 * that the other methods read and change. The selection methods set actions on those shared
 * entries, following prerequisites and dependents by name. The getFeatureSet methods return the
 * chosen entries ordered so each comes after the features it needs, and installHeadless chains
 * search, update selection and removal of superseded versions without a dialog.
 */
package com.lanlaza.install.client;

import static com.lanlaza.install.client.AbstractInstallEntry.calcVerno;
import static com.lanlaza.install.client.Updater.isTrace;
import static com.lanlaza.install.client.Updater.parseInstallLog;

import com.lanlaza.install.client.AbstractInstallEntry.Action;
import com.lanlaza.install.client.AbstractInstallEntry.Status;
import com.lanlaza.install.common.ServletConnection;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.Dependency;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.InstallFile_file;
import com.lanlaza.util.BlockingDialog;
import com.belrorix.licensing.ClientLicenseManager;
import com.belrorix.licensing.ServletLicenseManager;
import com.belrorix.licensing.exception.license.LicenseValidationException;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class PluginManagerUtil
{
 private Application application;
 private File installDir;
 private File packageDir;
 /**
  * When true, the remote search asks the server for all feature sets instead of its default set.
  */
 private boolean allPlugins;
 
 /**
  * Every entry found by the search plus the installed ones from the log, sorted by initSearch.
  * initSearch appends to this list and the three below without clearing them first.
  */
 private ArrayList<FeatureInstallEntry> fListComplete = new ArrayList<FeatureInstallEntry>();
 /**
  * Subset of the complete list that survives version and plugin-dependency filtering; the install
  * and remove lists and the dependency ordering are built from it.
  */
 private ArrayList<FeatureInstallEntry> fListAvailable = new ArrayList<FeatureInstallEntry>();
 /**
  * Available entries already installed at search time, the candidates for removal.
  */
 private ArrayList<FeatureInstallEntry> fListRemove = new ArrayList<FeatureInstallEntry>();
 /**
  * Available entries not yet installed; initSearch sets each one's action to Install.
  */
 private ArrayList<FeatureInstallEntry> fListInstall = new ArrayList<FeatureInstallEntry>();
 /**
  * Filled only by internetSearch; stays an empty array after a directory search.
  */
 private FeatureSet[] featSets = new FeatureSet[] {};
 /**
  * Set by whichever search ran; when true the entries carry no local files, so getFeatureSetFiles
  * returns null.
  */
 private boolean remote = false;
 /**
  * When null, the update server named by the application is used instead.
  */
 private String updateServer = null;
 /**
  * Sent to the update server only when both uid and pwd are non-null; internetSearch overwrites
  * both with the connection's values afterwards.
  */
 private String uid;
 private String pwd;
 
 /**
  * Stays null for local installs; directorySearch consults it only when isLocalInstall is false.
  */
 private ClientLicenseManager clm;
 
 /**
  * When true, no license manager is created and directory searches skip the entitlement check.
  */
 private final boolean isLocalInstall;

 /**
  * The entries whose prerequisites or dependents are being collected, so that features that need
  * each other end the recursion.
  */
 private final Set<AbstractInstallEntry> collecting = new HashSet<>();
   
 /**
  * Stores the settings and, except for local installs, creates the license manager, which can end
  * the process if validation fails.
  */
 public PluginManagerUtil(String updateServer, Application application,
   File installDir, File packageDir, String uid, String pwd,
   boolean allPlugins, boolean isGUIDisabled, boolean isLocalInstall) {
  this.updateServer = updateServer;
  this.application = application;
  this.installDir = installDir;
  this.packageDir = packageDir;
  this.uid = uid;
  this.pwd = pwd;
  this.allPlugins = allPlugins;
  this.isLocalInstall = isLocalInstall;
  
  if (isLocalInstall) // We don't need a license manager for local directory install
    return;
  
  initializeLicenseManager(application, isGUIDisabled);
 }
 
 /**
  * Opens the license under a name made of a dot and the lowercased application name, so an
  * application named Foo uses .foo. A validation failure is shown in a dialog, or printed to
  * standard error when the GUI is disabled, and the JVM then exits with status 1, so a non-local
  * instance never exists without a license manager.
  */
 private void initializeLicenseManager(Application app, boolean isGUIDisabled) throws HeadlessException {
  try {
   clm =
    new ClientLicenseManager("." + app.getName().toLowerCase()); 
  }
  catch (LicenseValidationException e) 	{
   if (!isGUIDisabled)
     JOptionPane.showMessageDialog(null, e.getValidationFailedMessage(), "License Validation Failed", JOptionPane.ERROR_MESSAGE);
   else
    System.err.println(e.getMessage());
   System.exit(1);
  }
 }

 private Application getApplication() {
  return application;
 }

 public void setApplication(Application application) {
  this.application = application;
 }

 private File getInstallDir() {
  return installDir;
 }

 public void setInstallDir(File installDir) {
  this.installDir = installDir;
 }
 
 private File getPackageDir() {
  return packageDir;
 }

 public void setPackageDir(File packageDir) {
  this.packageDir = packageDir;
 }
 
 private boolean isAllPlugins() {
  return allPlugins;
 }

 public void setAllPlugins(boolean allPlugins) {
  this.allPlugins = allPlugins;
 }

 /**
  * Returns the live list, so changes made by callers affect this instance.
  */
 public ArrayList<FeatureInstallEntry> getfListComplete() {
  return fListComplete;
 }
 
 private void setfListComplete(ArrayList<FeatureInstallEntry> fListComplete) {
  this.fListComplete = fListComplete;
 }
 
 public ArrayList<FeatureInstallEntry> getfListAvailable() {
  return fListAvailable;
 }

 private void setfListAvailable(ArrayList<FeatureInstallEntry> fListAvailable) {
  this.fListAvailable = fListAvailable;
 }

 public ArrayList<FeatureInstallEntry> getfListRemove() {
  return fListRemove;
 }

 private void setfListRemove(ArrayList<FeatureInstallEntry> fListRemove) {
  this.fListRemove = fListRemove;
 }

 public ArrayList<FeatureInstallEntry> getfListInstall() {
  return fListInstall;
 }

 private void setfListInstall(ArrayList<FeatureInstallEntry> fListInstall) {
  this.fListInstall = fListInstall;
 }

 private FeatureSet[] getFeatSets() {
  return featSets;
 }

 private void setFeatSets(FeatureSet[] featSets) {
  this.featSets = featSets;
 }

 public boolean isRemote() {
  return remote;
 }

 private void setRemote(boolean remote) {
  this.remote = remote;
 }

 private String getUpdateServer() {
  return updateServer;
 }

 public void setUpdateServer(String updateServer) {
  this.updateServer = updateServer;
 }

 public String getUid() {
  return uid;
 }

 public void setUid(String uid) {
  this.uid = uid;
 }

 public String getPwd() {
  return pwd;
 }

 public void setPwd(String pwd) {
  this.pwd = pwd;
 }

 /**
  * Runs the whole search and fills the four entry lists; returns false when no source path can be
  * found or no entries result, true otherwise. Every selection and query method below relies on
  * the lists this leaves behind.
  */
 public boolean initSearch(JDialog dialog)
 {
  // Get the source directory for loading plugins.
  String path;  
  // An existing package directory wins; otherwise the directory holding the code source of the
  // class named Installer is used.
  if ((getPackageDir() != null) && getPackageDir().exists()) {
   path = getPackageDir().getAbsolutePath();
  } else {
   try {
    Class cl = getClass().getClassLoader().loadClass("Installer");
    URL url = cl.getProtectionDomain().getCodeSource().getLocation();
    
    try {
     // The URL path is percent-encoded, so decoding turns, for example, %20 back into a space
     // before the path is used as a directory.
     path = URLDecoder.decode(new File(url.getFile()).getParentFile().getAbsolutePath(), "UTF-8");
    } catch (UnsupportedEncodingException uee) {
     if (Updater.TRACE)
      System.err.println("initSearch UnsupportedEncodingException");
     return false;
    }
   } catch (ClassNotFoundException cnfe) {
    if (Updater.TRACE)
     System.err.println("initSearch JAR Location Not Found");
    return false;
   }
  }
  
  // The path is read only by the local-directory branch; the remote branch ignores it.
  if (Updater.LOCALDIST) {
   if (Updater.TRACE)
    System.err.println("Retrieving application and feature list from local directory.");
   getfListComplete().addAll(directorySearch(path, dialog));
  } else {
   if (Updater.TRACE)
    System.err.println("Retrieving application and feature list from update site.");
   getfListComplete().addAll(internetSearch(dialog));
  }
  
  if (Updater.TRACE)
   System.err.println("Retrieved " + getfListComplete().size() + " application and feature entries.");
  
  // Go through the installation log and add the previously installed plug-ins/features.
  FeatureSet[] installedFeatSets = parseInstallLog(getInstallDir(), getApplication());
  if (isTrace())
   System.err.println("PluginManager: Processing " + installedFeatSets.length + " feature sets from installation log.");
  
  // Names already settled from the log. Because the loop runs newest first, a log that records A
  // 1.0 and later A 1.1 marks only A 1.1 and discards the A 1.0 record.
  HashSet<String> installedNames = new HashSet<>();
  // Iterate the log in reverse order(newest -> oldest) and process only the first entry.
  for (int i = installedFeatSets.length-1; i >= 0; --i) {
   FeatureSet f = installedFeatSets[i];
					
   if (!installedNames.contains(f.getName())) {
    installedNames.add(f.getName());
					
    boolean found = false;
    for (FeatureInstallEntry entry : getfListComplete()) {
     // A searched entry is marked installed only when both name and version match the logged
     // record.
     if (entry.getName().equals(f.getName()) && entry.getVersion().equals(f.getVersion())) {
      entry.setStatus(Status.Installed);
      found = true;
      if (isTrace())
       System.err.println("PluginManager:     Processing installed feature (fts available): " + f.getName() + " v" + f.getVersion());
      break;
     }
    }
					
    // Add the feature but don't mark it for reinstall since the FTS wasn't found.
    if (!found) {
     if (isTrace())
      System.err.println("PluginManager:     Processing installed feature (fts not available): " + f.getName() + " v" + f.getVersion());
     // Built from the logged feature set itself; setFile is never called on it.
     FeatureInstallEntry inst = new FeatureInstallEntry(f);
     inst.setStatus(Status.Installed);
     getfListComplete().add(inst);
    }
   } else {
    if (isTrace())
     System.err.println("PluginManager:     Discarding installed feature (previously handled): " + f.getName() + " v" + f.getVersion());
   }
  }
  
  // An empty list here means neither the search nor the log produced anything.
  if (getfListComplete().isEmpty()) {
   if (Updater.TRACE) System.err.println("No plugins in list.");
   return false;
  } else {
   // Sort our list.
   Collections.sort(getfListComplete());

   // Add only the necessary features to our available list;
   // filter out any items that have a higher version available.
   getfListAvailable().addAll(findNecessaryItems(getfListComplete()));
  
   // Start with the available list, remove features
   // that would not be installed due to a plug-in dependency.
   boolean modificationFree = false;
   // Iterating over a copy lets entries be removed from the available list mid-pass. The outer
   // loop repeats until a full pass removes nothing, because dropping one feature can strand
   // another that needed it: if C needs B and B needs an absent X, a pass that checks C before B
   // removes only B, and the next pass removes C.
   ArrayList<FeatureInstallEntry> tempItems = new ArrayList<FeatureInstallEntry>(getfListAvailable());
   while (!modificationFree)
   {
    modificationFree = true;
     
    for (int insti = 0; insti < tempItems.size(); insti++)
    {
     FeatureInstallEntry inst = tempItems.get(insti);
     String[] types = inst.getFeatureSet().getDependencies().getDepType();
     String[] values = inst.getFeatureSet().getDependencies().getDepValue();
       
     for (int i = 0; i < types.length; i++)
     {
      // A PLUGIN dependency lists alternatives separated by commas; it is met when any one named
      // plugin is still in the available list.
      if (types[i].equals("PLUGIN"))
      {
       boolean available = false;
       for (String plugin : values[i].split(","))
       {
        for (FeatureInstallEntry item : getfListAvailable())
        {
         if (item.getName().equals(plugin))
         {
          available = true;
          break;
         }
        }
        
        if (available)
         break;
       }
         
       if (!available)
       {
        // remove returns false once the entry is gone, so a feature already dropped in an earlier
        // pass does not count as a change again.
        if (getfListAvailable().remove(inst))
        {
         modificationFree = false;
         if (Updater.TRACE)
          System.err.println("The '" + inst.getName()
            + "' feature will not be installed due"
            + " to the following dependency: "
            + types[i] + ":" + values[i]);
        }
       }
      }
     }
    }
   }
   
   // Update our "to remove" and "to install" features to show which are still valid.
   for (FeatureInstallEntry inst : getfListAvailable()) {
    // Entries with any other status go into neither list.
    if (inst.getStatus() == Status.Installed) {
     getfListRemove().add(inst);
    } else if (inst.getStatus() == Status.NotInstalled) {
     getfListInstall().add(inst);
    }
   }
   
   for (FeatureInstallEntry fie: getfListInstall())
    fie.setAction(Action.Install);
  }
  
  return true;
 }
 
 /**
  * Collects entries for this application from the feature set files under path: each file must
  * parse, pass the license entitlement check unless installing locally, name this application and
  * accept its version. Entries equal to one already collected are kept once, and an IOException
  * from the license check skips that file.
  */
 private ArrayList<FeatureInstallEntry> directorySearch(String path, JDialog dialog)
 {
  setRemote(false);
  
  File sourceDir = new File(path);
  // A nonexistent directory is reported on standard error when there is no dialog, and yields an
  // empty list.
  if (!sourceDir.exists()) {
   if (dialog == null)
    System.err.println("Specified install source directory does not exist: " + sourceDir);
   else
    JOptionPane.showMessageDialog(dialog, "Specified directory does not exist.", "Message", JOptionPane.INFORMATION_MESSAGE);
   return new ArrayList<FeatureInstallEntry>();
  }
  ArrayList<FeatureInstallEntry> items = new ArrayList<FeatureInstallEntry>();
  String appName = getApplication().getName();

  for (File file : listFTSFiles(sourceDir, Updater.instance.getAdnlFTSDirs())) {				
   if (Updater.TRACE)
    System.err.println("Checking file:" + file.getParent() + File.separator + file.getName() + " for features.");
				
   FeatureSet featSet = getFeatureSet(file);
   if (featSet == null) {
    if (Updater.TRACE)
     System.err.println("PluginManagerUtil#directorySearch: Feature set file " + file.getName() + " is corrupted or incompatible with the application.");
   } else {
    try {
     if (!isLocalInstall && !ServletLicenseManager.isInstallFileEntitlementValid(clm.getLicense(), featSet.getEntitlementID())) {
      if (Updater.TRACE) {
       System.err.println("The existing software license does not allow installing file " + file.getName() + ".");
       System.err.println("...please ensure the license is current and has support for this file type.");
      }
     } else if (featSet.getAppName().equals(appName) && isValidVersion(featSet.getMinAppVersion(), featSet.getMaxAppVersion())) {
      FeatureInstallEntry entry = new FeatureInstallEntry(featSet);
      entry.setFile(file);
      
      if (!items.contains(entry)) {
       items.add(entry);
      }
     }
    } catch (IOException e) {
     if (Updater.TRACE)
      e.printStackTrace();
    }
   }
  }
  return items;
 }

 /**
  * Gathers readable files ending in fts from the parent itself, from each readable immediate
  * subdirectory (one level only) and from each additional directory, then sorts them by path so
  * the scan order is stable. Subdirectories and additional directories whose listing returns null
  * contribute nothing.
  */
 private File[] listFTSFiles(File parent, File[] adnlDirs) {
  FeatureSetFileFilter filter = new FeatureSetFileFilter();
  ArrayList<File> files = new ArrayList<File>();

  if (parent.canRead()) files.addAll(Arrays.asList(parent.listFiles(filter)));
  File[] contents = parent.listFiles();
  for (int i = 0; i < contents.length; i++) {
   if (contents[i].isDirectory() && contents[i].canRead()) {
    File[] subs = contents[i].listFiles(filter);
    if (subs != null) files.addAll(Arrays.asList(subs));
   }
  }
  
  if (adnlDirs != null) {
   for (int i = 0; i < adnlDirs.length; i++) {
    if (Updater.TRACE)
     System.err.println("Looking for fts packages in:" + adnlDirs[i]);
    File[] adnl = adnlDirs[i].listFiles(filter);
    if (adnl != null) files.addAll(Arrays.asList(adnl));   
   }
  }
  Collections.sort(files);
  return files.toArray(new File[files.size()]);
 }
 
 /**
  * Accepts readable files whose name ends in fts with no dot required, so both a.fts and afts
  * match.
  */
 private class FeatureSetFileFilter implements FileFilter {

  @Override
  public boolean accept(File file) {
   if (file.canRead() && file.getName().endsWith("fts")) {
    return true;
   }
   return false;
  }
  
 }

 /**
  * Asks the update server for feature sets and wraps each in an entry inside a BlockingDialog. A
  * retrieval IOException is reported but not thrown, leaving featSets as it was, which is an empty
  * array unless an earlier call filled it.
  */
 private List<FeatureInstallEntry> internetSearch(JDialog dialog)
 {
  final ArrayList<FeatureInstallEntry> items = new ArrayList<FeatureInstallEntry>();
  setRemote(true);
  ServletConnection connection = new ServletConnection(Updater.TRACE);

  if (getUpdateServer() == null)
    connection.setServerName(getApplication().getUpdateServer());
  else
    connection.setServerName(getUpdateServer());
  
	connection.setApplicationName(getApplication().getName());
	connection.setAppVersion(getApplication().getVersion());
	
	if (getUid() != null && getPwd() != null) {
	 connection.setUid(getUid());
	 connection.setPwd(getPwd());
	}
	
	connection.openConnection();

	try {
	 if (isAllPlugins())
	  setFeatSets(connection.getAllFeatureSets());
	 else
     setFeatSets(connection.getFeatureSets());
	} catch (IOException ioe) {
	  if (dialog == null)
	   System.err.println("Could not retrieve plugins from internet source");
	  else
	   JOptionPane.showMessageDialog(dialog, "Could not retrieve plugins from internet source.", "Error", JOptionPane.ERROR_MESSAGE);
	}
	// Read back after the request, so whatever values the connection holds then replace the stored
	// ones.
	setUid(connection.getUid());
	setPwd(connection.getPwd());
	
	// items is final so the anonymous run method can add to it; run hides the dialog after
	// building the entries, also when building throws, since the catch does not return.
	BlockingDialog retrieveDialog = new BlockingDialog(dialog, true) {
		@Override
		public void run() {
		 try {
		  FeatureSet[] sets = PluginManagerUtil.this.getFeatSets();
		  if (sets != null) {
		   for (FeatureSet f : sets)
		    items.add(new FeatureInstallEntry(f));
		  }
		 } catch (Exception ex) {
		  ex.printStackTrace();
		 }
		 this.setVisible(false);
		}
	};
	
	retrieveDialog.setTitle("Checking current installation");
	retrieveDialog.setText("Checking status of installed packages");
	retrieveDialog.addText("Please wait.");
	
	retrieveDialog.start();
	
	return items;
 }

 /**
  * Iterate through the provided items, evaluate each not installed item
  * against the other items using the isBetterVersion() method,
  * and only keep the feature if there isn't a better version available.
  */
 private static <T extends AbstractInstallEntry> List<T> findNecessaryItems(List<T> originalList)
 {
  if (isTrace())
   System.err.println("PluginManager: Finding necessary feature entries.");
  // Kept items stay in their original order.
  List<T> results = new ArrayList<>(originalList.size());
  
  itemLoop:
  for (T item : originalList)
  {
   // Only NotInstalled items can be discarded; items with other statuses are always kept.
   if (item.getStatus() == Status.NotInstalled)
   {
    // Go through all of the other items and see if any items have a better version of this feature.
    for (T other : originalList)
    {
     // If the item being checked isn't better than the item in question, there's no need to proceed
     // or caution against installing a lower version.
     if (item == other || other.isBetterVersion(item, true) == false)
      continue;

     if (isTrace())
      System.err.printf("PluginManager:     Discarding %s v%s (%s v%s is better)%n", item.getName(), item.getVersion(), other.getName(), other.getVersion());
     
     // One better version anywhere in the list is enough to drop the item, whatever that other
     // item's status.
     continue itemLoop;
    }
   }
   
   if (isTrace())
    System.err.printf("PluginManager:     Keeping %s v%s (%s) Group[%s] Priority [%d]%n", item.getName(), item.getVersion(), item.getStatus(), item.getGroup(), item.getPriority());
   results.add(item);
  }
  
  return results;
 }

 /**
  * Checks the application's version number against the feature set's bounds, both inclusive. A
  * calcVerno result of -1 is treated as unknown: an unknown application version accepts any
  * feature set, and an unknown maximum means no upper bound. If the application yields 200, a
  * range of 100 to 200 passes and 100 to 150 fails.
  */
 private boolean isValidVersion(String minVersion, String maxVersion) {
  String appVersion = getApplication().getVersion();
  long appVerNo = calcVerno(appVersion);
  long minVerNo = calcVerno(minVersion);
  long maxVerNo = calcVerno(maxVersion);
  if (appVerNo == -1) return true; 
  if (maxVerNo == -1) maxVerNo = Long.MAX_VALUE;
  if (appVerNo < minVerNo || appVerNo > maxVerNo) return false;
  return true;
 }

 /**
  * Returns null for remote searches, whose entries have no local files; otherwise the files of
  * entries with the given action, in dependency order.
  */
 public List<File> getFeatureSetFiles(Action action) {
	  if (isRemote()) 
	   return null;
	  return getFListAvailableInDependencyOrder().stream()
	    .filter(f->f.getAction()==action)
	    .map(f->f.getFile())
	    .collect(Collectors.toList());
 }
 
 public List<String> getFeatureSetNames(Action action) {
  return getFeatureSets(action).stream()
    .map(f -> f.getName())
    .collect(Collectors.toList());
 }
 
 /**
  * Entries left out of the dependency ordering are also absent here.
  */
 public List<FeatureSet> getFeatureSets(Action action) {
  return getFListAvailableInDependencyOrder().stream()
    .filter(f -> f.getAction() == action)
    .map(f -> f.getFeatureSet())
    .collect(Collectors.toList());
 }
 
 /**
  * Matches by name and version rather than by equals, so any entry with the same two values counts
  * even when it is a different object.
  */
 private boolean contains(List<FeatureInstallEntry> list, AbstractInstallEntry entry)
 {
  for (AbstractInstallEntry f : list)
  {
   if (entry.getName().equals(f.getName()) &&
     entry.getVersion().equals(f.getVersion()))
   {
    return true;
   }
  }
  return false;
 }
 
 /**
  * Returns the features the entry needs, each followed by its own prerequisites, chosen from the
  * available list. Only one candidate is taken per PLUGIN dependency, and a dependency is skipped
  * when any of its candidates is already in the result. The collecting set is emptied again as
  * each call unwinds, so it is empty between top-level calls.
  */
 public ArrayList<AbstractInstallEntry> getPrerequisites(AbstractInstallEntry entry) {
  ArrayList<AbstractInstallEntry> prerequisites = new ArrayList<AbstractInstallEntry>();
  // Non-feature entries have no prerequisites and yield an empty list, and so does an entry whose
  // prerequisites are being collected further up.
  if (entry instanceof FeatureInstallEntry && collecting.add(entry)) {
   FeatureInstallEntry fentry = (FeatureInstallEntry)entry;
   String[] types = fentry.getFeatureSet().getDependencies().getDepType();
   String[] values = fentry.getFeatureSet().getDependencies().getDepValue();

   for (int i = 0; i < values.length; i++) {
    if (types[i].equalsIgnoreCase("PLUGIN")) {
     List<FeatureInstallEntry> features = findRequiredFeatures(values[i], getfListAvailable());
     if (!features.isEmpty()) {
      boolean alreadyListed = false;
      for (FeatureInstallEntry feature : features) {
       if (prerequisites.contains(feature)) {
        alreadyListed = true;
        break;
       }
      }
      if (alreadyListed)
       continue;
						
      // Prefer an installed feature, then one selected for installation, then the first one.
      FeatureInstallEntry chosen = null;
      for (FeatureInstallEntry installedFeature : features) {
       if (installedFeature.getStatus() == Status.Installed) {
        chosen = installedFeature;
        break;
       }
      }
						
      if (chosen == null) {
       for (FeatureInstallEntry installFeature : features) {
        if (installFeature.getAction() == Action.Install) {
         chosen = installFeature;
         break;
        }
       }
      }
						
      if (chosen == null)
       chosen = features.get(0);
      prerequisites.add(chosen);
      prerequisites.addAll(getPrerequisites(chosen));
     }
    }
   }
   collecting.remove(entry);
  }
  
  return prerequisites;
 }
 
 /**
  * Finds at most one entry per comma-separated name. The list is copied before sorting so the
  * caller's list keeps its order, and the natural order decides which match comes first. Names
  * with no match are skipped, so an empty result means none of the alternatives is available.
  */
 private static List<FeatureInstallEntry> findRequiredFeatures(String featureNames, List<FeatureInstallEntry> list) {
  list = new ArrayList<FeatureInstallEntry>(list);
  Collections.sort(list);
		
  List<FeatureInstallEntry> available = new ArrayList<FeatureInstallEntry>();
  for (String plugin : featureNames.split(",")) {
   for (FeatureInstallEntry item : list) {
    if (item.getName().equals(plugin)) {
     available.add(item);
     break;
    }
   }
  }
  
  // Order by group, priority, name and version
  Collections.sort(available, new FSGroupPriorityComparator());
  return available;
 }
 
 /**
  * Builds a fresh prerequisite cache on every call, so actions changed since the last call are
  * taken into account.
  */
 private List<FeatureInstallEntry> getFListAvailableInDependencyOrder() {
	 PluginPreRequisitesCache c = new PluginPreRequisitesCache(fListAvailable);
	 return c.sorted(fListAvailable);
 }
 
 /**
  * Orders entries so each follows the installed or to-be-installed features it needs. The name map
  * holds only available features, and cache keeps each entry's transitive prerequisite names for
  * the lifetime of one instance.
  */
 private class PluginPreRequisitesCache {
	  
	  private final Map<FeatureInstallEntry,Set<String>> cache = new ConcurrentHashMap<>();
	  private final Map<String,FeatureInstallEntry> features = new ConcurrentHashMap<>();

	  /**
	   * Later puts overwrite earlier ones, so for a name shared by several entries the last in
	   * comparator order wins: within one group and priority that is the highest version number,
	   * so B 1.0 and B 2.0 leave B 2.0 mapped.
	   */
	  public PluginPreRequisitesCache(List<FeatureInstallEntry> features) {
	   features.stream().filter((f)->isAvailable(f))
	   .sorted(new FSGroupPriorityComparator())
	   .forEachOrdered((f) -> this.features.put(f.getName(), f));
	  }
	  
	  public List<FeatureInstallEntry> sorted(List<FeatureInstallEntry> features) {
	   List<FeatureInstallEntry> remaining = new LinkedList<>(features);
	   // Starting from the natural order makes the result deterministic: among entries ready at
	   // the same step, the earliest in that order is placed first. If A needs B and the order is
	   // A, B, the first pass places B and the second places A.
	   Collections.sort(remaining);
	   
	   LinkedList<FeatureInstallEntry> list = new LinkedList<>();
	   // Repeatedly takes the first remaining entry whose prerequisites are all placed, so each
	   // feature follows the features it needs. Entries that can never be satisfied are left out of
	   // the result; features that need each other are not among them (see isSatisfied).
	   sortLoop: while (remaining.size() > 0) {
	    for (FeatureInstallEntry e : remaining) {
	     if (isSatisfied(e, list)) {
	      list.add(e);
	      // The loop is left right after the removal via continue sortLoop, so the iterator is
	      // never advanced past a modification.
	      remaining.remove(e);
	      continue sortLoop;
	     }
	    }
	    // There were unsatisfied dependencies.
	    break sortLoop;
	   }
	   
	   debug(list);
	   // Callers get a read-only view.
	   return Collections.unmodifiableList(list);
	  }
	  
	  private void debug(List<FeatureInstallEntry> list) {
	   if (Updater.TRACE) {
	    System.err.println("--------- Sorted Available List -----------");
	    list.stream().forEach(f->System.err.println(f + " " + getPreRequisites(f)));
	    System.err.println("-------------------------------------------");
	   }
	  }

	  /**
	   * An installed entry counts even when its action is Remove.
	   */
	  private boolean isAvailable(FeatureInstallEntry feature) {
	   return feature.getStatus() == Status.Installed
	   || feature.getAction() == Action.Install;
	  }

	  /**
	   * Each entry's set is computed once per cache instance; later calls return the same set
	   * object.
	   */
	  private Set<String> getPreRequisites(FeatureInstallEntry f) {
	   Set<String> d = cache.get(f);
	   if (d == null) {
	    d = Collections.synchronizedSet(new HashSet<>(findPreRequisites(f, new HashSet<>())));
	    cache.put(f, d);
	   }
	   return d;
	  }
	  
	  /**
	   * Returns the entry's direct PLUGIN names plus, recursively, those of each named available
	   * feature. A feature's own name can appear in its result when the chain leads back to it: if
	   * A needs B and B needs A, both get the set {A, B}.
	   */
	  private Set<String> findPreRequisites(FeatureInstallEntry feature, Set<FeatureInstallEntry> expanded) {
	   Set<String> preReqs = Collections.synchronizedSet(new HashSet<>());
	   Dependency d = feature.getFeatureSet().getDependencies();
	   String[] types = d.getDepType();
	   String[] values = d.getDepValue();
	   for (int j = 0; j < types.length; j++) {
	    if (types[j].equalsIgnoreCase("PLUGIN")) {
	     // Splits on commas with optional spaces around them, so "A , B" yields A and B.
	     preReqs.addAll(Arrays.asList(values[j].split(" *, *")));
	    }
	   }
	   // Expands prerequisites transitively through the available features only, each feature once,
	   // so features that need each other end the recursion.
	   Set<String> childPrerequisites = preReqs.stream()
	   .map(p -> features.get(p))
	   .filter(Objects::nonNull)
	   .filter(expanded::add)
	   .flatMap(f -> findPreRequisites(f, expanded).stream())
	   .collect(Collectors.toSet());
	   preReqs.addAll(childPrerequisites);
	   return preReqs;
	  }
	  
	  /**
	   * Returns true when every counted prerequisite already appears in the placed list; an entry
	   * without PLUGIN dependencies is satisfied at once.
	   */
	  private boolean isSatisfied(FeatureInstallEntry feature, List<FeatureInstallEntry> list) {
	   preReqLoop: for (String preReq : getPreRequisites(feature)) {
	    // Prerequisites that are not installed or selected are ignored, so they never block
	    // ordering; so are those that need this feature in turn, so features that need each other
	    // are placed in the sorted order. Matching is by name only, and any version satisfies it.
	    if (!features.containsKey(preReq)
	      || getPreRequisites(features.get(preReq)).contains(feature.getName())) continue;
	    for (int i = list.size() - 1; i >= 0; i--) {
	     if (list.get(i).getName().equals(preReq)) continue preReqLoop;
	    }
	    return false;
	   }
	   return true;
	  }
 }
 
 /**
  * Orders by group name ascending, then priority descending, then name ascending, then version
  * number ascending. Priorities 5 and 2 compare as 2 - 5 = -3, so the priority-5 entry sorts
  * first.
  */
 private static class FSGroupPriorityComparator implements Comparator<FeatureInstallEntry> {

  @Override public int compare(FeatureInstallEntry f1, FeatureInstallEntry f2) {
   if (!f1.getGroup().equals(f2.getGroup())) {
    return f1.getGroup().compareTo(f2.getGroup());
   }
   if (f1.getPriority() != f2.getPriority()) {
    return (f2.getPriority() - f1.getPriority());
   }
   if (!f1.getName().equals(f2.getName())) {
    return f1.getName().compareTo(f2.getName());
   }
   long v1 = f1.getVersionNumber();
   long v2 = f2.getVersionNumber();
   if (v2 == v1) return 0;
   if (v2 > v1) return -1;
   return 1;
  }
  
 }
 
/* Collects the features of the complete list that depend on the given entry,
 * directly or transitively.
 */
 public ArrayList<AbstractInstallEntry> getDependencies(AbstractInstallEntry entry)
 {
  // Names are matched case-insensitively. The contains check keeps a feature from being added, and
  // recursed into, twice; an entry whose dependents are being collected further up yields none.
  ArrayList<AbstractInstallEntry> list = new ArrayList<AbstractInstallEntry>();
  if (entry instanceof FeatureInstallEntry && collecting.add(entry))
  {
   // The search runs over the complete list, not just the available one, so dependents that were
   // filtered out are still found.
   for (FeatureInstallEntry currentEntry : getfListComplete())
   {
    String[] types = currentEntry.getFeatureSet().getDependencies().getDepType();
    String[] values = currentEntry.getFeatureSet().getDependencies().getDepValue();
    for (int j = 0; j < types.length; j++)
    {
     if (types[j].equalsIgnoreCase("PLUGIN"))
     {
      for (String pluginID : values[j].split(","))
      {
       if (pluginID.equalsIgnoreCase(entry.getName())
         && !list.contains(currentEntry))
       {
        list.add(currentEntry);
        // Dependents of a dependent are merged in without duplicates.
        ArrayList<AbstractInstallEntry> temps = getDependencies(currentEntry);
        for (AbstractInstallEntry temp : temps)
        {
         if (!list.contains(temp))
          list.add(temp);
        }
       }
      }
     }
    }
   }
   collecting.remove(entry);
  }
  return list;
 }
	
 /**
  * Reads a feature set file block by block and builds a FeatureSet from the first block whose
  * trimmed type is FeatureSet; other blocks are passed over with SkipBlock using blockparm[0].
  * Returns null when the file cannot be opened, no such block exists, or construction fails.
  */
 public static FeatureSet getFeatureSet(File file) {
  InstallFile_file ftsFile = new InstallFile_file();
  // A non-zero result from OpenImportFile means the file could not be opened.
  if (ftsFile.OpenImportFile(file.getAbsolutePath()) != 0) {
   ftsFile.Close(false);
   if (Updater.TRACE) System.err.println("getFeatureSet failed to open: " + file);
   return null;
  }
		
  // The one-element and three-element arrays are filled by getNextBlock for each block it reads.
  String[] blocktype = new String[1];
  int[] blockparm = new int[3];
  while (ftsFile.getNextBlock(blocktype, blockparm)) {
   if (blocktype[0].trim().equals("FeatureSet")) {
	RandomAccessFile ra = ftsFile.getFile(); 
	try {
	 // The call only probes that the underlying file can still be read; the pointer value is not
	 // used.
	 ra.getFilePointer();
	} catch (IOException ex) {
	 if (Updater.TRACE) {
	  System.err.println("getFeatureSet IOException reading: " + file);
	  ex.printStackTrace();
	 }
	 return null;
	}
							
	try {
	 // Any exception from parsing, not only IOException, is treated as a corrupt or incompatible
	 // file, and the finally closes the file on both outcomes.
	 return new FeatureSet(ftsFile, blockparm);
	} catch (Exception e) {
	 if (Updater.TRACE)
	   System.err.println("Feature set file " + file + " is corrupted or incompatible with this verison of the application.");
	 return null;
	} finally {
	 ftsFile.Close(false);
	}
   } else {
    ftsFile.SkipBlock(blockparm[0]);
   }
  }
  ftsFile.Close(false);
		
  if (Updater.TRACE)
    System.err.println("getFeatureSet No feature set in: " + file);
  return null;
 }
	
 /**
  * Marks each listed prerequisite for installation when it is in the complete list and not
  * installed; entries with any other status are left alone.
  */
 public void ensureFeaturesInstalled(ArrayList<AbstractInstallEntry> prerequisites)
 {
  for (AbstractInstallEntry inst : prerequisites)
  {
   if (contains(getfListComplete(),inst) && inst.getStatus() == Status.NotInstalled)
   {
    inst.setAction(Action.Install);
   }
  }
 }
 
 /**
  * Marks installed dependents for removal and withdraws a pending install from uninstalled ones;
  * other entries keep their action.
  */
 public void ensureFeaturesRemoved(ArrayList<AbstractInstallEntry> dependencies)
 {
  for (AbstractInstallEntry inst : dependencies)
  {
   if (contains(getfListComplete(),inst))
   {
    if (inst.getStatus() == Status.Installed)
    {
     inst.setAction(Action.Remove);
    }
    else if (inst.getStatus() == Status.NotInstalled
      && inst.getAction() == Action.Install)
    {
     inst.setAction(Action.None);
    }
   }
  }
 }
 
 /**
  * Only sets the action to install if the item is in the install list and
  * makes sure that the prerequisites are installed as well.
  * <p/>
  * This method won't modify actions for features that are already installed
  * and doesn't force removal of a lower version of a feature.
  */
 public void selectAllAvailable()
 {
  for (FeatureInstallEntry inst : getfListInstall())
  {
   if (inst.getStatus() == Status.NotInstalled)
   {
    inst.setAction(Action.Install);
    // Prerequisites are resolved after this entry is marked, and getPrerequisites prefers
    // candidates already installed or already selected, so earlier selections in this loop steer
    // later choices.
    ensureFeaturesInstalled(getPrerequisites(inst));
   }
  }
 }
 
 /**
  * Marks installed features for removal when a better version
  * is selected for installation.
  */
 public void proceedWithInstallation()
 {
  for (FeatureInstallEntry installedEntry : getfListComplete())
  {
   if (installedEntry.getStatus() == Status.Installed)
   {
    for (FeatureInstallEntry candidate : getfListComplete()) 
    {
     // Each installed entry with at least one better selected candidate gets Remove; further
     // candidates just set it again.
     if (candidate.getAction() == Action.Install && candidate.isBetterVersion(installedEntry))
     {
      if (isTrace())
       System.err.printf("PluginManager: %s v%s will be removed to make room for %s v%s.%n", 
         installedEntry.getName(), 
         installedEntry.getVersion(), 
         candidate.getName(), 
         candidate.getVersion());
      
      installedEntry.setAction(Action.Remove);
     }
    }
   }
  }
 }
 
 /**
  * Selects for installation each uninstalled entry in the install list that is a better version of
  * some installed entry, stopping at the first match; entries that update nothing keep their
  * current action.
  */
 public void selectAllUpdates()
 {
  if (isTrace())
   System.err.println("SelectUpdates: Setting 'Install' action on updated features.");
  
  updateLoop:
  for (FeatureInstallEntry i1: getfListInstall())
  {
   if (i1.getStatus() == Status.NotInstalled)
   {
    if (isTrace())
    {
     String g = i1.getGroup();
     // An empty group prints as -none- so the trace columns stay filled.
     if (g.isEmpty()) g = "-none-";
     System.err.printf("SelectUpdates:     %16s v%-10s (%8s) is an update of: ", i1.getName(), i1.getVersion(), g);
    }
    
    for (FeatureInstallEntry i2: getfListComplete())
    {
     if (i2.getStatus() == Status.Installed && i1.isBetterVersion(i2))
     {
      i1.setAction(Action.Install);

      if (isTrace())
      {
       String g = i2.getGroup();
       if (g.isEmpty()) g = "-none-";
       System.err.printf("%16s v%-10s (%8s)%n", i2.getName(), i2.getVersion(), g);
      }
      
      continue updateLoop;
     }
    }
    
    if (isTrace())
     System.err.println("           -NONE-           ");
   }
  }
 }
 
 /**
  * Runs the search with no dialog, so directory and retrieval errors go to standard error, then
  * selects updates and marks the versions they supersede for removal; prerequisites are not pulled
  * in by this path.
  */
 public boolean installHeadless()
 {
  if (!initSearch(null))
   return false;
  selectAllUpdates();
  proceedWithInstallation();
  return true;
 }
}
