package standin;

import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.BundledJavaVM;
import com.lanlaza.install.pib.CleanupFiles;
import com.lanlaza.install.pib.CustomAction;
import com.lanlaza.install.pib.Dependency;
import com.lanlaza.install.pib.FeatureDefinition;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileBlock;
import com.lanlaza.install.pib.FileDescription;
import com.lanlaza.install.pib.FileGroup;
import com.lanlaza.install.pib.FileIDBlock;
import com.lanlaza.install.pib.InstallFile_file;
import com.lanlaza.install.pib.Launcher;
import com.lanlaza.install.pib.Notification;
import com.lanlaza.install.pib.TargetDirectory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the package build tool, which this repository does not hold: it makes an
 * application package ({@code <name>_<version>}) or a feature-set package
 * ({@code <name>_<version>.fts}) from a folder of files and a small properties file, written with
 * the project's own PIB writers: header, the Application or FeatureSet block
 * (uncompressed), one FileIDBlock + FileBlock pair per stored file (IDs 1, 2, ... in the order
 * stored), EOF. Each payload is a one-entry zip of the file; fileSize and crc32
 * describe the installed content, compressedSize is the payload length.
 *
 * <p>
 * Usage: {@code java -cp target/classes:target/test-classes standin.PackageBuilder <properties>
 * <files folder> <output folder>} (or {@code mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=standin.PackageBuilder -Dexec.args="..."}); prints
 * the package file. Tests call {@link #build(Properties, File, File)}.
 * </p>
 *
 * <p>
 * Keys (values are trimmed, US-ASCII; paths of files are '/'-separated, relative to the files
 * folder; booleans are {@code true}/{@code false}; {@code <n>} is any integer, taken in order):
 * </p>
 * <pre>
 * type=application|featureset, name, version                       required
 * entitlementID                              optional
 * preInstall, postInstall                    pre/post-install file (.class of the default package,
 *                                            .jar or script); run in the install dir, then deleted
 * extract=a.zip,lib/b.zip                    zips installed extracted (binary + zipExtract)
 * application:
 *   locationFile      default {@code <UserHome>/.<name lower>/.<name lower>inst}; empty = none
 *   useFeatureSet     default false
 *   updateServer      default: the Application default
 *   cleanup=old.txt,lib/old.jar   deleted before install (relative to the install dir or {@code <var>/..})
 *   vm.<n>.file, .name, .os (1 Linux, 2 Windows, 3 Mac OS; default 1), .wordSize (0 = any),
 *   .dest (default jre)  bundled VM: a zip with bin/java at its root, extracted to .dest
 * featureset:
 *   appName (required), minAppVersion, maxAppVersion, group, priority (int), description,
 *   dependencies=PLUGIN:a,b;PLUGIN:c      ';' between dependencies, ',' between alternatives
 * target.<n>.name, .title, .message, .default      target directories; an application always gets
 *     one named "installation" (added when none of them has that name). The installer uses
 *     .default as given (no variables).
 * feature.<n>.name  (default: name), .dir (subfolder of the files folder, default: all of it),
 *     .dest (folder under the install dir, or a path starting with a {@code <variable>}),
 *     .os (WIN|LINUX: group name ends [WIN]/[LINUX]), .selected (default true).
 *     No feature keys: one feature over the whole folder. Relative paths below .dir are kept.
 * launcher.<n>.name, .mainClass, .classpath (':'-separated, relative to the install dir),
 *     .appArgs, .javaArgs, .destination (folder under the install dir), .menu (application menu),
 *     .menuEntry (default: true when .menu is set), .icon (a packaged file), .feature (a feature <n>)
 * notice.<n>.title, .file (text), .preInstall (default true), .requiresAccept, .feature
 * action.<n>.name, .jar, .before, .required, .feature       custom actions
 * </pre>
 *
 * <p>
 * Files named by notice/action/preInstall/postInstall/vm keys are stored but left out of the
 * features' file groups. A file is stored as text (ASCII) when its extension is one of
 * {@link #TEXT_TYPES} and it holds only printable ASCII, tabs and line ends; its lines are stored
 * with '\n' and a final newline, as the installer writes them on Linux (fileSize and crc32 are
 * those of that form). Every other file is binary.
 * Feature folders should not overlap: a file in two of them is stored twice.
 * </p>
 */
public final class PackageBuilder {
    static final Set<String> TEXT_TYPES = Set.of("txt", "text", "sh", "properties", "cfg", "conf", "ini",
            "xml", "html", "htm", "md", "csv", "json", "policy", "bat", "cmd");

    private final Properties props;
    private final File filesDir;
    private final Set<String> extract;
    private final Set<String> special = new HashSet<>();
    private final Map<String, FileDescription> installed = new HashMap<>();
    private final List<FileDescription> stored = new ArrayList<>();
    private final List<byte[]> payloads = new ArrayList<>();

    private PackageBuilder(Properties props, File filesDir) throws IOException {
        this.props = props;
        this.filesDir = filesDir;
        this.extract = new HashSet<>(list("extract", ","));
        for (String key : List.of("preInstall", "postInstall")) {
            special.add(get(key, ""));
        }
        for (String prefix : List.of("notice.", "action.", "vm.")) {
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix) && (key.endsWith(".file") || key.endsWith(".jar"))) {
                    special.add(get(key, ""));
                }
            }
        }
    }

    /**
     * Builds the package described by props from filesDir into outDir (created when missing) and
     * returns the package file.
     */
    public static File build(Properties props, File filesDir, File outDir) throws IOException {
        return new PackageBuilder(props, filesDir).build(outDir);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: standin.PackageBuilder <properties file> <files folder> <output folder>");
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        System.out.println(build(props, new File(args[1]), new File(args[2])).getPath());
    }

    private File build(File outDir) throws IOException {
        String type = get("type", "");
        String name = get("name", "");
        String version = get("version", "");
        if (name.isEmpty() || version.isEmpty() || (name + version).contains("/")) {
            throw new IOException("name and version are required and hold no '/'");
        }
        Object block;
        String fileName = name + "_" + version;
        if (type.equals("application")) {
            block = application(name, version);
        } else if (type.equals("featureset")) {
            block = featureSet(name, version);
            fileName += ".fts";
        } else {
            throw new IOException("type must be application or featureset: " + type);
        }
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        File out = new File(outDir, fileName);
        InstallFile_file pib = new InstallFile_file();
        if (!pib.OpenExportFile(out.getPath())) {
            throw new IOException("cannot write " + out);
        }
        boolean ok = (block instanceof Application) ? ((Application) block).writeBlock(pib)
                : ((FeatureSet) block).writeBlock(pib);
        for (int i = 0; ok && i < stored.size(); i++) {
            ok = new FileIDBlock(stored.get(i).fileID).writeBlock(pib) && FileBlock.writeBlock(pib, payloads.get(i));
        }
        pib.Close(ok);
        if (!ok) {
            out.delete();
            throw new IOException("writing " + out + " failed");
        }
        return out;
    }

    private Application application(String name, String version) throws IOException {
        Application app = new Application();
        app.name = name;
        app.version = version;
        app.updateServer = get("updateServer", app.updateServer);
        String lower = name.toLowerCase(Locale.ROOT);
        app.locationFile = get("locationFile", "<UserHome>/." + lower + "/." + lower + "inst");
        app.useFeatureSet = Boolean.parseBoolean(get("useFeatureSet", "false"));
        app.entitlementID = get("entitlementID", "");
        app.preInstallClassFile = installAction("preInstall");
        app.preInstallClassName = className(app.preInstallClassFile);
        app.postInstallClassFile = installAction("postInstall");
        app.postInstallClassName = className(app.postInstallClassFile);
        app.features = features(name);
        app.targetDirectories = targets(name, true);
        List<BundledJavaVM> vms = new ArrayList<>();
        for (int n : indices("vm")) {
            BundledJavaVM vm = new BundledJavaVM();
            vm.name = get("vm." + n + ".name", "Java " + n);
            vm.os = Integer.parseInt(get("vm." + n + ".os", "1"));
            vm.wordSize = Integer.parseInt(get("vm." + n + ".wordSize", "0"));
            vm.file = store(required("vm." + n + ".file"), get("vm." + n + ".dest", "jre"), true);
            vms.add(vm);
        }
        app.bundledVMs = vms.toArray(new BundledJavaVM[0]);
        List<CleanupFiles> cleanup = new ArrayList<>();
        for (String path : list("cleanup", ",")) {
            CleanupFiles c = new CleanupFiles();
            c.file = path;
            cleanup.add(c);
        }
        app.cleanupFiles = cleanup.toArray(new CleanupFiles[0]);
        return app;
    }

    private FeatureSet featureSet(String name, String version) throws IOException {
        FeatureSet fs = new FeatureSet();
        fs.name = name;
        fs.version = version;
        fs.appName = required("appName");
        fs.minAppVersion = get("minAppVersion", "");
        fs.maxAppVersion = get("maxAppVersion", "");
        fs.group = get("group", "");
        fs.priority = Integer.parseInt(get("priority", "0"));
        fs.description = get("description", "");
        fs.entitlementID = get("entitlementID", "");
        Dependency dep = new Dependency();
        List<String> deps = list("dependencies", ";");
        dep.depType = new String[deps.size()];
        dep.depValue = new String[deps.size()];
        for (int i = 0; i < deps.size(); i++) {
            String d = deps.get(i);
            int colon = d.indexOf(':');
            dep.depType[i] = colon < 0 ? "PLUGIN" : d.substring(0, colon).trim();
            dep.depValue[i] = d.substring(colon + 1).trim();
        }
        fs.dependencies = dep;
        fs.preInstallClassFile = installAction("preInstall");
        fs.preInstallClassName = className(fs.preInstallClassFile);
        fs.postInstallClassFile = installAction("postInstall");
        fs.postInstallClassName = className(fs.postInstallClassFile);
        fs.features = features(name);
        fs.targetDirectories = targets(name, false);
        return fs;
    }

    private FeatureDefinition[] features(String name) throws IOException {
        Set<Integer> ids = indices("feature");
        if (ids.isEmpty()) {
            ids.add(1);
        }
        Map<Integer, FeatureDefinition> features = new LinkedHashMap<>();
        for (int n : ids) {
            String p = "feature." + n + ".";
            FeatureDefinition f = new FeatureDefinition();
            f.name = get(p + "name", ids.size() == 1 ? name : name + " " + n);
            f.selected = Boolean.parseBoolean(get(p + "selected", "true"));
            String os = get(p + "os", "").toUpperCase(Locale.ROOT);
            if (!os.isEmpty() && !os.equals("WIN") && !os.equals("LINUX")) {
                throw new IOException(p + "os must be WIN or LINUX: " + os);
            }
            FileGroup group = new FileGroup();
            group.name = f.name + (os.isEmpty() ? "" : " [" + os + "]");
            group.destDirectory = get(p + "dest", "");
            String dir = get(p + "dir", "");
            List<FileDescription> files = new ArrayList<>();
            Path root = new File(filesDir, dir).toPath();
            List<String> paths;
            try (Stream<Path> walk = Files.walk(root)) {
                paths = walk.filter(Files::isRegularFile).map(f2 -> root.relativize(f2).toString()
                        .replace(File.separatorChar, '/')).sorted().collect(Collectors.toList());
            }
            for (String rel : paths) {
                String path = join(dir, rel);
                if (!special.contains(path)) {
                    int slash = rel.lastIndexOf('/');
                    String dest = join(group.destDirectory, slash < 0 ? "" : rel.substring(0, slash));
                    FileDescription fd = store(path, dest, extract.contains(path));
                    installed.putIfAbsent(path, fd);
                    files.add(fd);
                }
            }
            group.fileList = files.toArray(new FileDescription[0]);
            f.files = new FileGroup[] {group};
            features.put(n, f);
        }
        FeatureDefinition first = features.values().iterator().next();
        Map<FeatureDefinition, List<Launcher>> launchers = new HashMap<>();
        Map<FeatureDefinition, List<Notification>> notices = new HashMap<>();
        Map<FeatureDefinition, List<CustomAction>> actions = new HashMap<>();
        for (int n : indices("launcher")) {
            String p = "launcher." + n + ".";
            Launcher l = new Launcher();
            l.name = required(p + "name");
            l.mainClass = required(p + "mainClass");
            l.classpath = get(p + "classpath", "");
            l.appArgs = get(p + "appArgs", "");
            l.javaArgs = get(p + "javaArgs", "");
            l.destination = get(p + "destination", "");
            l.applicationMenu = get(p + "menu", "");
            l.generateMenuEntry = Boolean.parseBoolean(get(p + "menuEntry", "" + !l.applicationMenu.isEmpty()));
            String icon = get(p + "icon", "");
            if (!icon.isEmpty()) {
                l.windowsIcon = installed.get(icon);
                if (l.windowsIcon == null) {
                    throw new IOException(p + "icon is not an installed file: " + icon);
                }
            }
            launchers.computeIfAbsent(feature(features, first, p), k -> new ArrayList<>()).add(l);
        }
        for (int n : indices("notice")) {
            String p = "notice." + n + ".";
            Notification note = new Notification();
            note.title = get(p + "title", "");
            note.preInstall = Boolean.parseBoolean(get(p + "preInstall", "true"));
            note.requiresAccept = Boolean.parseBoolean(get(p + "requiresAccept", "false"));
            note.fileDesc = store(required(p + "file"), "", false);
            notices.computeIfAbsent(feature(features, first, p), k -> new ArrayList<>()).add(note);
        }
        for (int n : indices("action")) {
            String p = "action." + n + ".";
            CustomAction a = new CustomAction();
            a.name = get(p + "name", "Action " + n);
            a.jarFile = store(required(p + "jar"), "", false);
            a.beforeFeature = Boolean.parseBoolean(get(p + "before", "false"));
            a.required = Boolean.parseBoolean(get(p + "required", "false"));
            actions.computeIfAbsent(feature(features, first, p), k -> new ArrayList<>()).add(a);
        }
        for (FeatureDefinition f : features.values()) {
            f.launchers = launchers.getOrDefault(f, List.of()).toArray(new Launcher[0]);
            f.notifications = notices.getOrDefault(f, List.of()).toArray(new Notification[0]);
            f.customActions = actions.getOrDefault(f, List.of()).toArray(new CustomAction[0]);
        }
        return features.values().toArray(new FeatureDefinition[0]);
    }

    private FeatureDefinition feature(Map<Integer, FeatureDefinition> features, FeatureDefinition first, String p)
            throws IOException {
        String n = get(p + "feature", "");
        FeatureDefinition f = n.isEmpty() ? first : features.get(Integer.valueOf(n));
        if (f == null) {
            throw new IOException(p + "feature names no feature: " + n);
        }
        return f;
    }

    private TargetDirectory[] targets(String name, boolean application) throws IOException {
        List<TargetDirectory> targets = new ArrayList<>();
        for (int n : indices("target")) {
            String p = "target." + n + ".";
            TargetDirectory t = new TargetDirectory();
            t.name = required(p + "name");
            t.titleText = get(p + "title", "");
            t.messageText = get(p + "message", "");
            t.defaultPath = get(p + "default", "");
            targets.add(t);
        }
        if (application && targets.stream().noneMatch(t -> t.name.equals("installation"))) {
            TargetDirectory t = new TargetDirectory();
            t.name = "installation";
            t.titleText = "Installation Directory";
            t.messageText = "Choose the folder to install " + name + " in.";
            targets.add(0, t);
        }
        return targets.toArray(new TargetDirectory[0]);
    }

    private FileDescription installAction(String key) throws IOException {
        String path = get(key, "");
        return path.isEmpty() ? new FileDescription() : store(path, "", false);
    }

    private static String className(FileDescription fd) {
        return fd.name.endsWith(".class") ? fd.name.substring(0, fd.name.length() - 6) : "";
    }

    /**
     * Stores one file of the files folder under the next file ID and returns its description.
     * destLocation is the folder it is installed in; one holding a variable is not relative.
     */
    private FileDescription store(String path, String destLocation, boolean zipExtract) throws IOException {
        File file = new File(filesDir, path);
        if (!file.isFile()) {
            throw new IOException("no such file in " + filesDir + ": " + path);
        }
        byte[] content = Files.readAllBytes(file.toPath());
        FileDescription fd = new FileDescription();
        fd.name = ascii(file.getName());
        fd.fileID = stored.size() + 1;
        fd.destLocation = ascii(destLocation);
        fd.destRelativeTo = !destLocation.contains("<");
        fd.zipExtract = zipExtract;
        fd.binary = zipExtract || !isText(fd.name, content);
        if (!fd.binary && content.length > 0) {
            StringBuilder text = new StringBuilder();
            BufferedReader lines = new BufferedReader(new StringReader(new String(content, StandardCharsets.US_ASCII)));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                text.append(line).append('\n');
            }
            content = text.toString().getBytes(StandardCharsets.US_ASCII);
        }
        CRC32 crc = new CRC32();
        crc.update(content);
        fd.fileSize = content.length;
        fd.crc32 = (int) crc.getValue();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(payload)) {
            zip.putNextEntry(new ZipEntry(fd.name));
            zip.write(content);
            zip.closeEntry();
        }
        fd.compressedSize = payload.size();
        stored.add(fd);
        payloads.add(payload.toByteArray());
        return fd;
    }

    private static boolean isText(String name, byte[] content) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !TEXT_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
            return false;
        }
        for (byte b : content) {
            if ((b < 0x20 || b > 0x7e) && b != '\t' && b != '\n' && b != '\r') {
                return false;
            }
        }
        return true;
    }

    private static String join(String dir, String rel) {
        String d = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        return d.isEmpty() ? rel : rel.isEmpty() ? d : d + "/" + rel;
    }

    /** The integers n of the keys prefix.n.*, in order. */
    private Set<Integer> indices(String prefix) {
        Set<Integer> ids = new TreeSet<>();
        for (String key : props.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals(prefix) && parts[1].matches("-?\\d+")) {
                ids.add(Integer.valueOf(parts[1]));
            }
        }
        return ids;
    }

    private List<String> list(String key, String separator) throws IOException {
        List<String> items = new ArrayList<>();
        for (String item : get(key, "").split(separator)) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private String required(String key) throws IOException {
        String value = get(key, "");
        if (value.isEmpty()) {
            throw new IOException("missing property " + key);
        }
        return value;
    }

    private String get(String key, String dflt) throws IOException {
        String value = props.getProperty(key);
        return value == null ? dflt : ascii(value.trim());
    }

    private static String ascii(String s) throws IOException {
        if (!StandardCharsets.US_ASCII.newEncoder().canEncode(s)) {
            throw new IOException("not US-ASCII (the package strings are ASCII): " + s);
        }
        return s;
    }
}
