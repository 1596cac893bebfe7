/*
 * Serves an installer from install package files on disk rather than from a server, reading
 * application and feature set descriptions and the files embedded in the package. The constructors
 * only store an application file or a feature set file. setApplicationName or setFeatureSetName
 * then runs initInstallFile, which picks file2Read and resets the reader and the index. One of
 * those setters must run before getApplication, getFeatureSet or any retrieval. Each of those
 * operations opens pibFile on file2Read, walks its blocks by type name and closes it again, while
 * file retrieval reuses an ID-to-offset index built on first use.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.common.InstallConnection;
import com.lanlaza.install.common.InstallStepView;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileBlock;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.install.pib.FileIDBlock;
import com.lanlaza.install.pib.InstallFile_file;
import com.lanlaza.util.LogonDialog;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class LocalConnection extends InstallConnection
{
	/**
	 * Static, so each constructor call overwrites the trace setting for every instance of this
	 * class.
	 */
	static private boolean TRACE = false;
	static private final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Maps a file ID to the offset of its FileBlock header in file2Read. It is filled on the first
	 * retrieval from that file, reused for every later lookup, and emptied when another file is picked.
	 */
	private final HashMap<Integer,Long>fileIndex = new HashMap<Integer,Long>();
	
	
	/**
	 * When both uid and pwd are non-empty, dialogLogon skips showing the dialog and logs on with
	 * them directly.
	 */
	private String uid = null;
	private String pwd = null;
	private String logOnMess = "";

	private boolean logonError = false; // trap for severe error only
	/**
	 * Only ever assigned true, here and in openConnection; dialogLogon works on a local variable
	 * of the same name, so isLoggedOn always returns true.
	 */
	private boolean loggedOn = true;
	private boolean secureOnly = false;
	private String sslPort = "443";
	private URL supportURL = null;

	private String certFileName = "";
	
	private File certFile = null;
	private String serverName = "";
	private boolean usingProxy = false;
	private String proxyHost = "";
	private String proxyPort = "";

	private Frame parent = null;
	
	/**
	 * Set from the dialog when it is closed, cleared by openConnection, and reported by
	 * cancelled().
	 */
	private boolean userCancel = false;
	
	private String servletName = "UpdaterServlet";

	private File featureSetFile = null;
	/**
	 * A non-null value makes initInstallFile read featureSetFile instead of applicationFile.
	 */
	private String featureSetName = null;
	private String getFeatSetVersion = null;
	
	private String applicationName;
	
	private String getVersion;
	
	private File applicationFile = null;
	/**
	 * Stays null until initInstallFile runs, so reads before a name setter fail on
	 * file2Read.exists().
	 */
	private File file2Read = null;
	/**
	 * Replaced by initInstallFile; every read opens it on file2Read and closes it before
	 * returning, and its read position is shared by all block walks.
	 */
	private InstallFile_file pibFile = null;
	
	/**
	 * Only the trace flag is kept; no install file is set, so setApplicationFile or
	 * setFeatureSetFile must be called before a name setter selects the file.
	 */
	public LocalConnection(boolean trace, boolean sslonly)
	{
		TRACE = trace;
	}	
	
	/**
	 * isApp only decides which slot receives the file; nothing is read or selected until
	 * setApplicationName or setFeatureSetName runs.
	 */
	public LocalConnection (boolean trace, boolean sslonly, File file, boolean isApp) {
		TRACE = trace;
		
		if (isApp) {
			setApplicationFile(file);
		} else {
			setFeatureSetFile(file);
		}
	}
	
	/**
	 * Picks the application file unless a feature set name has been set, and starts a new reader
	 * and a new index for that file.
	 */
	private void initInstallFile() {
		// A set feature set name wins even when an application file is also known; setting the
		// name back to null returns to the application file.
		if (featureSetName == null) {
			if (TRACE) System.err.println("initInstallFile:" +  getApplicationFile().getName());
			file2Read = getApplicationFile();
		} else {
			if (TRACE) System.err.println("initInstallFile:" + getFeatureSetFile().getName());
			file2Read = getFeatureSetFile();
		}
		
		// Offsets held in the index belong to the previous file, so both are reset together; a
		// stale offset would seek into the wrong file.
		pibFile = new InstallFile_file();
		fileIndex.clear();
	}

	/**
	 * No network work is done; it only clears any earlier cancel so cancelled() reports false
	 * again.
	 */
	public boolean openConnection()
	{
		loggedOn = true;  // always true for local connection
		userCancel = false;
		return true;
	}
	
	/**
	 * Repeats show-dialog-then-logon until the message starts with "success:"; because logon()
	 * here returns that string, the first pass that reaches it ends the loop.
	 */
	private boolean dialogLogon(LogonDialog dlg)
	{
        boolean loggedOn = false;

		logonError = false;
		
		boolean oneTime = false;
		if (uid != null && pwd != null && uid.length() > 0 && pwd.length() > 0) {
			oneTime = true;
		}
		
	    while (!loggedOn)
	    {
			dlg.setUserIDString(uid);
			dlg.setPasswordString(pwd);
			
			
			// showModal returning false means the dialog was closed without confirming; both
			// branches return false, and userCancel records whether it was a cancel.
			if(!oneTime && !dlg.showModal())
			{
				userCancel =  dlg.getUserCancel();
				if(userCancel)
				{
					if (TRACE) System.err.println("dialogLogon: user cancel.");
					return false;
				}
				else
					return false;
			}

			uid = dlg.getUserIDString();
			pwd = dlg.getPlainPasswordString();

			try
			{
				try
				{
					logOnMess = logon();
				}
				catch (Exception ce)
				{
					logonError = true;
					logOnMess = ce.getMessage();
				}
		    }
		    catch (Throwable th)
		    {
		    	th.printStackTrace();
		    }
		
            // logOnMess holds either logon()'s result or the exception's message; anything but a
            // "success:" prefix is shown to the user.
            if (logOnMess.startsWith("success:")) loggedOn = true;
			else // show the logon message or error
				JOptionPane.showMessageDialog(parent, logOnMess);

			// An exception from logon ends the attempt right after its message has been shown,
			// instead of asking again.
			if(logonError)
			{
				return false;
			}
		}

		dlg.setUserIDString(uid);
		return loggedOn;
	}
	
	public boolean cancelled()
	{
		if (TRACE) System.err.println("ServletConnection.cancelled() returns: " + userCancel);
		return userCancel;
		
	}
	private String logon() 
	{				
		return "success:";
	}
	
	/**
	 * Errors go only to standard error; no dialog is shown to the user.
	 */
	private void sendMessage(String mess) {
		System.err.println("ERROR: " + mess);
	}

	
	/**
	 * Returns the first Application block in file2Read, or null when the file is missing, cannot
	 * be opened or holds no such block.
	 */
	public Application getApplication() throws IOException {
		
		Application application = null;
		
		if (TRACE)	System.err.println("LocalConnection:getApplication reading:" + file2Read);
    	
    	if (! file2Read.exists()) {
    		sendMessage("File:" + file2Read + " not found.");
        	return null;
    	}
    	
    	// A non-zero return from OpenImportFile signals failure.
    	if (pibFile.OpenImportFile(file2Read.getAbsolutePath()) != 0) {
    		sendMessage("File: " + file2Read + " is not readable.");
    		pibFile.Close(false);
    		return null;
    	}

    	// Both arrays act as out parameters filled by getNextBlock; blockparm[0] is what SkipBlock
    	// takes to pass over the body of a block that is not wanted.
    	String[] blocktype = new String[1];
    	int[] blockparm = new int[3];
    	
    	while (pibFile.getNextBlock(blocktype, blockparm)) {
    		if (blocktype[0].trim().equals("Application")) {
    			pibFile.getFile().getFilePointer();
				// The Application constructor reads the block body from the reader's current
				// position, so it has to run before the Close below.
				application =  new Application (pibFile, blockparm);
    			pibFile.Close(false);
    			return (application);
    		} else
    			pibFile.SkipBlock(blockparm[0]);
    	}
    	pibFile.Close(false);
    	return null;
	}
	

	public void listVersion() throws IOException
	{
	}
	

	public boolean logDownload() throws IOException
	{
		return true;
	}

	/**
	 * Local packages keep no version list, so every version is reported as present.
	 */
	public boolean versionExists(String ver)
	{
		return true;
	}

	/**
	 * Only entries that are both binary and marked for zip extraction get unpacked; all others are
	 * copied out as stored.
	 */
	public void retrieveFile(FileDescription desc, File destination, InstallStepView stepView) throws IOException {
		if (desc.getBinary() && desc.getZipExtract()) {
			retrieveFile(desc, destination, stepView, true);
		} else 
			_retrieveFile(desc, destination, stepView);
	}
		
	
	/**
	 * Opens the package, builds the index if it is empty, seeks to the entry's FileBlock header
	 * and streams that block into destination. An unknown ID only traces and returns, without
	 * opening the destination.
	 */
	private void _retrieveFile(FileDescription desc, File destination, InstallStepView stepView) throws IOException {
    	if (! file2Read.exists()) {
    		sendMessage("File:" + file2Read + " not found.");
        	return;
    	}
    	if (pibFile.OpenImportFile(file2Read.getAbsolutePath()) != 0) {
    		sendMessage("File: " + file2Read + " is not readable.");
    		pibFile.Close(false);
    		return;
    	}
	    // The index is built once per selected file; an index left empty after a pass, e.g. a
	    // package with no FileIDBlock, is rebuilt on every call.
	    if (fileIndex.isEmpty()) _indexFile();
	    Long filePos = fileIndex.get(desc.getFileID());
	    
	    if (filePos == null) {
	    	if (TRACE) System.err.println ("File '" + desc.getName() + "' ID " + desc.getFileID() + " was not found.");
	    	pibFile.Close(false);
	    	return;
	    }
		try
		{
			FileOutputStream fos = null;
			BufferedOutputStream out = null;
	
			try
			{
				// The destination is opened before seeking; if opening fails, the exception is
				// rethrown and the outer finally still closes pibFile.
				fos = new FileOutputStream(destination);
				out = new BufferedOutputStream(fos);
			}
			catch (IOException ioe)
			{
	    		sendMessage("File: " + destination + " cannot be written.");
	      if (Updater.TRACE) ioe.printStackTrace();
	      throw ioe;
			}
	    	// The stored offset points at the FileBlock header itself, so the next getNextBlock
	    	// reads that header rather than the FileIDBlock.
	    	pibFile.getFile().seek(filePos);
			try  {
	   	    	String[] blocktype = new String[1];
		    	int[] blockparm = new int[3];
		    	pibFile.getNextBlock(blocktype, blockparm);
		    	// Any other block type means the offset does not match the file; nothing is
		    	// written and an empty destination is left behind.
		    	if (blocktype[0].trim().equals("FileBlock")) {
		    		FileBlock.readBlock(pibFile, blockparm, out, stepView);
		    	}
		    	else {
			    	if (TRACE) System.err.println ("Invalid file position stored for file '" + desc.getName() + "' ID " + desc.getFileID() + ".");
		    	}
			}
			finally {
				// Close errors are swallowed so that the outer finally always reaches
				// pibFile.Close.
				try {
					out.close();
				} 
				catch (Throwable e){};
				try {
					fos.close();
				}
				catch(Throwable e) {};
			}
		}
		finally {
			pibFile.Close(false);
		}

	}
	
	/**
	 * Walks every block from the current position, which is the start right after opening, and
	 * records the FileBlock header offset for each FileIDBlock. For example, a FileIDBlock with ID
	 * 7 whose FileBlock header starts at byte 40 stores 7 -> 40.
	 */
	private void _indexFile() {
    	fileIndex.clear();
	    if (TRACE) System.err.println ("Indexing file " + file2Read.getName() + ".");
	    long begin = System.currentTimeMillis();
    	String[] blocktype = new String[1];
    	int[] blockparm = new int[3];
    	while (pibFile.getNextBlock(blocktype, blockparm)) {
    		if (blocktype[0].trim().equals("FileIDBlock")) {
    			// Reading the FileIDBlock moves the reader past it, so the pointer taken next is
    			// the offset of the following header.
    			FileIDBlock fid = new FileIDBlock(pibFile,blockparm); 
    			long filePos;
        		try {
        			filePos = pibFile.getFile().getFilePointer();
        		}
        		catch (IOException ioe) {
                    sendMessage("Failed to read file: " + file2Read);
                    if (TRACE) ioe.printStackTrace();
                    return;
                }

    			// The FileBlock header is read and its body skipped, so the loop resumes at the
    			// block after it.
    			pibFile.getNextBlock(blocktype, blockparm);
    			if (blocktype[0].trim().equals("FileBlock")) {
        			fileIndex.put(fid.getFileID(), filePos);
        			pibFile.SkipBlock(blockparm[0]);
        		}
        		else {
    			    // A layout error stops indexing; entries stored so far remain, and later IDs
    			    // are reported as not found.
    			    if (TRACE) System.err.println ("The file " + file2Read.getName() + " is corrupt: No FileBlock following FileIDBlock ID=" + fid.getFileID() +  ".");
    	    		sendMessage("Corrupt Installation File.");
    	    		return;
        		}
    		} else
    				pibFile.SkipBlock(blockparm[0]);
    	}
    	if (TRACE) System.err.println ("File " + file2Read.getName() + " indexed in " + (System.currentTimeMillis() - begin) + "ms.");
	}
	

	/**
	 * With decompress, the raw block goes to a temp file and the first zip entry inside it is
	 * unpacked into destination.
	 */
	public void retrieveFile(FileDescription desc, File destination, InstallStepView stepView, boolean decompress) throws IOException {
		if (!decompress)
			_retrieveFile(desc, destination, stepView);
		else {
			// createTempFile makes an empty file in the system temp directory; deleteOnExit covers
			// exits that skip the delete below.
			File tempFile = File.createTempFile("apt", "zo");
			tempFile.deleteOnExit();
			_retrieveFile(desc, tempFile, stepView);
			if (tempFile.exists()) {
				FileOutputStream fos = null;
				BufferedOutputStream out = null;
				FileInputStream fis = null;
				ZipInputStream unZipper = null;
				BufferedInputStream input = null;
				try {
					fos = new FileOutputStream(destination);
					out = new BufferedOutputStream(fos);
				    fis = new FileInputStream(tempFile);
				    unZipper = new ZipInputStream(fis);
			  	    // only the first zip entry is extracted
				    unZipper.getNextEntry();
				    input = new BufferedInputStream(unZipper);
				    // copyStream closes both streams itself; the closes below then act on closed
				    // streams, and any error they raise is swallowed.
				    copyStream(input,out, stepView);    		
				}
				finally {
					// These closes also cover a failure before copyStream; a stream still null
					// throws and is caught here, and the temp file is deleted either way.
					try {input.close();}catch (Throwable e){};	
					try {unZipper.close();}catch (Throwable e){};
					try {input.close();}catch (Throwable e){};
					try {fis.close();}catch (Throwable e){};
					try {out.close();}catch (Throwable e){};    		
					try {fos.close();}catch (Throwable e){};
					tempFile.delete();
				}
			}
		}
	}
	
	/**
	 * Always takes the unzip path, whatever the description's flags say, then rebuilds the text
	 * line by line with "\n" after every line, including the last.
	 */
	public String retrieveTextFile(FileDescription desc) throws IOException
	{
		if (TRACE)
		{			
			System.err.println ("retrieveTextFile [" + desc.getFileID() + "] " + desc.getDestLocation() + desc.getName());
			System.err.println("Before errors");
		}
		
		byte resultbuffer[] = new byte[BUFFER_SIZE+1];
		StringBuilder message = new StringBuilder();
		
		File tempFile = File.createTempFile("apt", "zo");
		tempFile.deleteOnExit();
		// A null stepView makes copyStream skip progress updates.
		retrieveFile(desc, tempFile, null, true);
		if (tempFile.exists()) {
			// FileReader decodes with the platform's default charset.
			BufferedReader fr = new BufferedReader(new FileReader(tempFile));	
		
			boolean done = false;
			while(! done) {
				String line = fr.readLine();
				if (line != null) {
					message.append(line + "\n");
				} else {
					done = true;
				}
			}
			fr.close();
			tempFile.delete();
		}
		// Returns an empty string when nothing was extracted.
		return (message.toString());           
		
	}
	
	public String uploadDistribution(String filename, String distribution, String version) 
	{
		return "Not supported in LocalConnection";
	}
	
	public String uploadFeatureSet(String filename, FeatureSet featSet) 
	{
		return "Not supported in LocalConnection";
	}

	/**
	 * Copies in chunks of at most BUFFER_SIZE until read returns -1, reporting the running total.
	 * For example, a 20000-byte stream read in full chunks reports 8192, 16384 and then 20000.
	 */
	private void copyStream(InputStream input, OutputStream output, InstallStepView stepView) throws IOException
	{
		int len = 0;
		int fileSize = 0;
		byte resultbuffer[] = new byte[BUFFER_SIZE+1];
		while((len = input.read(resultbuffer,0, BUFFER_SIZE)) >= 0)
		{
			output.write(resultbuffer,0,len);
			fileSize += len;
			if (stepView != null) stepView.progressUpdate(fileSize);
		}
		// Both streams are closed here, so callers must not use them afterwards.
		output.close();
		input.close();		
	}		
	
	private void sendSupportCommand(HttpURLConnection con, String command)
		throws IOException
	{
	}
	

	/**
	 * returns the serverName
	 * @return serverName
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * sets the server name
	 * @param serverName
	 */
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
	
	/**
	 * returns true if secureonly
	 * @return secureOnly
	 */
	public boolean isSecureOnly()
	{
		return secureOnly;
	}

	/**
	 * @return Returns the proxyHost.
	 */
	public String getProxyHost() {
		return proxyHost;
	}
	/**
	 * @param proxyHost The proxyHost to set.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	/**
	 * @return Returns the proxyPort.
	 */
	public String getProxyPort() {
		return proxyPort;
	}
	/**
	 * @param proxyPort The proxyPort to set.
	 */
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Returns the loggedOn.
	 * @return boolean
	 */
	public boolean isLoggedOn() {
		return loggedOn;
	}


	public boolean isUsingProxy() {
		return usingProxy;
	}


	public void setUsingProxy(boolean usingProxy) {
		this.usingProxy = usingProxy;
	}

	
	/**
	 * @return Returns the supportURL.
	 */
	public URL getSupportURL() {
		return supportURL;
	}

	/**
	 * @return Returns the parent.
	 */
	public Frame getParent() {
		return parent;
	}
	/**
	 * @param parent The parent to set.
	 */
	public void setParent(Frame parent) {
		this.parent = parent;
	}

	/**
	 * @return Returns the pwd.
	 */
	public String getPwd() {
		return pwd;
	}
	/**
	 * @param pwd The pwd to set.
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	/**
	 * @return Returns the uid.
	 */
	public String getUid() {
		return uid;
	}
	/**
	 * @param uid The uid to set.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * @return Returns the applicationName.
	 */
	public String getApplicationName() {
		return applicationName;
	}
	/**
	 * @param applicationName The applicationName to set.
	 */
	public void setApplicationName(String applicationName) {
		// The name itself is not used for reading; the call reselects the file through
		// initInstallFile, which still picks the feature set file while a feature set name is set.
		this.applicationName = applicationName;
		initInstallFile();
	}
	/**
	 * @param servletName The servletName to set.
	 */
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}
	/**
	 * @return Returns the servletName.
	 */
	public String getServletName() {
		return servletName;
	}

	/**
	 * @return Returns the getVersion.
	 */
	 	public String getAppVersion() {
		return getVersion;
	}
	/**
	 * @param getVersion The Binary Version to set.
	 */
	public void setAppVersion(String getVersion)
	{
		if (TRACE) System.err.println("ServletConnection.setGetVersion:" + getVersion);
		this.getVersion = getVersion;
	}
	

	public File getFile2Read() {
		return file2Read;
	}

	public void setFeatureSetName(String featureSetName) {
		// Setting a non-null name switches all later reads to the feature set file, and null
		// switches back; either way the reader and the index are reset.
		this.featureSetName = featureSetName;
		initInstallFile();
	}

	public String getFeatureSetName() {
		return featureSetName;
	}


	/**
	 * Same block scan as getApplication, looking for a FeatureSet block and reporting a miss by
	 * the feature set name.
	 */
	public FeatureSet getFeatureSet() throws IOException {
		
		FeatureSet featSet = null;
		
		if (TRACE)	System.err.println("LocalConnection:getFeatureSet reading:" + file2Read);
    	
    	if (! file2Read.exists()) {
    		sendMessage("File:" + file2Read + " not found.");
        	return null;
    	}
    	
    	if (pibFile.OpenImportFile(file2Read.getAbsolutePath()) != 0) {
    		sendMessage("File: " + file2Read + " is not readable.");
    		pibFile.Close(false);
    		return null;
    	}

    	String[] blocktype = new String[1];
    	int[] blockparm = new int[3];
    	
    	while (pibFile.getNextBlock(blocktype, blockparm)) {
    		if (blocktype[0].trim().equals("FeatureSet")) {
    			pibFile.getFile().getFilePointer();
				featSet =  new FeatureSet (pibFile, blockparm);
    			pibFile.Close(false);
    			return featSet;
    		} else
    			pibFile.SkipBlock(blockparm[0]);
    	}
    	pibFile.Close(false);
		sendMessage("Feature Set " + featureSetName + " not found.");
    	return null;
	}

	public File getFeatureSetFile() {
		return featureSetFile;
	}

	/**
	 * Does not reselect the file to read; a change takes effect only when a name setter next runs
	 * initInstallFile.
	 */
	public void setFeatureSetFile(File featureSetFile) {
		this.featureSetFile = featureSetFile;
	}

	public String getFeatSetVersion() {
		return getFeatSetVersion;
	}

	public void setFeatSetVersion(String getFeatSetVersion) {
		this.getFeatSetVersion = getFeatSetVersion;
	}

	public File getApplicationFile() {
		return applicationFile;
	}

	/**
	 * As with setFeatureSetFile, file2Read keeps its old value until setApplicationName or
	 * setFeatureSetName runs.
	 */
	public void setApplicationFile(File applicationFile) {
		this.applicationFile = applicationFile;
	}
	
	
}
