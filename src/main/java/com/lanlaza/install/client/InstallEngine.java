package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallConnection;
import com.lanlaza.install.common.InstallStepView;
import com.lanlaza.install.common.ServletConnection;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.BundledJavaVM;
import com.lanlaza.install.pib.CleanupFiles;
import com.lanlaza.install.pib.CustomAction;
import com.lanlaza.install.pib.FeatureDefinition;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.install.pib.FileGroup;
import com.lanlaza.install.pib.Launcher;
import com.lanlaza.install.pib.Notification;
import com.lanlaza.install.pib.TargetDirectory;
import com.lanlaza.util.Is64BitCheck;
import com.lanlaza.util.JarUtil;
import com.lanlaza.util.PlatformUtils;
import com.lanlaza.win32.WindowsRegistry;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * An engine for obtaining and installing the files of an application
 * or a feature set.
 */
public class InstallEngine {
    /**
     * A flag indicating whether
     * the install engine should print debugging information
     * to standard err. (Set by inheriting from {@code Updater.TRACE}.)
     */
    static boolean TRACE = Updater.TRACE;

    /**
     * Size of buffers.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * The source of data.
     * <p>
     * This is a data source abstraction that allows the same
     * operations to be used on data that originates from different
     * sources (e.g. a remote server, a local zipped JAR file, etc.)
     */
    private InstallConnection dataSource = null;

    /**
     * The current application
     */
    private Application currentApplication = null;

    /**
     * The target (install) directory
     */
    private static File targetDirectory = null;

    /**
     * The temporary directory being used to extract files to.
     */
    private File tempDirectory = null;

    /**
     * Symbol table of installation variables/constants.
     */
    public final Hashtable symbolTable = new Hashtable();

    /**
     * Queue of files to install form.
     *
     * @see FileNode
     */
    private final LinkedList<FileNode> installQueue =
            new LinkedList<FileNode>();

    /**
     * Queue of features that need to be installed or updated.
     */
    private final LinkedList<FeatureDefinition> featureQueue =
            new LinkedList<FeatureDefinition>();

    /**
     * List of files that are locked, and cannot be
     * overwritten at the current time.
     */
    private final ArrayList lockedFileList = new ArrayList();

    /**
     * Queue of custom actions to run before the files are installed.
     */
    private final LinkedList customActionRunFirstQueue = new LinkedList();

    /**
     * Queue of custom actions to run after the files are installed.
     */
    private final LinkedList customActionQueue = new LinkedList();

    /**
     * Queue of Runnable instances to be processed after
     * the files in the install queue have been installed.
     * For instance, this queue might be used to queue
     * the necessary operations to fix the file permissions on the
     * Java executable bundled in the application install.
     */
    private final LinkedList<Runnable> postInstallQueue = new LinkedList<Runnable>();

    /**
     * A date formatter.
     * <p>
     * This is used by the uninstall logging system
     * to include a timestamp in the uninstall log file.
     */
    private static SimpleDateFormat dateFormatter = null;

    /**
     * A writer used to save feature-specific uninstall information
     * to the hidden '.inst_'-prefixed file in the installation destination
     * folder.
     */
    private static PrintWriter logPW = null;

    /**
     * A simple gateway to the windows registry.
     */
    private WindowsRegistry registry = null;

    /**
     * The name of the access-point to the Windows registry given
     * as the filename of an external executable.
     *
     * @see WindowsRegistry
     */
    private static final String win32RegExe = "aptreg.exe";

    /**
     * Currently requested program menu location - program groups/folders (i.e. PROGRAMS_MENU)
     */
    private String programGroup = null;

    /**
     * Currently requested binary word-size (32 or 64 bit), or zero for "default".
     */
    private int requestedWordSize = 0;

    /**
     * Indicates whether an application or feature set is being installed.
     */
    boolean isApplication = true;

    /**
     * The featureset we are currently installing.
     */
    private FeatureSet currentFeatureSet = null;

    /**
     * The program menu location of application entries (i.e. Start Menu Entries)
     */
    private String appProgramGroup = null;
    /**
     * Regex that matches major.minor.bugfix in a string.
     */
    private static final String REGEX_SIMPLE_VERSION =
            "(.*?)([0-9]+)\\.([0-9]+)\\.([0-9]+)(.*)";


    /**
     * Constructs an {@code InstallEngine} with an empty install queue
     * and the {@code UserHome} variable set.
     */
    public InstallEngine() {
        TRACE = Updater.TRACE;
        dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        dateFormatter.setTimeZone(TimeZone.getDefault());
        symbolTable.put("UserHome", System.getProperty("user.home"));
    }

