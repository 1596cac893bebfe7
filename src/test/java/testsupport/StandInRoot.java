/*
 * Writes the source files under files/app and files/fs and a users file, builds SNAP_2.0, SNAP_2.1
 * and FS_A_1.2.fts into root/SNAP, then writes CURRENT naming 2.0.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import standin.PackageBuilder;

/**
 * Lays out a folder for the update-server stand-in with packages made by the package-builder
 * stand-in: user alice (password secret), SNAP 2.0 (the current version, with a licence notice to
 * accept) and 2.1, and the plugin FS_A 1.2 for SNAP 2.0 and later.
 */
public final class StandInRoot {
    private StandInRoot() {
    }

    public static Path make(Path root) throws IOException {
        Path app = Files.createDirectories(root.resolve("files/app"));
        Files.writeString(app.resolve("readme.txt"), "hello from SNAP\n");
        Files.writeString(app.resolve("licence.txt"), "SNAP LICENCE: for tests only.\n");
        // The .jar extension is not a text type, so PackageBuilder stores this file as binary.
        Files.write(Files.createDirectories(app.resolve("lib")).resolve("app.jar"), new byte[] {'P', 'K', 0, 1, 2, 3});
        Path fs = Files.createDirectories(root.resolve("files/fs"));
        Files.writeString(fs.resolve("plugin.txt"), "plugin\n");
        Files.writeString(root.resolve("users.properties"), "alice=secret\n");
        File out = root.resolve("SNAP").toFile();
        // Both versions come from the same files and properties, differing only in the version
        // key.
        for (String version : new String[] {"2.0", "2.1"}) {
            // Because notice.1.file names licence.txt, the builder stores it for the notice only
            // and leaves it out of the feature's file group.
            PackageBuilder.build(props("type=application", "name=SNAP", "version=" + version, "useFeatureSet=true",
                    "notice.1.title=Licence Agreement", "notice.1.file=licence.txt", "notice.1.requiresAccept=true",
                    "launcher.1.name=snap", "launcher.1.mainClass=com.example.Main", "launcher.1.classpath=lib/app.jar"),
                    app.toFile(), out);
        }
        PackageBuilder.build(props("type=featureset", "name=FS_A", "version=1.2", "appName=SNAP", "minAppVersion=2.0"),
                fs.toFile(), out);
        Files.writeString(root.resolve("SNAP/CURRENT"), "2.0\n");
        return root;
    }

    private static Properties props(String... pairs) {
        Properties p = new Properties();
        for (String pair : pairs) {
            // Splits at the first '=', so a value may itself hold '='; a pair with no '=' makes
            // substring throw.
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return p;
    }
}
