/*
 * Writes installer packages with InstallFile_file and the records' writeBlock methods, then reads
 * them back through the same class. It checks that Application and FeatureSet survive plain and
 * compressed blocks, that stored files return byte for byte with matching progress, and that
 * isEqual reaches nested records. Other tests cover readers rejecting a plain jar, an unknown type
 * name and older block versions, a string-array writer failing partway, and MdIntArray's report on
 * mismatched value counts. roundTrip fixes the layout and read order: it indexes each FileIDBlock
 * in one pass, then seeks back to each file body.
 */
package com.lanlaza.install.pib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlaza.install.common.InstallProgress;
import com.lanlaza.xdr.MdIntArray;
import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packages written with the project's own writers read back through the installer's readers.
 */
class PibPackageTest
{
	/**
	 * A fresh folder for each test, so file names may repeat across tests.
	 */
	@TempDir
	File dir;

	@Test
	void packagesRoundTripPlainAndCompressed() throws Exception
	{
		Application app = sampleApplication();
		Map<Integer, byte[]> stored = new TreeMap<Integer, byte[]>();
		stored.put(1, bytes(100003));		// more than one copy chunk, needs padding
		stored.put(5, bytes(5));
		// An empty file still gets its FileIDBlock and FileBlock pair.
		stored.put(9, new byte[0]);
		// writeBlock fits BiPredicate as (package, compressed), so roundTrip can write the same
		// record plain and compressed.
		List<Object> blocks = roundTrip(new File(dir, "Example_4.3.0"), app::writeBlock, stored);

		// Two blocks: the plain copy and then the compressed copy, both equal to the original.
		assertEquals(2, blocks.size());
		for (Object block : blocks)
			assertTrue(app.isEqual((Application) block));
		Application back = (Application) blocks.get(1);
		assertEquals("-Xmx1g -Dhome=%INSTALL_DIR%", back.getFeatures()[0].getLaunchers()[0].getJavaArgs());
		assertFalse(back.getFeatures()[0].getSelected());
		// Changes the crc32 of the second file in the first group of the read copy; only a deep
		// comparison can see that.
		back.getFeatures()[0].getFiles()[0].getFileList()[1].crc32++;
		assertFalse(app.isEqual(back), "isEqual must reach nested records");

		FeatureSet fs = new FeatureSet();
		fs.name = "Plugin";
		fs.appName = "Example";
		fs.priority = 3;
		// Types and values are parallel arrays; a value may hold several comma-separated names.
		fs.dependencies.setDepType(new String[] { "PLUGIN", "PLUGIN" });
		fs.dependencies.setDepValue(new String[] { "Base,Core", "Extra" });
		fs.imageFile = file("plugin.png", 11);
		// Shares the application's features and folders, so the feature set carries the same
		// nested records.
		fs.features = app.features;
		fs.targetDirectories = app.targetDirectories;
		stored = new TreeMap<Integer, byte[]>();
		stored.put(11, bytes(777));
		blocks = roundTrip(new File(dir, "Plugin_1.0.fts"), fs::writeBlock, stored);

		assertEquals(2, blocks.size());
		for (Object block : blocks)
			assertTrue(fs.isEqual((FeatureSet) block));
		FeatureSet fsBack = (FeatureSet) blocks.get(1);
		assertArrayEquals(new String[] { "Base,Core", "Extra" }, fsBack.getDependencies().getDepValue());
		fsBack.getDependencies().getDepType()[1] = "OTHER";
		assertFalse(fs.isEqual(fsBack), "isEqual must reach the Dependency");
	}

	@Test
	void readersRejectOtherFilesAndUnsupportedVersions() throws Exception
	{
		File jar = new File(dir, "other.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar)))
		{
			zip.putNextEntry(new ZipEntry("a.txt"));
			zip.write('a');
		}
		// A zip without the package header gives 2; the file with a foreign type name below gives
		// 3, and a real package gives 0.
		assertEquals(2, new InstallFile_file().OpenImportFile(jar.getPath()));

		File other = new File(dir, "other.pib");
		try (RandomAccessFile raf = new RandomAccessFile(other, "rw"))
		{
			Xdr.writeString(raf, "com.example.OtherFile", 80, true);
		}
		assertEquals(3, new InstallFile_file().OpenImportFile(other.getPath()));

		File old = new File(dir, "old.app");
		InstallFile_file out = new InstallFile_file();
		assertTrue(out.OpenExportFile(old.getPath()));
		// Each block is opened with an older version and closed with an empty body; only the
		// version matters to the readers.
		assertTrue(out.openblock("Application", Application.BLOCKVER - 1) && out.closeblock());
		assertTrue(out.openblock("FeatureSet", 4) && out.closeblock());
		out.Close(true);

		InstallFile_file pib = new InstallFile_file();
		assertEquals(0, pib.OpenImportFile(old.getPath()));
		String[] type = new String[1];
		// getNextBlock fills these: parm[0] is the body length that SkipBlock and the
		// consumed-bytes check use, and parm[1] is non-zero for a compressed body.
		int[] parm = new int[3];
		assertTrue(pib.getNextBlock(type, parm));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Application(pib, parm));
		assertTrue(e.getMessage().startsWith("Unsupported Version (8)"), e.getMessage());
		// The rejected constructor leaves the body unread, so it is skipped to reach the
		// FeatureSet block.
		pib.SkipBlock(parm[0]);
		assertTrue(pib.getNextBlock(type, parm));
		e = assertThrows(IllegalArgumentException.class, () -> new FeatureSet(pib, parm));
		assertTrue(e.getMessage().startsWith("Unsupported Version (4)"), e.getMessage());
		pib.Close(false);
	}

