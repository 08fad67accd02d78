/*
 * Runs ChangePkgUtil on a fresh copy of the test APK and checks the rebuilt file in three ways.
 * Android's package parser, under Robolectric, must read the new package name. The decoded
 * manifest must differ from the source only in its package attribute. Stored entries must keep
 * their bytes and start 4-byte aligned. change() drives the util and also requires that only
 * result_aligned.apk is left in the temp folder and that the source copy is untouched.
 */
package cn.soltatro.diarytodo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import daltazo.axml.AXMLDecoder;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * app.apk was made by Debian's aapt (package com.example.old) with two stored assets that start
 * off the 4-byte boundary.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePkgUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File source, tempDir;
    private byte[] sourceBytes;

    @Before
    public void setUp() throws Exception {
        source = tmp.newFile("app.apk");
        // The util works on a per-test copy; its bytes are kept so change() can confirm the input
        // was not modified.
        Files.copy(new File("002_diarytodo/src/test/resources/app.apk").toPath(), source.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sourceBytes = Files.readAllBytes(source.toPath());
        tempDir = tmp.newFolder("temp");
    }

    private File change(ChangePkgUtil util) throws Exception {
        util.setApkFrom(source).setTempDir(tempDir).setNewPkgName("org.new.pkg").changePkgName();
        // Exactly one file may remain in the temp folder, so every intermediate file must be
        // deleted.
        assertArrayEquals(new String[]{"result_aligned.apk"}, tempDir.list());
        assertArrayEquals(sourceBytes, Files.readAllBytes(source.toPath()));
        return new File(tempDir, "result_aligned.apk");
    }

    private static byte[] entry(File apk, String name) throws Exception {
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /**
     * getPackageArchiveInfo returns null for an APK the parser rejects, which makes the field read
     * throw NullPointerException.
     */
    private static String packageName(File apk) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES).packageName;
    }

    @Test
    public void changesThePackageGivenTheOldName() throws Exception {
        File result = change(new ChangePkgUtil().setApkPkgName("com.example.old"));

        assertEquals("org.new.pkg", packageName(result));
        String xml = new AXMLDecoder(entry(result, "AndroidManifest.xml")).toXML();
        // The expected text is the source manifest with only the package attribute swapped.
        assertEquals(new AXMLDecoder(entry(source, "AndroidManifest.xml")).toXML()
                .replace("package=\"com.example.old\"", "package=\"org.new.pkg\""), xml);
        for (String name : new String[]{"assets/a.txt", "assets/data.bin"}) {
            assertArrayEquals(name, entry(source, name), entry(result, name));
        }
        // Every stored entry's data starts on a 4-byte boundary, as zipalign -c 4 asks.
        int stored = 0;
        try (RandomAccessFile raf = new RandomAccessFile(result, "r")) {
            for (FileHeader header : new net.lingala.zip4j.ZipFile(result).getFileHeaders()) {
                if (header.getCompressionMethod() != CompressionMethod.STORE) continue;
                // In a ZIP local header, the name length sits at offset 26 and the extra-field
                // length at 28, both little-endian. Short.reverseBytes is needed because
                // RandomAccessFile reads big-endian. Example: a header at 1000 with a 12-byte name
                // and a 2-byte extra field puts the data at 1000 + 30 + 12 + 2 = 1044, and 1044 %
                // 4 == 0.
                raf.seek(header.getOffsetLocalHeader() + 26);
                long data = header.getOffsetLocalHeader() + 30
                        + (Short.reverseBytes(raf.readShort()) & 0xffff) + (Short.reverseBytes(raf.readShort()) & 0xffff);
                assertEquals(header.getFileName() + " at " + data, 0, data % 4);
                stored++;
            }
        }
        // Requires both stored assets to have been seen, so the loop cannot pass by checking
        // nothing.
        assertEquals(2, stored);
    }

    @Test
    public void readsTheOldNameThroughPackageManager() throws Exception {
        // No old name is given here, so the util must look it up through the PackageManager of the
        // context.
        File result = change(new ChangePkgUtil().setContext(RuntimeEnvironment.getApplication()));
        assertEquals("org.new.pkg", packageName(result));
    }

    @Test
    public void keepsTheManifestWhenTheOldNameDiffers() throws Exception {
        // When the given old name does not match the manifest, the manifest is kept as it was and
        // the package stays com.example.old.
        File result = change(new ChangePkgUtil().setApkPkgName("com.example.other"));
        assertEquals(new AXMLDecoder(entry(source, "AndroidManifest.xml")).toXML(),
                new AXMLDecoder(entry(result, "AndroidManifest.xml")).toXML());
        assertEquals("com.example.old", packageName(result));
    }
}
