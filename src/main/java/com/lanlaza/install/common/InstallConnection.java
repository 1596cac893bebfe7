package com.lanlaza.install.common;

import com.lanlaza.install.client.Updater;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileDescription;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Abstract class which defines methods for communication with the install server
 * and file transfer
 * 
 */
public abstract class InstallConnection {

    public abstract boolean openConnection();

    public abstract boolean cancelled();

    public abstract Application getApplication() throws IOException;

    public abstract FeatureSet getFeatureSet() throws IOException;

    public abstract void listVersion() throws IOException;

    public abstract boolean versionExists(String version);

    /** Transfers the file associated with the given FileDescription to the given file */
    public abstract void retrieveFile(FileDescription remoteFile, File tempFile,
            InstallStepView stepView) throws IOException;

    /** Transfers the file associated with the given FileDescription. */
    public abstract void retrieveFile(FileDescription remoteFile, File tempFile,
            InstallStepView stepView, boolean decompress) throws IOException;

    /**
     * Transfers a list of files, one after another
     * 
     * @param fileDescList List of file description to be downloaded
     * @param tempFileList List of temp files where the read data will be written to
     * @param stepView Progress bar that displays progress of the downloading operation
     * @throws IOException if the lists are null or differ in size, or a transfer fails
     */
    public void retrieveFilesBatch(List<FileDescription> fileDescList, List<File> tempFileList,
            InstallStepView stepView) throws IOException {
        if (fileDescList == null || tempFileList == null
                || fileDescList.size() != tempFileList.size()) {
            throw new IOException("Batch retrieval input mismatch.");
        }
        for (int i = 0; i < fileDescList.size(); i++) {
            retrieveFile(fileDescList.get(i), tempFileList.get(i), stepView);
        }
    }

    /** Returns text contents of the given file */
    public abstract String retrieveTextFile(FileDescription fileDesc) throws IOException;

    public abstract String uploadDistribution(String filename, String distribution, String version);

    /** Transfers the given FeatureSet to the server */
    public abstract String uploadFeatureSet(String filename, FeatureSet featSet);

    public abstract String getServerName();

    public abstract void setServerName(String string);

    public abstract boolean isSecureOnly();

    public abstract String getProxyHost();

    public abstract void setProxyHost(String string);

    public abstract String getProxyPort();

    public abstract void setProxyPort(String string);

    public abstract boolean isLoggedOn();

    public abstract boolean isUsingProxy();

    public abstract void setUsingProxy(boolean bool);

    public abstract URL getSupportURL();

    public abstract Frame getParent();

    public abstract void setParent(Frame frame);

    public abstract String getPwd();

    public abstract void setPwd(String string);

    public abstract String getUid();

    public abstract void setUid(String string);

    public abstract String getApplicationName();

    public abstract void setApplicationName(String s);

    public abstract void setServletName(String s);

    public abstract String getServletName();

    public abstract String getAppVersion();

    public abstract void setAppVersion(String newAppVersion);

    public abstract String getFeatSetVersion();

    public abstract void setFeatSetVersion(String featSetVersion);

    /**
     * Removes lesser priority feature sets of the same group from a given feature set list.
     * 
     * @param featureList List of feature sets
     * @param relatedFiles Files matching the feature sets by index, removed along with them; may be null
     */
    public static void removeGroupDuplicates(List<FeatureSet> featureList,
            List<File> relatedFiles) {
        for (ListIterator<FeatureSet> it1
                = new LinkedList<FeatureSet>(featureList).listIterator(); it1.hasNext();) {
            FeatureSet f1 = it1.next();
            if (f1.getGroup().isEmpty()) {
                continue;
            }
            for (ListIterator<FeatureSet> it2
                    = featureList.listIterator(); it2.hasNext();) {
                FeatureSet f2 = it2.next();
                if (!f1.getName().equals(f2.getName())
                        && f1.getGroup().equals(f2.getGroup())
                        && f1.getPriority() > f2.getPriority()) {
                    if (relatedFiles != null && relatedFiles.size() > it2.previousIndex()) {
                        relatedFiles.remove(it2.previousIndex());
                    }
                    it2.remove();
                    if (Updater.isTrace()) {
                        System.err.printf(
                                "Using feature set %s (priority %d) instead of %s (priority %d).%n",
                                f2.getName(), f2.getPriority(), f1.getName(), f1.getPriority());
                    }
                }
            }
        }
    }
}
