/*
 * Helpers for chat file attachments. They copy shared content URIs into the cache directory as
 * files, format byte counts, map extensions to icons and type checks, and save a downloaded stream
 * into the public Downloads directory under an unused name. getFilesFromClip asks the content
 * resolver for each URI's flags, display name and MIME type before copying its bytes. saveFile
 * picks the name at once but copies on an IO coroutine. Every extension helper strips dots first
 * through removeDots, so ".pdf" and "pdf" are treated alike.
 */
package app.chat.ui

import android.content.ClipData
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.valnenor.android.R
import com.valnenor.android.network.model.ASFile
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object FileUtils {

    /**
     * Removes every dot, not only a leading one, so "tar.gz" becomes "targz".
     */
    fun removeDots(ext: String): String = ext.replace(".", "")

    /**
     * Keeps only the text after the last separator, so "a/b.txt" yields "b.txt".
     */
    private fun lastPathSegment(name: String): String = name.substringAfterLast(File.separatorChar)

    /**
     * Items without a URI are skipped, and so is an item whose name query throws, after a toast. A
     * virtual document ends the whole call with an empty list, even if earlier items were already
     * copied.
     */
    fun getFilesFromClip(context: Context, data: ClipData): List<File> {
        val files = mutableListOf<File>()

        for (i in 0 until data.itemCount) {
            val item = data.getItemAt(i)
            val uri = item.uri ?: continue

            // virtual documents have no byte stream that could be copied
            val isVirtual = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isDocumentUri(context, uri)) {
                // Reads the flags from the first row; a null cursor or an empty result counts as
                // 0, which means not virtual.
                val flags = context.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(0) else 0
                } ?: 0
                flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
            } else false

            if (isVirtual) {
                context.toast(context.getString(R.string.virtual_file_error))
                return mutableListOf()
            }

            var returnCursor: Cursor? = null
            val name = try {
                returnCursor = context.contentResolver.query(uri, null, null, null, null)
                returnCursor?.moveToFirst()

                //get the original file name
                val displayName = returnCursor?.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) ?: ""
                returnCursor?.close()
                lastPathSegment(displayName)
            } catch (e: Exception) {
                returnCursor?.close()
                context.toast(context.getString(R.string.file_list_error))
                continue
            }

            //get file extension to prevent attaching the file without extension
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: ""

            // For the name "report" with MIME type application/pdf, the filename becomes
            // "report.pdf"; the name "report.pdf" stays unchanged.
            val filename = if (name.endsWith(".$ext")) name else "$name.$ext"

            val file = File(context.cacheDir, filename)

            // An existing cache file with the same name is truncated and overwritten.
            val outputStream = FileOutputStream(file)
            val inputStream = context.contentResolver.openInputStream(uri)
            // The outer use closes the output even when openInputStream returned null; the empty
            // file is still added to the result.
            outputStream.use { inputStream?.use { it.copyTo(outputStream) } }
            files.add(file)
        }

        return files
    }

    fun formatFileSize(size: Long): String {
        // Zero and negative sizes return "0B" with no space, unlike the other results.
        if (size <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is the whole part of the base-1000 logarithm, the base of the divisor. For
        // 1536, the group is 1 and 1536 / 1000 = 1.536, which formats as "1.5 KB".
        val digitGroups = (log10(size.toDouble()) / log10(1000.0)).toInt()
        // The pattern keeps at most one decimal, so 999 gives group 0 and "999 B".
        return DecimalFormat("#,##0.#").format(size / 1000.0.pow(digitGroups)) + " " + units[digitGroups]
    }

    fun getFileIcon(ext: String): Int {
        // This match is case-sensitive, unlike isImageFile, so "JPG" falls through to the text
        // icon.
        return when (removeDots(ext)) {
            "doc", "docx" -> R.drawable.ic_docx

            "ppt", "pptx" -> R.drawable.ic_pptx

            "xls", "xlsx" -> R.drawable.ic_xlsx

            "zip" -> R.drawable.ic_zip

            "pdf" -> R.drawable.ic_pdf

            "gif", "png", "jpg" -> R.drawable.ic_image

            "mp4", "avi", "mov", "mkv" -> R.drawable.ic_video

            "mp3", "wav" -> R.drawable.ic_mp3

            else -> R.drawable.ic_txt
        }
    }

    fun isImageFile(extension: String): Boolean {
        return when (removeDots(extension).lowercase()) {
            "png", "jpg", "jpeg", "gif"  -> true
            else -> false
        }
    }

    fun isMediaFile(extension: String): Boolean {
        return when (removeDots(extension).lowercase()) {
            "webm", "mkv", "flv", "ogg", "wav", "aac", "amr", "m4a", "fmp4", "mpg", "mp4", "mp3" -> true
            else -> false
        }
    }

    fun isOfficeOpenXml(extension: String) = removeDots(extension).lowercase() == "docx" || removeDots(extension).lowercase() == "pptx" || removeDots(extension).lowercase() == "xlsx"

    /**
     * Returns before the bytes are written; the coroutine closes both streams once the copy ends.
     */
    fun saveFile(file: ASFile, inputStream: InputStream) {
        var newName = file.name?.let { lastPathSegment(it) }
        var offset = 1

        // ensure file name uniqueness
        while (File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newName).exists()) {
            newName = lastPathSegment(file.name!!).let { name -> lastPathSegment("${name.substringBeforeLast(".", name)}($offset).${file.extension}") }
            offset++
        }

        val outputFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newName)

        // The empty file is created now, so the chosen name already exists before the copy starts.
        outputFile.createNewFile()

        // A new scope is made on each call, so the caller gets no result and no error from the
        // copy.
        CoroutineScope(Dispatchers.IO).launch {
            inputStream.use { input -> outputFile.outputStream().use { input.copyTo(it) } }
        }
    }
}
