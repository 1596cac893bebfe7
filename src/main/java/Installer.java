/*
 * Parses command-line flags into static settings, then builds an argument list for an Updater and
 * either lists available versions or runs an install. Before any flag is read, main requires a
 * machine fingerprint and exits if none can be made. getArguments reads key/value lines from the
 * Installer.dat resource beside this class, appends TESTFIRST and optional TRACE and LOCAL pairs,
 * and swaps in a server given on the command line. runInstall then appends pairs built from flags
 * such as GETVERSION and PATCH. The usage path also reports the version of a bundled licensing jar
 * before exiting.
 */
import com.lanlaza.install.client.Updater;
import com.lanlaza.install.common.InstallerVersion;
import com.lanlaza.install.common.ServletConnection;
import com.belrorix.licensing.util.Fingerprinter;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

/**
 * This class handles requests to install applications.
 * 
 */

public class Installer {

	/**
	 * Set by --trace; messages printed during parsing appear only if --trace came earlier on the
	 * command line, and getArguments turns it into a TRACE/true pair.
	 */
	private static boolean TRACE = false;
	/**
	 * Set by --local; it stops runGetVersionList from reading the server out of the file arguments
	 * and makes getArguments add a LOCAL/true pair.
	 */
	private static boolean LOCAL = false;

	public static boolean getVersionList = false;

	/**
	 * Null means no GETVERSION pair is passed to the Updater.
	 */
	public static String getVersion = null;

	private static boolean allPlugins = false;

	private static boolean NO_UPDATE = false;
		
	/**
	 * When both are set, runInstall uses the executable and ignores the word size; 0 means no word
	 * size was requested.
	 */
	private static File javaOverride = null;
	private static int requestedWordSize = 0;
	
	/**
	 * Parses the command line and starts the install.
	 */
	public static void main(String[] args) {
		// Runs before parsing, so even --help and --fingerprint exit with status 1 when no
		// fingerprint can be made.
		setMachineConfiguration();
		// An empty string means no override; getArguments and runGetVersionList both treat empty
		// as absent.
		String updateServer = "";
		String defaultsfile = "";
		String patchInstallDir = null;

		if (args.length > 0) {
			// Options that take a value advance i past it; a missing value or an unknown flag
			// calls usage, which exits with status 0.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("--trace"))
					TRACE = true;
				else if (args[i].equalsIgnoreCase("--sslPort")) {
					if (i+1 < args.length) {
						ServletConnection.setSSLPort(args[i+1]);
						i++;
					}
					else
						usage();
				}
				else if (args[i].equalsIgnoreCase("--sslNoVerify")) {
					try {
						ServletConnection.enableUnsafeSSLForCurrentSession();
					}catch(Exception ex) {
						System.err.println("Error: Failed to disable SSL certificate validation: "+ex.getMessage());
						ex.printStackTrace();
						System.exit(-1);
					}
				}
				else if (args[i].equalsIgnoreCase("--proxy")){
					if (i+1 < args.length) {
						i++;
						setUpProxy(args[i]);
					}
					else
						usage();
				}
				else if (args[i].equalsIgnoreCase("--server")){
					if (i+1 < args.length) {
						updateServer = args[++i];
					}
					else
						usage();
				}
				else if (args[i].equalsIgnoreCase("--def")){
					if (i+1 < args.length) {
						defaultsfile = args[++i];
					}
					else
						usage();
				}
				else if (args[i].equalsIgnoreCase("--usage") || args[i].equalsIgnoreCase("--help")) {
					usage();
				}
				else if (args[i].equalsIgnoreCase("--local")){
					LOCAL = true;
					// Takes every following argument up to the next one starting with "--" and
					// joins them with spaces onto any earlier value; e.g. "--local a b --trace"
					// builds " a b", which trim turns into "a b".
					while (i < args.length-1) {
						if (args[i+1].startsWith("--")) break;
						updateServer = updateServer.concat(" " + args[++i]);
					}
					updateServer = updateServer.trim();
				}
				else if (args[i].equalsIgnoreCase("--listVersions")){
					if (TRACE) System.err.println("list versions only.");
					getVersionList = true;
				}
				else if (args[i].equalsIgnoreCase("--version")) {
					if (i+1 < args.length) {
						getVersion = args[++i];
						if (TRACE) System.err.println("retrieve version:" + getVersion);
					}
					else
						usage();
				}
				else if (args[i].equalsIgnoreCase("--allPlugins")) {
					allPlugins = true;
				}
				else if (args[i].equalsIgnoreCase("--NO_UPDATE")) {
					NO_UPDATE = true;
				}
				else if (args[i].equalsIgnoreCase("--java")) {
					if (i+1 < args.length) {
						javaOverride = new File(args[++i]);
						// Only existence is checked here; a missing path ends the program with
						// status -1.
						if (!javaOverride.exists()) {
							System.err.println("The specified Java virtual machine does not exist: '"+args[i]+"'");
							System.exit(-1);
						}
					}
					else {
						usage();
					}
				}
				else if (args[i].equals("--32bit")) {
					requestedWordSize = 32;
				}
				else if (args[i].equalsIgnoreCase("--disableSSLValidation")
						|| args[i].equalsIgnoreCase("--disableCertificateCheck")) {
					try {
						ServletConnection.enableUnsafeSSLForCurrentSession();
					}catch(Exception ex) {
						System.err.println("Error: Failed to disable SSL certificate validation: "+ex.getMessage());
						ex.printStackTrace();
						System.exit(-1);
					}
				}
				else if (args[i].equals("--fingerprint")) {
					
					// Prints the identifier and exits at once, so arguments after this flag are
					// never processed.
					Optional<String> fp = Fingerprinter.getMachineFingerprint();
					if (!fp.isPresent()) {
						System.err.println("Failed to create a machine identifier.");
						System.exit(1);
					}else {
						System.out.println("Machine Identifier: "+fp.get());
						System.exit(0);
					}
				}
				 else if (args[i].equals("--patch")) {
			            if (i + 1 < args.length) {
			                patchInstallDir = args[++i];
			            }
			            else
			                usage();
			    }
				else
					usage();
			}
		}


