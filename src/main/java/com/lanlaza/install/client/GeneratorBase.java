/*
 * Builds launcher file names, install paths and Java arguments from a Launcher description and the
 * engine's target directory. Slash-separated descriptor paths go through convertToPathChars, which
 * swaps in the platform separator and collapses doubled separators, before being resolved under
 * the install directory. The OS checks read the os.name system property on each call.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.pib.Launcher;

import java.io.File;
import java.util.StringTokenizer;

public class GeneratorBase {
    protected static final boolean TRACE = Updater.TRACE;
    protected InstallEngine engine = null;
    
    public GeneratorBase(InstallEngine engine) { this.engine = engine; }
    
    protected String getShellLauncherName(Launcher launcher) {
        if (launcher == null) return "";
        String name = launcher.getName();
        // Only text from the first "[CON]" onward is dropped, so "My App[CON]" becomes "My App",
        // then "my_app.sh".
        if (name.endsWith("[CON]")) {
            name = name.substring(0, name.indexOf("[CON]"));
        }

        String launcherName = name.toLowerCase();
        launcherName = launcherName.replace(' ', '_');
        return launcherName + ".sh";
    }
    
    protected String getLauncherDesktopName(Launcher launcher) {
        // Keeps any "[CON]" suffix, so "My App[CON]" yields "my_app[con].desktop".
        String name = launcher.getName().replace(' ', '_').toLowerCase();
        return name + ".desktop";
    }
    
    protected String getLauncherIconPath(Launcher launcher) {
        return getLauncherIcon(launcher).getAbsolutePath();
    }
    
    protected File getLauncherIcon(Launcher launcher) {
        File installDir = engine.getTargetDirectory();
        // The icon's destination location is resolved under the install directory, and the icon's
        // file name is appended to it.
        File iconDir = new File(installDir, convertToPathChars(launcher.getWindowsIcon().getDestLocation()));
        return new File(iconDir, launcher.getWindowsIcon().getName());
    }
    
    protected String getShellLauncherPath(Launcher launcher) {
        File launcherDir = getShellLauncherDir(launcher);
        if (launcherDir == null) return "";
        // The appended "/" is converted like the rest of the path, so the result always ends in
        // the platform separator. A doubled separator, as at a root directory, is collapsed.
        return convertToPathChars(launcherDir.getAbsolutePath() + "/");
    }
    
    protected File getShellLauncherDir(Launcher launcher) {
        if (launcher == null) return null;
        File installDir = engine.getTargetDirectory();
        return new File(installDir, convertToPathChars(launcher.getDestination()));
    }
    
    protected String getJavaArgs(Launcher launcher, File installDir) {
        String javaArgs = launcher.getJavaArgs();
        // 13 is the length of both "%INSTALL_DIR%" and "%INSTALL_URI%", and only the first
        // occurrence of each is replaced. For example, "-Dhome=%INSTALL_DIR%" with /opt/app
        // becomes "-Dhome=/opt/app".
        int installDirLoc = javaArgs.indexOf("%INSTALL_DIR%");
        if (installDirLoc >= 0) {
            javaArgs = javaArgs.substring(0, installDirLoc) + installDir.getAbsolutePath() + javaArgs.substring(installDirLoc + 13);
        }

        int installUriLoc = javaArgs.indexOf("%INSTALL_URI%");
        if (installUriLoc >= 0) {
            javaArgs = javaArgs.substring(0, installUriLoc) + "" + installDir.toURI().toString() + "" + javaArgs.substring(installUriLoc + 13);
        }
        
        return javaArgs;
    }
        
    protected String buildClasspath(String path, File baseDir) {
        // Input elements are split on ":" on every platform, but output is joined with
        // File.pathSeparatorChar, and a separator follows every element. For example,
        // "lib/a.jar:lib/b.jar" with baseDir /opt/app on Unix gives
        // "/opt/app/lib/a.jar:/opt/app/lib/b.jar:".
        StringTokenizer tokens = new StringTokenizer(path, ":");
        StringBuilder newPath = new StringBuilder();
        while (tokens.hasMoreTokens()) {
            String pathElement = convertToPathChars(tokens.nextToken());
            // Variables are substituted before the absolute check, so a variable that expands to
            // an absolute path is not resolved against baseDir.
            pathElement = engine.substituteVariables(pathElement);
            File pathFile = new File(pathElement);
            
            if (!pathFile.isAbsolute()) {
                pathFile = new File(baseDir, pathElement);
            }
            
            newPath.append(pathFile.getAbsolutePath());
            newPath.append(File.pathSeparatorChar);
        }
        
        return newPath.toString();
    }
    
    protected String convertToPathChars(String s) {
        return convertChars(s, '/', File.separatorChar);
    }
    
    protected String convertFromPathChars(String s) {
        return convertChars(s, File.separatorChar, '/');
    }
    
    private String convertChars(String s, char find, char replace) {
        String path = s.replace(find, replace);
        int index = path.indexOf("" + replace + replace);
        // The rebuild only runs when a doubled separator exists, so fixSeperators never receives a
        // string shorter than two characters.
        if (index == -1) return path;
        return fixSeperators(path, replace);
    }
    
    // Collapses runs of repeated separators into a single one.
    private String fixSeperators(String path, char seperator) {
        char[] in = path.toCharArray();
        StringBuilder out = new StringBuilder();
        out.append(in[0]);
        
        for (int i = 1; i < in.length; i++) {
            // A character is dropped only when it and its predecessor are both separators, so
            // "a//b///c" becomes "a/b/c".
            if (in[i] != seperator || in[i - 1] != seperator) out.append(in[i]);
        }
        return out.toString();
    }
    
    protected static boolean isWindows() {
        return getOs().toLowerCase().startsWith("windows");
    }
    
    protected static boolean isUnix() {
        // Anything that is not Windows counts as Unix, including Mac OS and OS/2.
        return !getOs().toLowerCase().startsWith("windows");
    }
    
    protected static boolean isMacintosh() {
        // Unlike the Windows and Linux checks, this test and the OS/2 test are case-sensitive.
        return getOs().startsWith("Mac OS");
    }
    
    protected static boolean isMacOSX() {
        return isMacintosh();
    }
    
    protected static boolean isLinux() {
        return getOs().toLowerCase().startsWith("linux");
    }
    
    protected static boolean isOS2() {
        return getOs().startsWith("OS/2");
    }
    
    protected static String getOs() {
        return System.getProperty("os.name");
    }
}
