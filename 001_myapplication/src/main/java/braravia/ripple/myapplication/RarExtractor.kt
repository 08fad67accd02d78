package braravia.ripple.myapplication

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Timer
import java.util.TimerTask
import net.sf.sevenzipjbinding.ExtractAskMode
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.IArchiveExtractCallback
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.SevenZipException
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

object RarExtractor {

    /**
     * Both paths are made absolute and normalized so "../" segments collapse before the prefix
     * check. With base /data/out, entry "../x" resolves to /data/x and throws IOException.
     */
    private fun resolveEntry(base: String, joined: String): Path {
        val basePath = File(base).toPath().toAbsolutePath().normalize()
        val resolved = File(joined).toPath().toAbsolutePath().normalize()
        if (!resolved.startsWith(basePath)) {
            throw IOException("Archive entry is outside of the target directory: $joined")
        }
        return resolved
    }

    @JvmStatic
    @JvmOverloads
    fun extractAll(source: File, target: File, password: String? = null, onProgressChangedListener: OnProgressChangedListener) {
        val raf = RandomAccessFile(source, "r")
        val rafIns = RandomAccessFileInStream(raf)
        val inArchive = SevenZip.openInArchive(null, rafIns, password)
        val totalSize = source.length()
        var extractedSize = 0L
        val si = inArchive.simpleInterface
        try {
            si.archiveItems.forEach {
                val filePath = resolveEntry(target.path, target.path + "/" + it.path)
                if (it.isFolder) {
                    if (Files.notExists(filePath)) {
                        Files.createDirectories(filePath)
                    }
                } else {
                    val parentPath = filePath.parent
                    // This is float division. With 250 packed bytes and 1000 unpacked, the ratio is
                    // 0.25, so 400 bytes written adds 100 to progress measured against the archive
                    // file length.
                    // A 7z solid block gives its packed size only to its first item; the others count 0.
                    val packedSize = inArchive.getProperty(it.itemIndex, PropID.PACKED_SIZE) as Long? ?: 0L
                    val sizeRatio = packedSize.toFloat() /
                            (inArchive.getProperty(it.itemIndex, PropID.SIZE) as Long)
                    if (Files.notExists(parentPath)) {
                        Files.createDirectories(parentPath)
                    }
                    // The chunks below are appended, so a file left by an earlier extraction goes first.
                    Files.deleteIfExists(filePath)
                    // The total before this item is kept so each tick recomputes the estimate rather
                    // than compounding earlier ones.
                    val previousSize = extractedSize
                    val timer = Timer()
                    // Estimates progress from the size written so far, scaled by the item's compression ratio
                    val timerTask = object : TimerTask() {
                        override fun run() {
                            Log.i("asdsdgs", (extractedSize.toFloat() / totalSize * 100).toString())
                            Log.i("asd", (extractedSize.toFloat() / totalSize * 100).toString())
                            // Only the main thread updates extractedSize, so a tick that runs late
                            // cannot overwrite the total after this item.
                            val estimate = previousSize + (filePath.toFile().length() * sizeRatio).toLong()
                            onProgressChangedListener.onProgressChanged(
                                (estimate.toFloat() / totalSize * 100).coerceIn(0f, 100f)
                            )
                        }
                    }
                    // The task runs at once, then every 500 ms on the Timer's own thread.
                    timer.schedule(timerTask, 0L, 500L)
                    try {
                        // A wrong password, or damaged data, comes back as a result, not as an exception.
                        val result = if (password != null) {
                            it.extractSlow(ISequentialOutStream { data ->
                                FileOutputStream(filePath.toFile(), true).let {
                                    it.write(data)
                                    it.close()
                                }
                                data.size
                            }, password)
                        } else {
                            it.extractSlow { data ->
                                FileOutputStream(filePath.toFile(), true).let {
                                    it.write(data)
                                    it.close()
                                }
                                data.size
                            }
                        }
                        if (result != ExtractOperationResult.OK) {
                            throw SevenZipException("Extraction of ${it.path} failed: $result")
                        }
                    } finally {
                        // Both are cancelled, even when the item fails, so no estimate fires after
                        // this item and the Timer thread ends.
                        timerTask.cancel()
                        timer.cancel()
                    }
                    extractedSize += packedSize
                }
            }
        } finally {
            // Closing happens in reverse order of opening, also when an item fails.
            si.close()
            inArchive.close()
            rafIns.close()
            raf.close()
        }
    }

    /**
     * getStream writes each item; setOperationResult fails the extraction when an item did not
     * come out whole. The other callbacks ignore their input.
     */
    class ExtractCallback(private val inArchive: IInArchive, private var ourDir: String) :
        IArchiveExtractCallback {
        private var index = 0

        override fun setOperationResult(extractOperationResult: ExtractOperationResult) {
            if (extractOperationResult != ExtractOperationResult.OK) {
                throw SevenZipException("Extraction of item $index failed: $extractOperationResult")
            }
        }

        override fun setCompleted(value: Long) {}

        override fun prepareOperation(extractAskMode: ExtractAskMode) {}

        override fun setTotal(total: Long) {}

        override fun getStream(index: Int, extractAskMode: ExtractAskMode): ISequentialOutStream? {
            this.index = index
            val path = inArchive.getProperty(index, PropID.PATH)
            val isFolder = inArchive.getProperty(index, PropID.IS_FOLDER) as Boolean
            // There is no separator between ourDir and the entry path, so ourDir must end with
            // one.
            val filePath = resolveEntry(ourDir, ourDir + path)
            // The chunks are appended, so a file left by an earlier extraction goes first.
            if (!isFolder) {
                Files.deleteIfExists(filePath)
            }

            return ISequentialOutStream { data ->
                if (isFolder) {
                    if (Files.notExists(filePath)) {
                        Files.createDirectories(filePath)
                    }
                } else {
                    val parentPath = filePath.parent
                    if (Files.notExists(parentPath)) {
                        Files.createDirectories(parentPath)
                    }
                    // 7-Zip hands a large file over in several chunks, so each is appended.
                    Files.write(filePath, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                }
                data.size
            }
        }
    }

    /**
     * The callback receives a percentage from 0 to 100.
     */
    interface OnProgressChangedListener {
        fun onProgressChanged(progress: Float)
    }
}