	@Test
	void stringArrayWriterReportsAFailedElement()
	{
		// Accepts four bytes, room for the element count, then throws. The string element itself
		// fails, and writeStringArr must report that by returning false.
		OutputStream fullAfterTheCount = new OutputStream()
		{
			int written;

			public void write(int b) throws IOException
			{
				if (++written > 4)
					throw new IOException("No space left on device");
			}
		};
		assertFalse(Xdr.writeStringArr(new DataOutputStream(fullAfterTheCount), new String[] { "PLUGIN" }, 1024));
	}

	@Test
	void comparingIntArraysOfDifferentValueCountsReportsTheMismatch()
	{
		int[] dim = { 1, 2 };
		StringWriter out = new StringWriter();
		// Same dimensions but two values against one; the report names the array and both counts.
		new MdIntArray(dim, new int[] { 1, 2 }).compare(new PrintWriter(out, true), "ids", new MdIntArray(dim, new int[] { 1 }));
		assertTrue(out.toString().contains("ids value counts do not match < 2 > 1"), out.toString());
	}

	/**
	 * Writes a package (header, the block plain, the block compressed, a FileIDBlock/FileBlock
	 * pair per stored file, EOF), reads it back the way Updater and LocalConnection do, checks
	 * every stored file byte for byte and returns the blocks read.
	 */
	private static List<Object> roundTrip(File file, BiPredicate<PibFile, Boolean> writeBlock,
			Map<Integer, byte[]> stored) throws Exception
	{
		// Layout: the record block plain, the same record compressed, then an ID block and a body
		// block per stored file, in key order.
		InstallFile_file out = new InstallFile_file();
		assertTrue(out.OpenExportFile(file.getPath()));
		assertTrue(writeBlock.test(out, false));
		assertTrue(writeBlock.test(out, true));
		for (Map.Entry<Integer, byte[]> e : stored.entrySet())
			assertTrue(new FileIDBlock(e.getKey()).writeBlock(out) && FileBlock.writeBlock(out, e.getValue()));
		out.Close(true);

		InstallFile_file pib = new InstallFile_file();
		assertEquals(0, pib.OpenImportFile(file.getPath()));
		List<Object> blocks = new ArrayList<Object>();
		Map<Integer, Long> index = new HashMap<Integer, Long>();
		String[] type = new String[1];
		int[] parm = new int[3];
		// Where the current block's body starts, so the reader can be checked to stop exactly
		// parm[0] bytes later.
		long start = pib.getFile().getFilePointer();
		// Stops at the EOF block or when no further block header can be read.
		while (pib.getNextBlock(type, parm) && !type[0].equals("EOF"))
		{
			if (type[0].equals("FileIDBlock"))
			{
				int id = new FileIDBlock(pib, parm).getFileID();
				// Records the position just after the ID block, where the FileBlock header starts;
				// the body itself is skipped here.
				index.put(id, pib.getFile().getFilePointer());
				assertTrue(pib.getNextBlock(type, parm));
				assertEquals("FileBlock", type[0]);
				pib.SkipBlock(parm[0]);
			}
			else
			{
				// The first record block must be plain (parm[1] is 0) and every later one
				// compressed.
				assertEquals(!blocks.isEmpty(), parm[1] > 0, "first block plain, second compressed");
				blocks.add(type[0].equals("Application") ? new Application(pib, parm) : new FeatureSet(pib, parm));
				assertEquals(start + parm[0], pib.getFile().getFilePointer(), "reader must consume the body exactly");
			}
			start = pib.getFile().getFilePointer();
		}
		// Each stored ID was indexed exactly once, and no other ID appeared.
		assertEquals(stored.keySet(), index.keySet());

		for (Map.Entry<Integer, byte[]> e : stored.entrySet())
		{
			// Seeks back to the FileBlock header so getNextBlock reads it again before the body.
			pib.getFile().seek(index.get(e.getKey()));
			assertTrue(pib.getNextBlock(type, parm));
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			int[] progress = { 0 };
			FileBlock.readBlock(pib, parm, copy, progressInto(progress));
			assertArrayEquals(e.getValue(), copy.toByteArray());
			// The last progress value equals the file length, 100003 for the large file.
			assertEquals(e.getValue().length, progress[0]);
		}
		pib.Close(false);
		return blocks;
	}

