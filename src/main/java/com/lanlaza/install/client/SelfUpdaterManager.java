package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallerVersion;
import com.lanlaza.install.common.ServletConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

public class SelfUpdaterManager {

    private ServletConnection sc;
    private File home = null;

    public SelfUpdaterManager(ServletConnection sc) {
        home = getHomeFile();
        this.sc = sc;
    }

    /**
     * Finds the system path to the .jar that was used to load the program
     * @return the File of the installer .jar, null if something went wrong.
     */
    public File getHomeFile() {
        try {
            URI thisJar = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            if (Updater.TRACE) {
                System.err.println("getHomeFile: thisJar=" + thisJar);
            }
            return new File(thisJar);
        } catch (Exception e) {
            if (Updater.TRACE) {
                System.err.println("Error getting installer jar.");
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uses the ServletConnection to download a new installer if it is available.
     * @param appName the currently running application that needs to be checked for updates.
     * @return true if an update was downloaded.
     */
    public boolean updateSelf(String appName) {
        String version = InstallerVersion.getVersionString();
        if (Updater.TRACE) {
            System.out.println("Version is: " + version);
        }
        File temp = sc.requestLatestInstaller(appName, version);

        if (temp != null) {
            boolean copied = copyFile(temp, home);
            temp.delete();
            if (copied) {
                JOptionPane.showMessageDialog(null, "The installer has been updated and requires a restart.");
            }
            return copied;
        }
        return false;

    }

    public boolean runNewFile() {
        try {
            String[] command = {
                "java", "-jar", home.getAbsolutePath()
            };
            Runtime.getRuntime().exec(command);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * This method replaces toFile with the data contained in fromFile.
     * @param fromFile
     * @param toFile
     * @return true if we overwrote toFile with the data in fromFile.
     */
    private static boolean copyFile(File fromFile, File toFile) {
        FileOutputStream fout = null;
        FileInputStream fin = null;
        try {
            if (!toFile.exists()) {
                toFile.createNewFile();
            }
            fout = new FileOutputStream(toFile);
            fin = new FileInputStream(fromFile);
            byte buffer[] = new byte[1024];
            int len = 0;
            while ((len = fin.read(buffer)) >= 0) {
                fout.write(buffer, 0, len);
            }
            return true;
        } catch (IOException ex) {
            if (Updater.TRACE) {
                System.err.println("Error replacing:" + toFile);
                ex.printStackTrace();
            }
            return false;
        } finally {
            try {
                fin.close();
            } catch (Exception e) {
            }

            try {
                fout.close();
            } catch (Exception e) {
            }
        }
    }
}
