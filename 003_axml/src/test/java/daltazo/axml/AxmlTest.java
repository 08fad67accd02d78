/*
 * Checks the binary XML library on the manifest of the test APK. AXMLDecoder must give the same
 * text from bytes, file, path and stream. Text encoded back with AXMLEncoder must decode to the
 * same text and pass Android's package parser under Robolectric. Each SimpleAxmlEditor setter must
 * show up in the parsed package info. parse() wraps a manifest in a throwaway APK so the real
 * parser can read it.
 */
package daltazo.axml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest comes from app.apk (002_diarytodo's test data), which Debian's aapt compiled.
 */
@RunWith(RobolectricTestRunner.class)
public class AxmlTest {
    /**
     * Suffix of the permission the manifest declares; the tests expect it to follow whatever
     * package name the manifest ends up with.
     */
    static final String DYNAMIC = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is relative to the working directory, which must hold both 002_diarytodo and
     * 003_axml.
     */
    static byte[] manifest() throws IOException {
        try (ZipFile apk = new ZipFile(new File("002_diarytodo/src/test/resources/app.apk"));
             InputStream in = apk.getInputStream(apk.getEntry("AndroidManifest.xml"))) {
            return in.readAllBytes();
        }
    }

    /** Android's own parser, on an APK that holds only this manifest. */
    private PackageInfo parse(byte[] manifest) throws IOException {
        // nanoTime keeps the names apart when one test parses several times, since
        // TemporaryFolder.newFile throws on an existing name.
        File apk = tmp.newFile("m" + System.nanoTime() + ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(manifest);
        }
        // Returns null when the parser rejects the APK, so the tests' field reads would then
        // throw.
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
    }

    @Test
    public void decodesFromEverySource() throws Exception {
        byte[] bytes = manifest();
        File file = tmp.newFile("AndroidManifest.xml");
        AXMLEncoder.writeTo(file.getPath(), bytes);
        String xml = new AXMLDecoder(bytes).toXML();
        assertEquals(xml, new AXMLDecoder(file).toXML());
        assertEquals(xml, new AXMLDecoder(file.getPath()).toXML());
        assertEquals(xml, new AXMLDecoder(new ByteArrayInputStream(bytes)).toXML());
        // The decoder puts each attribute after the first on its own line, indented four spaces.
        assertTrue(xml, xml.contains("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:versionCode=\"7\"\n    android:versionName=\"1.2\"\n"));
        assertTrue(xml, xml.contains("package=\"com.example.old\""));
        assertTrue(xml, xml.contains("<uses-permission android:name=\"android.permission.INTERNET\" />"));
        assertTrue(xml, xml.contains("android:protectionLevel=\"0x00000002\""));
        assertTrue(xml, xml.contains("android:allowBackup=\"true\""));
    }

    @Test
    public void encodesTheDecodedTextBackForAndroid() throws Exception {
        AXMLDecoder decoder = new AXMLDecoder(manifest());
        String xml = decoder.toXML();
        AXMLEncoder encoder = new AXMLEncoder(xml);
        encoder.setAxmlNameHelper(decoder.getAxmlNameHelper());
        File out = tmp.newFile();
        AXMLEncoder.writeTo(out.getPath(), encoder.toAXML());
        byte[] encoded = AXMLDecoder.readFile(out);

        // Requires the document length to be a multiple of 4, which comes from padding the string
        // pool.
        assertEquals(0, encoded.length % 4);
        // Decoding the encoded bytes must give back exactly the text they came from.
        assertEquals(xml, new AXMLDecoder(encoded).toXML());
        PackageInfo pi = parse(encoded);
        assertEquals("com.example.old", pi.packageName);
        assertEquals(7, pi.versionCode);
        assertEquals("1.2", pi.versionName);
        assertEquals(21, pi.applicationInfo.minSdkVersion);
        assertEquals(30, pi.applicationInfo.targetSdkVersion);
        assertEquals("Old App", pi.applicationInfo.nonLocalizedLabel.toString());
        assertEquals("com.example.old.MainActivity", pi.activities[0].name);
        // Android adds POST_NOTIFICATIONS itself below target 33.
        assertArrayEquals(new String[]{"android.permission.INTERNET", "android.permission.CAMERA",
                "android.permission.POST_NOTIFICATIONS"}, pi.requestedPermissions);
    }

    @Test
    public void editorAppliesEveryEdit() throws Exception {
        File out = tmp.newFile();
        // The setters only record edits; commit() applies them, and writeTo before commit() is
        // refused, as the last test shows.
        new SimpleAxmlEditor(new ByteArrayInputStream(manifest()))
                .setPackageName("org.new.pkg").setVersionCode(42).setVersionName("4.2")
                .setMinimumSdk(23).setTargetSdk(33).setAppName("New App")
                .setPermissions(new String[]{"android.permission.VIBRATE"})
                .setCompileSdkVersion(34).setCompileSdkVersionCodename("14")
                .setPlatformBuildVersionCode(34).setPlatformBuildVersionName("14")
                .commit().writeTo(out);
        byte[] edited = AXMLDecoder.readFile(out);

        PackageInfo pi = parse(edited);
        assertEquals("org.new.pkg", pi.packageName);
        assertEquals(42, pi.versionCode);
        assertEquals("4.2", pi.versionName);
        assertEquals(23, pi.applicationInfo.minSdkVersion);
        assertEquals(33, pi.applicationInfo.targetSdkVersion);
        assertEquals("New App", pi.applicationInfo.nonLocalizedLabel.toString());
        assertEquals("New App", pi.activities[0].nonLocalizedLabel.toString());
        // Both uses-permission are replaced by the one given.
        assertArrayEquals(new String[]{"android.permission.VIBRATE"}, pi.requestedPermissions);
        // The declared permission keeps its suffix but moves under the new package.
        assertEquals("org.new.pkg" + DYNAMIC, pi.permissions[0].name);
        // Relative names become absolute under the new package; full names stay.
        assertEquals("org.new.pkg.MainActivity", pi.activities[0].name);
        assertEquals("org.new.pkg.Worker", pi.services[0].name);
        assertEquals("com.example.old.Boot", pi.receivers[0].name);
        assertEquals("org.new.pkg.androidx-startup", pi.providers[0].authority);
        // Target 31+: components with children get exported, a childless one and providers do not.
        assertTrue(pi.activities[0].exported);
        assertTrue(pi.receivers[0].exported);
        assertFalse(pi.providers[0].exported);
        String xml = new AXMLDecoder(edited).toXML();
        assertTrue(xml, xml.contains("<service\n            android:name=\"org.new.pkg.Worker\" />"));
        assertTrue(xml, xml.contains("android:compileSdkVersion=\"34\"\n    android:compileSdkVersionCodename=\"14\""));
        assertTrue(xml, xml.contains("platformBuildVersionCode=\"34\"\n    platformBuildVersionName=\"14\""));
    }

    @Test
    public void editorTakesResourceLabelsMetaDataOnlyComponentsAndSeveralProviders() throws Exception {
        AXMLDecoder decoder = new AXMLDecoder(manifest());
        // Three text edits before encoding: the label becomes a resource reference, the service
        // gets a meta-data child, and two providers are added. One has an authority under the old
        // package and one a bare name. Expected afterwards: "com.example.old.files" becomes
        // "org.new.pkg.files" and "other" becomes "org.new.pkg.other".
        String xml = decoder.toXML().replace("android:label=\"Old App\"", "android:label=\"@7f010000\"")
                .replace("android:name=\"Worker\" />", "android:name=\"Worker\" >\n"
                        + "<meta-data android:name=\"k\" android:value=\"v\" />\n</service>")
                .replace("</application>", "<provider android:name=\".Files\" android:authorities=\"com.example.old.files\" />\n"
                        + "<provider android:name=\".Other\" android:authorities=\"other\" />\n</application>");
        AXMLEncoder encoder = new AXMLEncoder(xml);
        encoder.setAxmlNameHelper(decoder.getAxmlNameHelper());
        File out = tmp.newFile();
        new SimpleAxmlEditor(new ByteArrayInputStream(encoder.toAXML()))
                .setPackageName("org.new.pkg").setTargetSdk(33).setAppName("New App").commit().writeTo(out);

        PackageInfo pi = parse(AXMLDecoder.readFile(out));
        assertEquals("New App", pi.applicationInfo.nonLocalizedLabel.toString());
        assertEquals("New App", pi.activities[0].nonLocalizedLabel.toString());
        // Only a component with an intent-filter is exported.
        assertTrue(pi.activities[0].exported);
        // A service whose only child is meta-data has no intent-filter, so it must stay
        // unexported.
        assertFalse(pi.services[0].exported);
        assertEquals("org.new.pkg.androidx-startup", pi.providers[0].authority);
        assertEquals("org.new.pkg.files", pi.providers[1].authority);
        assertEquals("org.new.pkg.other", pi.providers[2].authority);
    }

    @Test
    public void editorKeepsWhatIsNotSet() throws Exception {
        byte[] manifest = manifest();
        // Only versionName is set; calling writeTo before commit() must throw
        // IllegalStateException.
        SimpleAxmlEditor editor = new SimpleAxmlEditor(new ByteArrayInputStream(manifest)).setVersionName("9.9");
        try {
            editor.writeTo(tmp.newFile().getPath());
            fail("writeTo before commit()");
        } catch (IllegalStateException expected) {
        }
        File out = tmp.newFile();
        editor.commit().writeTo(out);
        // Everything not set must pass through, so the whole decoded text equals the source's with
        // only versionName changed.
        String expected = new AXMLDecoder(manifest).toXML().replace("versionName=\"1.2\"", "versionName=\"9.9\"");
        assertEquals(expected, new AXMLDecoder(out).toXML());
        // The package was not set, so the declared permission still sits under the old name.
        assertEquals("com.example.old" + DYNAMIC, parse(AXMLDecoder.readFile(out)).permissions[0].name);
    }
}