	private static Application sampleApplication()
	{
		FileGroup group = new FileGroup();
		group.name = "Core [WIN]";
		group.destDirectory = "lib";
		group.fileList = new FileDescription[] { file("a.jar", 1), file("b.zip", 2) };

		Launcher launcher = new Launcher();
		launcher.setName("Example [CON]");
		launcher.setMainClass("com.example.Main");
		launcher.setClasspath("lib/a.jar:lib/b.jar");
		launcher.setAppArgs("-v");
		launcher.javaArgs = "-Xmx1g -Dhome=%INSTALL_DIR%";
		launcher.destination = "bin";
		launcher.applicationMenu = "Apps/Example";
		launcher.setGenerateMenuEntry(true);
		launcher.windowsIcon = file("example.ico", 3);

		CustomAction action = new CustomAction();
		action.name = "Setup";
		action.jarFile = file("setup.jar", 4);
		action.beforeFeature = true;
		action.required = true;

		Notification note = new Notification();
		note.setTitle("License");
		note.setPreInstall(true);
		note.setRequiresAccept(true);
		note.setFileDesc(file("license.txt", 5));

		FeatureDefinition feature = new FeatureDefinition();
		feature.name = "Main";
		feature.setSelected(false);
		// The second group, like the second feature below, keeps its default empty state, so empty
		// nested records round-trip too.
		feature.files = new FileGroup[] { group, new FileGroup() };
		feature.launchers = new Launcher[] { launcher };
		feature.customActions = new CustomAction[] { action };
		feature.notifications = new Notification[] { note };

		TargetDirectory target = new TargetDirectory();
		target.name = "installation";
		target.titleText = "Install to";
		target.messageText = "Choose a folder";
		target.defaultPath = "/opt/example";
		target.verifyFiles = "a.jar:-lock";
		target.exists = true;
		target.writeAccess = true;

		BundledJavaVM vm = new BundledJavaVM();
		vm.name = "JRE 17";
		vm.os = 2;
		vm.wordSize = 64;
		vm.file = file("jre.zip", 6);
		vm.licenseRequired = true;
		vm.license = file("jre-license.txt", 7);

		CleanupFiles oldFile = new CleanupFiles();
		oldFile.file = "<installation>/lib/old.jar";
		oldFile.majorVersion = 1;
		oldFile.bugfixVersion = 3;

		CleanupFeature oldPlugin = new CleanupFeature();
		oldPlugin.name = "Legacy";
		oldPlugin.minorVersion = 2;

		Application app = new Application();
		app.name = "Example";
		app.version = "4.3.0";
		app.useFeatureSet = true;
		app.appJavaVersion = 170;
		app.entitlementID = "E-42";
		app.imageFile = file("splash.png", 8);
		app.postInstallClassFile = file("post.jar", 9);
		app.features = new FeatureDefinition[] { feature, new FeatureDefinition() };
		app.targetDirectories = new TargetDirectory[] { target };
		app.bundledVMs = new BundledJavaVM[] { vm };
		app.cleanupFiles = new CleanupFiles[] { oldFile };
		app.cleanupFeatures = new CleanupFeature[] { oldPlugin };
		return app;
	}

	private static FileDescription file(String name, int id)
	{
		FileDescription f = new FileDescription();
		f.name = name;
		f.fileID = id;
		f.destLocation = "lib/" + name;
		f.destRelativeTo = false;
		f.binary = true;
		// Every value depends on the ID so a mix-up between files shows. For ID 3: zipExtract
		// false, fileSize 1003, compressedSize 503, crc32 -3.
		f.zipExtract = (id % 2 == 0);
		f.fileSize = 1000 + id;
		f.compressedSize = 500 + id;
		f.crc32 = -id;
		return f;
	}

	private static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + n);
		return b;
	}

	/** Keeps the last progressUpdate value in last[0]. */
	private static InstallProgress progressInto(int[] last)
	{
		// Only progressUpdate stores anything, and getProgress reports that stored value.
		return new InstallProgress()
		{
			public void progressReady(int max) {}
			public void progressReady(String progressText, int max) {}
			public void progressReady() {}
			public void progressUpdate(int value) { last[0] = value; }
			public void progressDone() {}
			public void progressFailed() {}
			public int getProgress() { return last[0]; }
		};
	}
}
