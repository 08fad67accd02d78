/*
 * Rewrites the package name inside an APK's binary AndroidManifest.xml and writes an aligned copy.
 * The setters configure the source APK, a working folder, the new name and either a context or the
 * old name, and then changePkgName does the work. It copies the APK to tempDir/result.apk, pulls
 * out the manifest, decodes its string list, swaps the first string equal to the old name, and
 * puts the re-encoded manifest back into the copy. Finally it aligns that copy into
 * tempDir/result_aligned.apk and deletes result.apk.
 */
package cn.soltatro.diarytodo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iyxan23.zipalignjava.InvalidZipException;
import com.iyxan23.zipalignjava.ZipAlign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import daltazo.axml.AXMLDecoder;

import net.lingala.zip4j.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

public class ChangePkgUtil {

	private File apkFile;
	private File tempDir;
	private String newPkgName;
	private Context context;
	private String apkPkgName;

	public ChangePkgUtil setApkFrom(File apkFile) {
		this.apkFile = apkFile;
		return this;
	}

	public ChangePkgUtil setTempDir(File tempDir) {
		this.tempDir = tempDir;
		return this;
	}

	public ChangePkgUtil setNewPkgName(String newPkgName) {
		this.newPkgName = newPkgName;
		return this;
	}

	public ChangePkgUtil setContext(Context context) {
		this.context = context;
		return this;
	}

	public ChangePkgUtil setApkPkgName(String apkPkgName) {
		this.apkPkgName = apkPkgName;
		return this;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public boolean changePkgName() throws IOException, XmlPullParserException, InvalidZipException {
		// 设置原来的包名
		if (context != null) {
			// When a context is set, the name read from the archive overrides any value passed to
			// setApkPkgName. That lookup can return null, and then no string matches below.
			setApkPkgName(getApkPkgName());
		}
        /*
        copy the apk to the temporary folder
         */
		File tempCopy = new File(tempDir.getPath() + "/result.apk");
		copyFile(apkFile, tempCopy);

		/*
		Extract AndroidManifest.xml from tempCopy
		 */
		ZipFile zip = new ZipFile(tempCopy);
		zip.extractFile("AndroidManifest.xml", tempDir.getPath());

		/*
		Import "tempDir/AndroidManifest.xml" to "list"

		Replace the string
		 */

		File file = new File(tempDir.getPath() + "/AndroidManifest.xml");
		ArrayList<String> list = new ArrayList<>();
        FileInputStream fileInputStream = new FileInputStream(file);
        AXMLDecoder axmlDecoder = AXMLDecoder.read(list, fileInputStream);
		for (int i = 0; i < list.size(); i++) {
			String str = list.get(i);
			// Only the first exact match is replaced. Strings that merely contain the old name,
			// such as a full activity class name, stay as they are. If nothing matches, the
			// manifest is written back unchanged.
			if (str.equals(apkPkgName)) {
				list.set(i, newPkgName);
				break;
			}
		}
		/*
		Save tmp.xml to tempDir

		Then delete tmp.xml after saving it to tempCopy
		 */
		String tmp = tempDir.getPath() + "/tmp.xml";
		File tmpFile = new File(tmp);
		FileOutputStream fileOutputStream = new FileOutputStream(tmp);
		// The same decoder object writes the edited list back, so the rest of the manifest's
		// structure comes from the one it read.
		axmlDecoder.write(list, fileOutputStream);
        fileOutputStream.close();
		fileInputStream.close();

		// 移除原来的AndroidManifest.xml
		zip.removeFile("AndroidManifest.xml");


		// The file is added at the archive root under its own name tmp.xml, then renamed so that
		// it takes the path of the removed manifest.
		zip.addFile(tmpFile);
		zip.renameFile("tmp.xml", "AndroidManifest.xml");
		tmpFile.delete();
		file.delete();
		zip.close();

		// The zip is closed first so that its changes are on disk before alignment reads
		// result.apk. The aligned file is the only output left in tempDir.
		alignZip(tempDir.getPath() + "/result.apk", tempDir.getPath() + "/result_aligned.apk");
		tempCopy.delete();

		// Failures surface as exceptions, so a normal return is always true.
		return true;
	}

	public String getApkPkgName() {
		String pkgName = null;
		// Reads the package name straight from the archive file, without installing it. Returns
		// null if the archive can't be parsed.
		PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
		if (pi != null) {
			pkgName = pi.applicationInfo.packageName;
		}
		return pkgName;
	}

	public static void copyFile(File src,File target) throws IOException {
		try (
				FileChannel inputChannel = new FileInputStream(src).getChannel();
				FileChannel outputChannel = new FileOutputStream(target).getChannel()) {
			// A single transfer from position 0 copies the whole source, and FileOutputStream has
			// already truncated any older target.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		}
	}

	public void alignZip(String inputPath, String outputPath) throws IOException, InvalidZipException {
        File outputFile = new File(outputPath);
        try (FileOutputStream outputStream = new FileOutputStream(outputFile);
             RandomAccessFile file = new RandomAccessFile(new File(inputPath), "r")) {
            ZipAlign.alignZip(file, outputStream);
        }
    }
}
