package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallConnection;
import com.lanlaza.install.common.InstallStepView;
import com.lanlaza.install.common.PatchUtil;
import com.lanlaza.install.common.ServletConnection;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.CleanupFeature;
import com.lanlaza.install.pib.FeatureDefinition;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.InstallFile_file;
import com.lanlaza.install.pib.TargetDirectory;
import com.lanlaza.util.PlatformUtils;
import com.belrorix.licensing.ClientLicenseManager;
import com.belrorix.licensing.exception.license.LicenseValidationException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Updater
{
   /**
    * Global switch for diagnostic output on stderr. The TRACE argument sets it, and it is read
    * from the worker thread and the Swing thread, which the volatile modifier keeps consistent.
    */
   public static volatile boolean TRACE = false;
   protected static boolean LOCAL = false;
   /**
    * Picks the connection type in initInstallSource and initLocalFeatSetSource: true builds a
    * LocalConnection over the package files, false a ServletConnection to the server.
    * doLocalInstall and doRemoteInstall overwrite whatever the LOCAL_DIST argument set.
    */
   protected static boolean LOCALDIST = false;

   /**
    * Installation directory. It is filled from INSTALL_DIR (argument or defaults file), the
    * directory dialogs or the default location. _install and installFeatureSet treat null as the
    * signal to prompt or fall back.
    */
   private File target = null;
   /**
    * Server name passed to every connection. It stays "notset" unless an UPDATE_SERVER argument is
    * given.
    */
   private String source = "notset";
   private String applicationName = "";
   /**
    * Credentials are handed to a ServletConnection only when both uid and pwd are non-empty. After
    * each successful connection or plugin manager run they are overwritten with the values those
    * objects report, so later connections reuse them.
    */
   private String uid = "";
   private String pwd = "";
   /**
    * Version requested by GETVERSION; null means any version. getAppFile replaces it with the
    * newest version when several package files match, and remote connections send it as the
    * application version.
    */
   private String desiredVersion = null;
   /**
    * Non-null only when a PATCH argument was given; install() then patches that directory and
    * exits instead of installing.
    */
   private String patchInstallDir = null;

   private InstallPanel installPanel = null;
   /**
    * The last Updater constructed. The static helpers exit and swingInvokeAndWait read its flags,
    * so one must be created before they are called.
    */
   public static Updater instance = null;
   private JFrame installFrame = null;
   private File imageFile = null;
   private int requestedWordSize = 0;
   private boolean allPlugins = false;
   /**
    * Local package directory. The first value set, by doDownloadPkgs or doLocalInstall, is kept,
    * because doLocalInstall only fills it while it is still null.
    */
   private File packageDir = null;
   /**
    * Application package file chosen by getAppFile. initInstallSource needs it set before a local
    * connection is opened.
    */
   private File appFile = null;
   private String defaultsfile = null;
   /**
    * When true, closing the install frame, exitApp and exit() leave the JVM running, and a
    * cancelled server login returns null instead of exiting.
    */
   boolean isUpdate = false;
   /**
    * Java executable for the installed application. It stays null until the JVM defaults entry,
    * launch.cfg, the selector dialog or setJavaExecutable sets it; after that getJavaExecutable
    * returns it without asking again.
    */
   private File javaExec = null;
   private boolean javaExecBundled = false;
   private boolean promptForJavaExec = true;
   private boolean no_update = false;
   private boolean disableWebSupport = false;
   private boolean disablePrompts = false;
   /**
    * Set only from DISABLE_GUI in the defaults file. When true, dialogs become stderr messages,
    * swingInvokeAndWait runs inline, and a last message passed to addMessage exits the process.
    */
   private boolean disableGUI = false;
   /**
    * Extra directories exposed by getAdnlFTSDirs. Only existing, readable directories are added,
    * and there is no duplicate check.
    */
   private final Vector<File> addnlFtsDirs = new Vector<>();

   // dialog prompts
   private InstallDirDlg instdirdlg = null;
   private VmSelectorDialog vmdlg = null;
   private InstallStepView stepView = null;
   private InstallOptionFrame installOptionFrame = null;
   private InstallConnection sourceConnection = null;

   /**
    * Registers this object as the static instance, replacing any earlier one.
    */
   public Updater()
   {
      instance = this;
   }

   /**
    * no_update true stops _install from trying to replace the updater through SelfUpdaterManager
    * before a server install.
    */
   public Updater(boolean no_update)
   {
      this();
      this.no_update = no_update;
   }

   /**
    * Steps are dropped silently while no install panel exists. That is the case with the GUI
    * disabled and before _install has built the frame.
    */
   public void addStepView(InstallStepView stepView, boolean indent)
   {
      if (installPanel == null)
      {
         return;
      }
      installPanel.addStepView(stepView, indent);
   }
   /**
    * On Windows, Program Files is used only if a real test file can be created there. On Unix,
    * /usr/local is used when File.canWrite reports it writable. Otherwise the home folder is used.
    * Example: app "Tool " on Linux with a writable /usr/local gives /usr/local/Tool, and gives
    * ~/Tool without write access. One application name is lower-cased before use.
    */
   public static File getDefaultInstallationDirectory(String appname)
   {
      if (appname.equals("SNAP"))
      {
         appname = appname.toLowerCase();
      }
      File parentDir = null;
      if (GeneratorBase.isWindows())
      {
         parentDir = new File("C:\\Program Files\\");
         if (TRACE)
            System.err.println("getDefaultInstallationDirectory: " + parentDir +
               " exists:" + parentDir.exists() + " isdir:" + parentDir.isDirectory() + " write:" + parentDir.canWrite());
         if (parentDir != null && parentDir.exists() && canWrite(parentDir))
            return new File("C:\\Program Files\\" + appname.trim());
      }
      else if (GeneratorBase.isUnix())
      {
         parentDir = new File("/usr/local");
         if (parentDir != null && parentDir.exists() && parentDir.canWrite())
            return new File("/usr/local/" + appname.trim());
      }
      return new File(System.getProperty("user.home").trim(), appname.trim());
   }

   /**
    * Probes by creating and then deleting a temporary file in dir, so the result reflects real
    * access rather than permission flags. Any exception, such as for a missing or read-only
    * directory, gives false.
    */
   private static boolean canWrite(File dir)
   {
      try
      {
         File testFile = File.createTempFile("_apt_", "apt", dir);
         if (testFile == null)
         {
            return false;
         }
         testFile.delete();
      }
      catch (Exception e)
      {
         return false;
      }
      return true;
   }

   /**
    * Scans the package file block by block and builds an Application from the first block typed
    * "Application", skipping other blocks by the size in blockparm[0]. Returns null when the file
    * cannot be opened (non-zero rc) or has no such block. The file is closed on every path.
    */
   public static Application getApplication(File file)
   {
      InstallFile_file appFile = new InstallFile_file();
      int rc = appFile.OpenImportFile(file.getAbsolutePath());
      if (rc != 0)
      {
         appFile.Close(false);
         return null;
      }
      String[] blocktype = new String[1];
      int[] blockparm = new int[3];
      while (appFile.getNextBlock(blocktype, blockparm))
      {
         if (blocktype[0].trim().equals("Application"))
         {
            Application app = new Application(appFile, blockparm);
            appFile.Close(false);
            return app;
         }
         appFile.SkipBlock(blockparm[0]);
      }
      appFile.Close(false);
      return null;
   }

   /**
    * Selects the package file for applicationName in packageDir. The filter keeps visible regular
    * files whose name starts with the application name, does not end in ".fts", and parses into an
    * Application with exactly that name. When desiredVersion is set, the version must match
    * exactly too. Each candidate is parsed once by the filter and again below.
    */
   private File getAppFile()
   {
      if (packageDir == null || !packageDir.exists())
         return null;

      // The anonymous filter needs an effectively final local, so the field is copied here before
      // listing.
      final String version = desiredVersion;
      File[] files = packageDir.listFiles(new FileFilter()
      {
         @Override
         public boolean accept(File file)
         {
            if (file.isDirectory() || file.isHidden())
               return false;
            if (!file.getName().startsWith(applicationName))
               return false;
            if (file.getAbsolutePath().endsWith(".fts"))
               return false;
            if (Updater.TRACE)
            {
               System.err.println("-----> Looking for app=" + applicationName + ":" + version +
                                  " in " + file);
            }
            Application app = Updater.getApplication(file);
            if (Updater.TRACE && app != null)
               System.err.println("  file-> app=" + app.getName() + ":" + app.getVersion());
            if (app != null && app.getName().equals(applicationName))
            {
               if (version != null && !app.getVersion().equals(version))
                  return false;
               return true;
            }
            return false;
         }
      });

      if (files == null || files.length <= 0)
         return null;

      // A single match is returned without touching desiredVersion.
      if (files.length == 1)
         return files[0];

      // With several matches the highest calcVerno wins. The strict comparison keeps the earlier
      // file on ties. Because maxVersion starts at 0, a file whose computed number is 0 or less is
      // never picked, and if no file qualifies the result is null. The winner's version string is
      // then written to desiredVersion.
      int index = -1;
      long maxVersion = 0;
      String maxVersionStr = "-1";
      for (int i = 0; i < files.length; i++)
      {
         Application app = getApplication(files[i]);
         if (app != null && app.getName().equals(applicationName))
         {
            long currentVersion = AbstractInstallEntry.calcVerno(app.getVersion());
            if (currentVersion > maxVersion)
            {
               maxVersion = currentVersion;
               maxVersionStr = app.getVersion();
               index = i;
            }
         }
      }
      if (index == -1)
      {
         return null;
      }

      desiredVersion = maxVersionStr;
      return files[index];
   }

   public void install(String[] args)
   {
      // Arguments are parsed first because every later branch depends on applicationName, the
      // patch directory and the defaults file name.
      this.parseArguments(args);
      if (patchInstallDir != null)
      {
         runCommandLinePatch();
         return;
      }

      // loadDefaults returns true whenever the defaults file exists, so the command-line route is
      // taken for any defaults file, even with DISABLE_GUI off.
      boolean isHeadless = this.loadDefaults();
      if (isHeadless)
      {
         // We are running command line install
         try
         {
            // The package directory is the folder holding this class's code source, for example
            // the directory containing the installer jar. License keys and the application file
            // are looked for there.
            Path installPkgDir = Paths.get(
               Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().getParent();

            if (hasLicenseKeyInInstallPkg(installPkgDir))
            {
               installKeysFromPkg(installPkgDir);
            }
            else if (TRACE)
            {
               System.err.println("No key.txt nor license.bin file contained in directory " +
                  installPkgDir.toAbsolutePath());
            }

            // validateLicense exits the process on failure, so doLocalInstall only runs after the
            // license check passes.
            validateLicense();
            doLocalInstall(installPkgDir.toFile());
         }
         catch (URISyntaxException e)
         {
            System.err.println("Failed to locate the directory in which we are running this application");
            System.exit(1);
         }
      }
      else
      {
         // We are running GUI install
         swingInvokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  Path appInstallPath = PatchUtil.getUsersAppInstallDir(applicationName);
                  if (PatchUtil.hasPendingPatch(applicationName, appInstallPath))
                  {
                     int result = JOptionPane.showConfirmDialog(
                        null,
                        "A patch is available for " + applicationName + ".\n\nInstallation directory:\n" +
                        appInstallPath.toAbsolutePath() + "\n\nWould you like to patch this installation now?",
                        applicationName + " Patch Available",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                     );

                     // The installer exits with 0 only after a successful patch. A failed patch is
                     // reported, and the option frame still opens.
                     if (result == JOptionPane.YES_OPTION)
                     {
                        try
                        {
                           PatchUtil.patchInstallation(applicationName, appInstallPath);
                           JOptionPane.showMessageDialog(
                              null,
                              applicationName + " was patched successfully.\n\nPatched installation:\n" +
                              appInstallPath.toAbsolutePath() + "\n\nThe application will now exit.",
                              applicationName + " Patched",
                              JOptionPane.INFORMATION_MESSAGE
                           );
                           System.exit(0);
                        }
                        catch (IOException patchException)
                        {
                           String patchErrorMessage;
                           if (PatchUtil.isWriteAccessFailure(patchException))
                           {
                              patchErrorMessage =
                                 "Write access is not permitted for the installation directory or one of the " +
                                 "files being patched.";
                           }
                           else
                           {
                              patchErrorMessage = patchException.getMessage();
                           }
                           JOptionPane.showMessageDialog(
                              null,
                              "Failed to patch " + applicationName + ".\n\nInstallation directory:\n" +
                              appInstallPath.toAbsolutePath() + "\n\nError:\n" + patchErrorMessage,
                              "Patch Failed",
                              JOptionPane.ERROR_MESSAGE
                           );
                           if (TRACE)
                           {
                              System.err.println("Application Patching Error: " + patchException.getMessage());
                              patchException.printStackTrace();
                           }
                        }
                     }
                  }
               }
               catch (IOException e)
               {
                  if (TRACE)
                  {
                     System.err.println("Application Patching Info: " + e.getMessage());
                  }
               }

               InstallOptionFrame iod = new InstallOptionFrame(applicationName, Updater.this);
               iod.setVisible(true);
            }
         });
      }
   }

   /**
    * Validation happens in the ClientLicenseManager constructor, given "." plus the lower-cased
    * application name. On failure the message goes to a dialog or to stderr. The license.bin and
    * key.txt copies in the home folder are then deleted so the next run does not find them, and
    * the JVM exits with 1.
    */
   public void validateLicense() throws HeadlessException
   {
      try
      {
         new ClientLicenseManager("." + applicationName.toLowerCase());
      }
      catch (LicenseValidationException e)
      {
         if (!disableGUI)
         {
            JOptionPane.showMessageDialog(null, e.getValidationFailedMessage(),
               "License Validation Failed", JOptionPane.ERROR_MESSAGE);
         }
         else
            System.err.println(e.getValidationFailedMessage());

         if (TRACE)
         {
            System.err.println(e.getMessage());
            e.printStackTrace();
         }
         removeInstalledLicenseKeys();
         System.exit(1);
      }
   }

   /**
    * Loads an X.509 certificate from a classpath resource resolved against PluginManagerUtil. A
    * missing resource or any parse error prints a message or stack trace and returns null.
    */
   private static X509Certificate loadCertificateResource(String path)
   {
      try (InputStream in = PluginManagerUtil.class.getResourceAsStream(path))
      {
         if (in == null)
         {
            System.err.println("Unable to load bundled SSL certificate at path: " + path);
            return null;
         }
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         return (X509Certificate) cf.generateCertificate(in);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Passes the package download to a DownloadManager on the Swing thread and hides the option
    * frame. packageDir is stored here so a later doLocalInstall keeps it.
    */
   public void doDownloadPkgs(final File packageDir, InstallOptionFrame fr)
   {
      installOptionFrame = fr;
      this.packageDir = packageDir;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            DownloadManager dm = new DownloadManager(applicationName, desiredVersion,
               source, packageDir, allPlugins, installOptionFrame);
            dm.setVisible(true);
            installOptionFrame.setCursor(Cursor.getDefaultCursor());
            installOptionFrame.setVisible(false);
         }
      });
   }

   /**
    * Runs _install against the server on its own thread. The JVM ends with 0 once _install
    * returns, however it ended; while _install is parked with the finished frame open, that exit
    * is not reached.
    */
   public void doRemoteInstall(InstallOptionFrame frame)
   {
      installOptionFrame = frame;
      Updater.LOCALDIST = false;
      new Thread("doRemoteInstall")
      {
         public void run()
         {
            _install();
            System.exit(0);
         }
      }.start();
   }
   
   public void doLocalInstall(final File packageDir)
   {
      doLocalInstall(packageDir, null);
   }

   /**
    * appFile is resolved before the thread starts because initInstallSource needs it. If it is
    * missing the user is told and the JVM exits with 0. The per-user "<app>_FTS" folder in the
    * home directory is added to the extra directories when it is a readable directory.
    */
   public void doLocalInstall(final File packageDir, InstallOptionFrame frame)
   {
      if (frame != null)
         installOptionFrame = frame;
      Updater.LOCALDIST = true;
      if (this.packageDir == null)
         this.packageDir = packageDir;
 
      appFile = getAppFile();
      if (appFile == null)
      {
         if (!disableGUI)
         {
            swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  JOptionPane.showMessageDialog(null, "The " + applicationName + " application file could not be found in\n" +
                     "the specified installation package directory.\n\n" +
                     "The installer will now close.",
                     "Missing Application", JOptionPane.INFORMATION_MESSAGE);
               }
            });

         }
         else
         {
            System.err.println("The " + applicationName + " application file could not be found in\n" +
               "the specified installation package directory.\n\n" +
               "The installer will now close.");
         }
         System.exit(0);
      }

      // the allowed plugin directory
      File homeFTPDir = new File(System.getProperty("user.home").trim() + File.separator + applicationName.trim() +
         "_FTS");
      if (TRACE)
         System.err.println("Adding fts directory:" + homeFTPDir);
      if (homeFTPDir.exists() && homeFTPDir.isDirectory() && homeFTPDir.canRead())
         addnlFtsDirs.add(homeFTPDir);

      new Thread("doLocalInstall")
      {
         public void run()
         {
            _install();
            System.exit(0);
         }
      }.start();
   }

   /**
    * Patch-only mode. Patches the PATCH directory and exits with 0, or exits with 1 after
    * reporting either a write-access failure or the exception message.
    */
   private void runCommandLinePatch()
   {
      try
      {
         Path installPath = new File(patchInstallDir).toPath();
         PatchUtil.patchInstallation(applicationName, installPath);
         System.out.println(applicationName + " was patched successfully: " + installPath.toAbsolutePath());
         System.exit(0);
      }
      catch (IOException e)
      {
         String patchErrorMessage;
         if (PatchUtil.isWriteAccessFailure(e))
         {
            patchErrorMessage = "Write access is not permitted for the installation directory or one of " +
               "the files being patched.";
         }
         else
         {
            patchErrorMessage = e.getMessage();
         }
         System.err.println("Failed to patch " + applicationName + ": " + patchErrorMessage);
         if (TRACE)
         {
            e.printStackTrace();
         }
         System.exit(1);
      }
   }

   /**
    * Worker-thread body for both install routes. The order is: connect to the source, optionally
    * self-update, build the engine, fetch the icon, show the progress frame, resolve the target,
    * reject or uninstall an incompatible installation, install the selected features, then plugins
    * and patches. Each early return ends the calling thread, which then exits the JVM.
    */
   private void _install()
   {
      InstallEngine engine;
      InstallConnection connection = null;

      if (TRACE)
         System.err.println("_install()");
      String installType;

      // Did they choose "Install" or "Update" on the dialog
      if (isUpdate)
      {
         // only find the target directory for update
         if (target == null)
            target = findInstallDirectory(target);

         if (TRACE)
            System.err.println("findInstallDirectory target=" + target);
         // installType only changes the wording of titles and messages; the isUpdate flag itself
         // decides how a missing target is handled below.
         installType = "Update";
      }
      else
         installType = "Installation";
      try
      {
         // The connection is created through swingInvokeAndWait and passed back in the
         // sourceConnection field, because the Runnable cannot assign this method's locals. An
         // exception inside is only printed. On a first run the field then stays null, and the
         // null check below turns that into the "Unable to connect" exit.
         swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               try
               {
                  sourceConnection = initInstallSource();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         });
         connection = sourceConnection;

         // show a busy cursor on the option frame and disable its panel
         if (installOptionFrame != null)
         {
            swingInvokeLater(new Runnable()
            {
               public void run()
               {
                  installOptionFrame.setCursor(
                     Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                  installOptionFrame.disableMainPanel();
               }
            });
         }
         if (connection == null)
         {
            swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  if (!disableGUI)
                  {
                     JOptionPane.showMessageDialog(null, "Unable to connect to source.", "Error", JOptionPane.PLAIN_MESSAGE);
                  }
                  else if (TRACE)
                     System.err.println("Unable to connect to source.");
               }
            });
            System.exit(0);
         }

         // try to update self except for local install
         if (!LOCALDIST && !no_update)
         {
            if (TRACE)
               System.err.println("attempting to update self");
            SelfUpdaterManager sum = new SelfUpdaterManager((ServletConnection)connection);
            if (sum.updateSelf(applicationName))
               System.exit(0);
         }

         // Create a InstallEngine object
         engine = initInstallEngine(connection);
         // The word size set through setRequestedWordSize is handed to the engine before it is
         // used for anything else.
         engine.setRequestedWordSize(getRequestedWordSize());
         Application app = engine.getApplication();
         File tempDir = engine.getTempDirectory();
         try // Connect to the source and retrieve the application image
         {
            // A file ID above zero means the application carries an image. It is downloaded into
            // the engine's temp folder and marked for deletion at exit. Download failures are
            // printed and the install continues.
            if (app.getImageFile().getFileID() > 0)
            {
               imageFile = File.createTempFile("apt", ".Zi", tempDir);
               imageFile.deleteOnExit();
               if (TRACE)
                  System.err.println("Retrieving ImageFile (size: " + app.getImageFile().getFileSize() + ")...");
               connection.retrieveFile(app.getImageFile(), imageFile, null, true);
            }
            else
               imageFile = null;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }

         // GUI only. The progress frame is built on the Swing thread, and this thread waits, so
         // installPanel and stepView exist before any later step is added.
         if (!disableGUI)
         {
            // create the frame to hold the installation panel
            try
            {
               swingInvokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     installFrame = new JFrame();
                     installPanel = new InstallPanel();
                     if (imageFile != null)
                        installPanel.setIcon(new ImageIcon(imageFile.getAbsolutePath()));
                     installFrame.getContentPane().add(installPanel);
                     installFrame.pack();
                     installFrame.setResizable(false);
                     installFrame.setLocationRelativeTo(null);

                     // closing the frame exits the program unless this is an update
                     WindowAdapter windowCloser = new WindowAdapter()
                     {
                        // For a plain install, closing the progress window ends the JVM; during an
                        // update it only closes the window.
                        public void windowClosing(WindowEvent evt) 
                        {
                           if (!isUpdate)
                              System.exit(0);
                        }
                     };
                     installFrame.addWindowListener(windowCloser);

                     // Set the title of the dialog
                     installFrame.setTitle(app.getName() + " Version " + app.getVersion() + " - " + installType + " Tool");

                     // add the first step
                     stepView = InstallStepView.create("Initializing " + app.getName() + " Installation");
                     addStepView(stepView, false);

                     stepView.progressReady(100);
                     installFrame.setVisible(true);
                  }
               });

            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }

         // restore the cursor and hide the option frame
         if (installOptionFrame != null)
         {
            swingInvokeAndWait(new Runnable()
                {
                   public void run()
                   {
                      installOptionFrame.setCursor(
                         Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                      installOptionFrame.setVisible(false);
                   }
                });

         }

         // installFrame is still null with the GUI off, so the connection then has no parent
         // window.
         connection.setParent(installFrame);
         if (stepView != null)
            stepView.progressUpdate(20);

         // attempt to find the old location
         if (isUpdate)
         {
            // if the target is found then go to the next step
            if (target == null && !disableGUI)
            {
               swingInvokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     String message = "Setup cannot find your installation directory.\n" +
                        "Please select it in the following dialog.";
                     JOptionPane.showMessageDialog(installFrame, message,
                        "Can't Find Directory", JOptionPane.PLAIN_MESSAGE);
                     JFileChooser chooser = new JFileChooser();
                     chooser.setDialogTitle("Select Installation Directory");
                     chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                     chooser.setApproveButtonText("Select");
                     int rc = chooser.showOpenDialog(installFrame);
                     if (rc == JFileChooser.APPROVE_OPTION)
                        target = chooser.getSelectedFile();
                  }
               });

               // if still can't find the target directory
               if (target == null)
                  return;
            }
            if (stepView != null)
               stepView.progressUpdate(40);
         }
         // When the application declares a target named "installation", its dialog or headless
         // check decides the target. A null result keeps any target found earlier.
         String targInstDir = loadTargetInstallDirectory(installType, installFrame, engine, stepView);
         if (targInstDir != null)
            target = new File(targInstDir);

         // Headless runs never prompt, so the default location fills a target that is still
         // missing.
         if (target == null && disableGUI)
            target = getDefaultInstallationDirectory(app.getName());
         // Prompts until a directory is settled. Cancel ends the install, and a null choice asks
         // again. An existing folder ends the loop because target is now set. A missing folder is
         // created only after the user agrees; "No" clears target and asks again.
         while (target == null)
         {
            final String name = app.getName();
            swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  instdirdlg = new InstallDirDlg(installFrame, true, name,
                     getDefaultInstallationDirectory(name));
                  instdirdlg.setVisible(true);
               }
            });
            if (instdirdlg.isCancelled())
            {
               if (stepView != null)
                  stepView.progressFailed();
               addMessage(installType + " Cancelled.", true);
               return;
            }
            else
            {
               // set the target directory
               target = instdirdlg.getInstallDir();
               instdirdlg.dispose();

               // ask if the user wishes to create this directory
               if (target != null && !target.exists())
               {
                  int rc = JOptionPane.showConfirmDialog(installPanel, target.getAbsolutePath() +
                     " does not exist.\n" +
                     "Create Directory?",
                     "Create Directory?", JOptionPane.YES_NO_OPTION);
                  if (rc != JOptionPane.YES_OPTION)
                  {
                     target = null;
                     continue;
                  }

                  // If the directory cannot be created, the install ends with a failure step and
                  // the close button.
                  if (!InstallEngine.mkdirs(target))
                  {
                     JOptionPane.showMessageDialog(installPanel, "Unable to Create " +
                        target.getAbsolutePath(), "Error",
                        JOptionPane.ERROR_MESSAGE);
                     if (stepView != null)
                        stepView.progressFailed();
                     addFailure("Installation Failed, Unable to Create " +
                        "installation directory.", true);
                     return;
                  }
                  break;
               }
            }
         }

         // Check if the target directory contains an incompatible installation
         if (new File(target, ".inst").exists())
         {
            if (!new File(target, "Uninstall.jar").exists())
            {
               if (disableGUI)
               {
                  System.err.println("The selected directory contains an incompatible installation\n" +
                     "that must be uninstalled before installing " + applicationName + ".");
                  return;
               }

               if (stepView != null)
               {
                  stepView.progressDone();
                  stepView.progressFailed();
               }
               addFailure("The location is incompatible.", true);
               JOptionPane.showMessageDialog(installPanel,
                  "The selected directory contains an incompatible installation\n" +
                     "that must be uninstalled before installing " + applicationName + ".",
                  "Incompatible Installation", JOptionPane.ERROR_MESSAGE);
               return;
            }

            if (disableGUI)
            {
               System.err.println("The selected directory contains an incompatible installation\n" +
                  "that must be uninstalled before installing " + applicationName + ".\n\n");
               return;
            }
            int rc = JOptionPane.showConfirmDialog(installPanel, "The selected directory " +
               "contains an incompatible installation\n" +
               "that must be uninstalled before installing " +
               applicationName + ".\n\nWould you like to uninstall now?",
               "Incompatible Installation", JOptionPane.YES_NO_OPTION,
               JOptionPane.ERROR_MESSAGE);

            if (rc != JOptionPane.YES_OPTION)
            {
               if (stepView != null)
               {
                  stepView.progressDone();
                  stepView.progressFailed();
               }
               addFailure("The location is incompatible.", true);
               return;
            }
            if (!uninstallPrevious(target) || new File(target, ".inst").exists())
            {
               if (stepView != null)
               {
                  stepView.progressDone();
                  stepView.progressFailed();
               }
               addFailure("Unable to uninstall previous installation.", true);
               return;
            }
         }

         // The target must be set on the engine before updateJavaExecutableLocation reads any
         // JVM_HOME left in bin/launch.cfg, and before loadAllTargetDirectories runs.
         engine.setTargetDirectory(target);
         if (target != null)
            updateJavaExecutableLocation();

         // A false result from loadAllTargetDirectories is treated as a user cancel and ends the
         // run with the close button.
         if (!engine.loadAllTargetDirectories())
         {
            if (stepView != null)
               stepView.progressFailed();
            addMessage(installType + " Cancelled.", true);
            return;
         }
         else
            if (stepView != null)
               stepView.progressDone();

         // analyze the directory
         if (TRACE)
            System.err.println("Analyzing installation in: " + target);
         // The existing installation is analysed and cleaned before the feature list is read, so
         // the list reflects what the target already holds.
         engine.analyzeInstallation();

         // clean up the files in the target
         if (TRACE)
            System.err.println("Checking for write access in: " + target);
         engine.cleanupFiles();
         // An empty feature list ends the install only when the application does not use feature
         // sets. Otherwise a notice is added and the run goes on to the plugin step.
         if (engine.getFeatureList().length <= 0)
         {
            if (app == null || !app.getUseFeatureSet())
            {
               addMessage("No Updates Available.", true);
               return;
            }
            addMessage("No Application Updates Available.", false);
         }
         else
         {
            FeatureDefinition[] selectedFeatures = null;
            // With the GUI off every offered feature is installed. With it on the user chooses,
            // and cancelling ends the install.
            if (!disableGUI)
            { // render the dialog for the features that can be installed
               FeatureChooser fchooser = FeatureChooser.showDialog(installFrame,
                  engine.getFeatureList());
               if (fchooser.isCancelled())
               {
                  addMessage(installType + " Cancelled.", true);
                  return;
               }
               selectedFeatures = fchooser.getSelectedFeatures();
            }
            else
               selectedFeatures = engine.getFeatureList();
            if (selectedFeatures != null && selectedFeatures.length > 0) // started the installation process
            {
               engine.setFeatureList(selectedFeatures);
               // Version guard. With no install log entry (a null string) the install always
               // proceeds. An installed version equal to the installer's skips the install without
               // a message. A newer installed version skips it and warns, while the frame is
               // visible, that the newer one must be uninstalled first.
               String prevInstalVerStr = getInstalledAppVersion(target, app);
               long prevInstallVer = AbstractInstallEntry.calcVerno(prevInstalVerStr);
               long curAppVer = AbstractInstallEntry.calcVerno(app.getVersion());

               // Do not update if the previous application version is found and it is not lower than the installer version
               if (prevInstalVerStr != null && prevInstallVer >= curAppVer)
               {
                  if (prevInstallVer > curAppVer)
                  {
                     if (installFrame != null && installFrame.isVisible())
                     {
                        if (isGUIDisabled())
                           System.err.println("The version of " + applicationName + " (" + prevInstalVerStr + ") " +
                              "already installed is newer\n" +
                              "than the version which is currently being installed (" + app.getVersion() + ").\n");
                        else
                           SwingUtilities.invokeAndWait(
                                 new Runnable()
                                 {
                                    @Override
                                    public void run()
                                    {
                                       JOptionPane.showMessageDialog(installFrame,
                                          "The version of " + applicationName + " (" + prevInstalVerStr + ") " +
                                             "already installed is newer\n" +
                                             "than the version which is currently being installed (" + app.getVersion() + ").\n" +
                                             "You must first uninstall the new version to obtain the\n" +
                                             "older " + applicationName + " files.");
                                    }
                                 }
                           );
                     }
                  }
               }
               else // finally do the install
                  processInstallation(installFrame, engine, installPanel);
            }
            else
            {
               if (app == null || !app.getUseFeatureSet())
               {
                  addMessage("No Updates Selected.", true);
                  return;
               }
               addMessage("No Application Updates Selected.", false);
            }
         }

         // For applications that use feature sets, plugin work follows the main install. A
         // cancelled plugin manager ends the run as cancelled.
         if (app != null && app.getUseFeatureSet())
         {
            if (!disableGUI)
            {
               stepView = InstallStepView.create("Checking for Plugins");
               addStepView(stepView, false);
               stepView.progressReady(100);
            }
            else
               stepView = null;

            if (!processFeatureSets(installFrame, engine, stepView))
            {
               addMessage(installType + " Cancelled.", true);
               return;
            }
         }

         // Apply any pending patched files to the installation
         try
         {
            // Pending patches are applied last, after all files are in place. A failure is only
            // printed because the install itself has already finished.
            PatchUtil.patchInstallation(applicationName, target.toPath());
         }
         catch (IOException e)
         {
            System.err.println("Patch mode info: " + e.getMessage());
            if (TRACE)
            {
               e.printStackTrace();
            }
         }

         // In headless mode this addMessage call exits the JVM with 0.
         addMessage("The " + app.getName() + " " + installType.toLowerCase() + " has finished.", true);
         try
         {
            // With a frame open, the worker thread parks here indefinitely and keeps the finished
            // panel on screen. The caller's System.exit is not reached, so the frame's close
            // handling or exitApp decides when the program ends.
            if (installFrame != null)
               Thread.sleep(Long.MAX_VALUE);
         }
         catch (InterruptedException ie)
         {
         }
      }
      catch (ConnectException conEx)
      {
         // A ConnectException is only printed, with no failure step or dialog.
         conEx.printStackTrace();
      }
      catch (Exception ex)
      {
         // Any other failure adds a failure step with the close button, then reports the message
         // in a dialog or on stderr.
         ex.printStackTrace();
         addFailure("The " + installType.toLowerCase() + " failed.", true);
         String message = "The " + installType.toLowerCase() + " failed with the following message:\n";
         if (isGUIDisabled())
            System.err.println(message + ex.getMessage());
         else
            JOptionPane.showMessageDialog(installFrame, message + ex.getMessage(),
               installType + " Failure",
               JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Reuses the JVM recorded by a previous installation. JVM_HOME from the GLOBAL section of
    * target/bin/launch.cfg is accepted when it is a directory containing bin/javaw.exe on Windows
    * or bin/java elsewhere. javaExecBundled marks a JVM inside the target, for example target
    * /opt/app with JVM_HOME /opt/app/jre. Any missing piece leaves javaExec unchanged.
    */
   private void updateJavaExecutableLocation()
   {
      File bin = new File(target, "bin");
      File launchCfg = new File(bin, "launch.cfg");
      if (bin.exists() && launchCfg.exists())
      {
         if (TRACE)
            System.err.println("Checking launch.cfg for previously selected JVM_HOME.");
         String jvmProp = LauncherGenerator.getLaunchProperty(launchCfg, "GLOBAL", "JVM_HOME");
         if (jvmProp != null)
         {
            File jvm = new File(jvmProp);
            if (jvm.exists() && jvm.isDirectory())
            {
               File jvmBin = new File(jvm, "bin");
               File jvmExec;
               if (LauncherGenerator.isWindows())
                  jvmExec = new File(jvmBin, "javaw.exe");
               else
                  jvmExec = new File(jvmBin, "java");
               if (jvmExec.exists())
               {
                  javaExec = jvmExec;
                  javaExecBundled = isParentChild(target, jvm);
                  if (TRACE)
                     System.err.println("Previously selected VM: bundled=" + javaExecBundled);
               }
               else if (TRACE)
                  System.err.println("Previously selected JVM_HOME does not contain a java executable.");
            }
            else if (TRACE)
               System.err.println("Previously selected JVM_HOME is no longer available.");
         }
      }
   }

   /**
    * Installs one feature set with its own engine and connection and reports the outcome as a
    * status string such as "Install Complete", "Cancelled." or "Installation Failure". Exceptions
    * are caught here, so processFeatureSets always goes on to the next set. The steps mirror
    * _install, but this method checks write access instead of cleaning files and does no version
    * comparison.
    */
   private String installFeatureSet(Frame parent, InstallEngine engine,
      InstallConnection connection, FeatureSet featSet, int index)
   {

      String installType = "Installation";
      try
      {
         // No connection (cancelled) then just return and install the next featureset
         if (connection == null)
         {
            // A null connection comes from initLocalFeatSetSource for a file that yields no
            // feature set, or from a cancelled server login during an update.
            return "Cancelled.";
         }

         engine.setFeatureSet(featSet);
         engine.setFeatSetDataSource(connection);

         // check whether the featureset qualifies for this install
         if (engine.getCurrentFeatureSet() == null) //the current application or the plug-in versions is not valid
         {
            return "Skipping current feature set";
         }

         // if there are background graphics or image file then retrieve them
         if (featSet.getBgWinGraphicFile().getFileID() > 0)
         {
            File graphic = File.createTempFile("apt", ".Zi", engine.getTempDirectory());
            graphic.deleteOnExit();
            connection.retrieveFile(featSet.getBgWinGraphicFile(), graphic, null, true);
         }
         if (featSet.getBgWinTextureFile().getFileID() > 0)
         {
            File texture = File.createTempFile("apt", ".Zi", engine.getTempDirectory());
            texture.deleteOnExit();
            connection.retrieveFile(featSet.getBgWinTextureFile(), texture, null, true);
         }
         if (engine.getFeatureSet().getImageFile().getFileID() > 0)
         {
            File f = File.createTempFile("apt", ".Zi", engine.getTempDirectory());
            f.deleteOnExit();
            connection.retrieveFile(engine.getFeatureSet().getImageFile(), f, null, true);
            if (f.exists() && f.length() > 0 && installPanel != null)
               installPanel.setIcon(new ImageIcon(f.getAbsolutePath()));
         }

         // initialize the installing state for the featureset
         InstallStepView stepView = null;
         if (!disableGUI)
         {
            stepView = InstallStepView.create("Initializing " + featSet.getName() + " Installation");
            addStepView(stepView, false);
            stepView.progressReady(100);
            stepView.progressUpdate(20);
         }
         // Same recovery as in _install. With the GUI off nothing is asked, target stays null, and
         // the feature set is reported as "Cancelled.".
         if (isUpdate)
         {
            // if the target is found then go to the next step
            if (target == null)
            {
               swingInvokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     String message = "Setup cannot find your installation directory.\n" +
                        "Please select it in the following dialog.";
                     if (disableGUI)
                     {
                        System.err.println("Setup was unable to locate your installation directory");
                        return;
                     }
                     JOptionPane.showMessageDialog(parent, message,
                        "Can't Find Directory", JOptionPane.PLAIN_MESSAGE);
                     JFileChooser chooser = new JFileChooser();
                     chooser.setDialogTitle("Select Installation Directory");
                     chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                     chooser.setApproveButtonText("Select");
                     int rc = chooser.showOpenDialog(parent);
                     if (rc == JFileChooser.APPROVE_OPTION)
                        target = chooser.getSelectedFile();
                  }
               });

               // if still can't find the target directory
               if (target == null)
               {
                  return "Cancelled.";
               }
            }
            if (stepView != null)
               stepView.progressUpdate(40);
         }

         engine.setTargetDirectory(target);
         if (!engine.loadAllTargetDirectories())
         {
            if (stepView != null)
               stepView.progressFailed();
            addMessage(installType + " Cancelled.", true);
            return "Cancelled.";
         }
         else
         {
            if (stepView != null)
               stepView.progressDone();
         }

         // analyze the directory
         if (TRACE)
            System.err.println("Analyzing installation in: " + target);
         engine.analyzeInstallation();

         // check the files in the target to see if they are writeable
         if (TRACE)
            System.err.println("Checking for write access in: " + target);
         // If the engine reports files it cannot write, a failure step is added with the close
         // button and this feature set is abandoned.
         if (!engine.checkWriteAccess(parent))
         {
            // cannot write to target
            addFailure("Installation Failed. Unable to access all files.", true);
            return "Installation aborted.";
         }

         boolean updates = true;

         // A feature set that offers nothing reports "No Updates" by dialog or stderr. It does not
         // stop the remaining feature sets, because the notice is not a last message.
         if (engine.getFeatureList().length <= 0)
         {
            // GUI_DISABLE/HEADLESS there are no updates available
            if (isGUIDisabled())
               System.err.println("There are no updates available.\nPlease try again later.");
            else
               JOptionPane.showMessageDialog(installFrame, "There are no updates available.\n" +
                  "Please try again later.");
            addMessage("No Updates Available.", false); //just show a warning and return
            return "No Updates";
         }
         if (updates)
         {
            FeatureDefinition[] selectedFeatures = null;
            // Headless runs take every offered feature. In the GUI a cancelled or empty selection
            // ends only this feature set.
            if (isGUIDisabled())
               selectedFeatures = engine.getFeatureList();
            else
            {
               // render the dialog for the features that can be installed
               FeatureChooser fchooser = FeatureChooser.showDialog(installFrame, engine.getFeatureList());
               if (fchooser.isCancelled())
               {
                  addMessage(installType + " Cancelled.", false); // just show message and return
                  return "Cancelled.";
               }
               selectedFeatures = fchooser.getSelectedFeatures();
            }
            if (selectedFeatures == null || selectedFeatures.length <= 0)
            {
               addMessage("No Updates Selected", false); //just show message and return
               return "No Updates Selected";
            }
            engine.setFeatureList(selectedFeatures);
            processInstallation(installFrame, engine, installPanel);
         }
         addMessage("Finished " + featSet.getName() + " " + installType.toLowerCase() + ".", false);
         // Reached only after processInstallation returns without throwing. A failed pre- or
         // post-install action inside it still lands here.
         return "Install Complete";
      }
      catch (ConnectException conEx)
      {
         conEx.printStackTrace();
         return "Connection Failure";
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         addFailure("The " + installType.toLowerCase() + " failed.", false);
         String message = "The " + installType.toLowerCase() + " failed with the following message:\n";
         if (isGUIDisabled())
            System.err.println(message + ex.getMessage() + " : " + message + ex.getMessage());
         else
            JOptionPane.showMessageDialog(installFrame, message + ex.getMessage(),
               installType + " Failure",
               JOptionPane.ERROR_MESSAGE);
         return "Installation Failure";
      }
   }


   /**
    * Only a target named "installation" is handled. Checks run in order: existence (if required),
    * write access, read access, then the engine's own directory check. A failed check shows an
    * error and moves to the next target, so a rejected choice ends in null. With the GUI off no
    * dialog is shown: INSTALL_DIR, else the default folder, is checked and errors go to stderr.
    */
   private String loadTargetInstallDirectory(String installType, Frame parent, InstallEngine engine,
                                             InstallStepView stepView)
   {
      String name = "installation";
      TargetDirectory[] targs = engine.getApplication().getTargetDirectories();
      if (targs == null)
         return null;

      final Application app = engine.getApplication();
      for (int i = 0; i < targs.length; ++i)
      {
         final TargetDirectory targ = targs[i];
         if (targ.getName().equals(name))
         {
            final String appName = app.getName();
            // With the GUI on, the dialog is shown modally and waited for, labelled with the
            // target's message text. With it off no dialog is created, so instdirdlg is only
            // touched when disableGUI is false.
            if (!disableGUI)
            swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  instdirdlg = new InstallDirDlg(installFrame, true, appName,
                     getDefaultInstallationDirectory(appName));
                  instdirdlg.setTextLabel(targ.getMessageText());
                  instdirdlg.setVisible(true);
               }
            });
            if (!disableGUI && instdirdlg.isCancelled())
            {
               stepView.progressFailed();
               addMessage(installType + " Cancelled.", true);
               instdirdlg.dispose();
               return null;
            }
            else
            {
               // The headless choice is the configured target if one exists, otherwise the default
               // location. For example, a headless Linux run without INSTALL_DIR and with a
               // writable /usr/local checks /usr/local/<app name>.
               File targetFile = disableGUI ? (target != null ? target : getDefaultInstallationDirectory(appName))
                  : instdirdlg.getInstallDir();
               if (!disableGUI)
                  instdirdlg.dispose();
               if (TRACE)
                  System.err.println("loadTargetDirectory selection:" + targetFile);
               // target not selected
               if (targetFile == null)
               {
                  showError(parent, "Error selecting " + targ.getTitleText());
               }
               else if (targ.getExists() && !targetFile.exists())
               {
                  showError(parent, "Error selecting " + targ.getTitleText() + "\n" +
                     targetFile.getAbsolutePath() + " does not exist.");

               }
               else if (targ.getWriteAccess() && !targetFile.canWrite())
               {
                  showError(parent, "Error selecting " + targ.getTitleText() + "\n" +
                     "No write permissions for " + targetFile.getAbsolutePath());
               }
               else if (targ.getReadAccess() && !targetFile.canRead())
               {
                  showError(parent, "Error selecting " + targ.getTitleText() + "\n" +
                     "No read permissions for " + targetFile.getAbsolutePath());

               }
               else if (engine.checkDirectory(targetFile, targ))
               {
                  // set the variable for use within the installer
                  engine.setVariable(name, targetFile.getAbsolutePath());
                  if (TRACE)
                     System.err.println("setVariable " + name + ":" + targetFile.getAbsolutePath());
                  InstallEngine.logAction("TARGETDIR:" + name + ":" +
                     targetFile.getAbsolutePath());
                  return targetFile.getAbsolutePath();
               }
               else
               {
                  showError(parent, "Error selecting " + targ.getTitleText() + "\n" +
                     "Installation not found in " + targetFile.getAbsolutePath());

               }
            }
         }
      }
      // Reached when there is no "installation" target or its selection was rejected.
      return null;
   }

   /**
    * Routes an error to stderr when the GUI is disabled and to a modal error dialog otherwise.
    */
   private void showError(Component parent, String message)
   {
      if (disableGUI)
         System.err.println(message);
      else
         JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Parses the arguments, opens the same kind of connection _install would, and asks it to list
    * versions. Any exception is printed and turned into "List Version Failure"; otherwise the
    * result is "Done".
    */
   public String listVersions(Frame parent, String[] args)
   {
      InstallEngine engine = null;
      InstallConnection connection = null;
      // parse the arguments list
      this.parseArguments(args);

      try
      {
         connection = initInstallSource();
         // get a listing of the versions for the application
         connection.listVersion();
      }
      catch (Exception ex)
      {
         System.err.println("listVersions Exception:" + ex);
         return "List Version Failure";
      }
      return "Done";
   }

   /**
    * Shows the message, or a default one, in an error dialog, then ends with returnCode unless the
    * static instance is an update. It reads instance, so an Updater must already exist.
    */
   private static void exit(String message, int returnCode)
   {
      if (message == null)
         message = "The updater has failed to initialize and will now exit.";
      JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
      if (!instance.isUpdate)
         System.exit(returnCode);
   }

   /**
    * Reads the DEFAULTS_FILE path, or "<app>.def" in the working directory, as Java properties.
    * Options are applied in file order of the code below, so DISABLE_GUI already decides whether
    * later errors go to stderr or to dialogs. Returns whether the file exists, even if it could
    * not be read.
    */
   private boolean loadDefaults()
   {
      boolean defaults_file_exists = false;

      String defName;
      if (defaultsfile != null && defaultsfile.length() > 0)
         defName = defaultsfile;
      else
         defName = applicationName + ".def";
      File defFile = new File(defName);
      FileInputStream defaultFile = null;
      Properties defaults = new Properties();
      if (defFile.exists())
      {
         defaults_file_exists = true;
         try
         {
            defaultFile = new FileInputStream(defName);
            defaults.load(defaultFile);

            // disable gui for the install? Warning: requires a .def file.
            String noGUI = defaults.getProperty("DISABLE_GUI", "false");
            // DISABLE_GUI accepts exactly "true" or "yes" with no case folding, unlike the later
            // options. It also sets java.awt.headless so AWT starts headless.
            if (noGUI.equals("true") || noGUI.equals("yes"))
            {
               System.setProperty("java.awt.headless", "true");
               disableGUI = true;
            }

            // the install path
            String path = defaults.getProperty("INSTALL_DIR", "");
            // INSTALL_DIR here overrides the argument. Its parent must pass the canWrite probe;
            // for example, /opt/App requires a writable /opt, otherwise the run exits with 0.
            if (path.length() != 0)
            {
               target = new File(path);

               if (TRACE)
                  System.err.println("Checking write access for '" +
                     target.getParent() + "'");

               // check the target directory
               if ( !canWrite(new File(target.getAbsoluteFile().getParent())) )
               {
                  if (disableGUI)
                     System.err.println(target + " does not have write  privileges.");
                  else
                     JOptionPane.showMessageDialog(null, "" + target + " does not have write  privileges.");
                  System.exit(0);
               }
            }

            // default JVM has been overridden
            String vmOverride = defaults.getProperty("JVM", null);
            // An administrator JVM path must exist, or the run exits with 0 after saying so.
            if (vmOverride != null && vmOverride.length() != 0)
            {
               File vmOverrideLoc = new File(vmOverride);
               if (vmOverrideLoc.exists())
                  javaExec = vmOverrideLoc;
               else
               {
                  if (disableGUI)
                     System.err.println("Administrator defined JVM not found.");
                  else
                     JOptionPane.showMessageDialog(null, "Administrator defined JVM not found.");
                  System.exit(0);
               }
            }

            // additional fts directories
            String adnlFTSDir;
            // Only ADNLDIR_0 through ADNLDIR_9 are read, and gaps are allowed: ADNLDIR_3 alone is
            // used, ADNLDIR_10 is never read. addFTSDir drops entries that are not readable
            // directories.
            for (int i = 0; i < 10; i++)
            {
               adnlFTSDir = defaults.getProperty("ADNLDIR_" + i, "");
               if (adnlFTSDir.length() != 0)
               {
                  if (TRACE)
                     System.err.println("Adding fts directory:" + adnlFTSDir);
                  addFTSDir(adnlFTSDir);
               }
            }

            String dws = defaults.getProperty("DISABLE_WEB_SUPPORT", "false");
            dws = dws.toLowerCase().trim();
            // These two switches are trimmed and case-folded, so "TRUE " counts. They reach the
            // engine as variables in initInstallEngine.
            if (dws.equals("true") || dws.equals("yes"))
            {
               if (TRACE)
                  System.err.println("Note: Disabling web support features.");
               disableWebSupport = true;
            }

            String noPrompts = defaults.getProperty("DISABLE_PROMPTS", "false");
            noPrompts = noPrompts.toLowerCase().trim();
            if (noPrompts.equals("true") || noPrompts.equals("yes"))
            {
               if (TRACE)
                  System.err.println("Note: Disabling prompts.");
               disablePrompts = true;
            }
         }
         catch (FileNotFoundException fnf)
         { // just continue
         }
         catch (IOException ioe)
         { // just continue
            System.err.println("Error loading default values:");
            ioe.printStackTrace();
         }
         finally
         {
            if(defaultFile != null) {
               try { defaultFile.close();} catch (Throwable ignore) {}
            }
         }
      }

      // Headless mode is only allowed together with a defaults file; otherwise the run stops with
      // 0.
      if (isGUIDisabled() && !defFile.exists())
      {
         System.err.println("The DISABLE_GUI option can only be enabled when a .def (defaults) file is provided.");
         System.exit(0);
      }

      return defaults_file_exists;
   }
   
   public File[] getAdnlFTSDirs()
   {
      // Returns a new array, so callers cannot change the Vector through it.
      File[] fileArr = new File[addnlFtsDirs.size()];
      addnlFtsDirs.toArray(fileArr);
      return fileArr;
   }
 
   private void addFTSDir(String newDir)
   {
      File checkDir = new File(newDir);
      if (checkDir.exists() && checkDir.isDirectory() && checkDir.canRead())
         addnlFtsDirs.add(checkDir);
   }
   
   /**
    * Creates an engine over the connection and records the two flags as the strings "true" or
    * "false", which processFeatureSets reads back with Boolean.parseBoolean. A
    * FileNotFoundException during setup becomes a generic "not available" exception that _install
    * reports.
    */
   private InstallEngine initInstallEngine(InstallConnection connection) throws Exception
   {
      try
      {
         InstallEngine engine = new InstallEngine();
         engine.setDataSource(connection);
         engine.setVariable("DisableWebSupport", Boolean.toString(disableWebSupport));
         engine.setVariable("DisablePrompts", Boolean.toString(disablePrompts));

         return engine;
      }
      catch (FileNotFoundException fnf)
      {
         if (TRACE)
         {
            System.err.println("initInstallEngine: FileNotFoundException " + fnf);
            fnf.printStackTrace();
         }
         throw new Exception("The update system is not available. \n" +
            "   Please try again later.");
      }
   }

   /**
    * Opens a server connection with openConnection(false) to get the support URL, then sends a GET
    * with 4-second connect and read timeouts and redirects followed. Any positive status code
    * counts as reachable, so even an error page such as 404 returns true. Any exception gives
    * false.
    */
   public boolean canReachServer()
   {
      try
      {
         ServletConnection connection = new ServletConnection(TRACE);
         connection.setServerName(source);
         connection.openConnection(false);
         java.net.URL url = connection.getSupportURL();
      
         Integer code = com.selladex.SSLBootstrap.withFallbackRetry(() -> {
            com.lanlaza.install.common.InstallerHttpConnection conn = null;
            try
            {
               conn = com.lanlaza.install.common.InstallerHttp.open(url, null, false);
               conn.setConnectTimeout(4000);
               conn.setReadTimeout(4000);
               conn.setRequestMethod("GET");
               conn.setInstanceFollowRedirects(true);
               conn.setRequestProperty("User-Agent", "SNAP-Updater/1.0");
               conn.connect();
               return conn.getResponseCode();
            }
            finally
            {
               if (conn != null) conn.disconnect();
            }
         });
         return code != null && code > 0;
      }
      catch (IOException e)
      {
         return false;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   /**
    * Builds the main source. A local run wraps appFile, so getAppFile must have run first. A
    * server run sends credentials only when both are present. A failed open throws unless the user
    * cancelled; on a cancel, updates get null and installs exit with 0.
    */
   private InstallConnection initInstallSource() throws Exception
   {
      if (LOCALDIST)
      {
         LocalConnection connection = new LocalConnection(TRACE, false, appFile, true);
         connection.setServerName(source);
         connection.setApplicationName(applicationName);
         return connection;
      }
      else
      {
         ServletConnection connection = new ServletConnection(TRACE);
         connection.setServerName(source);
         connection.setApplicationName(applicationName);
         if (uid.length() > 0 && pwd.length() > 0)
         {
            connection.setUid(uid);
            connection.setPwd(pwd);
         }
         if (!connection.openConnection())
         {
            if (!connection.cancelled())
            {
               throw new Exception("The update server is unavailable. \n" +
                  "   Please try again later.");

            }
            else
            {
               if (isUpdate)
                  return null;
               else
                  System.exit(0);
            }
         }
         // Only after a successful open is the requested version attached and the credentials
         // copied back for the plugin connections.
         connection.setAppVersion(desiredVersion);
         pwd = connection.getPwd();
         uid = connection.getUid();
         return connection;
      }
   }

   /**
    * Returns a connection over one local feature-set file. It returns null outside local runs or
    * when the file yields no feature set.
    */
   private InstallConnection initLocalFeatSetSource(File featSetFile)
   {
      if (LOCALDIST)
      {
         FeatureSet fset = PluginManagerUtil.getFeatureSet(featSetFile);
         if (fset == null)
         {
            return null;
         }
         LocalConnection connection = new LocalConnection(TRACE, false, featSetFile, false);
         connection.setFeatureSetName(fset.getName());
         return connection;
      }
      return null;
   }

   /**
    * Opens a server connection scoped to one feature set and its version, for the given
    * application version. Errors and cancels are handled as in initInstallSource, and the
    * credentials are copied back afterwards.
    */
   private InstallConnection initRemoteFeatSetSource(FeatureSet featSet, String appVersion) throws Exception
   {
         ServletConnection connection = new ServletConnection(TRACE);
         connection.setServerName(source);
         connection.setApplicationName(featSet.getAppName());
         connection.setFeatureSetName(featSet.getName());
         connection.setAppVersion(appVersion);
         connection.setFeatSetVersion(featSet.getVersion());
         if (uid.length() > 0 && pwd.length() > 0)
         {
            connection.setUid(uid);
            connection.setPwd(pwd);
         }
         if (!connection.openConnection())
         {
            if (!connection.cancelled())
            {
               throw new Exception("The update server is unavailable.\n   Please try again later.");
            }
            else
            {
               if (isUpdate)
                  return null;
               else
                  System.exit(0);
            }
         }
         pwd = connection.getPwd();
         uid = connection.getUid();
         return connection;
   }

   private void parseArguments(String args[])
   {
      // Arguments are read as keyword/value pairs starting at index 1, so args[0] is never looked
      // at. Keywords match case-insensitively, and an unknown keyword also skips its value; a last
      // keyword without a value is ignored. For example {"x", "APP", "SNAP", "TRACE", "true"} sets
      // applicationName to "SNAP" and turns tracing on.
      int i = 1;
      while (i + 1 < args.length)
      {
         if (TRACE)
         {
            System.err.println("Updater parseArguments args[" + i + "]=" + args[i]);
         }
         try
         {

            if (args[i].equalsIgnoreCase("APP"))
            {
               applicationName = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("INSTALL_DIR"))
            {
               target = new File(args[i + 1]);
            }
            else if (args[i].equalsIgnoreCase("UPDATE_SERVER"))
            {
               source = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("DEFAULTS_FILE"))
            {
               defaultsfile = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("USERNAME"))
            {
               uid = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("PASSWORD"))
            {
               pwd = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("TRACE"))
            {
               // TRACE and LOCAL switch on only for the exact lower-case "true", so "TRUE" turns
               // them off. LOCAL_DIST and ALLPLUGINS ignore case, and ALLPLUGINS can only switch
               // plugins on.
               TRACE = args[i + 1].equals("true");
            }
            else if (args[i].equalsIgnoreCase("LOCAL"))
            {
               LOCAL = args[i + 1].equals("true");
            }
            else if (args[i].equalsIgnoreCase("LOCAL_DIST"))
            {
               LOCALDIST = args[i + 1].equalsIgnoreCase("true");
            }
            else if (args[i].equalsIgnoreCase("GETVERSION"))
            {
               desiredVersion = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("ALLPLUGINS"))
            {
               if (args[i + 1].equalsIgnoreCase("true"))
               {
                  allPlugins = true;
               }
            }
            else if (args[i].equalsIgnoreCase("PATCH"))
            {
               patchInstallDir = args[i + 1];
            }
         }
         catch (NumberFormatException nfe)
         {
            if (Updater.TRACE)
            {
               nfe.printStackTrace();
            }
         }
         i += 2;
      }
   }

   /**
    * Walks upward from begin until a directory holds ".inst_<app name>". For example, starting at
    * /opt/app/bin with the marker in /opt/app returns /opt/app. The result is null when begin is
    * null or missing, or when the root is passed without a match.
    */
   private File findInstallDirectory(File begin)
   {
      if (begin == null || !begin.exists())
         return null;
      if (begin.isDirectory() && new File(begin, ".inst_" + applicationName).exists())
      {
         if (TRACE)
            System.err.println("findInstallDirectory returning: " + begin);
         return begin;
      }
      else
         return findInstallDirectory(begin.getParentFile());
   }

   private void processInstallation(Frame parent, InstallEngine engine,
      InstallPanel installPanel) throws Exception
   {
      try
      {
         // Remove the app from install log as we will reinstall if necessary.
         if (engine.isApplication && engine.getApplication() != null)
         {
            String version = getInstalledAppVersion(target, engine.getApplication());
            InstallEngine.removeApplication(applicationName, version);
         }

         // prepare the installation
         engine.prepareInstallation();

         // if there are any notifications then add them here
         if (!engine.processNotifications(parent, true))
            throw new Exception("You must agree to the terms to use this product.\n" +
               "            Installation cancelled.");

         // perform preinstall actions
         if (engine.performInstallAction(true) != 0)
         {   // failed
            addFailure("Pre-Install Action Failed", false);

            // display message the installation failed.
            addFailure("Installation Not Processed", false);
            return;
         }

         // remove any cleanup features
         processCleanupFeatures(installFrame, engine);

         // perform the installation and log the output
         engine.install(parent);

         // perform postinstall actions
         if (engine.performInstallAction(false) != 0)
         {   // failed
            addFailure("Post-Install Action Failed", false);

            // display message the installation failed.
            addFailure("Installation Not Complete", false);
            return;
         }

         // if there are any notifications then add them here
         engine.processNotifications(parent, false);

         // cleanup
         engine.cleanup();
      }
      catch (Exception e)
      {
         // just rethrow it
         throw e;
      }
   }

   /**
    * Installs remote or local feature sets depending on installation type.
    *
    * Remote feature sets are installed from the update server (remote).
    * Local feature sets are installed from files in the package directory (local).
    *
    * @return false if the plugin manager was cancelled; true otherwise
    */
   private boolean processFeatureSets(Frame parent, InstallEngine oldEngine, InstallStepView stepView)
      throws Exception
   {
      // Results leave the Swing Runnable through these lists and AtomicBooleans, because it cannot
      // assign this method's locals. Remote runs fill the FeatureSet lists, and local runs fill
      // the name and file lists.
      ArrayList<String> removeFeatSetNamesList = new ArrayList<>();
      ArrayList<File> installFilesList = new ArrayList<>();
      ArrayList<FeatureSet> installFeatSetList = new ArrayList<>();
      ArrayList<FeatureSet> removeFeatSetsList = new ArrayList<>();
      AtomicBoolean remoteInstall = new AtomicBoolean(false);
      AtomicBoolean cancelled = new AtomicBoolean(false);

      swingInvokeAndWait(new Runnable()
      {
         @Override
         public void run()
         {
            // Headless runs, and runs without an option frame (a defaults file with the GUI on), are
            // treated as a local install. Otherwise the option frame's choice decides.
            boolean localInstall = isGUIDisabled() || installOptionFrame == null ? true :
               installOptionFrame.getInstallType().equals("local") ? true : false;

            PluginManagerUtil manager = new PluginManagerUtil(source, oldEngine.getApplication(),
               oldEngine.getTargetDirectory(), packageDir, uid, pwd, allPlugins, isGUIDisabled(),
               localInstall);

            PluginManager pm = null;
            // Headless runs install through the manager directly and create no PluginManager, so
            // they can never count as cancelled. In the GUI the DisablePrompts engine variable
            // chooses a prompt-free run over the dialog.
            if (isGUIDisabled())
            {
               manager.installHeadless();
            }
            else
            {
                  if (Boolean.parseBoolean(oldEngine.getVariable("DisablePrompts")))
                  {
                     pm = new PluginManager(parent, manager);
                     pm.installWithoutPrompts();
                  }
                  else
                  {
                     pm = new PluginManager(parent, manager);
                     pm.showDialog();
                  }
            }

            if (pm != null && pm.isCancelled())
            {
               cancelled.set(true);
            }
            else
            {
               remoteInstall.set(manager.isRemote());
               uid = manager.getUid();
               pwd = manager.getPwd();

               if (remoteInstall.get())
               {
                  installFeatSetList.addAll(manager.getFeatureSets(
                     AbstractInstallEntry.Action.Install));
                  removeFeatSetsList.addAll(manager.getFeatureSets(
                     AbstractInstallEntry.Action.Remove));
               }
               else
               {
                  removeFeatSetNamesList.addAll(manager.getFeatureSetNames(
                     AbstractInstallEntry.Action.Remove));
                  installFilesList.addAll(manager.getFeatureSetFiles(
                     AbstractInstallEntry.Action.Install));
               }
            }
         }
      });

      if (stepView != null)
      {
         stepView.progressDone();
      }

      if (cancelled.get())
      {
         return false;
      }

      // Local route. Removals by name run first, then each file is installed with a fresh engine
      // that shares the application and temp folder. When a file yields no feature set,
      // initLocalFeatSetSource repeats that lookup and returns null, so installFeatureSet returns
      // "Cancelled." at once.
      if (!remoteInstall.get())
      {
         File[] installFiles = installFilesList.toArray(new File[0]);

         for (String featureSetName : removeFeatSetNamesList)
         {
            InstallEngine.removeFeatureSet(applicationName, featureSetName);
         }

         if (installFiles != null && installFiles.length > 0)
         {
            for (int i = 0; i < installFiles.length; i++)
            {
               // Install the new feature set
               updateJavaExecutableLocation();
               InstallEngine engine = new InstallEngine();

               engine.setApplication(oldEngine.getApplication());
               engine.setIsApplication(false);
               engine.setTempDirectory(oldEngine.getTempDirectory());
               FeatureSet fset = PluginManagerUtil.getFeatureSet(installFiles[i]);
               if (fset == null && TRACE)
               {
                  System.err.println("Updater#processFeatureSets: Unable to obtain feature set information " +
                     "from installation file " + installFiles[i].getName());
               }
               installFeatureSet(parent, engine, initLocalFeatSetSource(installFiles[i]), fset, i);
            }
         }
      }
      else
      {
         // Remote route. Each feature set gets its own server connection, requested with
         // desiredVersion as the application version.
         FeatureSet[] installFeatSets = installFeatSetList.toArray(new FeatureSet[0]);

         for (FeatureSet feature : removeFeatSetsList)
         {
            InstallEngine.removeFeatureSet(applicationName, feature.getName());
         }

         if (installFeatSets != null && installFeatSets.length > 0)
         {
            for (int i = 0; i < installFeatSets.length; i++)
            {
               // Install the new feature set
               updateJavaExecutableLocation();
               InstallEngine engine = new InstallEngine();

               engine.setApplication(oldEngine.getApplication());
               engine.setIsApplication(false);
               engine.setTempDirectory(oldEngine.getTempDirectory());
               InstallConnection conn = initRemoteFeatSetSource(installFeatSets[i], desiredVersion);
               installFeatureSet(parent, engine, conn, installFeatSets[i], i);
            }
         }
      }

      return true;
   }

   /**
    * Checks the plugin manager's remove list against the application's cleanup features
    * and removes matching plugins from the install log.
    *
    * If the plugin has dependent plugins then these plugins are removed as well.
    *
    * @return always true
    */
   private boolean processCleanupFeatures(Frame parent, InstallEngine engine) throws Exception
   {
      final List<String> legacyFeatureNames = new ArrayList<>();
      AtomicBoolean remoteInstall = new AtomicBoolean(false);

      // Runs a prompt-free plugin manager pass only to read its remove list, then keeps the
      // installed plugins that match a cleanup feature of the application.
      swingInvokeAndWait(new Runnable()
      {
         @Override
         public void run()
         {
            // We are only interested in the REMOVE list of the Plugin Manager
            boolean localInstall = isGUIDisabled() || installOptionFrame == null ? true :
               installOptionFrame.getInstallType().equals("local") ? true : false;

            PluginManagerUtil manager = new PluginManagerUtil(source, engine.getApplication(),
               engine.getTargetDirectory(), packageDir, uid, pwd, allPlugins, isGUIDisabled(),
               localInstall);

            if (isGUIDisabled())
            {
               manager.installHeadless();
            }
            else
            {
               PluginManager pm = new PluginManager(parent, manager);
               pm.installWithoutPrompts();
            }

            remoteInstall.set(manager.isRemote());
            uid = manager.getUid();
            pwd = manager.getPwd();

            // Loop through the REMOVE list.
            for (FeatureInstallEntry installed : manager.getfListRemove())
            {
               long instVersion = AbstractInstallEntry.calcVerno(installed.getVersion());

               // If the plugin is in the cleanup list and it is less than or equal to that cleanup
               // version we need to remove the feature.
               for (CleanupFeature legacy : engine.getApplication().getCleanupFeatures())
               {
                  long legacyVersion = AbstractInstallEntry.calcVerno(legacy.majorVersion,
                     legacy.minorVersion, legacy.bugfixVersion);

                  // A match needs the same name and an installed version number no higher than the
                  // one computed from the cleanup entry's major, minor and bugfix parts. The first
                  // matching cleanup entry adds the plugin and its not-yet-listed dependents, then
                  // the break moves on to the next installed plugin.
                  if (installed.getName().equals(legacy.name) && instVersion <= legacyVersion)
                  {
                     // Add the plugin selected for removal and then any dependents.
                     legacyFeatureNames.add(installed.getName());
                     for (AbstractInstallEntry dependent : manager.getDependencies(installed))
                     {
                        if (!legacyFeatureNames.contains(dependent.getName()))
                        {
                           legacyFeatureNames.add(dependent.getName());
                        }
                     }
                     break;
                  }
               }
            }
         }
      });

      // Start removal based on list built from plugin manager selections.
      for (String featureSetName : legacyFeatureNames)
      {
         InstallEngine.removeFeatureSet(applicationName, featureSetName);
      }

      return true;
   }

   public InstallPanel getInstallPanel()
   {
      return installPanel;
   }

   public JFrame getInstallFrame()
   {
      return installFrame;
   }

   /**
    * Falls back to javaw.exe (Windows) or java from the running JVM as the suggested default. The
    * user's choice from the selector is taken as-is; with the GUI off that default is used without
    * asking. Returns null if nothing is set and prompting is off.
    */
   public File getJavaExecutable()
   {
      if (javaExec == null)
      {
         File javaHome = new File(System.getProperty("java.home"));
         final File javaBin = new File(javaHome, "bin");
         final File javaExeGuess;
         if (GeneratorBase.isWindows())
            javaExeGuess = new File(javaBin, "javaw.exe");
         else
            javaExeGuess = new File(javaBin, "java");
         if (promptForJavaExec && !isGUIDisabled())
         {
            swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  vmdlg = new VmSelectorDialog(installFrame, true);
                  vmdlg.setVmString(javaExeGuess.getAbsolutePath());
                  vmdlg.setVisible(true);
               }
            });
            // The path from the selector is cached in javaExec, so the dialog appears only on the
            // first call.
            javaExec = new File(vmdlg.getVmString());
         }
         else if (isGUIDisabled())
            javaExec = javaExeGuess;
      }
      return javaExec;
   }

   public boolean isJavaExecutableSet()
   {
      return javaExec != null;
   }

   /**
    * True only when an executable is set and it was marked bundled, which
    * updateJavaExecutableLocation does for a JVM inside the target.
    */
   public boolean isJavaExecBundled()
   {
      return isJavaExecutableSet() && javaExecBundled;
   }

   public void setJavaExecBundled(boolean bundled)
   {
      javaExecBundled = bundled;
   }

   public void setJavaExecutable(File executable)
   {
      javaExec = executable;
   }

   public int getRequestedWordSize()
   {
      return requestedWordSize;
   }

   public void setRequestedWordSize(int requestedWordSize)
   {
      this.requestedWordSize = requestedWordSize;
   }

   /**
    * In the GUI, adds a message step marked failed, with a close button when lastMessage is set.
    * Headless runs only trace, and unlike addMessage this never exits.
    */
   private void addFailure(String mess, boolean lastMessage)
   {
      if (TRACE)
         System.err.println("addFailure:" + mess);
      InstallStepView stepView = null;
      if (!disableGUI)
      {
         stepView = InstallStepView.create(mess);
         stepView.messageOnly();
         stepView.progressFailed();
         addStepView(stepView, false);
      }

      // add a close
      if (installPanel != null && lastMessage)
         installPanel.showCloseButton();
   }

   /**
    * In the GUI, adds a plain message step and, for a last message, the close button. In headless
    * runs a last message ends the JVM with 0 at once, so nothing after such a call runs.
    */
   private void addMessage(String mess, boolean lastMessage)
   {
      if (!isGUIDisabled())
      {
         if (TRACE)
            System.err.println("addMessage:" + mess);
         InstallStepView stepView = InstallStepView.create(mess);
         stepView.messageOnly();
         addStepView(stepView, false);

         // add a close
         if (installPanel != null && lastMessage)
            installPanel.showCloseButton();
      }
      else
      {
         if (lastMessage)
            System.exit(0);
      }
   }
   private boolean sysExit = true;

   /**
    * Hides and disposes the install frame, then ends the JVM with 0 unless this is an update.
    */
   public void exitApp()
   {
      if (TRACE)
         System.err.println("exitApp bye.");
      if (installFrame != null)
      {
         installFrame.setVisible(false);
         installFrame.dispose();
      }
      if (sysExit && !isUpdate)
         System.exit(0);
   }

   /**
    * Pauses the calling thread; an interruption or any other exception just ends the pause early.
    */
   public void sleep(int ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (Exception exp)
      {
      }
   }

   //now a blocking call
   private boolean uninstallPrevious(File location)
   {
      // Runs the old installation's Uninstall.jar with the running JVM's java (javaw.exe on
      // Windows), in the old location as working directory, and waits for it. Returns true when
      // there is no ".inst" or the uninstaller exits with 0. It needs installFrame, which only the
      // GUI path creates.
      File inst = new File(location, ".inst");
      final File uninst = new File(location, "Uninstall.jar");


      if (!inst.exists())
         return true;

      addMessage("Uninstalling previous installation.", false);
      if (!uninst.exists())
      {
         addFailure("No uninstaller available for the previous installation.", false);
         return false;
      }

      final File jvmHome = new File(System.getProperty("java.home"));
      final File jvmBin = new File(jvmHome, "bin");
      final File javaExec;
      if (PlatformUtils.isWindows())
         javaExec = new File(jvmBin, "javaw.exe");
      else
         javaExec = new File(jvmBin, "java");

      Process proc = null;
      try
      {
         proc = Runtime.getRuntime().exec(new String[]
                                             {
                                                javaExec.getAbsolutePath(), "-jar", "Uninstall.jar"
         }, null, location);
      }
      catch (IOException ex)
      {
         addFailure("Unable to execute uninstaller: " + ex.getMessage(), false);
         ex.printStackTrace();
         return false;
      }

      // this should never be null
      if (proc == null)
      {
         addFailure("Unable to execute uninstaller.", false);
         return false;
      }

      // Minimize the install frame
      installFrame.setExtendedState(JFrame.ICONIFIED);
      try
      {
         boolean rc = false;
         // waitFor is repeated until exitValue stops throwing IllegalThreadStateException. An
         // interrupt during waitFor just retries.
         while (true)
         {
            try
            {
               proc.waitFor(); // thread blocks
            }
            catch (InterruptedException ex1)
            {
            }
            try
            {
               if (proc.exitValue() == 0)
               {
                  rc = true;
               }
               else
               {
                  addFailure("The uninstaller failed to execute.", false);
                  return false;
               }
               break; // we are done w/ the uninstall
            }
            catch (IllegalThreadStateException ex) // process not done yet
            {
            }
         }

         // clean up the inst and uninstall files if they were not deleted
         if (inst.exists() && inst.length() <= 10)
            inst.delete();
         if (!inst.exists() && uninst.exists())
            uninst.delete();
         addMessage("Uninstall complete.", true);
         return rc;
      }
      catch (Throwable t)
      {
         addFailure("Uninstaller execution failed: " + t.getMessage(), false);
         return false;
      }
      finally
      {
         // Restore the install frame
         installFrame.setExtendedState(JFrame.NORMAL);
         installFrame.toFront();
      }
   }

   /**
    * Positions win relative to the window that contains c, centred on screen when c has no window.
    */
   public static void setLocationRelativeTo(Window win, Component c)
   {
      win.setLocationRelativeTo(SwingUtilities.getWindowAncestor(c));
   }

   /**
    * On the Swing thread the Runnable runs immediately; otherwise it is queued and this returns at
    * once.
    */
   public static void swingInvokeLater(Runnable runnable)
   {
      if (javax.swing.SwingUtilities.isEventDispatchThread())
         runnable.run();
      else
         javax.swing.SwingUtilities.invokeLater(runnable);
   }

   /**
    * Runs inline in headless mode or on the Swing thread, otherwise waits on the Swing thread.
    * Failures, including exceptions thrown inside the Runnable, are printed and not rethrown, so
    * callers read shared fields to learn what happened.
    */
   public static void swingInvokeAndWait(Runnable runnable)
   {
      if (instance.isGUIDisabled() || javax.swing.SwingUtilities.isEventDispatchThread())
         runnable.run();
      else
         try
         {
            javax.swing.SwingUtilities.invokeAndWait(runnable);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
   }

   /**
    * In trace mode only, prints a stack trace when a window is created off the Swing thread; it
    * never throws.
    */
   public static void checkEventThread(Window window)
   {
      if (TRACE && !javax.swing.SwingUtilities.isEventDispatchThread())
         new Exception("Window (" + window.getClass().getSimpleName()
            + ") created on incorrect thread: "
            + Thread.currentThread()).printStackTrace();
   }

   /**
    * Reads ".inst_<name>" in installDir. A line starting "#INSTALL: <name>" followed by a
    * "#VERSION" line yields the text after the colon, e.g. "#VERSION: 2.1" gives "2.1". The last
    * such pair wins, and the prefix match also accepts longer names. A read error returns whatever
    * was found so far, or null.
    */
   public String getInstalledAppVersion(File installDir, Application application)
   {
      File installLog = new File(installDir, ".inst_" + application.getName());

      if (!installLog.exists())
         return null;

      String version = null;
      java.io.FileReader input = null;
      try
      {
         input = new java.io.FileReader(installLog);
         java.io.BufferedReader bufReader = new java.io.BufferedReader(input);
         for (String nextLine = bufReader.readLine(); nextLine != null; nextLine = bufReader.readLine())
         {
            if (nextLine.startsWith("#INSTALL: " + application.getName()))
            {
               nextLine = bufReader.readLine();
               if (nextLine.startsWith("#VERSION"))
                  version = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim();
            }
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         try
         {
            if (input != null)
               input.close();
         }
         catch (IOException e)
         {
         }
      }

      return version;
   }

   /**
    * Each "#INSTALL_FEATURE_SET:" line starts one entry. The next three lines are always consumed
    * as version, min and max app version, and each is used only if its prefix matches. Optional
    * group, priority and dependency lines may follow in that order. An I/O error gives an empty
    * array.
    */
   public static FeatureSet[] parseInstallLog(File installDir, Application application)
   {
      File installLog = new File(installDir, ".inst_" + application.getName());

      if (!installLog.exists())
         return new FeatureSet[0];

      ArrayList<FeatureSet> features = new ArrayList<>();

      try (java.io.FileReader input = new java.io.FileReader(installLog))
      {
         java.io.BufferedReader bufReader = new java.io.BufferedReader(input);
         for (String nextLine = bufReader.readLine(); nextLine != null; nextLine = bufReader.readLine())
         {
            if (nextLine.startsWith("#INSTALL_FEATURE_SET:"))
            {
               FeatureSet feature = new FeatureSet();
               String name = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim();
               feature.setName(name);
               nextLine = bufReader.readLine();
               if (nextLine.startsWith("#VERSION:"))
               {
                  String version = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim();
                  feature.setVersion(version);
               }
               nextLine = bufReader.readLine();
               if (nextLine.startsWith("#MIN_APP_VERSION:"))
               {
                  String minAppVer = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim();
                  feature.setMinAppVersion(minAppVer);
               }
               nextLine = bufReader.readLine();
               if (nextLine.startsWith("#MAX_APP_VERSION:"))
               {
                  String maxAppVer = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim();
                  feature.setMaxAppVersion(maxAppVer);
               }
               nextLine = bufReader.readLine();
               if (nextLine.startsWith("#FEATURE_SET_GROUP:"))
               {
                  feature.setGroup(nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length()).trim());
                  nextLine = bufReader.readLine();
               }
               // An unparsable priority is skipped with a trace note, and the entry keeps its
               // default priority.
               if (nextLine.startsWith("#FEATURE_SET_PRIORITY:"))
               {
                  String priority = nextLine.substring(nextLine.indexOf(":") + 1, nextLine.length());
                  try
                  {
                     feature.setPriority(Integer.parseInt(priority.trim()));
                  }
                  catch (NumberFormatException nfe)
                  {
                     if (TRACE)
                        System.err.println("Invalid feature set priority (" + priority +
                           ") found for in install log for " + feature.getName() + ".");
                  }
                  nextLine = bufReader.readLine();
               }

               if (nextLine.startsWith("#DEPENDENCIES:"))
               {
                  // Dependencies are '|'-separated PLUGIN:name items, and a name part may hold a
                  // comma list. For example, "PLUGIN:A, B|PLUGIN:C" gives A, B and C. Items with a
                  // different prefix or more than one colon are dropped.
                  String[] deps = nextLine.substring(nextLine.indexOf(":") + 1,
                     nextLine.length()).trim().split("[|]");
                  ArrayList<String> pluginDependencies = new ArrayList<>();

                  for (int i = 0; i < deps.length; i++)
                  {
                     // Entries are of the form PLUGIN:<name>, separated by '|'
                     String[] curDep = deps[i].split(":");
                     if (curDep.length == 2 && curDep[0].equalsIgnoreCase("PLUGIN"))
                     {
                        if (curDep[1].contains(","))
                        {
                           // These are assumed to be delimited with a ','
                           for (String dep : curDep[1].split(","))
                           {
                              dep = dep.trim();
                              if (!dep.isEmpty())
                              {
                                 pluginDependencies.add(dep);
                              }
                           }
                        }
                        else
                        {
                           pluginDependencies.add(curDep[1]);
                        }
                     }
                  }

                  // Both arrays get one slot per dependency, with every type set to "PLUGIN".
                  feature.getDependencies().setDepType(new String[pluginDependencies.size()]);
                  Arrays.fill(feature.getDependencies().getDepType(), "PLUGIN");
                  String[] depValues = pluginDependencies.toArray(new String[pluginDependencies.size()]);
                  feature.getDependencies().setDepValue(depValues);

                  if(TRACE)
                  {
                     System.err.println("Reading Installed Feature Set: " + feature.getName() +
                        " Version: " + feature.getVersion() + "  DEPS: " + nextLine.substring(
                        nextLine.indexOf(":") + 1, nextLine.length()));
                  }
               } // end -if dependencies were entry in install log.

               features.add(feature);
            }
         }
         try
         {
            bufReader.close();
         }
         catch (IOException ex)
         {
            if (TRACE)
            {
               System.err.println("Failed to close the install log.");
            }
         }
      }
      catch (IOException e)
      {
         System.err.println("Error parsing install log: " + e);
         e.printStackTrace();
         return new FeatureSet[0];
      }

      return features.toArray(new FeatureSet[features.size()]);
   }

   public static boolean isTrace()
   {
      return TRACE;
   }

   /**
    * Compares canonical paths, keeping the plain path when canonicalisation fails. Walks the
    * child's parents, so /opt/app is parent of /opt/app/jre/bin and of itself.
    */
   private static boolean isParentChild(File parent, File child)
   {
      try
      {
         parent = parent.getCanonicalFile();
      }
      catch (IOException ex)
      {
      }
      try
      {
         child = child.getCanonicalFile();
      }
      catch (IOException ex)
      {
      }
      if (parent.getPath().equals(child.getPath()))
         return true;
      File f = child;
      while (f != null)
      {
         if (f.equals(parent) || f.getPath().equals(parent.getPath()))
            return true;
         f = f.getParentFile();
      }
      return false;
   }

   public boolean isGUIDisabled()
   {
      return disableGUI;
   }

   public boolean isDisablePrompts()
   {
      return disablePrompts;
   }

   public String getUpdateServer()
   {
      return source;
   }

   /**
    * Holds whatever setFingerprint last stored; it is null until then and shared by all instances.
    */
   private static String fingerprint;

   /**
    * Sets the fingerprint.
    *
    * @param fp Fingerprint to set
    */
   public static void setFingerprint(String fp)
   {
      fingerprint = fp;
   }

   public static String getFingerprint()
   {
      return fingerprint;
   }

   /**
    * Returns true if application has a license file in home directory; false otherwise.
    *
    * @return - true if application has a license file in home directory; false otherwise
    */
   public boolean hasInstalledLicense()
   {
      String home = System.getProperty("user.home");
      Path dotAppDir = Paths.get(home).resolve("." + applicationName.toLowerCase());

      // The folder is ~/.<lower-cased app name>. Only license.bin or key.txt counts; a server.flt
      // alone does not.
      return hasLicenseKey(dotAppDir);
   }

   /**
    * Installs any license files contained in the install package folder to the user's home directory.
    */
   public void installKeysFromPkg(Path installPkgDir)
   {
      // Creates ~/.<lower-cased app name> if needed, and an UncheckedIOException reports failure.
      // Then license.bin, key.txt and server.flt are each copied if present. A copy error is
      // printed without stopping the others.
      String home = System.getProperty("user.home");
      Path dotAppDir = Paths.get(home).resolve("." + applicationName.toLowerCase());

      try
      {
         Files.createDirectories(dotAppDir);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException("Unable to create application license key installation " +
            "directory (" + dotAppDir.toAbsolutePath() + ")", e);
      }

      installLicensingResource(installPkgDir, dotAppDir, "license.bin",
         "offline license included with the install files");
      installLicensingResource(installPkgDir, dotAppDir, "key.txt",
         "online license included with the install files");
      installLicensingResource(installPkgDir, dotAppDir, "server.flt",
         "floating server configuration file");
   }

   private void installLicensingResource(Path installPkgDir, Path dotAppDir, String filename, String description)
   {
      Path src = installPkgDir.resolve(filename);
      Path destination = dotAppDir.resolve(filename);

      if (!Files.exists(src))
      {
         return;
      }

      try
      {
         // Existing keys are replaced, and file attributes are copied along with the content.
         Files.copy(src, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
      catch (IOException e)
      {
         System.err.println("Error installing " + description + " (" + src + " -> " + destination + ")");
         e.printStackTrace();
      }
   }

   public static boolean hasLicenseKeyInInstallPkg(Path installPkgDir)
   {
      return hasLicenseKey(installPkgDir);
   }

   /**
    * True when either license.bin or key.txt exists in the given directory.
    */
   private static boolean hasLicenseKey(Path installPkgDir)
   {
      Path offlineLicenseFile = installPkgDir.resolve("license.bin");
      Path onlineLicenseFile = installPkgDir.resolve("key.txt");

      return offlineLicenseFile.toFile().exists() || onlineLicenseFile.toFile().exists();
   }

   /**
    * Deletes only license.bin and key.txt from the home license folder; server.flt is left in
    * place.
    */
   private void removeInstalledLicenseKeys()
   {
      String home = System.getProperty("user.home");
      Path dotAppDir = Paths.get(home).resolve("." + applicationName.toLowerCase());

      Path homeOfflineLicenseFile = dotAppDir.resolve("license.bin");
      Path homeOnlineLicenseFile = dotAppDir.resolve("key.txt");

      if(homeOfflineLicenseFile.toFile().exists())
      {
         homeOfflineLicenseFile.toFile().delete();
      }

      if(homeOnlineLicenseFile.toFile().exists())
      {
         homeOnlineLicenseFile.toFile().delete();
      }
   }

   /**
    * Saves the given key to the local license key file.
    *
    * @param licenseKey The key to save
    *
    * @throws IOException - Exception thrown if there is an error saving the key
    */
   public void saveLicenseKey(String licenseKey) throws IOException
   {
      // Writes the trimmed key to key.txt in the same ~/.<lower-cased app name> folder the other
      // license methods use, creating the folder and overwriting any earlier key.
      String home = System.getProperty("user.home");
      Path dotAppDir = Paths.get(home).resolve("." + applicationName.toLowerCase());

      licenseKey = licenseKey.trim();
      File keyFile = new File(dotAppDir.toFile(), "key.txt");
      keyFile.getParentFile().mkdirs();
      try (FileWriter writer = new FileWriter(keyFile, false))
      {
         writer.write(licenseKey);
         writer.flush();
      }
   }

}
