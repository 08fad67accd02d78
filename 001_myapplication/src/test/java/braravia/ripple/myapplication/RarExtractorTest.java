/*
 * Checks RarExtractor's two ways of unpacking an archive against archives built on the fly in a
 * temporary folder, plus a solid 7z resource. The first way is extractAll, which reports progress.
 * The second is ExtractCallback, handed straight to a 7-Zip IInArchive. zip() and secretZip() both
 * hold dir/small.txt and dir/big.bin, so assertTree checks every result the same way. packedSize
 * opens an archive through 7-Zip to bound the progress estimates. The cases cover extracting twice
 * into one folder, passwords, a wrong password that must also stop the progress timer, and entry
 * names that climb out of the target folder.
 */
package braravia.ripple.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every test that touches 7-Zip runs here, in one Robolectric configuration: its native library
 * loads once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RarExtractorTest {
    /**
     * TemporaryFolder gives each test fresh files and folders and deletes them afterwards, so no
     * extraction sees another test's output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] SMALL = "a file inside a folder\n".getBytes();
    /** A few MiB that deflate to about half, so 7-Zip hands them over in several chunks. */
    private static final byte[] BIG = new byte[5 << 20];

    static {
        // The fixed seed 1 makes BIG identical on every run. Each byte is one of the 16 letters
        // 'a' through 'p', about 4 bits of information per 8-bit byte.
        Random random = new Random(1);
        for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) ('a' + random.nextInt(16));
    }

    /**
     * Writes one deflated entry per name, in the order given. A name ending in "/" becomes a
     * directory entry with no data, a name ending in big.bin gets BIG, and any other name gets
     * SMALL. So zip("dir/", "dir/small.txt", "dir/big.bin") gives items 0, 1 and 2, with the
     * directory at 0.
     */
    private File zip(String... names) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.endsWith("big.bin") ? BIG : SMALL);
            }
        }
        return file;
    }

    /**
     * Requires dir to be a folder and both files to match their sources byte for byte.
     */
    private void assertTree(File target) throws IOException {
        assertTrue(new File(target, "dir").isDirectory());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(target, "dir/small.txt").toPath()));
        assertArrayEquals(BIG, Files.readAllBytes(new File(target, "dir/big.bin").toPath()));
    }

    @Test
    public void extractAllWritesTheTreeAndReportsProgressFromPackedSizes() throws Exception {
        // The order matters below: items 1 and 2 are the two files whose packed sizes bound the
        // progress.
        File archive = zip("dir/", "dir/small.txt", "dir/big.bin");
        File target = tmp.newFolder();
        List<Float> progress = new ArrayList<>();
        RarExtractor.extractAll(archive, target, progress::add);
        // A second run over the same folder replaces the files.
        RarExtractor.extractAll(archive, target, progress::add);
        assertTree(target);

        // Each estimate is the packed sizes before the item plus its share of the item's packed
        // size, so none passes the packed sizes of all items against the archive's length.
        float packed = (packedSize(archive, 1) + packedSize(archive, 2)) * 100f / archive.length();
        assertFalse(progress.isEmpty());
        // The list holds the reports of both runs, so every value from either run must stay within
        // the bound, with a slack of 0.001 for float rounding.
        for (float p : progress) assertTrue(progress + " passes " + packed, p >= 0f && p <= packed + 1e-3f);
    }

    @Test
    public void extractAllTakesSolid7zWhereOnlyTheFirstItemHasAPackedSize() throws Exception {
        File target = tmp.newFolder();
        // The path is relative to the working directory, so the test must run from the folder that
        // holds 001_myapplication.
        RarExtractor.extractAll(new File("001_myapplication/src/test/resources/solid.7z"), target, p -> { });
        assertEquals("one\n", new String(Files.readAllBytes(new File(target, "dir/one.txt").toPath())));
        assertEquals("two\n", new String(Files.readAllBytes(new File(target, "dir/two.txt").toPath())));
    }

    /**
     * The null format lets 7-Zip detect the archive type. try-with-resources closes the file
     * before returning. The cast unboxes a Long, so a missing property would throw
     * NullPointerException.
     */
    private long packedSize(File archive, int index) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
             IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            return (Long) in.getProperty(index, PropID.PACKED_SIZE);
        }
    }

    /**
     * Builds an AES-encrypted ZIP with zip4j that holds the same two files as zip() but no
     * directory entry. To pass assertTree, the extractor must therefore create dir from the file
     * paths. The one ZipParameters object is reused, so only the entry name changes between the
     * two addStream calls.
     */
    private File secretZip() throws Exception {
        File archive = new File(tmp.getRoot(), "secret.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setFileNameInZip("dir/small.txt");
        try (ZipFile zip = new ZipFile(archive, "s3cret".toCharArray())) {
            zip.addStream(new java.io.ByteArrayInputStream(SMALL), parameters);
            parameters.setFileNameInZip("dir/big.bin");
            zip.addStream(new java.io.ByteArrayInputStream(BIG), parameters);
        }
        return archive;
    }

    @Test
    public void extractAllWithPasswordGivesThePlainBytes() throws Exception {
        File target = tmp.newFolder();
        // The four-argument overload takes the password before the progress callback.
        RarExtractor.extractAll(secretZip(), target, "s3cret", p -> { });
        assertTree(target);
    }

    @Test
    public void aWrongPasswordFailsOnBothPathsAndStopsTheProgressTimer() throws Exception {
        File archive = secretZip();
        try {
            RarExtractor.extractAll(archive, tmp.newFolder(), "wrong", p -> { });
            fail("extractAll took a wrong password");
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains("WRONG_PASSWORD"));
        }
        // Polls for up to 3 seconds in 50 ms steps, because the Timer thread may end only shortly
        // after extractAll has thrown.
        long end = System.currentTimeMillis() + 3000;
        while (timerAlive() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse("the progress timer still runs", timerAlive());
        // The second path builds ExtractCallback with no password, so decryption must fail there
        // too. The WRONG_PASSWORD text may sit in a nested cause, so the full stack trace is
        // searched rather than just toString().
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
             IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            in.extract(new int[]{0}, false, new RarExtractor.ExtractCallback(in, tmp.newFolder().getPath() + "/"));
            fail("ExtractCallback took an archive it could not decrypt");
        } catch (Exception e) {
            java.io.StringWriter trace = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().contains("WRONG_PASSWORD"));
        }
    }

    /**
     * Matches java.util.Timer threads by their default "Timer-" names. Any such live thread in the
     * JVM counts, whoever started it.
     */
    private static boolean timerAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-") && t.isAlive());
    }

    @Test
    public void extractCallbackWritesTheTree() throws Exception {
        File archive = zip("dir/", "dir/small.txt", "dir/big.bin");
        File target = tmp.newFolder();
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
             IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            // Running the same extraction twice into one folder requires existing files to be
            // overwritten. The target is passed as a path prefix ending in "/".
            in.extract(new int[]{0, 1, 2}, false, new RarExtractor.ExtractCallback(in, target.getPath() + "/"));
            in.extract(new int[]{0, 1, 2}, false, new RarExtractor.ExtractCallback(in, target.getPath() + "/"));
        }
        assertTree(target);
    }

    @Test
    public void entriesOutsideTheTargetAreRefusedOnBothPaths() throws Exception {
        // The single entry's name climbs one level, so unpacked under target it would land beside
        // it as escaped.txt.
        File archive = zip("../escaped.txt");
        File target = new File(tmp.newFolder(), "out");
        File outside = new File(target.getParentFile(), "escaped.txt");
        try {
            RarExtractor.extractAll(archive, target, p -> { });
            fail("extractAll wrote outside its target");
        } catch (Exception e) {
            assertTrue("not refused with an IOException: " + e, e instanceof IOException);
        }
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
             IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            in.extract(new int[]{0}, false, new RarExtractor.ExtractCallback(in, target.getPath() + "/"));
            fail("ExtractCallback wrote outside its target");
        } catch (Exception e) {
            // 7-Zip may wrap the callback's exception, so the cause chain is walked until an
            // IOException turns up.
            Throwable cause = e;
            while (cause != null && !(cause instanceof IOException)) cause = cause.getCause();
            assertTrue("not refused with an IOException: " + e, cause instanceof IOException);
        }
        // Checked after both attempts, so neither path may have written the file before refusing.
        assertFalse(outside.exists());
    }
}
