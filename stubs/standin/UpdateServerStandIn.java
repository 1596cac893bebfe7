package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlaza.install.client.AbstractInstallEntry;
import com.lanlaza.install.client.PluginManagerUtil;
import com.lanlaza.install.client.Updater;
import com.lanlaza.install.pib.Application;
import com.lanlaza.install.pib.FeatureSet;
import com.lanlaza.install.pib.FileBlock;
import com.lanlaza.install.pib.FileIDBlock;
import com.lanlaza.install.pib.InstallFile_file;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the update servlet "ClientPortal/SnapUpdaterServlet" of the update server, which
 * this repository does not hold. It serves a folder of packages made by {@link PackageBuilder}
 * to the installer's ServletConnection, by the protocol the client speaks, and the static
 * client-portal files (the {@code <APP>_Versions.xml} and installer jars of the self update).
 *
 * <p>
 * Start: {@code java -cp target/classes:target/test-classes:<libraries> standin.UpdateServerStandIn
 * <root-dir> [port [https-port]]} (or {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=standin.UpdateServerStandIn -Dexec.args="<root-dir>"}); the port defaults to
 * 8080, the address the installer uses with {@code -Ddebug.localtest=true}; localhost only. Static
 * files are reached with {@code -Dsnap.clientportal.url=http://localhost:8080/}. Tests call
 * {@link #start(File, int)}.
 * </p>
 *
 * <p>
 * With an https-port the same is also served over HTTPS, as the options window reads
 * {@code https://<server>/ClientPortal/<APP>_Versions.xml} ({@code --server localhost:<https-port>}).
 * It uses the JVM's default SSL context, so its key store comes from
 * {@code -Djavax.net.ssl.keyStore} and {@code -Djavax.net.ssl.keyStorePassword} (the README makes
 * one with keytool). Tests call {@link #startHttps(File, int)}.
 * </p>
 *
 * <pre>
 * root/users.properties              user=password lines, checked at Logon (and nowhere else)
 * root/APP/APP_ver                   application packages of APP, one per version
 * root/APP/FS_ver.fts                feature-set packages of APP
 * root/APP/CURRENT                   optional: the current version; else the highest
 * root/ClientPortal/..., root/ClientPortalImages/...    static files (GET)
 * </pre>
 *
 * <p>
 * Names and versions come from the packages' own blocks, read per request with the project's own
 * readers. A good Logon gets a LICENSEKEY that is an opaque placeholder: it unlocks nothing (the
 * licensing-server stand-in refuses every key). Every command reply is HTTP 200; the client reads
 * only the Content-Type and the body.
 * </p>
 */
public final class UpdateServerStandIn {
    private static final String CURRENT_MARK = " <<--current";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File root;

    private UpdateServerStandIn(File root) {
        this.root = root;
    }

    /**
     * Starts the stand-in over root on the loopback address; port 0 picks a free port.
     */
    public static HttpServer start(File root, int port) throws IOException {
        return serve(root, HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * The same over HTTPS with the JVM's default SSL context; port 0 picks a free port.
     */
    public static HttpServer startHttps(File root, int port) throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        return serve(root, server);
    }

    private static HttpServer serve(File root, HttpServer server) {
        UpdateServerStandIn standIn = new UpdateServerStandIn(root);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                standIn.handle(exchange, body);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        if (args.length < 1 || args.length > 3) {
            System.err.println("usage: standin.UpdateServerStandIn <root-dir> [port [https-port]]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update server stand-in serving " + new File(args[0]).getAbsolutePath()
                + " on http://localhost:" + server.getAddress().getPort() + "/");
        if (args.length > 2) {
            server = startHttps(new File(args[0]), Integer.parseInt(args[2]));
            System.out.println("and on https://localhost:" + server.getAddress().getPort() + "/");
        }
    }

    private void handle(HttpExchange exchange, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean servlet = path.equals("/ClientPortal/SnapUpdaterServlet")
                || path.equals("/ClientPortal2/SnapUpdaterServlet");
        if (exchange.getRequestMethod().equals("POST")) {
            if (servlet) {
                command(exchange, parse(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        } else if (!servlet && (path.startsWith("/ClientPortal/") || path.startsWith("/ClientPortalImages/"))) {
            File file = new File(root, path.substring(1));
            if (path.contains("..") || !file.isFile()) {
                reply(exchange, 404, "text/plain", "Not found: " + path);
            } else {
                reply(exchange, 200, path.endsWith(".xml") ? "text/xml" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            }
        } else {
            // reachability and proxy probes
            reply(exchange, 200, "text/plain", "Update server stand-in");
        }
    }

    /** The request lines: key up to the first ':', value after it. */
    private static Map<String, String> parse(String body) {
        Map<String, String> lines = new HashMap<>();
        for (String line : body.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                lines.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        return lines;
    }

    private void command(HttpExchange exchange, Map<String, String> req) throws IOException {
        String command = req.getOrDefault("COMMAND", "").trim();
        String[] words = command.split("\\s+");
        String app = req.getOrDefault("CATEGORY", "");
        String version = blankToNull(req.get("VERSION"));
        String software = blankToNull(req.get("SOFTWARE"));
        String softwareVersion = blankToNull(req.get("SOFTWAREVERSION"));
        if (words[0].startsWith("checkSoftwareExists:")) {
            String ver = words[0].substring("checkSoftwareExists:".length());
            text(exchange, software != null && featureSet(app, software, ver, null) != null ? "EXISTS" : "MISSING");
            return;
        }
        switch (words[0]) {
        case "Logon":
            logon(exchange, command.substring("Logon".length()).trim());
            break;
        case "getCategoryVersionList": {
            String current = currentVersion(app);
            StringBuilder list = new StringBuilder();
            for (String v : appVersions(app)) {
                list.append(v).append(v.equals(current) ? CURRENT_MARK : "").append('\n');
            }
            text(exchange, list.toString());
            break;
        }
        case "getCategory": {
            File pkg = appPackage(app, version);
            if (pkg == null) {
                text(exchange, "Distribution not available");
            } else {
                appEntry(exchange, Application.BLOCKVER, Updater.getApplication(pkg).writeBlockToByteArray());
            }
            break;
        }
        case "checkCategoryExists":
            text(exchange, appPackage(app, version) != null ? "EXISTS" : "MISSING");
            break;
        case "getSoftwareList":
        case "getSoftwareFullList": {
            String appVersion = version != null ? version : currentVersion(app);
            boolean all = words[0].equals("getSoftwareFullList");
            Set<String> names = new LinkedHashSet<>();
            for (Map.Entry<File, FeatureSet> fs : featureSets(app).entrySet()) {
                if (all || admits(fs.getValue(), appVersion)) {
                    names.add(fs.getValue().getName());
                }
            }
            text(exchange, lines(new ArrayList<>(names)));
            break;
        }
        case "getSoftwareVersionList": {
            List<String> versions = new ArrayList<>();
            for (FeatureSet fs : featureSets(app).values()) {
                if (fs.getName().equals(software) && !versions.contains(fs.getVersion())) {
                    versions.add(fs.getVersion());
                }
            }
            versions.sort(NEWEST_FIRST);
            text(exchange, versions.isEmpty() ? "No versions available." : lines(versions));
            break;
        }
        case "getSoftware": {
            File pkg = software == null ? null : featureSet(app, software, softwareVersion, version);
            if (pkg == null) {
                text(exchange, "Feature Set " + software + " not available");
            } else {
                appEntry(exchange, FeatureSet.BLOCKVER, PluginManagerUtil.getFeatureSet(pkg).writeBlockToByteArray());
            }
            break;
        }
        case "getFile":
        case "getFileBatch":
        case "downloadCategory":
        case "downloadSoftware": {
            boolean fts = words[0].equals("downloadSoftware") || (!words[0].equals("downloadCategory") && software != null);
            File pkg = fts ? (software == null ? null : featureSet(app, software, softwareVersion, version))
                    : appPackage(app, version);
            if (pkg == null) {
                text(exchange, fts ? "Feature Set " + software + " not available" : "Distribution not available");
            } else if (words[0].startsWith("download")) {
                download(exchange, pkg, offset(words, 1));
            } else if (words[0].equals("getFile")) {
                byte[] content = words.length > 1 ? fileContent(pkg, words[1]) : null;
                long offset = offset(words, 2);
                if (content == null || offset > content.length) {
                    text(exchange, "File " + (words.length > 1 ? words[1] : "") + " not found in " + pkg.getName());
                } else {
                    reply(exchange, 200, "application/binary",
                            Arrays.copyOfRange(content, (int) offset, content.length));
                }
            } else {
                fileBatch(exchange, pkg, req.getOrDefault("FILEIDS", ""));
            }
            break;
        }
        default:
            text(exchange, "Unknown command");
        }
    }

    private void logon(HttpExchange exchange, String json) throws IOException {
        String user = "";
        String password = null;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            user = o.get("username").getAsString();
            password = o.get("password").getAsString();
        } catch (RuntimeException e) {
            // not a logon object: refused below
        }
        Properties users = new Properties();
        File file = new File(root, "users.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            }
        }
        String expected = users.getProperty(user);
        if (password == null || expected == null || !expected.equals(password)) {
            reply(exchange, 200, "application/json", "{\"Error\":\"Invalid user name or password.\"}");
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie",
                "JSESSIONID=" + Long.toHexString(RANDOM.nextLong()) + "; Path=/");
        reply(exchange, 200, "application/json",
                "{\"LICENSEKEY\":\"STANDIN-" + user.replaceAll("[^A-Za-z0-9._@-]", "_") + "\"}");
    }

    // --- packages -----------------------------------------------------------------------------

    private static final Comparator<String> NEWEST_FIRST = Comparator
            .comparingLong((String v) -> AbstractInstallEntry.calcVerno(v)).reversed()
            .thenComparing(Comparator.reverseOrder());

    private File[] packageFiles(String app) {
        File dir = new File(root, app);
        File[] files = app.isEmpty() || app.contains("/") || app.contains("..") ? null
                : dir.listFiles(f -> f.isFile() && !f.isHidden() && !f.getName().equals("CURRENT"));
        return files == null ? new File[0] : files;
    }

    /** Application packages of app by version. */
    private Map<String, File> appPackages(String app) {
        Map<String, File> packages = new HashMap<>();
        for (File f : packageFiles(app)) {
            Application a = f.getName().endsWith(".fts") ? null : Updater.getApplication(f);
            if (a != null && app.equals(a.getName())) {
                packages.put(a.getVersion(), f);
            }
        }
        return packages;
    }

    private List<String> appVersions(String app) {
        List<String> versions = new ArrayList<>(appPackages(app).keySet());
        versions.sort(NEWEST_FIRST);
        return versions;
    }

    /** The version named in CURRENT when it exists, else the highest. */
    private String currentVersion(String app) throws IOException {
        List<String> versions = appVersions(app);
        File current = new File(new File(root, app), "CURRENT");
        if (current.isFile()) {
            String named = new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8).trim();
            if (versions.contains(named)) {
                return named;
            }
        }
        return versions.isEmpty() ? null : versions.get(0);
    }

    /** The application package of version, or of the current version when version is null. */
    private File appPackage(String app, String version) throws IOException {
        return appPackages(app).get(version != null ? version : currentVersion(app));
    }

    /** Feature-set packages of app. */
    private Map<File, FeatureSet> featureSets(String app) {
        Map<File, FeatureSet> sets = new HashMap<>();
        for (File f : packageFiles(app)) {
            FeatureSet fs = f.getName().endsWith(".fts") ? PluginManagerUtil.getFeatureSet(f) : null;
            if (fs != null && app.equals(fs.getAppName())) {
                sets.put(f, fs);
            }
        }
        return sets;
    }

    /**
     * The package of feature set name at version, or, with no version, its newest version that
     * admits the application version (the current one when appVersion is null).
     */
    private File featureSet(String app, String name, String version, String appVersion) throws IOException {
        String admitted = appVersion != null ? appVersion : currentVersion(app);
        File best = null;
        String bestVersion = null;
        for (Map.Entry<File, FeatureSet> e : featureSets(app).entrySet()) {
            FeatureSet fs = e.getValue();
            if (!fs.getName().equals(name)) {
                continue;
            }
            if (version != null ? fs.getVersion().equals(version)
                    : admits(fs, admitted) && (bestVersion == null || NEWEST_FIRST.compare(fs.getVersion(), bestVersion) < 0)) {
                best = e.getKey();
                bestVersion = fs.getVersion();
            }
        }
        return best;
    }

    /** The rule of PluginManagerUtil.isValidVersion: bounds inclusive, a blank max has no bound. */
    private static boolean admits(FeatureSet fs, String appVersion) {
        long app = AbstractInstallEntry.calcVerno(appVersion);
        long min = AbstractInstallEntry.calcVerno(fs.getMinAppVersion());
        long max = AbstractInstallEntry.calcVerno(fs.getMaxAppVersion());
        return app == -1 || (app >= min && (max == -1 || app <= max));
    }

    /**
     * The content of the FileBlock after the FileIDBlock with that ID, as LocalConnection reads it;
     * null when the package has no such file.
     */
    private static byte[] fileContent(File pkg, String id) throws IOException {
        int fileId;
        try {
            fileId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return null;
        }
        InstallFile_file pib = new InstallFile_file();
        if (pib.OpenImportFile(pkg.getAbsolutePath()) != 0) {
            pib.Close(false);
            throw new IOException("cannot read " + pkg);
        }
        try {
            String[] type = new String[1];
            int[] parm = new int[3];
            while (pib.getNextBlock(type, parm)) {
                if (type[0].trim().equals("FileIDBlock") && new FileIDBlock(pib, parm).getFileID() == fileId) {
                    if (pib.getNextBlock(type, parm) && type[0].trim().equals("FileBlock")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        FileBlock.readBlock(pib, parm, out, null);
                        return out.toByteArray();
                    }
                    return null;
                } else if (!type[0].trim().equals("FileIDBlock")) {
                    pib.SkipBlock(parm[0]);
                }
            }
            return null;
        } finally {
            pib.Close(false);
        }
    }

    private static void fileBatch(HttpExchange exchange, File pkg, String ids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] list = ids.trim().isEmpty() ? new String[0] : ids.split(",");
        out.writeInt(list.length);
        for (String id : list) {
            byte[] content = fileContent(pkg, id.trim());
            if (content == null) {
                text(exchange, "File " + id.trim() + " not found in " + pkg.getName());
                return;
            }
            out.writeInt(Integer.parseInt(id.trim()));
            out.writeLong(content.length);
            out.write(content);
        }
        reply(exchange, 200, "application/filebatch", bytes.toByteArray());
    }

    /** The package file from offset, with the remaining length as Content-Length. */
    private static void download(HttpExchange exchange, File pkg, long offset) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(pkg, "r")) {
            long remaining = Math.max(0, file.length() - offset);
            exchange.getResponseHeaders().set("Content-Type", "binary/octet-stream");
            // -1: no body, Content-Length 0 (a length of 0 would be chunked, with no length)
            exchange.sendResponseHeaders(200, remaining == 0 ? -1 : remaining);
            file.seek(offset);
            byte[] buf = new byte[65536];
            OutputStream out = exchange.getResponseBody();
            for (int n = file.read(buf); n > 0; n = file.read(buf)) {
                out.write(buf, 0, n);
            }
        }
    }

    // --- replies ------------------------------------------------------------------------------

    private static void appEntry(HttpExchange exchange, int blockVersion, byte[] block) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(block.length);
        out.writeInt(0);
        out.writeInt(blockVersion);
        out.write(block);
        reply(exchange, 200, "application/appentry", bytes.toByteArray());
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/plain", body);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String lines(List<String> items) {
        StringBuilder s = new StringBuilder();
        for (String item : items) {
            s.append(item).append('\n');
        }
        return s.toString();
    }

    private static long offset(String[] words, int index) {
        try {
            return words.length > index ? Math.max(0, Long.parseLong(words[index])) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