		if (getVersionList) {
			runGetVersionList(updateServer);
			return;
		}

		// Filled as key-then-value pairs, the same layout getArguments reads from Installer.dat.
		Vector argsVector = new Vector();
		if (getVersion != null) {
			argsVector.add("GETVERSION");
			argsVector.add(getVersion);
		}
		if (allPlugins) {
			argsVector.add("ALLPLUGINS");
			argsVector.add("true");
		}
		// A blank or whitespace-only value is skipped; a named file that does not exist prints an
		// error, and usage then exits.
		if (defaultsfile != null && defaultsfile.trim().length() > 0) {
			File defFile = new File(defaultsfile);
			if (defFile.exists()) {
				argsVector.add("DEFAULTS_FILE");
				argsVector.add(defaultsfile);
			}
			else {
				System.err.println("Defaults file: '"+defaultsfile+"' not found.");
				usage();
			}
		}
		if (patchInstallDir != null) {
			argsVector.add("PATCH");
			argsVector.add(patchInstallDir);
		}
		// Passes null rather than an empty array so runInstall skips the merge.
		if (argsVector.isEmpty()) {
			new Installer().runInstall(updateServer, null);
		}
		else {

			new Installer().runInstall(updateServer,
					(String[])argsVector.toArray(new String[0]));
		}
	}

	private static void setMachineConfiguration() {
		try {
			// orElseThrow turns an empty Optional into the exception caught below, so a missing
			// fingerprint always reaches the same message and exit.
			Updater.setFingerprint(Fingerprinter.getMachineFingerprint().orElseThrow(NoSuchElementException::new));
		} catch(NoSuchElementException e) {
			String msg = "Unable to identify this machine's hardware configuration, application cannot be installed.";
			try {
				// Without a display this throws HeadlessException, and the message goes to stderr
				// instead.
				JOptionPane.showMessageDialog(null,msg);
			}catch(HeadlessException h) {
				System.err.println(msg);
			}
			System.exit(1);
		}
	}

	/**
	 * Run getVersionList
	 * @param updateServer
	 */
	private static void runGetVersionList(String updateServer) {

		URL argFile = Installer.class.getResource("Installer.dat");


		String [] uargs = getArguments(updateServer, argFile);

		// The server found here only feeds the trace lines; the Updater receives uargs, which
		// already hold any command-line replacement.
		if ((updateServer == null || updateServer.length() == 0) && !LOCAL) {
			updateServer = findUpdateServer(uargs);
		}
		if (TRACE && !LOCAL) System.err.println("Update server: " + updateServer);
		if (TRACE && LOCAL) System.err.println("Update server (local): " + updateServer);
		Updater ur = new Updater(NO_UPDATE);

		ur.listVersions(null, uargs);

		// Exits with status 0 regardless of what listVersions did.
		System.exit(0);

	}

	/**
	 * Actually run the install.
	 * @param updateServer
	 */
	private void runInstall(String updateServer, String[] addlnArgs) {

		URL argFile = Installer.class.getResource("Installer.dat");

		String [] uargs = getArguments(updateServer, argFile);
		if (addlnArgs != null) {
			// File arguments come first and flag pairs after; e.g. 6 file entries plus 4 flag
			// entries give an array of 10.
			String [] newuargs = new String[uargs.length+addlnArgs.length];
			System.arraycopy(uargs, 0, newuargs, 0, uargs.length);
			System.arraycopy(addlnArgs, 0, newuargs, uargs.length, addlnArgs.length);
			uargs = newuargs;
		}

		if (TRACE) {

			System.err.println("Installer Version: "+InstallerVersion.getVersionString());

			for (int i = 0; i < uargs.length; i++) {
				System.err.println("args[" +i+ "]=" + uargs[i]);
			}
		}
		
    	Updater updater = new Updater(NO_UPDATE);
    	// --java takes precedence, so --32bit has no effect when both are given.
    	if (javaOverride != null) {
    		if (TRACE) {
    			System.err.println("Overriding JVM: '"+javaOverride+"'");
    		}
    		updater.setJavaExecutable(javaOverride);
    	}else if (requestedWordSize != 0) {
    		updater.setRequestedWordSize(requestedWordSize);
    	}
		updater.install(uargs);
		if (TRACE) System.err.println("Installer.runInstall complete.");

	}

	/**
	 * The  command line argumment is of the format proxyServerName:proxyPort
	 * @param proxy
	 */
	private static void setUpProxy(String proxy) {

		String proxyServer = null;
		String proxyPort = "80";

		Properties systemProperties = System.getProperties();
		// indexOf > 0 means a leading colon is not treated as a separator: "host:3128" gives host
		// and "3128", "host" keeps port 80, and ":8080" becomes the whole host string.
		if (proxy.indexOf(":") > 0) {
			proxyServer = proxy.substring(0, proxy.indexOf(":"));
			proxyPort = proxy.substring(proxy.indexOf(":") + 1);
		} else {
			proxyServer = proxy;
		}

		if (TRACE) System.err.println("setUpProxy proxyHost:" + proxyServer);
		if (TRACE) System.err.println("setUpProxy proxyPort:" + proxyPort);

		systemProperties.put("http.proxySet", "true");
		systemProperties.put("http.proxyHost", proxyServer);
		systemProperties.put("http.proxyPort", proxyPort);
		// These system properties apply to HTTP connections opened later anywhere in this JVM.
		System.setProperties(systemProperties);
	}

	private static String findUpdateServer(String[]args) {
		try {

			// Returns the entry after the first key starting with "UPDATE_SERVER"; if that key is
			// the last entry, the index exception yields null.
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("UPDATE_SERVER")) {
					return args[i+1];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return null;
	}

	private static String[] getArguments(String updateServer, URL file)  {
		String [] args = new String[0];

		Vector lines = new Vector();
		try {
			// Any failure here, including a null resource URL, is caught below; a failure before
			// the array is built leaves the empty array as the result.
			BufferedReader in = new BufferedReader(new InputStreamReader(file.openStream()));
			for (String line = in.readLine(); line != null; line = in.readLine())
				lines.add(line);
			// This pair is always appended, so a file whose last line is UPDATE_SERVER still has a
			// following slot for the replacement below.
			lines.add("TESTFIRST");
			lines.add("false");
			if (TRACE) {
				lines.add("TRACE");
				lines.add("true");
			}
			if (LOCAL) {
				lines.add("LOCAL");
				lines.add("true");
			}
			// convert vector to array of strings
			args = new String[lines.size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = (String)lines.get(i);
				// The override is written into the slot after the key, and ++i skips that slot;
				// e.g. [UPDATE_SERVER, old] with override "new" becomes [UPDATE_SERVER, new].
				if (updateServer != null && updateServer.length() > 0 && args[i].equals("UPDATE_SERVER")) {
					args[++i] = updateServer;
					// i has already advanced, so lines.get(i) is the value being replaced.
					if (TRACE) System.err.println("Replacing update server:" + lines.get(i) + " with "  + updateServer);
				}
			}
			in.close();
		} catch (Exception ex){
			if (TRACE) ex.printStackTrace();
		}
		return args;
	}
	/**
	 * Also reached for bad or incomplete arguments, yet it always exits with status 0 after
	 * printing.
	 */
	private static void usage() {
		System.out.println("Usage:");
		System.out.println(" java -jar <AppInstall>.jar [--server update_server] [--proxy proxy_server:proxy_port] [--def defaults_file]  [--trace] [--allPlugins] [--help] Installer");
		System.out.println(" Where:");
		System.out.println("   --server Overrides the default Update Server.");
		System.out.println("   --sslPort Overrides the default sslPort (443).");
		System.out.println("   --disableCertificateCheck Allows HTTPS connections without validating the server certificate for this installer session.");
		System.out.println("   --sslNoVerify Legacy alias for --disableCertificateCheck.");
		System.out.println("   --disableSSLValidation Legacy alias for --disableCertificateCheck.");
		System.out.println("   --proxy Sets the http proxy server and port for use behind firewalls.");
		System.out.println("   --def Specify a file to read default parmeters.");
		System.out.println("   --trace Prints debug messages to the console.");
		System.out.println("   --listVersions Prints the list of versions to the console and exits.");
		System.out.println("   --version Installs a specific version.");
		System.out.println("   --allPlugins Sets the Plugin Manager to display all compatible plugin versions.");
		System.out.println("   --java <Java Executable> Overrides the Java selection with the given executable.");
		System.out.println("   --32bit Requests that the 32-bit version of Java be installed (if available).");
		System.out.println("   --fingerprint Creates an identifier for this machine for licensing.");
		System.out.println("   --patch Patches the specified application installation.");
		System.out.println("   --help  Prints this message.");
		System.out.println();
		System.out.println("Bundled patch components:");
		System.out.println("   patch/SNAP/lib/snap_licensing.jar version: " + getBundledSnapLicensingVersion());
		System.exit(0);

	}

	/**
	 * Tries the jar this class runs from, then a path relative to the working directory, then the
	 * same path one level up; the first non-null version wins.
	 */
	private static String getBundledSnapLicensingVersion() {
		String version = getSnapLicensingVersionFromInstallerJar();
		if (version != null) return version;

		version = getSnapLicensingVersionFromFile(new File("patch/SNAP/lib/snap_licensing.jar"));
		if (version != null) return version;

		version = getSnapLicensingVersionFromFile(new File("../patch/SNAP/lib/snap_licensing.jar"));
		if (version != null) return version;

		return "not found";
	}

	private static String getSnapLicensingVersionFromInstallerJar() {
		try {
			// When running from a class directory rather than a jar, the location is not a file
			// and the lookup returns null.
			java.net.URL location = Installer.class.getProtectionDomain().getCodeSource().getLocation();
			File installerFile = new File(location.toURI());
			if (!installerFile.isFile()) return null;

			try (JarFile jar = new JarFile(installerFile)) {
				JarEntry entry = jar.getJarEntry("patch/SNAP/lib/snap_licensing.jar");
				if (entry == null) return null;
				try (InputStream in = jar.getInputStream(entry)) {
					return readSnapLicensingVersion(in);
				}
			}
		} catch (IOException | SecurityException | URISyntaxException ex) {
			if (TRACE) ex.printStackTrace();
			return null;
		}
	}

	private static String getSnapLicensingVersionFromFile(File file) {
		if (file == null || !file.isFile()) return null;
		try (InputStream in = new FileInputStream(file)) {
			return readSnapLicensingVersion(in);
		} catch (IOException ex) {
			if (TRACE) ex.printStackTrace();
			return null;
		}
	}

	private static String readSnapLicensingVersion(InputStream jarStream) throws IOException {
		try (JarInputStream in = new JarInputStream(jarStream)) {
			// getManifest only finds a manifest stored at the start of the jar; the loop below
			// catches one stored later, or a pom.properties under a path ending in
			// /snap_licensing/.
			Manifest manifest = in.getManifest();
			String version = readSnapLicensingVersion(manifest);
			if (version != null) return version;

			JarEntry entry;
			while ((entry = in.getNextJarEntry()) != null) {
				if ("META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())) {
					// JarInputStream limits reads to the current entry, so the Manifest parses
					// only that entry's bytes.
					version = readSnapLicensingVersion(new Manifest(in));
					if (version != null) return version;
				}
				else if (entry.getName().endsWith("/snap_licensing/pom.properties")) {
					Properties properties = new Properties();
					// Reads to the end of the current entry only; a missing or blank "version"
					// lets the scan continue.
					properties.load(in);
					version = trimToNull(properties.getProperty("version"));
					if (version != null) return version;
				}
			}
			return null;
		}
	}

	private static String readSnapLicensingVersion(Manifest manifest) {
		if (manifest == null) return null;
		Attributes attributes = manifest.getMainAttributes();
		// APTLIB-Version is preferred, and Implementation-Version is used only when the former is
		// absent or blank.
		String version = trimToNull(attributes.getValue("APTLIB-Version"));
		if (version != null) return version;
		return trimToNull(attributes.getValue("Implementation-Version"));
	}

	/**
	 * Blank values become null so every caller falls through to its next source.
	 */
	private static String trimToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

}
