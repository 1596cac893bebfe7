import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * This class validates the Java version.
 */
public class VersionCheck {
	/**
	 * Stays 0 until a VersionCheck is constructed. With 0, every parsable version passes.
	 */
	private static int MIN_JVM_VERSION;   //Taken from the manifest.mf file

	public VersionCheck() {
		// The value is compared against the ×100 form from parseSpecificationVersion, so the
		// manifest must hold e.g. 800 for Java 8 or 1100 for Java 11. A missing attribute makes
		// parseInt throw NumberFormatException.
		MIN_JVM_VERSION = Integer.parseInt(getManifestProperty(getClass(),"Min-JVM-Version"));
	}

	/**
	 * Main entry point for application
	 * @param args
	 */
	public static void main(String[] args) {

		//Verify valid app version is running.
		new VersionCheck();
		if (isSupportedInstallVersion(System.getProperty("java.specification.version"))) {
			//Version verified, forward to main
			try {
				// Installer is loaded by name only after the check has passed.
				Class c = Class.forName("Installer");
				Object o = c.getConstructor().newInstance();
				// main is static, so the instance is ignored. args is wrapped in an Object[] so it
				// arrives as one String[] argument rather than being spread. Exceptions thrown by
				// Installer arrive wrapped and are only printed.
				c.getMethod("main", new Class[] { String[].class }).invoke(o, new Object[] { args });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog(null,
				"This installer must be run using Java version " + MIN_JVM_VERSION + "\nor newer.  Your current Java version is " + System.getProperty("java.specification.version"));
			System.exit(1);
		}

	}

	public static boolean isSupportedInstallVersion(String version) {
		return isSupportedVersion(version, MIN_JVM_VERSION);
	}

	public static boolean isSupportedApplicationVersion(String version) {
		return isSupportedVersion(version, MIN_JVM_VERSION);
	}

	private static boolean isSupportedVersion(String version, int minVersion) {
		int specVersion = parseSpecificationVersion(version);
		if (specVersion < 0) {
			return false; //unknown version is not supported
		}
		return specVersion >= minVersion;
	}

	/**
	 * Returns the version times 100, or -1 when it cannot be parsed. For example, "9" gives 900,
	 * "17" gives 1700, "1.8" gives 800, "1.8.0_292" gives 800, "9.1" gives 900 and "1100" gives
	 * 1100. Tokens after the second are ignored, but the second must be numeric even when unused,
	 * so "9." or "9.x" gives -1.
	 */
	private static int parseSpecificationVersion(String version) {
		if (version == null) {
			return -1;
		}
		String trimmedVersion = version.trim();
		if (trimmedVersion.length() == 0) {
			return -1;
		}

		// A plain major number such as 9 maps to 900
		try {
			int number = Integer.parseInt(trimmedVersion);
			if (number >= 100) {
				// already in the converted form
				return number;
			}
			return number*100;
		} catch (NumberFormatException e) {
			// dotted form such as 1.8 or 9.1
		}
		
		StringTokenizer tokenizer = new StringTokenizer(trimmedVersion, ".");
		
		String majorS = null;
		try {
			majorS = tokenizer.nextToken();
		} catch (NoSuchElementException e) {
			return -1;
		}
		if (majorS == null || majorS.trim().length() == 0) {
			return -1;
		}
		
		int major = 0;
		try {
			major = Integer.parseInt(majorS);
			majorS = null;
		} catch (NumberFormatException e) {
			return -1;
		}
		
		String minorS = null;
		try {
			minorS = tokenizer.nextToken();
		} catch (NoSuchElementException e) {
			return -1;
		}
		if (minorS == null || minorS.trim().length() == 0) {
			return -1;
		}
		
		int minor = 0;
		try {
			minor = Integer.parseInt(minorS);
		} catch (NumberFormatException e) {
			return -1;
		}
		
		if (major == 1) {
			// Java 8-style, e.g. 1.8
			return minor*100;
		} else {
			// Java 9-style, e.g. 9.1
			return major*100;
		}
	}

	/**
	 * Return the required JVM version
	 */
	public static String getRequiredAppVersion() {
		return ""+MIN_JVM_VERSION;
	}

	/**
	 * Reads a property from the manifest of the jar that holds the given class.
	 * @param clazz class whose jar is searched
	 * @param name manifest property name
	 * @return the property value, or null if not found
	 */
	protected static String getManifestProperty(Class clazz, String name) {
		try {
			// The URL looks like jar:file:/path/app.jar!/VersionCheck.class. The part through '!'
			// identifies the jar, and no '!' means the class was not loaded from a jar.
			String classUrl = clazz.getResource('/' + clazz.getName().replace('.', '/') + ".class").toString();
			if (classUrl.indexOf('!') == -1) return null;
			String jarPrefix = classUrl.substring(0, classUrl.indexOf('!') + 1);
			Enumeration resources = clazz.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				URL url = (URL)resources.nextElement();
				if (url.toString().startsWith(jarPrefix)) {
					InputStream stream = url.openStream();
					Properties properties = new Properties();
					// Properties accepts "Name: value" lines, since ':' is a key separator.
					properties.load(stream);
					stream.close();
					return properties.getProperty(name);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
}