    /**
     * Creates the uninstall logging file.
     * <p>
     * Assumes that {@code targetDirectory} has been valued.
     *
     * @see #targetDirectory
     */
    private void initUninstallLog() {
        try {
            File datFile =
                    new File(targetDirectory, ".inst_" + currentApplication.getName());
            if (TRACE) System.err.println(
                    "Initializing uninstall log:" + datFile.getAbsolutePath());
            FileWriter fw = new FileWriter(datFile.getAbsolutePath(), true);
            logPW = new PrintWriter(fw, true);

            // Add new install header data to idenify application that is
            // being installed.
            if (isApplication) {
                logPW.println("#INSTALL: " + currentApplication.getName());
                logPW.println("#VERSION: " + currentApplication.getVersion());
                logPW.println("INST_DIR:" + targetDirectory.getAbsolutePath());
            } else {
                logPW.println("#INSTALL_FEATURE_SET: " + currentFeatureSet.getName());
                logPW.println("#VERSION: " + currentFeatureSet.getVersion());
                logPW.println("#MIN_APP_VERSION: " + currentFeatureSet.getMinAppVersion());
                logPW.println("#MAX_APP_VERSION: " + currentFeatureSet.getMaxAppVersion());
                if (currentFeatureSet.getGroup().length() > 0)
                    logPW.println("#FEATURE_SET_GROUP: " + currentFeatureSet.getGroup());
                logPW.println("#FEATURE_SET_PRIORITY: " + currentFeatureSet.getPriority());
                String dependencies = "#DEPENDENCIES:";
                String types[] = currentFeatureSet.getDependencies().getDepType();
                String values[] = currentFeatureSet.getDependencies().getDepValue();
                for (int i = 0; i < types.length; i++) {
                    if (i > 0) dependencies += "|";
                    dependencies += types[i] + ":" + values[i];
                }
                logPW.println(dependencies);
            }
            logPW.println("#DATE: " + getDate());

            Enumeration e = symbolTable.keys();
            for (; e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String val = (String) symbolTable.get(key);
                logPW.println("INST_VAR:" + key + ":" + val);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Gets the existing menu program menu group data from the log file.
     *
     * @return the program group, or null if not applicable
     */
    private String getAppProgramGroup() {
        try {
            File datFile =
                    new File(targetDirectory, ".inst_" + currentApplication.getName());
            if (TRACE) System.err.println(
                    "Reading uninstall log:" + datFile.getAbsolutePath());
            if (datFile.exists()) {
                try (BufferedReader in = new BufferedReader(new FileReader(datFile))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.startsWith("PROGRAM_GROUP:")) {
                            line = line.substring("PROGRAM_GROUP:".length());
                            if (TRACE)
                                System.err.println("Found PROGRAM_GROUP: " + line);
                            return line;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            if (TRACE) ex.printStackTrace();
        }

        if (TRACE) System.err.println("Could not locate PROGRAM_GROUP");
        return null;
    }

    /**
     * Write an action to the uninstall log for this install session.
     * <p>
     * The uninstall log will be written when
     * {@code closeUninstallLog()} is called.
     * <p>
     * This mechanism is intended to be used to record actions that change
     * the system configuration (e.g. edit a file) so that
     * the action can be reversed on uninstallation of the application.
     *
     * @param mess the actions executed.
     * @see #closeUninstallLog()
     */
    public static void logAction(String mess) {
        if (logPW != null) {
            try {
                logPW.println(mess);
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Closes the uninstall log file.
     */
    private void closeUninstallLog() {
        if (logPW != null) {
            try {
                if (isApplication)
                    if (programGroup != null) {
                        if (appProgramGroup == null)
                            logPW.println("PROGRAM_GROUP:" + programGroup);
                    }
                logPW.close();
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Builds the queue of files to be installed into the target directory:
     * a bundled VM matching this platform, the files of each queued feature
     * and the icons of its menu entries. Also collects the custom actions
     * of the queued features.
     *
     * @throws Exception if the JRE license is not accepted, or a file
     *                   cannot be analyzed.
     */
    public void prepareInstallation() throws Exception {
        installQueue.clear();

        mkdirs(targetDirectory);

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            if (isApplication)
                stepView = InstallStepView.create("Preparing Installation");
            else
                stepView = InstallStepView.create("Preparing Feature Set Installation");
            Updater.instance.addStepView(stepView, true);
            stepView.progressReady(100);
        }

        // Check for a bundled VM that matches this OS and put it into the
        // install queue. This is only done when installing an application.
        if (isApplication && (!Updater.instance.isJavaExecutableSet() || Updater.instance.isJavaExecBundled())) {
            int currentOS = PlatformUtils.getOS();
            int currentWordSize;
            if (getRequestedWordSize() == 0)
                currentWordSize = PlatformUtils.getWordSize(currentOS);
            else // enforce user's VM choice
                currentWordSize = getRequestedWordSize();
            if (Updater.isTrace())
                System.err.println(
                        "prepareInstallation looking for bundled vm, OS=" + currentOS +
                                " Wordsize=" + currentWordSize);

            for (BundledJavaVM vm : currentApplication.getBundledVMs()) {
                if (vm.getOs() == currentOS) {
                    if (Updater.isTrace())
                        System.err.println(
                                "prepareInstallation Found bundled vm, OS=" + vm.getOs() +
                                        " Wordsize=" + vm.getWordSize());
                    if (vm.getWordSize() == 0 || vm.getWordSize() == currentWordSize) {
                        FileNode fileNode = new FileNode(vm.getFile());
                        if (Updater.isTrace())
                            System.err.println(
                                    "prepareInstallation Installing bundled vm, OS=" + vm.getOs() +
                                            " Wordsize=" + vm.getWordSize());
                        boolean upToDate =
                                fileNode.analyze(targetDirectory, stepView);
                        if (!upToDate) {
                            if (vm.getLicenseRequired()) {
                                com.lanlaza.install.pib.Notification note = new com.lanlaza.install.pib.Notification();
                                note.setTitle("Java Runtime Environment License Agreement");
                                note.setPreInstall(true);
                                note.setRequiresAccept(true);
                                note.setFileDesc(vm.getLicense());
                                if (!processNotification(note))
                                    throw new Exception("You must agree to the terms of the JRE License agreement to use this product.\n" +
                                            "            Installation cancelled.");
                            }
                            installQueue.add(fileNode);
                        }
                        File destination =
                                new File(getTargetDirectory(), vm.getFile().getDestLocation());
                        File javaExec;
                        File javaBin = new File(destination, "bin");
                        // OS code 2 is Windows
                        if (currentOS == 2)
                            javaExec = new File(javaBin, "javaw.exe");
                        else
                            javaExec = new File(javaBin, "java");

                        if (Updater.isTrace())
                            System.err.printf(
                                    "InstallEngine using bundled VM '%s' (%s %d-bit): %s%n",
                                    vm.getName(),
                                    PlatformUtils.getOSName(vm.getOs()),
                                    vm.getWordSize(),
                                    javaExec);

                        Updater.instance.setJavaExecutable(javaExec);
                        Updater.instance.setJavaExecBundled(true);

                        // Queue a post-install fix of the permissions on the
                        // VM's executables for platforms other than Windows.
                        if (!upToDate &&
                                !PlatformUtils.isWindows()) {
                            postInstallQueue.add(() -> checkZipForJRE(destination));
                        }
                        break;
                    }
                }
            }
        }

        Iterator it = featureQueue.iterator();
        while (it.hasNext()) {
            FeatureDefinition feature = (FeatureDefinition) it.next();

            // Collect the custom actions of the feature.
            CustomAction[] actions = feature.getCustomActions();
            if (TRACE) System.err.printf("InstallEngine: Found %d custom actions for %s.%n",
                    actions.length, feature.getName());
            for (int i = 0; i < actions.length; i++) {
                if (actions[i].getBeforeFeature()) {
                    if (TRACE) System.err.println("InstallEngine: Found pre-install custom action " + actions[i].getName());
                    customActionRunFirstQueue.add(actions[i]);
                } else {
                    if (TRACE) System.err.println("InstallEngine: Found post-install custom action " + actions[i].getName());
                    customActionQueue.add(actions[i]);
                }
            }

            FileGroup[] groups = feature.getFiles();
            double incr = 80.000 / groups.length;
            for (int j = 0; j < groups.length; j++) {
                boolean skip = false;
                if (groups[j].getName().endsWith("[WIN]") && !GeneratorBase.isWindows()) {
                    skip = true;
                } else if (groups[j].getName().endsWith("[LINUX]") && !GeneratorBase.isLinux()) {
                    skip = true;
                }
                if (!skip) {
                    FileDescription[] files = groups[j].getFileList();
                    for (FileDescription file : files) {
                        FileNode n = new FileNode(file, groups[j], this);
                        if (!n.analyze(targetDirectory, stepView)) {
                            installQueue.add(n);
                        }
                        if (stepView != null) {
                            stepView.progressUpdate((int) (j * incr));
                        }
                    }
                }
            }

            Launcher[] launchers = feature.getLaunchers();
            incr = 20.000 / launchers.length;
            for (int j = 0; j < launchers.length; j++) {
                if (launchers[j].getGenerateMenuEntry()) {
                    FileDescription icon = launchers[j].getWindowsIcon();
                    if (!check4Dup(icon)) {
                        FileNode n = new FileNode(icon);
                        if (!n.analyze(targetDirectory, stepView))
                            installQueue.add(n);
                    }
                }
                if (stepView != null)
                    stepView.progressUpdate(
                            80 + (int) (j * incr));
            }
        }
        if (stepView != null)
            stepView.progressDone();
    }

    /**
     * Checks to see if the icon referenced by {@code Launcher} has
     * already been added.
     * <p>
     * This is necessary because menu icon entries are usually
     * duplicates of the file description entries that represent the
     * icon that is stored and to be used in the file to be launched.
     * <p>
     * This does not identify dups found in the ZIP source.
     *
     * @param icon the interface for the file that represent the icon.
     * @return {@code true} if already in the queue; {@code false} otherwise.
     */
    private boolean check4Dup(FileDescription icon) {
        Iterator it = installQueue.iterator();
        while (it.hasNext()) {
            FileNode f = (FileNode) it.next();
            if (f.getFileID() == icon.getFileID())
                return true;
        }
        return false;
    }

    /**
     * Creates an instance of the {@code WindowsRegistry},
     * by extracting {@code APTRegistry.exe} if needed.
     *
     * @see WindowsRegistry
     */
    public void initWin32Registry() {
        if (GeneratorBase.isWindows() && registry == null)
            registry = new WindowsRegistry(findRegExecutable());
    }

    /**
     * Deletes the extracted registry executable.
     *
     * @see WindowsRegistry
     */
    public void delWin32Registry() {
        if (GeneratorBase.isWindows()) {
            try {
                File exeFile = new File(targetDirectory, win32RegExe);
                if (exeFile.exists()) {
                    if (!exeFile.delete()) {
                        exeFile.deleteOnExit();
                    }
                }
            } catch (Exception e) {
                // Ignore exceptions while attempting to delete
            }
        }
    }

    /**
     * Analyzes the local installation image to decide which features need
     * to be installed. A feature is queued as soon as one of its files
     * fails analysis.
     * <p>
     * Assumes that {@code targetDirectory} has already been valued.
     */
    public void analyzeInstallation() throws IOException {
        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            if (isApplication)
                stepView = InstallStepView.create("Analyzing Installation");
            else
                stepView = InstallStepView.create("Analyzing Feature Set Installation");
            Updater.instance.addStepView(stepView, true);
        }

        FeatureDefinition[] features;
        if (isApplication)
            features = currentApplication.getFeatures();
        else
            features = currentFeatureSet.getFeatures();

        for (FeatureDefinition feature : features) {
            nextFeature:
            for (FileGroup group : feature.getFiles()) {
                boolean skip = false;
                if (group.getName().endsWith("[WIN]") && !GeneratorBase.isWindows()) {
                    skip = true;
                } else if (group.getName().endsWith("[LINUX]") && !GeneratorBase.isLinux()) {
                    skip = true;
                }
                if (!skip) {
                    for (FileDescription file : group.getFileList()) {
                        FileNode n =
                                new FileNode(file, group, this);
                        if (!n.analyze(targetDirectory, stepView)) {
                            featureQueue.add(feature);
                            break nextFeature;
                        }
                    }
                }
            }
        }
        if (!Updater.instance.isGUIDisabled()) {
            if (stepView != null)
                stepView.progressDone();
        }
    }

    /**
     * Gets the list of files that are currently locked and cannot even
     * be overwritten considering possible archive file like .zip files contents.
     *
     * @return the {@code File}s that cannot be replaced, or {@code null} if there are none.
     * @throws IOException if an error occurs.
     */
    public ArrayList getLockedFileList() throws IOException {
        lockedFileList.clear();

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView =
                    InstallStepView.create("Checking File Permissions");
            Updater.instance.addStepView(stepView, true);
        }

        Iterator iter = featureQueue.iterator();

        nextFeature:
        while (iter.hasNext()) {
            FeatureDefinition feature = (FeatureDefinition) iter.next();
            FileGroup[] groups = feature.getFiles();
            for (FileGroup group : groups) {
                FileDescription[] files = group.getFileList();
                for (FileDescription file : files) {
                    FileNode n =
                            new FileNode(file, group, this);
                    ArrayList temp = n.checkWrite(targetDirectory, stepView);
                    if (temp != null) {
                        lockedFileList.addAll(temp);
                        continue nextFeature;
                    }
                }
            }
        }

        // Look for launcher files that are currently
        // made unmodifiable due to use.
        LauncherGenerator generator =
                new LauncherGenerator(this, false);
        iter = featureQueue.iterator();
        while (iter.hasNext()) {
            FeatureDefinition feature = (FeatureDefinition) iter.next();
            Launcher[] launchers = feature.getLaunchers();
            if (launchers != null) {
                for (Launcher launcher : launchers) {
                    File exec = generator.getLauncherFile(launcher);
                    if (exec != null &&
                            exec.exists() &&
                            !FileNode.canRename(exec)) {
                        lockedFileList.add(exec);
                    }
                }
            }
        }

        if (lockedFileList.isEmpty()) {
            if (stepView != null)
                stepView.progressDone();
            return null;
        }
        if (stepView != null)
            stepView.progressFailed();
        return lockedFileList;
    }

    /**
     * Performs the actual installation by downloading of all files added to
     * the installation engine and then calling the file's
     * {@code install} operation.
     *
     * @param parent a parent for progress dialogs that may be
     *               generated during the
     *               installation.
     *               <p>
     *               This can be {@code null}.
     * @throws IOException if one or more installation steps
     *                     cannot be performed for some reason.
     */
    public void install(Frame parent) throws IOException {
        initWin32Registry();
        getTempDirectory();
        initUninstallLog();
        runCustomActions(true);

        if (checkWriteAccess(parent)) {
            try {
                retrieveFiles();
                installFiles();
            } catch (IOException e) {
                closeUninstallLog();
                throw e;
            }

            // Execute any post-installation operations -- such as
            // verification and repair of Java permissions.
            // Trap any errors to insure that the operations are all
            // performed.
            for (Runnable r : postInstallQueue) {
                try {
                    r.run();
                } catch (Throwable t) {
                    if (Updater.isTrace()) {
                        System.err.println("Error: Failed to execute post-install operation: " + t);
                        t.printStackTrace();
                    }
                }
            }
            postInstallQueue.clear();

            boolean hasLaunchers = generateLaunchers();
            if (hasLaunchers) {
                boolean hasMenuEntries = generateMenuEntries(parent);
                if (isApplication) {
                    if (GeneratorBase.isWindows())
                        writeUninstallExe(currentApplication.getName(), hasMenuEntries);
                    else
                        writeUninstallJar(currentApplication.getName(), hasMenuEntries);
                }
            }

            writeLocationFile();
            runCustomActions(false);
            closeUninstallLog();
            delWin32Registry();
        } else {
            closeUninstallLog();
            throw new IOException("Installation aborted.");
        }
    }

    /**
     * Writes the location file to the file system.
     * <p>
     * If the file already exists, its content will be overwritten.
     */
    private void writeLocationFile() {
        String locFileName;
        if (currentApplication.getLocationFile() != null &&
                !currentApplication.getLocationFile().trim().isEmpty()) {
            locFileName =
                    substituteVariables(currentApplication.getLocationFile());
        } else {
            return;
        }
        try {
            File locFile = new File(locFileName);
            File parentFolder = locFile.getParentFile();
            if (parentFolder != null && !parentFolder.exists())
                parentFolder.mkdir();
            if (!locFile.exists())
                locFile.createNewFile();

            if (!locFile.exists() ||
                    !locFile.canWrite()) {
                return;
            }

            try (PrintWriter pw = new PrintWriter(locFile)) {
                pw.println("APP=" + currentApplication.getName());
                pw.println("VER=" + currentApplication.getVersion());
                pw.println("DIR=" + targetDirectory.getAbsolutePath());
            }
        } catch (IOException e) {
            if (Updater.isTrace()) {
                System.err.println("Error: Failed to write location file (" + locFileName + "): " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the requested word size to use when installing a java VM.
     *
     * @return the requested word size (32 or 64), or zero to use local platform default
     */
    int getRequestedWordSize() {
        return requestedWordSize;
    }

    /**
     * Sets the requested word size to use when installing a java VM.
     *
     * @param requestedWordSize the requested word size (32 or 64), or zero to use the default
     */
    void setRequestedWordSize(int requestedWordSize) {
        this.requestedWordSize = requestedWordSize;
    }

    /**
     * Determines the 64 bitness of the JRE
     *
     * @return true if the installed JRE is 64 bit
     */
    private boolean is64BitJRE() {
        if (Updater.instance.isJavaExecBundled()) {
            if (requestedWordSize == 0) {
                return PlatformUtils.getWordSize(PlatformUtils.getOS()) == 64;
            } else {
                return requestedWordSize == 64;
            }
        } else {
            File jvm = Updater.instance.getJavaExecutable();
            if (jvm != null && jvm.exists()) {
                return Is64BitCheck.is64BitVM(jvm);
            } else {
                return false;
            }
        }
    }


    /**
     * Checks that all files to be installed can be overwritten, letting
     * the user retry while files or executables are locked.
     *
     * @param parent a parent
     * @return {@code true} if all the needed files can be overwritten;
     * {@code false} otherwise.
     */
    public boolean checkWriteAccess(Frame parent) {
        try {
            boolean aborted = false;
            ArrayList lockedFiles = getLockedFileList();
            if (!Updater.instance.isGUIDisabled()) {
                while ((lockedFiles != null) && !aborted) {
                    LockedFileDlg dialog =
                            new LockedFileDlg(parent, lockedFiles);
                    dialog.setVisible(true);
                    aborted = dialog.isAborted();
                    if (!aborted) {
                        lockedFiles = getLockedFileList();
                    }
                }
            }

            return (lockedFiles == null);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Removes obsolete files listed by the application. JAR files with a
     * version limit are only removed when their manifest version is older.
     */
    public void cleanupFiles() {
        CleanupFiles[] files = currentApplication.getCleanupFiles();
        for (CleanupFiles file : files) {
            String f = file.getFile();
            if (f == null) continue;
            File removeFile = null;
            if (f.startsWith("/") && f.length() > 1) f = f.substring(1);
            if (f.startsWith("<")) {
                removeFile = new File(substituteVariables(f));
            } else {
                removeFile = new File(targetDirectory, f);
            }
            if (!f.endsWith("jar") ||
                    (f.endsWith("jar") &&
                            file.getMajorVersion() == 0 &&
                            file.getMinorVersion() == 0 &&
                            file.getBugfixVersion() == 0)) {
                try {
                    removeFile.delete();
                } catch (Exception e) {
                    // ignore
                }
            } else if (f.endsWith("jar")) {
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(removeFile);
                    Manifest manifest = jarFile.getManifest();
                    if (manifest == null) continue;
                    Attributes attributes = manifest.getMainAttributes();
                    if (attributes == null) continue;
                    String versionString = attributes.getValue("MEPluginData-Version");
                    if (versionString == null) {
                        versionString = attributes.getValue("JobStream-Version");
                    }
                    if (versionString == null) {
                        versionString = attributes.getValue("APTLIB-Version");
                    }
                    if (jarFile != null) try {
                        jarFile.close();
                    } catch (IOException ex) {
                    }
                    if (versionString != null) {
                        versionString = versionString.trim();
                        if (isLegacyVersion(versionString,
                                file.getMajorVersion(),
                                file.getMinorVersion(),
                                file.getBugfixVersion())) {
                            removeFile.delete();
                        }
                    } else {
                        removeFile.delete();
                    }
                } catch (IOException ex) {
                } finally {
                    if (jarFile != null) try {
                        jarFile.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Checks to see if the specified product version string is
     * less than the specified major, minor &amp; bugfix/build values.
     *
     * @param version     a version string containing major.minor.bugfix.
     * @param lMajor      legacy major value.
     * @param lMinor      legacy minor value.
     * @param lBugfix     legacy bugfix/build value.
     * @return {@code true} if the specified
     * product version string is
     * less than the specified major, minor &amp; bugfix/build values.
     */
    private static boolean isLegacyVersion(String version,
                                           int lMajor, int lMinor, int lBugfix) {
        Matcher m =
                Pattern.compile(REGEX_SIMPLE_VERSION).matcher(version);
        if (!m.matches()) return false;
        int major = Integer.parseInt(m.group(2));
        int minor = Integer.parseInt(m.group(3));
        int bugfix = Integer.parseInt(m.group(4));
        return major < lMajor ||
                (major == lMajor && minor < lMinor) ||
                (major == lMajor && minor == lMinor && bugfix < lBugfix);
    }

    /**
     * Ends the installer after a required custom action failed: the message goes to a dialog, or
     * to stderr when the GUI is off.
     */
    private void terminateForRequiredAction(String message) {
        if (Updater.instance.isGUIDisabled()) {
            System.err.println(message);
        } else {
            Updater.swingInvokeAndWait(() ->
                    JOptionPane.showMessageDialog(null,
                            message + System.getProperty("line.separator") +
                                    "Installation terminated.",
                            "Installation Error",
                            JOptionPane.ERROR_MESSAGE)
            );
        }
        closeUninstallLog();
        delWin32Registry();
        System.exit(0);
    }

    /**
     * Download, copy to local cache, and execute each installation Custom Action JAR in turn.
     *
     * @param first true if executing RunFirst custom actions, false if the normal ones.
     */
    public void runCustomActions(boolean first) {
        LinkedList actionQueue;
        if (first)
            actionQueue = customActionRunFirstQueue;
        else
            actionQueue = customActionQueue;
        if (actionQueue.isEmpty()) {
            return;
        }

        File jvmHome =
                new File(System.getProperty("java.home"));
        File jvmBin = new File(jvmHome, "bin");
        File javaExec;
        if (PlatformUtils.isWindows())
            javaExec = new File(jvmBin, "javaw.exe");
        else
            javaExec = new File(jvmBin, "java");
        if (TRACE)
            System.err.println("Custom actions will use: " + javaExec);
        if (!javaExec.exists()) {
            if (TRACE)
                System.err.println("Error: There is no JVM available. Custom actions will not be executed.");
            return;
        }
        if (!javaExec.canExecute()) {
            if (TRACE)
                System.err.println("Error: The current user does not have execute permissions for Java. Custom actions will not be executed.");
            return;
        }

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create("Performing Custom Actions");
            Updater.instance.addStepView(stepView, true);
            stepView.progressReady(100);
        }

        for (int i = 0; i < actionQueue.size(); i++) {
            CustomAction current = (CustomAction) actionQueue.get(i);

            File customActionJar = new File(tempDirectory, "apt_inst_ca_" + (i + 1) + ".jar");
            if (TRACE)
                System.err.println("Retrieving custom action '" + current.getName() + "'...");
            try {
                dataSource.retrieveFile(current.getJarFile(), customActionJar, stepView, true);
            } catch (IOException e) {
                customActionJar.delete();
                if (TRACE) {
                    System.err.println("Failed to retrieve custom action '" + current.getName() + "': " + e);
                    e.printStackTrace();
                }
                // If this custom action was required, abort the installation.
                if (current.required) {
                    terminateForRequiredAction("Failed to retrieve " + current.getName() + " from installation source.");
                }
            }

            if (TRACE)
                System.err.println("Launching custom action '" + current.getName() + "'...");
            try {
                List<String> cmd = new ArrayList<String>();
                cmd.add(javaExec.toString());
                cmd.add("-jar");
                cmd.add(customActionJar.toString());
                cmd.add(getTargetDirectory().toString());
                File localSource = getLocalSourceDirectory();
                if (localSource != null)
                    cmd.add(localSource.toString());

                if (TRACE) {
                    System.err.printf("InstallEngine: Custom action command for %s.%n", current.getName());
                    for (String c : cmd)
                        System.err.println("    " + c);
                }

                Process process =
                        Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()])
                        );

                // Copy the action's output while it runs (its errors on a thread of their own), so
                // that it never blocks on a full pipe, then wait for it to finish.
                Thread errors = new Thread(() -> {
                    try {
                        transferTo(System.err,
                                process.getErrorStream());
                    } catch (IOException e) {
                        if (TRACE) e.printStackTrace();
                    }
                });
                errors.start();
                transferTo(System.out,
                        process.getInputStream());
                errors.join();
                process.waitFor();
                if (TRACE)
                    System.err.printf("%s: Custom action %s exited with code %d.%n",
                            "InstallEngine", current.getName(),
                            process.exitValue());
            } catch (IOException | InterruptedException t) {
                if (Updater.TRACE) {
                    System.err.println("Failed to launch custom action '" + current.getName() + "': " + t);
                    t.printStackTrace();
                }
                // If this custom action was required, abort the installation.
                if (current.required) {
                    terminateForRequiredAction("Failed to launch " + current.getName() + ".");
                }
            } finally {
                if (!customActionJar.delete()) {
                    if (Updater.TRACE) System.err.println("Failed to delete custom action JAR '" + customActionJar + "' for action: " + current.getName());
                }
            }
            if (stepView != null) {
                stepView.progressUpdate(100 / actionQueue.size() * (i + 1));
            }
        }
        if (stepView != null) {
            stepView.progressDone();
        }
    }

    /**
     * Transfer the remaining data from an InputStream to an Outputstream.
     *
     * @param out The OutputStream of continuous output data.
     * @param in  The InputStream of data to transfer.
     * @return The total number of bytes transferred.
     * @throws IOException Any error with reading or writing the streams.
     */
    public long transferTo(OutputStream out, InputStream in) throws IOException {
        long transferred = 0;
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer, 0, 8192)) >= 0) {
            out.write(buffer, 0, read);
            transferred += read;
        }

        return transferred;
    }

    /**
     * Download, copy to local cache, and execute the installation action.
     *
     * @param preInstall true if executing pre-install, false if post-install.
     * @return the error level gathered from executing the installation action.
     * @throws IOException if there is a problem getting or running the files.
     */
    public int performInstallAction(boolean preInstall) throws IOException {
        FileDescription installAction = null;
        FileNode fn = null;
        String task = null;
        File configFile = writeInstallActionConfig();
        int returnValue = 0;

        if (preInstall) {
            if (isApplication)
                installAction = currentApplication.getPreInstallClassFile();
            else
                installAction = currentFeatureSet.getPreInstallClassFile();
            task = "Performing Pre-Install Action";
        } else {
            if (isApplication)
                installAction =
                        currentApplication.getPostInstallClassFile();
            else
                installAction = currentFeatureSet.getPostInstallClassFile();
            task = "Performing Post-Install Action";
        }

        if (installAction == null || installAction.getName().equals("New File")) {
            if (configFile != null) configFile.delete();
            return returnValue;
        }

        if (configFile == null)
            throw new IOException("Unable to write the install action configuration file in the user's home folder.");

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create(task);
            Updater.instance.addStepView(stepView, true);
        }
        File installActionFile =
                new File(targetDirectory + File.separator +
                        installAction.getName());

        if (stepView != null) {
            stepView.progressReady();
        }
        fn = new FileNode(installAction);
        if (TRACE) System.err.println("Unpacking install action file " +
                installAction.getName());
        fn.retrieve(tempDirectory, dataSource, stepView);
        fn.install(targetDirectory, stepView);
        Executor exec = new Executor();
        returnValue = exec.execute(targetDirectory.getAbsolutePath(),
                installAction.getName());
        if (!installActionFile.delete())
            installActionFile.deleteOnExit();
        if (!configFile.delete())
            configFile.deleteOnExit();
        if (stepView != null)
            stepView.progressDone();

        return returnValue;
    }

    /**
     * Write the target installation location into a hidden file that can be
     * read by an install action program. It will place the file into the
     * user's home location. Each value in the file will be specified as a
     * property name and value pair.
     *
     * @return the <code>File</code> object that was written, or {@code null} if it could not be written.
     */
    private File writeInstallActionConfig() {
        // Determine directory where the installer program is located.
        URL url = getClass().
                getProtectionDomain().
                getCodeSource().
                getLocation();
        File location = new File(url.getPath());
        String installerDir;
        try {
            installerDir = URLDecoder.decode(location.getParentFile().
                    getAbsolutePath(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // Should not happen.
            installerDir = "ERROR";
        }

        String configFileName = ".iac";
        String userHome = System.getProperty("user.home");
        File configFile = new File(userHome + File.separator + configFileName);
        TargetDirectory[] targs;
        if (isApplication)
            targs = currentApplication.getTargetDirectories();
        else
            targs = currentFeatureSet.getTargetDirectories();

        Properties p = new Properties();
        p.setProperty("APP_NAME", currentApplication.getName());
        if (!isApplication)
            p.setProperty("FEATURE_SET_NAME", currentFeatureSet.getName());
        p.setProperty("INSTALL_DIR", targetDirectory.getAbsolutePath());
        p.setProperty("INSTALLER_DIR", installerDir);
        if (targs != null && targs.length > 0) {
            for (TargetDirectory targ : targs) {
                p.setProperty(targ.getName(), getVariable(targ.getName()));
            }
        }

        String header;
        if (isApplication)
            header = "Application " + currentApplication.getName() + " Install Action Configuration";
        else
            header = "FeatureSet " + currentFeatureSet.getName() + " Install Action Configuration";
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            p.store(fos, header);
        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (IOException ioe) {
            return null;
        }

        return configFile;
    }

    /**
     * Get the local directory from where the installer was executed.
     *
     * @return the <code>File</code> object for the local source install directory.
     */
    public static File getLocalSourceDirectory() {
        URL url = InstallEngine.class.
                getResource("InstallEngine.class");
        if (url == null) {
            if (TRACE) System.err.println("Error: Failed to locate install engine class files.");
            return null;
        }
        String urlString = url.toString();
        if (!urlString.matches("jar:file:.*!.*[.]class")) {
            if (TRACE) System.err.println("Error: Install engine class files are corrupt.");
            return null;
        }
        String prefix =
                urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!'));
        File installerJar =
                new File(URI.create(prefix));
        if (!installerJar.exists()) {
            if (TRACE) System.err.println("Error: The installer JAR does not exist.");
            return null;
        }
        try {
            installerJar = installerJar.getCanonicalFile();
        } catch (IOException ioe) {
            // keep the non-canonical file
        }
        if (TRACE)
            System.err.println("Note: The installer JAR is located in: " + installerJar.getParentFile());
        return installerJar.getParentFile();
    }

    /**
     * Create new temp directory.
     *
     * @return the temporary directory.
     * @throws IOException if one could not be created.
     */
    private File createTempDirectory() throws IOException {
        // Create temporary directory.
        try {
            File d = File.createTempFile("apt", "jar");
            d.delete();
            d.mkdir();
            d.deleteOnExit();
            return d;
        } catch (IOException ioe) {
            throw new IOException("Unable to create temporary directory.");
        }
    }

    /**
     * Write uninstall executable to hard drive.
     */
    private boolean writeUninstallExe(String appName, boolean hasMenuEntries) {
        // first write uninstall executable to hard drive
        File executable =
                new File(targetDirectory, "Uninstall_" + appName + ".exe");

        URL url = InstallEngine.class.
                getResource("/com/lanlaza/install/client/APTUninstall.exe");

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(executable);
        } catch (IOException ioe) {
            if (TRACE) {
                System.err.println("Failed to create uninstallation executable: " + executable);
                ioe.printStackTrace();
            }
            return false;
        }
        try {
            copyStream(url.openStream(), fos);
        } catch (IOException ioe) {
            if (TRACE) {
                System.err.println("Failed to extract uninstallation executable: " + executable);
                ioe.printStackTrace();
            }
            return false;
        }
        // Write menu entry to start menu.
        if (hasMenuEntries) {
            MenuEntryGenerator generator = new MenuEntryGenerator(this);
            try {
                generator.buildStartMenuEntry(
                        "Uninstall " + appName,
                        executable,
                        executable,
                        programGroup);
            } catch (IOException ioe) {
                if (TRACE) {
                    System.err.println("Failed to create uninstallation start menu entry: " +
                            programGroup + "\\Uninstall " + appName);
                    ioe.printStackTrace();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Write uninstall JAR to the hard drive.
     */
    private boolean writeUninstallJar(String appName, boolean hasMenuEntries) {
        try {
            // first write uninstall jar to hard drive
            String filename = "Uninstall_" + appName + ".jar";
            File jarFile = new File(targetDirectory, filename);
            if (jarFile.exists()) {
                jarFile.delete();
            }

            // generate menu entry
            if (hasMenuEntries) {
                generateUninstallMenuEntry(appName);
            }

            File tempDir = createTempDirectory();

            File man =
                    JarUtil.createManifestFile(tempDir, "1.0", "UnInstaller",
                            "1.3.1_01 (Sun Microsystems Inc.)", -1);
            List<File> files = new ArrayList<File>();
            List<String> entry = new ArrayList<String>();
            files.add(new File(tempDir, "UnInstaller.class"));
            entry.add("UnInstaller.class");
            FileOutputStream fos =
                    new FileOutputStream(files.get(files.size() - 1));
            URL url = InstallEngine.class.
                    getResource("/" + entry.get(entry.size() - 1));
            copyStream(url.openStream(), fos);

            File win32Dir =
                    new File(tempDir.getAbsolutePath() +
                            File.separator + "com" +
                            File.separator + "apt" +
                            File.separator + "win32");
            win32Dir.mkdirs();
            files.add(new File(win32Dir, "StartMenu.class"));
            entry.add("com/lanlaza/win32/StartMenu.class");
            fos = new FileOutputStream(files.get(files.size() - 1));
            url = InstallEngine.class.
                    getResource("/" + entry.get(entry.size() - 1));
            copyStream(url.openStream(), fos);
            files.add(new File(win32Dir, "WindowsRegistry.class"));
            entry.add("com/lanlaza/win32/WindowsRegistry.class");
            fos = new FileOutputStream(files.get(files.size() - 1));
            url = InstallEngine.class.
                    getResource("/" + entry.get(entry.size() - 1));
            copyStream(url.openStream(), fos);
            files.add(new File(win32Dir, "WindowsException.class"));
            entry.add("com/lanlaza/win32/WindowsException.class");
            fos = new FileOutputStream(files.get(files.size() - 1));
            url = InstallEngine.class.
                    getResource("/" + entry.get(entry.size() - 1));
            copyStream(url.openStream(), fos);
            files.add(new File(win32Dir, "RegistryException.class"));
            entry.add("com/lanlaza/win32/RegistryException.class");
            fos = new FileOutputStream(files.get(files.size() - 1));
            url = InstallEngine.class.
                    getResource("/" + entry.get(entry.size() - 1));
            copyStream(url.openStream(), fos);

            files.add(new File(tempDir, "UnInstaller.dat"));
            entry.add("UnInstaller.dat");

            try (PrintWriter pw =
                         new PrintWriter(new FileWriter(files.get(files.size() - 1)))) {
                pw.println("APP: " + appName);
            }

            if (TRACE) System.err.println("Temporary files for Uninstaller JAR written.");

            JarUtil.createJar(jarFile,
                    files.toArray(new File[files.size()]),
                    entry.toArray(new String[entry.size()]),
                    man
            );

            for (int i = 0; i < files.size(); i++) {
                files.get(i).delete();
            }

            if (!man.delete()) {
                if (TRACE)
                    System.err.println("Error: Failed to delete Uninstaller manifest file: " + man);
            }
            try {
                File aptDir = win32Dir.getParentFile();
                File comDir = aptDir.getParentFile();

                win32Dir.delete();
                aptDir.delete();
                comDir.delete();
                tempDir.delete();
            } catch (Exception ex) {
                // ignore
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Interact with the end-user to determine if the features, and
     * thus the file's that makes up the features, should be used.
     *
     * @param parent    a parent for a UI interaction.
     * @param preInstall true if processing pre-installation notifications, false for post-install.
     * @return true if all notifications are accepted, false otherwise.
     * @throws IOException if a file cannot be retrieved.
     */
    public boolean processNotifications(Frame parent, boolean preInstall)
            throws IOException {
        ArrayList<UserLicense> processableNotes = new ArrayList<UserLicense>();

        // Obtain the full list of licenses that must be presented
        // to the user.
        FeatureDefinition[] features;
        if (isApplication)
            features = currentApplication.getFeatures();
        else
            features = currentFeatureSet.getFeatures();

        for (FeatureDefinition feature : features) {
            if (feature.getSelected()) {
                Notification[] notes = feature.getNotifications();
                for (Notification note : notes) {
                    if (note.getPreInstall() == preInstall) {
                        processableNotes.add(new UserLicense(note, dataSource));
                    }
                }
            }
        }

        return processNotifications(parent, processableNotes);
    }

    /**
     * Interact with the end-user to determine if an application should continue with installation.
     *
     * @param note The Notification to process.
     * @return {@code true} if the notification was accepted, and
     * {@code false} otherwise.
     */
    private boolean processNotification(Notification note) throws IOException {
        JFrame parent = Updater.instance.getInstallFrame();
        ArrayList<UserLicense> list = new ArrayList<UserLicense>();
        list.add(new UserLicense(note, dataSource));
        return processNotifications(parent, list);
    }

    /**
     * Interact with the end-user to determine if the features, and
     * thus the file's that makes up the features, should be used.
     *
     * @param parent   a parent for a UI interaction.
     * @param notes    an array of license information.
     * @return {@code true} if the notifications were accepted, and
     * {@code false} otherwise.
     */
    private boolean processNotifications(Frame parent, final List<UserLicense> notes)
            throws IOException {
        if (notes.isEmpty())
            return true;

        final boolean agreed[] = {true}; // Default to true for unattended installations.
        if (parent != null) {
            Updater.swingInvokeAndWait(() -> {
                NotificationDialog dialog =
                        new NotificationDialog(parent, notes);
                dialog.setTitle("End User License Agreement");
                dialog.setVisible(true);

                agreed[0] = dialog.isAgreed();
                dialog.dispose();
            });
        } else if (Updater.instance.isDisablePrompts()) {
            agreed[0] = true;
        } else {
            for (UserLicense note : notes) {
                System.out.println();
                System.err.println(note.getText());
                Scanner scanner = new Scanner(System.in);
                System.out.println();
                System.out.print("By entering yes (or y) you agree to the displayed license: ");
                String input = scanner.next();
                // Any answer other than 'yes' or 'y' ends the process.
                if (!input.equalsIgnoreCase("yes") && !input.equalsIgnoreCase("y")) {
                    System.exit(0);
                }
                System.out.println();
            }
            agreed[0] = true;
        }

        return agreed[0];
    }

    /**
     * Cleans up the files of the install queue.
     */
    public void cleanup() {
        Iterator it = installQueue.iterator();
        while (it.hasNext()) {
            FileNode f = (FileNode) it.next();
            f.cleanup();
        }
    }

    /**
     * Retrieve the files referenced by this installation using the source.
     *
     * @throws ConnectException if a data source could not be contacted.
     * @throws IOException      if a file cannot be retrieved.
     * @see InstallConnection
     */
    private void retrieveFiles()
            throws ConnectException, IOException {
        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView =
                    InstallStepView.create("Unpacking Files");
            Updater.instance.addStepView(stepView, true);
            stepView.progressReady();
        }

        if (TRACE)
            System.err.println("Unpacking " + installQueue.size() + " files");

        // If using a remote ServletConnection then do a batch download of
        // the queued files.
        if (dataSource instanceof ServletConnection) {
            retrieveFilesBatch(stepView);
        } else {
            Iterator it = installQueue.iterator();
            while (it.hasNext()) {
                FileNode f = (FileNode) it.next();
                if (stepView != null) {
                    stepView.progressReady(f.getCompressedSize());
                    stepView.progressUpdate(0);
                }

                // skip files without a file ID
                if (f.getFileID() == 0) {
                    continue;
                }

                if (TRACE) System.err.println("Unpacking file " +
                        f.getName());
                f.retrieve(tempDirectory, dataSource, stepView);
                if (TRACE) System.err.println("  ... Unpacked");
            }
        }
        System.gc();

        if (!Updater.instance.isGUIDisabled()) {
            if (stepView != null) {
                stepView.progressDone();
            }
        }
    }

    /**
     * Retrieve, into the temp directory, the files referenced
     * by this installation using the source.
     *
     * @param stepView the view to notify of status changes
     * @throws IOException      if a file cannot be retrieved.
     * @see InstallConnection
     */
    private void retrieveFilesBatch(InstallStepView stepView)
            throws IOException {
        // build list of files to be retrieved and unpacked
        List<FileDescription> descriptions = new ArrayList<>();
        List<File> destinations = new ArrayList<>();
        int totalCompressedSize = 0;

        for (FileNode f : installQueue) {
            // skip files without a file ID
            if (f.getFileID() == 0) {
                continue;
            }

            if (TRACE) System.err.println("Queueing file for batch unpack " +
                    f.getName());
            descriptions.add(f.getFileDescription());
            destinations.add(f.prepareTempFile(tempDirectory));
            totalCompressedSize += Math.max(f.getCompressedSize(), 0);
        }

        // retrieve and unpack the files to the temp directory
        if (stepView != null) {
            stepView.progressReady(totalCompressedSize);
            stepView.progressUpdate(0);
        }
        dataSource.retrieveFilesBatch(descriptions, destinations, stepView);
    }

    /**
     * Copy the files from the source into the destination.
     *
     * @throws IOException if a file cannot be retrieved.
     */
    private void installFiles()
            throws IOException {
        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create("Installing Files");
            Updater.instance.addStepView(stepView, true);
        }

        for (int i = 0; i < installQueue.size(); i++) {
            FileNode f = installQueue.get(i);

            // skip files without a file ID
            if (f.getFileID() == 0) {
                continue;
            }

            if (TRACE) System.err.println("Installing file " + f.getName());
            f.install(targetDirectory, stepView);
            if (TRACE) System.err.println("  ... Installed");
        }

        if (!Updater.instance.isGUIDisabled()) {
            if (stepView != null)
                stepView.progressDone();
        }
    }

    /**
     * Create launchers for the files described in the install queue if
     * launchers are requested as part of the features.
     *
     * @throws IOException if the launcher cannot be created.
     */
    private boolean generateLaunchers()
            throws IOException {
        boolean is64Bit = false;
        if (GeneratorBase.isWindows()) {
            is64Bit = is64BitJRE();
        }

        LauncherGenerator generator =
                new LauncherGenerator(this, is64Bit);
        FeatureDefinition[] features;
        if (isApplication)
            features = currentApplication.getFeatures();
        else
            features = currentFeatureSet.getFeatures();
        if (features == null) return false;

        int numLaunch = 0;
        for (FeatureDefinition feature : features) {
            if (feature != null && feature.getSelected()) {
                Launcher[] launchers = feature.getLaunchers();
                if (launchers != null) {
                    numLaunch += launchers.length;
                }
            }
        }

        // On Windows, copy the VM's runtime DLLs into the
        // installation's bin directory.
        if (GeneratorBase.isWindows()) {
            File vmExec = Updater.instance.getJavaExecutable();
            String appInstallDir = (String) symbolTable.get("InstallDirectory");
            if (vmExec != null && appInstallDir != null) {
                try {
                    File installDir = new File(appInstallDir);

                    installWindowsDlls(vmExec.getParentFile(), new File(installDir, "bin"));
                } catch (IOException e) {
                    String errorMsg = "Failed when attempting to add windows runtime files to the installation bin directory from the JVM directory.";
                    if (TRACE || Updater.instance.isGUIDisabled()) {
                        System.out.println(errorMsg);
                        e.printStackTrace();
                    } else {
                        if (!Updater.instance.isGUIDisabled()) {
                            JOptionPane.showMessageDialog(Updater.instance.getInstallFrame(), errorMsg,
                                    "Runtime Setup Failure",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            } else {
                if (vmExec == null && TRACE) {
                    System.out.println("Failed to locate the installed <virtual machine>/bin java executable in the installation directory.");
                }

                if (appInstallDir == null && TRACE) {
                    System.out.println("Failed to resolve the installation directory.");
                }
            }
        }

        generator.replaceGlobalConfigEntry();
        if (numLaunch == 0) return false;

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView =
                    InstallStepView.create("Generating Launchers.");
            Updater.instance.addStepView(stepView, true);
            stepView.progressReady(numLaunch);
        }
        numLaunch = 0;

        for (FeatureDefinition feature : features) {
            if (feature != null && feature.getSelected()) {
                Launcher[] launchers = feature.getLaunchers();
                if (launchers != null) {
                    for (Launcher launcher : launchers) {
                        generator.generate(launcher);
                        if (stepView != null) {
                            numLaunch++;
                            stepView.progressUpdate(numLaunch,
                                    200);
                        }
                    }
                }
            }
        }

        for (FeatureDefinition feature : features) {
            if (feature != null && feature.getSelected()) {
                Launcher[] launchers = feature.getLaunchers();
                for (int j = 0; j < launchers.length; j++) {
                    generator.writeconfig(launchers[j]);
                    if (stepView != null) {
                        numLaunch++;
                        stepView.progressUpdate(numLaunch, 200);
                    }
                    if (j == 0) {
                        generator.copyLauncherSettingsJar(launchers[j]);
                    }
                }
            }
        }

        if (stepView != null) {
            stepView.progressDone();
        }

        return true;
    }

    /**
     * Copies the windows runtime files (msvc*.dll) of the VM into the
     * installation's bin folder when they are missing or differ.
     *
     * @param vmDir     The current directory of java executable.
     * @param targetBin The "bin" folder of the installation directory.
     * @throws IOException Any type of IO exception when copying files.
     */
    private void installWindowsDlls(File vmDir, File targetBin)
            throws IOException {
        if (Updater.isTrace())
            System.err.println(
                    "installWindowsDlls, Using JVM: " +
                            vmDir.toString());

        // Collect the msvc*.dll files of the VM directory.
        File[] vmDlls = vmDir.listFiles(p -> {
            if (p.isDirectory()) {
                return false;
            } else {
                String pathName = p.getName();
                return pathName.startsWith("msvc") && pathName.endsWith(".dll");
            }
        });

        if (vmDlls == null) {
            System.err.println(
                    "installWindowsDlls Invalid, jvm =" + vmDir.toString() +
                            "  Exists()=" + vmDir.exists());
            return;
        } else {
            for (File sourceDll : vmDlls) {
                String vmDllName = sourceDll.getName();
                File targetDll = new File(targetBin, vmDllName);
                if (!targetBin.exists()) {
                    targetBin.mkdirs();
                }
                if (!targetDll.exists() ||
                        getCRC(targetDll) != getCRC(sourceDll)) {
                    if (targetDll.exists() || targetDll.createNewFile()) { //replace the file, or create it
                        copyFile(sourceDll, targetDll);
                    }
                }
            }
        }
    }

    /**
     * Computes the CRC32 of a file.
     *
     * @param file The <code>File</code> that is used to calculate the CRC.
     * @return The CRC value of the file, returns <code>java.lang.Long.MAX_VALUE</code> if any IOException occurs.
     */
    private static long getCRC(File file) {
        CRC32 crc = new CRC32();
        byte[] fileBuffer = new byte[32768];

        try {
            try (InputStream is = new java.io.FileInputStream(file)) {
                crc.reset();
                int n;
                while ((n = is.read(fileBuffer, 0, fileBuffer.length - 1)) > 0) {
                    crc.update(fileBuffer, 0, n);
                }

                return crc.getValue();
            }
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Create menu entries for the files described in the install queue if
     * entries are requested as part of the features.
     *
     * @param parent a parent for UI interactions.
     * @throws IOException if a menu entry cannot be created.
     */
    private boolean generateMenuEntries(Frame parent)
            throws IOException {
        if (TRACE) System.err.println("Generating menu entries...");

        MenuEntryGenerator generator = null;
        try {
            generator = new MenuEntryGenerator(this);
        } catch (SecurityException ex) {
            if (TRACE) ex.printStackTrace();
            throw new IOException("There has been an security violation while trying to open JNIWindowsFunctions.dll.");
        } catch (UnsatisfiedLinkError ex) {
            if (TRACE) ex.printStackTrace();
            throw new IOException("The application has been unable to find JNIWindowsFunctions.dll.");
        }

        FeatureDefinition[] features;
        if (isApplication)
            features = currentApplication.getFeatures();
        else
            features = currentFeatureSet.getFeatures();

        if (features == null) return false;

        int numME = 0;
        for (FeatureDefinition feature : features) {
            if (feature.getSelected()) {
                Launcher[] launchers = feature.getLaunchers();
                for (Launcher launcher : launchers) {
                    if (launcher.getGenerateMenuEntry()) {
                        if (programGroup == null)
                            programGroup = launcher.getApplicationMenu();

                        numME++;
                    }
                }
            }
        }

        if (numME == 0) {
            return false;
        }
        if (TRACE) System.err.println("Generating " + numME + " menu entries.");

        if (programGroup.contains("\\"))
            programGroup =
                    programGroup.substring(programGroup.lastIndexOf("\\") + 1);
        if (programGroup.contains("/"))
            programGroup =
                    programGroup.substring(programGroup.lastIndexOf("/") + 1);

        if (!isApplication) {
            appProgramGroup = getAppProgramGroup();
            if (appProgramGroup != null)
                programGroup = appProgramGroup + File.separatorChar + programGroup;
        }

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create("Generating Menu Entries.");
            Updater.instance.addStepView(stepView, true);
            stepView.progressReady(numME);
        }
        numME = 0;

        for (FeatureDefinition feature : features) {
            if (feature.getSelected()) {
                Launcher[] launchers = feature.getLaunchers();
                for (Launcher launcher : launchers) {
                    if (launcher.getGenerateMenuEntry()) {
                        if (TRACE) System.err.println("Generating menu entry for:" +
                                launcher.getName());
                        generator.generate(launcher, programGroup);
                        numME++;
                        if (stepView != null)
                            stepView.progressUpdate(numME, 200);
                    }
                }
            }
        }
        if (stepView != null) stepView.progressDone();

        return true;
    }

    /**
     * Gets the reference to the temporary directory that is being created
     * (or is already created) and used to hold downloaded files.
     *
     * @return a {@code File} for the created (or already existing) working
     * (temporary) directory.
     */
    public File getTempDirectory()
            throws IOException {
        try {
            if (tempDirectory == null) {
                tempDirectory = File.createTempFile("apt", "inst");
                tempDirectory.delete();
                tempDirectory.mkdir();
                tempDirectory.deleteOnExit();
            }
        } catch (IOException ioe) {
            throw new IOException("Unable to create temporary directory.");
        }
        return tempDirectory;
    }

    /**
     * Sets the temp directory.
     *
     * @param temp the temp directory for files to be located.
     */
    public void setTempDirectory(File temp) {
        tempDirectory = temp;
        symbolTable.put("TempDirectory", temp.getPath());
    }

    /**
     * Gets the reference to the directory where the application is actually
     * installed.
     *
     * @return {@code  File} that describes the installation location.
     */
    public File getTargetDirectory() {
        return targetDirectory;
    }

    /**
     * Sets the directory where all the files are to be
     * installed relative to, and the {@code InstallDirectory} variable.
     *
     * @param target the target (install) directory.
     */
    public void setTargetDirectory(File target) {
        targetDirectory = target;
        symbolTable.put("InstallDirectory", target.getPath());
    }

    /**
     * Creates a temporary target file.
     *
     * @return a file in the current temporary directory.
     * @throws IOException if an error occurs locating the temporary directory.
     */
    private File createTemp()
            throws IOException {
        File f = File.createTempFile("apt", "", tempDirectory);
        f.deleteOnExit();
        return f;
    }

    /**
     * Specifies the InstallConnection from where the data to be
     * installed can be obtained.
     * <p>
     * If the result of the call to {@code InstallConnection.isLoggedOn()}
     * on the {@code connection}
     * parameter is {@code false} then an {@code IOException} will be
     * thrown.
     *
     * @param connection the data source to download the update from.
     * @see #prepareInstallation()
     */
    public void setDataSource(InstallConnection connection)
            throws FileNotFoundException, IOException {
        dataSource = connection;
        if (!dataSource.isLoggedOn()) {
            throw new IOException("Unable to connect to update server. Aborting." +
                    connection);
        }

        currentApplication = dataSource.getApplication();
        symbolTable.put("CurrentApplication",
                currentApplication.getName());

        if (dataSource.getSupportURL() != null) {
            symbolTable.put("DataSource",
                    dataSource.getSupportURL().toString());
        }
    }

    /**
     * Similar to setDataSource but instead uses feature sets instead of a an application
     *
     * @param connection the data source to download the update from.
     * @see #setDataSource(InstallConnection)
     */
    public void setFeatSetDataSource(InstallConnection connection)
            throws FileNotFoundException, IOException {
        dataSource = connection;
        if (!dataSource.isLoggedOn()) {
            throw new IOException("Unable to connect to update server. Aborting." +
                    connection);
        }

        currentFeatureSet = dataSource.getFeatureSet();
        if (currentFeatureSet != null) {
            symbolTable.put("CurrentFeatureSet",
                    currentFeatureSet.getName());

            if (dataSource.getSupportURL() != null) {
                symbolTable.put("DataSource",
                        dataSource.getSupportURL().toString());
            }
        }
    }

    public void setApplication(Application application) {
        currentApplication = application;
    }

    public void setFeatureSet(FeatureSet featureSet) {
        currentFeatureSet = featureSet;
    }

    /**
     * Specifies whether an application or feature set is being installed.
     *
     * @param isApp true if an application is being installed, otherwise false
     */
    public void setIsApplication(boolean isApp) {
        isApplication = isApp;
    }

    /*
     * Returns the current application
     */
    Application getApplication() {
        return currentApplication;
    }

    /*
     * Returns the current feature set
     */
    FeatureSet getFeatureSet() {
        return currentFeatureSet;
    }

    /**
     * Gets the list of features that will be processed.
     * <p>
     * Collectively, the file's provided by this list of features defines
     * what will be obtained from the specified {@code InstallConnection}
     * when the {@code install()} method is executed to <i>install</i>
     * the application.
     *
     * @return the features that will be retrieved during an install.
     */
    public FeatureDefinition[] getFeatureList() {
        return featureQueue.toArray(new FeatureDefinition[featureQueue.size()]);
    }

    /**
     * Sets the list of features that will be processed.
     * <p>
     * Only features already queued that are also in {@code features}
     * are kept.
     *
     * @param features the features that will be retrieved during an install.
     */
    public void setFeatureList(FeatureDefinition[] features) {
        featureQueue.retainAll(Arrays.asList(features));
    }

    /**
     * Gets the value of the variable with the specified name.
     *
     * @param name the name of the value to find in the installEngine's
     *             internal variable symbol table.
     * @return the value of the variable or an empty string if the variable
     * is not found.
     * @see #setVariable(String, String)
     */
    public String getVariable(String name) {
        Object o = symbolTable.get(name);
        if (TRACE) System.err.println("getVariable:" + name + "=" + o);
        if (o == null) {
            o = symbolTable.get("-" + name);
            if (o == null) {
                o = loadTargetDirectory(name);
            }
        }
        if (o == null) {
            return "";
        }
        if (o.toString() == null) {
            return "";
        }
        return o.toString();
    }

    /**
     * Asks the user for the application's custom target directory with the given name, and
     * validates the selected directory.
     *
     * @param name name of the target directory.
     * @return the selected directory, {@code "<name>"} if the dialog was cancelled,
     * or {@code null} if no such target directory is defined
     */
    private String loadTargetDirectory(String name) {
        TargetDirectory[] targs = currentApplication.getTargetDirectories();
        if (targs != null) {
            for (TargetDirectory targ : targs) {
                if (name.equals(targ.getName())) {
                    JFrame parent = Updater.instance.getInstallFrame();
                    boolean done = false;
                    while (!done) {
                        boolean cancelled[] = new boolean[1];
                        File targetFile[] = new File[1];
                        Updater.swingInvokeAndWait(() -> {
                            InstallDirDlg dialog =
                                    new InstallDirDlg(parent, true,
                                            getApplication().getName(),
                                            Updater.getDefaultInstallationDirectory(getApplication().getName()));
                            dialog.setTextLabel(targ.getMessageText());
                            dialog.setVisible(true);

                            cancelled[0] = dialog.isCancelled();
                            targetFile[0] = dialog.getInstallDir();

                            dialog.dispose();
                        });

                        if (cancelled[0]) {
                            return "<" + name + ">";
                        }

                        if (TRACE) System.err.println("loadTargetDirectory selection:" +
                                targetFile[0]);

                        if (targetFile[0] == null) {
                            // unlikely
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else if (targ.getExists() &&
                                !targetFile[0].exists()) {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\n" + targetFile[0].getAbsolutePath() +
                                            " does not exist.",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else if (targ.getWriteAccess() &&
                                !targetFile[0].canWrite()) {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nNo write permissions for " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else if (targ.getReadAccess() &&
                                !targetFile[0].canRead()) {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nNo read permissions for " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else if (!checkDirectory(targetFile[0], targ)) {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nInstallation not found in " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            setVariable(name, targetFile[0].getAbsolutePath());
                            if (TRACE) System.err.println("setVariable " + name + ":" +
                                    targetFile[0].getAbsolutePath());
                            logAction("TARGETDIR:" + name + ":" +
                                    targetFile[0].getAbsolutePath());
                            return targetFile[0].getAbsolutePath();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Allows the end-user to choose each of the target directories of the
     * application or feature set, and stores each selection as a variable
     * named after the target directory.
     *
     * @return {@code false} if the user cancelled a dialog, or, with the GUI disabled, a
     * default path failed its checks; {@code true} otherwise.
     */
    public boolean loadAllTargetDirectories() {
        TargetDirectory[] targs;
        if (isApplication)
            targs = currentApplication.getTargetDirectories();
        else
            targs = currentFeatureSet.getTargetDirectories();

        if (targs != null) {
            for (TargetDirectory targ : targs) {
                JFrame parent = Updater.instance.getInstallFrame();
                File defaultPath = new File(targ.getDefaultPath());
                boolean done = false;
                while (!done) {
                    final boolean cancelled[] = new boolean[1];
                    final File targetFile[] = new File[1];
                    if (Updater.instance.isGUIDisabled()) {
                        cancelled[0] = false;
                        targetFile[0] = defaultPath;
                    } else {
                        Updater.swingInvokeAndWait(() -> {
                            InstallDirDlg dialog =
                                    new InstallDirDlg(parent, true,
                                            getApplication().getName(),
                                            defaultPath);
                            dialog.setTextLabel(targ.getMessageText());
                            String title = targ.getTitleText();
                            if (title != null && title.length() > 0)
                                dialog.setTitle(title);
                            dialog.setVisible(true);

                            cancelled[0] = dialog.isCancelled();
                            targetFile[0] = dialog.getInstallDir();

                            dialog.dispose();
                        });
                    }

                    if (cancelled[0]) {
                        return false;
                    }

                    if (TRACE) System.err.println("loadTargetDirectory selection:" +
                            targetFile[0]);

                    if (targetFile[0] == null) {
                        // unlikely
                        if (Updater.instance.isGUIDisabled()) {
                            System.err.println("Error selecting " +
                                    targ.getTitleText());
                        } else {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } else if (targ.getExists() &&
                            !targetFile[0].exists()) {
                        if (Updater.instance.isGUIDisabled()) {
                            System.err.println("Error selecting " +
                                    targ.getTitleText() +
                                    "\n" + targetFile[0].getAbsolutePath() +
                                    " does not exist.");
                        } else {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\n" + targetFile[0].getAbsolutePath() +
                                            " does not exist.",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } else if (targ.getWriteAccess() &&
                            !targetFile[0].canWrite()) {
                        if (Updater.instance.isGUIDisabled()) {
                            System.err.println("Error selecting " +
                                    targ.getTitleText() +
                                    "\nNo write permissions for " +
                                    targetFile[0].getAbsolutePath());
                        } else {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nNo write permissions for " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } else if (targ.getReadAccess() &&
                            !targetFile[0].canRead()) {
                        if (Updater.instance.isGUIDisabled()) {
                            System.err.println("Error selecting " +
                                    targ.getTitleText() +
                                    "\nNo read permissions for " +
                                    targetFile[0].getAbsolutePath());
                        } else {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nNo read permissions for " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } else if (!checkDirectory(targetFile[0], targ)) {
                        if (Updater.instance.isGUIDisabled()) {
                            System.err.println("Error selecting " +
                                    targ.getTitleText() +
                                    "\nInstallation not found in " +
                                    targetFile[0].getAbsolutePath());
                        } else {
                            JOptionPane.showMessageDialog(parent,
                                    "Error selecting " + targ.getTitleText() +
                                            "\nInstallation not found in " +
                                            targetFile[0].getAbsolutePath(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        setVariable(targ.getName(), targetFile[0].getAbsolutePath());
                        if (TRACE) {
                            System.err.println("setVariable " + targ.getName() + ":" +
                                    targetFile[0].getAbsolutePath());
                        }
                        logAction("TARGETDIR:" + targ.getName() + ":" +
                                targetFile[0].getAbsolutePath());
                        done = true;
                    }
                    // Without the GUI the default path is all there is: a failed check ends the choice.
                    if (!done && Updater.instance.isGUIDisabled()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the colon-separated verify files of the target directory;
     * a leading dash requires the file to be absent.
     *
     * @param targetFile filename target file
     * @param targ       is TargetDirectory
     * @return the target files are available in the current directory
     */
    public boolean checkDirectory(File targetFile, TargetDirectory targ) {
        String verifyFiles = targ.getVerifyFiles();
        if (verifyFiles == null || verifyFiles.trim().length() <= 0) {
            return true;
        }

        String nextToken = "";
        boolean done = false;
        while (!done) {
            int nPos = verifyFiles.indexOf(":");
            if (nPos > 0) {
                nextToken = verifyFiles.substring(0, nPos);
                verifyFiles = verifyFiles.substring(nPos + 1);
            } else {
                nextToken = verifyFiles.substring(0);
                done = true;
            }

            // Check non-existence with leading dash
            boolean shouldExist = true;
            char firstChar[] = nextToken.toCharArray();
            if (firstChar[0] == '-') {
                nextToken = nextToken.substring(1, nextToken.length());
                shouldExist = false;
            }

            File checkFile = new File(targetFile, nextToken);
            if (TRACE && shouldExist) System.err.println("Checking for existence of:" + checkFile);
            if (TRACE && !shouldExist) System.err.println("Checking for non-existence of:" + checkFile);

            if ((shouldExist && !checkFile.exists()) ||
                    (!shouldExist && checkFile.exists())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Sets the value of the variable with the specified name.
     *
     * @param name  the name of the variable whose value is to be set.
     * @param value the value of the variable.
     * @see #getVariable(String)
     */
    public void setVariable(String name, String value) {
        symbolTable.put(name, value);
    }

    /**
     * Substitutes variables in the text.
     * str = "This is &lt;test&gt;" and "test=A test", will result in
     * "This is A test".  Undefined variables will result in
     * "" being used.
     * Variables within variables are resolved as well.
     *
     * @param text the text containing the variable placeholders.
     * @return the result.
     */
    public String substituteVariables(String text) {
        int beginIndex = text.indexOf("<");
        int endIndex = text.indexOf(">");

        if (beginIndex >= 0 && endIndex >= 0 && endIndex > beginIndex) {
            String prefix = text.substring(0, beginIndex);
            String suffix = text.substring(endIndex + 1);
            String varName = text.substring(beginIndex + 1, endIndex);
            String varValue = getVariable(varName);
            if (varValue.equals("<" + varName + ">")) // a cancelled choice keeps its placeholder
                return prefix + varValue + substituteVariables(suffix);
            return substituteVariables(prefix + varValue + suffix);
        }

        return text;
    }

    /**
     * @param input  the InputStream to copy
     * @param output the OutputStream to copy to
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] resultbuffer = new byte[BUFFER_SIZE + 1];
        int len = 0;
        while ((len = input.read(resultbuffer, 0, BUFFER_SIZE)) >= 0) {
            output.write(resultbuffer, 0, len);
        }

        // close streams
        output.close();
        input.close();
    }

    /**
     * quick 'n dirty file copy routine.
     *
     * @param toFile   The File that was copied to.
     * @param fromFile The File that was copied from.
     * @return {@code true} if the file was copied
     * successfully;
     * {@code false} otherwise.
     */
    private static boolean copyFile(File fromFile, File toFile) {
        FileOutputStream fout = null;
        FileInputStream fin = null;
        try {
            if (!toFile.exists())
                toFile.createNewFile();

            fout = new java.io.FileOutputStream(toFile);
            fin = new java.io.FileInputStream(fromFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fin.read(buffer)) >= 0) {
                fout.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            if (Updater.TRACE) {
                System.err.println("Error replacing:" + toFile);
                ex.printStackTrace();
            }
            return false;
        } finally {
            try {
                fin.close();
            } catch (Exception ex) {
            }
            try {
                fout.close();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Gets a string describing the current local time.
     * <p>
     * This method uses the format yyyyMMdd_HHmmss.
     *
     * @return a string describing the current local time.
     * @see java.text.SimpleDateFormat
     */
    private static String getDate() {
        return dateFormatter.format(new Date());
    }

    /**
     * Creates a directory and any missing parents, logging each created
     * directory to the uninstall log.
     *
     * @param dir An absolute path to a file or directory, that does not already exist.
     * @return {@code true} if the directory was created successfully;
     * {@code false} if it already exists or could not be created.
     */
    public static boolean mkdirs(File dir) {
        if (dir.exists()) {
            return false;
        }
        if (dir.mkdir()) {
            logAction("DIR:" + dir.getAbsolutePath());
            return true;
        }
        String parent = dir.getParent();
        if (parent != null && mkdirs(new File(parent))) {
            if (dir.mkdir()) {
                logAction("DIR:" + dir.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an uninstall menu entry by constructing a launcher
     * for the uninstaller and generating a launcher and a menu
     * entry for it.
     *
     * @param appName the application name
     */
    private void generateUninstallMenuEntry(String appName) {
        if (!GeneratorBase.isWindows()) {
            return;
        }
        if (programGroup == null) {
            if (currentApplication != null) {
                programGroup = currentApplication.getName();
            }
        }

        Launcher launcher = new Launcher();
        launcher.setMainClass("UnInstaller");
        String filename = "Uninstall_" + appName + ".jar";
        launcher.setClasspath(filename);

        launcher.setAppArgs(targetDirectory.toURI().toASCIIString());
        launcher.setName("Uninstall " + appName);
        launcher.setGenerateMenuEntry(true);

        boolean is64Bit = false;
        if (GeneratorBase.isWindows()) {
            is64Bit = is64BitJRE();
        }

        LauncherGenerator launchGen =
                new LauncherGenerator(this, is64Bit);

        try {
            // first generate the uninstall launcher.
            launchGen.generate(launcher);
            launchGen.writeconfig(launcher);

            MenuEntryGenerator menuGen = null;
            try {
                menuGen = new MenuEntryGenerator(this);
                menuGen.generate(launcher, programGroup);
            } catch (SecurityException ex) {
                if (TRACE) ex.printStackTrace();
                throw new IOException("There has been an security violation while trying to open JNIWindowsFunctions.dll.");
            } catch (UnsatisfiedLinkError ex) {
                if (TRACE) ex.printStackTrace();
                throw new IOException("The application has been unable to find JNIWindowsFunctions.dll.");
            }
        } catch (IOException ioe) {
            if (TRACE) {
                ioe.printStackTrace();
                System.err.println("ERROR: Failed to add uninstall menu entry");
            }
        }
    }

    /**
     * Create the apt registry file (aptreg.exe).
     * <p>
     * Assumes that {@code targetDirectory} has been valued.
     *
     * @return the full path to aptreg.exe in the installation directory, or {@code null} if it
     * cannot be written there
     * @see #targetDirectory
     */
    public static String findRegExecutable() {
        try {
            File exeFile = new File(targetDirectory, win32RegExe);
            if (!exeFile.exists()) {
                int len = 0;
                InputStream exeConnection =
                        InstallEngine.class.getClassLoader().getResourceAsStream("com/lanlaza/install/client/APTRegistry.exe");
                exeFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(exeFile);
                byte[] resultbuffer = new byte[BUFFER_SIZE + 1];
                while ((len = exeConnection.read(resultbuffer, 0, BUFFER_SIZE)) >= 0) {
                    fos.write(resultbuffer, 0, len);
                }
                fos.close();
                exeConnection.close();
            }
            return exeFile.getCanonicalPath();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the files for an uninstalled Feature Set that is specified by the log hidden file written to the installation directory.
     */
    public static void removeFeatureSet(String applicationName, String featureName) {
        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create("Removing " + featureName);
            Updater.instance.addStepView(stepView, true);
        }
        List<String> dirs = new ArrayList<String>();
        List<String> files = new ArrayList<String>();

        boolean copy = true;
        BufferedReader in = null;
        BufferedWriter out = null;
        File datFile =
                new File(targetDirectory, ".inst_" + applicationName);
        File newLogFile =
                new File(targetDirectory, ".inst_" + applicationName + "new");
        if (TRACE) System.err.println("InstallEngine: Deleting Feature Set: " + featureName);
        try {
            if (datFile.exists()) {
                in = new BufferedReader(new FileReader(datFile));
                out = new BufferedWriter(new FileWriter(newLogFile));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("#INSTALL")) copy = true;
                    if (line.equalsIgnoreCase("#INSTALL_FEATURE_SET: " + featureName)) copy = false;
                    if (copy) {
                        out.write(line);
                        out.newLine();
                    } else {
                        if (line.startsWith("DIR:"))
                            dirs.add(line.substring("DIR:".length()));
                        else if (line.startsWith("FILE:"))
                            files.add(line.substring("FILE:".length()));
                        else if (line.startsWith("SHELL SCRIPT:"))
                            files.add(line.substring("SHELL SCRIPT:".length()));
                        else if (line.startsWith("ZIPFILE:")) {
                            files.add(line.substring("ZIPFILE:".length()));
                            readZipInfoContents(line.substring("ZIPFILE:".length()), dirs, files);
                        }
                    }
                }
                in.close();
                out.close();
            } else {
                if (TRACE) System.err.println("InstallEngine: Error Removing Feature Set: " + featureName);
            }
        } catch (Exception ex) {
            if (TRACE) ex.printStackTrace();
        }
        if (stepView != null)
            stepView.progressReady(files.size() + dirs.size());
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            if (file.exists()) {
                if (file.delete()) {
                    if (TRACE) System.err.println("InstallEngine: Removed file: " + files.get(i));
                } else {
                    if (TRACE) System.err.println("InstallEngine: Failed to remove file: " + files.get(i));
                }
            }
            if (stepView != null)
                stepView.progressUpdate(i);
        }
        for (int i = dirs.size() - 1; i >= 0; i--) {
            File folder = new File(dirs.get(i));
            if (folder.exists()) {
                if (!folder.delete()) {
                    if (TRACE) System.err.println("InstallEngine: Failed to remove folder: " + dirs.get(i));
                }
            }
            if (stepView != null)
                stepView.progressUpdate(files.size() + i);
        }
        File logPath = new File(datFile.getParentFile(), datFile.getName());
        datFile.renameTo(new File(logPath.getParentFile(), logPath.getName() + "temp"));
        newLogFile.renameTo(logPath);
        (new File(logPath.getParentFile(), logPath.getName() + "temp")).delete();
        (new File(logPath.getParentFile(), logPath.getName() + "new")).delete();
        if (stepView != null)
            stepView.progressDone();
    }

    /**
     * Removes the files for an uninstalled application that is specified by the log hidden file written to the installation directory.
     *
     * @param applicationName the name of the product.
     * @param applicationVersion the version of the product.
     */
    public static void removeApplication(String applicationName, String applicationVersion) {
        if (TRACE) System.err.println("InstallEngine: Searching installation log for Application " + applicationName + "...");

        // List of installation directories and files.
        List<String> dirs = new ArrayList<String>();
        List<String> files = new ArrayList<String>();

        File logFile = new File(targetDirectory, ".inst_" + applicationName);
        File newLogFile = new File(targetDirectory, ".inst_" + applicationName + "new");

        List<String> lines = readInstallLog(logFile);
        int appIndex = findAppIndex(lines, applicationName, applicationVersion);
        if (appIndex < 0) {
            if (TRACE) System.err.println("InstallEngine: Application " + applicationName + " not found in installation log.");
            return;
        }

        if (TRACE) System.err.println("InstallEngine: Removing Application " + applicationName + "...");

        // Write new installation setup logfile. This is the log file after removing
        // this Application entry.
        PrintWriter out = null;
        try {
            out = new PrintWriter(newLogFile);
            int index;
            for (index = 0; index < appIndex; index++) {
                out.println(lines.get(index));
            }

            for (index = appIndex + 1; index < lines.size(); index++) {
                String line = lines.get(index);
                if (line.startsWith("DIR:")) {
                    dirs.add(line.substring(4));
                } else if (line.startsWith("FILE:") && !(line.endsWith("launch.cfg"))) {
                    files.add(line.substring("FILE:".length()));
                } else if (line.startsWith("SHELL SCRIPT:")) {
                    files.add(line.substring("SHELL SCRIPT:".length()));
                } else if (line.startsWith("ZIPFILE:")) {
                    files.add(line.substring("ZIPFILE:".length()));
                    readZipInfoContents(line.substring("ZIPFILE:".length()), dirs, files);
                } else if (line.startsWith("#INSTALL")) {
                    break;
                }
            }

            for (; index < lines.size(); index++) {
                out.println(lines.get(index));
            }
        } catch (FileNotFoundException fnf) {
            if (TRACE) System.err.println("InstallEngine: Failed to write temporary installation log (" + newLogFile + "): " + fnf);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
                // ignore
            }
        }

        InstallStepView stepView = null;
        if (!Updater.instance.isGUIDisabled()) {
            stepView = InstallStepView.create("Removing " + applicationName);
            Updater.instance.addStepView(stepView, true);
        }

        if (stepView != null)
            stepView.progressReady(files.size() + dirs.size());
        if (TRACE) System.err.println("InstallEngine: Removing " + files.size() + " files and " +
                dirs.size() + " directories for " + applicationName + "...");
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            if (file.exists()) {
                if (file.delete()) {
                    if (TRACE) System.err.println("InstallEngine: Removed file: " + files.get(i));
                } else {
                    if (TRACE) System.err.println("InstallEngine: Failed to remove file: " + files.get(i));
                }
            }
            if (stepView != null)
                stepView.progressUpdate(i);
        }

        for (int i = dirs.size() - 1; i >= 0; i--) {
            File folder = new File(dirs.get(i));
            if (folder.exists()) {
                if (!folder.delete()) {
                    if (TRACE) System.err.println("InstallEngine: Failed to remove folder: " + dirs.get(i));
                }
            }
            if (stepView != null)
                stepView.progressUpdate(files.size() + i);
        }

        // Update the install log file location.
        File logPath = new File(logFile.getParentFile(), logFile.getName());
        logFile.renameTo(new File(logPath.getParentFile(), logPath.getName() + "temp"));
        newLogFile.renameTo(logPath);
        (new File(logPath.getParentFile(), logPath.getName() + "temp")).delete();
        (new File(logPath.getParentFile(), logPath.getName() + "new")).delete();
        if (stepView != null)
            stepView.progressDone();
    }

    /**
     * @param file The log file to read.
     * @return The in memory list of text lines from the log file.
     */
    private static List<String> readInstallLog(File file) {
        if (!file.exists() || file.length() == 0) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<String>((int) file.length() / 40);
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                list.add(line);
            }

            return list;
        } catch (IOException ex) {
            if (TRACE) {
                System.err.println("InstallEngine: Error: Failed to read install log (" + file + "): " + ex);
                ex.printStackTrace();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Search the loaded log file for the line that contains the installed application name.
     *
     * @param name the name of the application to search for.
     * @return the index of the installation application entry.
     */
    private static int findAppIndex(List<String> lines, String name, String version) {
        String install = "#INSTALL: " + name;
        String ver = "#VERSION: " + version;

        for (int i = 0; i < lines.size() - 1; i++) {
            if ((lines.get(i).equals(install)) && (lines.get(i + 1).equals(ver))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the previously created text file that contains lines
     * which represent the files and directories that
     * need to be created in order to generate the structure
     * of directories and files present in a ZIP file.
     *
     * @param directories Receives the listed directories.
     * @param files       Receives the listed files.
     * @param zipInfoLocation The file that lists the FILE: and DIR: entries of the ZIP file.
     */
    private static void readZipInfoContents(String zipInfoLocation,
                                            List<String> directories, List<String> files) {
        File zipInfo = new File(zipInfoLocation.trim());
        BufferedReader reader = null;

        if (zipInfo.exists()) {
            if (TRACE) System.err.println("Found ZIP Info entry: " + zipInfo);
            int zipInfoCount = 0;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(zipInfo);
                reader = new BufferedReader(fileReader);
                if (TRACE) System.err.println("Opened ZIP Info file: " + zipInfo);

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("FILE:")) {
                        files.add(line.substring("FILE:".length()));
                        zipInfoCount++;
                    } else if (line.startsWith("DIR:")) {
                        directories.add(line.substring("DIR:".length()));
                        zipInfoCount++;
                    }
                }
            } catch (Exception ex) {
                if (TRACE) {
                    System.err.println("Error: Failed to read ZIP Info file: " + zipInfo);
                    ex.printStackTrace();
                }
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (Throwable e) {
                }
                if (fileReader != null) try {
                    fileReader.close();
                } catch (Throwable e) {
                }
            }
            if (TRACE)
                System.err.println("Read " + zipInfoCount + " entries from ZIP Info file: " + zipInfo);
        } else {
            if (TRACE) System.err.println("Error: Failed to find ZIP Info file: " + zipInfo);
        }
    }

    /**
     * Check for the existence of the java VM launch executable on
     * *Nix platforms where the executables of the VM's bin folder
     * get their execute permissions set.
     *
     * @param targetFolder the target folder for the Java VM.
     * @return {@code true} if the Java VM exists; {@code false} otherwise.
     */
    public static boolean checkZipForJRE(File targetFolder) {
        // Skip Windows (OS code 2).
        if (PlatformUtils.getOS() == 2) {
            return false;
        }

        File javaExec;
        File javaBin = new File(targetFolder, "bin");
        javaExec = new File(javaBin, "java");
        if (javaExec.exists()) {
            for (File file : javaBin.listFiles()) {
                if (!file.isFile()) {
                    continue;
                }

                chmodFile(file);
            }
            return true;
        }
        return false;
    }

    /**
     * Attempt to set the execute permissions to all users
     * on a file in a *Nix platform.
     *
     * @param file the file to set executable permissions on.
     */
    private static void chmodFile(File file) {
        try { // try chmod
            String chmodCommand[] = new String[]{"chmod", "755", file.getAbsolutePath()};
            Runtime.getRuntime().exec(chmodCommand);
        } catch (IOException ioe) {
            if (TRACE) {
                System.err.println("Error: Failed to set executable permissions on file: " + file);
                ioe.printStackTrace();
            }
        }
    }

    /*
     * Returns the current feature set
     */
    FeatureSet getCurrentFeatureSet() {
        return currentFeatureSet;
    }
}
