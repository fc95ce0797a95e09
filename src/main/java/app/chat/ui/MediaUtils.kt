/*
 * Gathers unrelated top-level helpers: argument checks, prefixed logging, MediaFormat setters,
 * byte parsers over ExoPlayer's ParsableByteArray for seek tables, Vorbis comment headers,
 * transport stream clock values and caption SEI messages, and Glide image header probing. The rest
 * drives a transfer bar from shared AppState fields: pendingFiles, uploadQueue, pendingCount and
 * syncing. showTransferSnackbar or the update functions show the bar for the item at index
 * pendingCount. The listener from createProgressListener fills in the percentage. finishTransfer
 * clears the shared state and hides the bar after a delay, and hideTransfer slides it away.
 */
@file:JvmName("MediaUtilsKt")

package app.chat.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import app.callback.ProgressCallback
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.bumptech.glide.load.ImageHeaderParser
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.extractor.FlacStreamMetadata
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.extractor.VorbisUtil
import com.google.android.exoplayer2.util.ParsableByteArray
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.text.DecimalFormat

/**
 * Alternates characters, starting with first; first must be as long as second or one longer.
 * Example: "ace" and "bd" give "abcde", while "ab" and "abc" give a difference of -1 and throw.
 */
fun interleave(first: String, second: String): String {
    if (first.length - second.length !in 0..1) {
        throw IllegalArgumentException("Invalid input received")
    }

    // The first string is at most one character longer than the second.
    val sb = StringBuilder(first.length + second.length)
    for (i in first.indices) {
        sb.append(first[i])
        // This is false only on the last pass when first is longer, so its final character is
        // appended alone.
        if (second.length > i) {
            sb.append(second[i])
        }
    }

    return sb.toString()
}

/**
 * Requires strictly increasing values; equal values also throw, so 1, 1, 3 fails the first check.
 */
fun checkZoomLevels(minZoom: Float, mediumZoom: Float, maxZoom: Float) {
    if (minZoom >= mediumZoom) {
        throw IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value")
    }
    if (mediumZoom >= maxZoom) {
        throw IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value")
    }
}

/**
 * The four log helpers below all build their tag here, so tag "Upload" is logged as
 * "TransportRuntime.Upload".
 */
fun getLogTag(tag: String): String {
    return "TransportRuntime.$tag"
}

fun checkArgument(expression: Boolean, message: String) {
    if (!expression) {
        throw IllegalArgumentException(message)
    }
}

/**
 * The message is formatted before Log.d is called, so formatting happens even when debug output is
 * filtered.
 */
fun logDebug(tag: String, format: String, arg: Any?) {
    Log.d(getLogTag(tag), String.format(format, arg))
}

fun logDebugArgs(tag: String, format: String, vararg args: Any?) {
    Log.d(getLogTag(tag), String.format(format, *args))
}

fun logInfo(tag: String, message: String) {
    Log.i(getLogTag(tag), message)
}

fun logError(tag: String, message: String, e: Throwable?) {
    Log.e(getLogTag(tag), message, e)
}

/**
 * Writes each array under csd-0, csd-1 and so on, in list order. ByteBuffer.wrap shares the array
 * rather than copying it.
 */
fun setCodecSpecificData(format: MediaFormat, list: List<ByteArray>) {
    for (i in list.indices) {
        format.setByteBuffer("csd-" + i, ByteBuffer.wrap(list[i]))
    }
}

/**
 * Treats -1 as no value, so the key stays absent from the format instead of holding -1.
 */
fun setIntegerIfValid(
    format: MediaFormat,
    key: String,
    value: Int
) {
    if (value != -1) {
        format.setInteger(key, value)
    }
}

fun isMediaStoreUri(uri: Uri?): Boolean {
    return uri != null && "content" == uri.scheme && "media" == uri.authority
}

/**
 * Skips one byte, reads a 24-bit body length, then reads entries of 18 bytes each: an 8-byte time,
 * an 8-byte offset and 2 skipped bytes. The entry count is length / 18, so a length of 40 gives 2
 * entries, and the last 4 bytes are consumed by the final skip.
 */
fun parseCueTable(cueTable: ParsableByteArray): FlacStreamMetadata.SeekTable {
    cueTable.skipBytes(1)
    val tableLength = cueTable.readUnsignedInt24()
    // The end is fixed before the loop so the closing skip lands right after the block even when
    // reading stops early.
    val cueTableEnd = (cueTable.position + tableLength).toLong()
    val pairsNumber = tableLength / 18
    var exactOffsetsTimes = LongArray(pairsNumber)
    var exactOffsets = LongArray(pairsNumber)
    for (i in 0 until pairsNumber) {
        val time = cueTable.readLong()
        if (time == -1L) {
            // A value of -1 ends the table early.
            exactOffsetsTimes = exactOffsetsTimes.copyOf(i)
            exactOffsets = exactOffsets.copyOf(i)
            break
        }
        exactOffsetsTimes[i] = time
        exactOffsets[i] = cueTable.readLong()
        cueTable.skipBytes(2)
    }
    // Skip whatever remains of the table.
    cueTable.skipBytes((cueTableEnd - cueTable.position).toInt())
    return FlacStreamMetadata.SeekTable(exactOffsetsTimes, exactOffsets)
}

/**
 * Reads a length-prefixed vendor string, a little-endian comment count, then that many
 * length-prefixed comments. pointer counts the bytes taken and is returned as the header length.
 * Example: vendor "abc" with comments "x=1" and "yy=2" gives 14, then 18, 25, 33, and finally 34.
 */
@Throws(ParserException::class)
fun parseVorbisComments(
    parsableOggVorbisData: ParsableByteArray,
    isCommentHeader: Boolean,
    hasOutputFormat: Boolean
): VorbisUtil.CommentHeader {
    if (isCommentHeader) {
        checkVorbisHeader(3, parsableOggVorbisData, false)
    }
    val vendorString = parsableOggVorbisData.readString(parsableOggVorbisData.readLittleEndianUnsignedInt().toInt())
    // 7 header bytes and the 4-byte vendor length.
    var pointer = vendorString.length + 11
    val numberOfComments = parsableOggVorbisData.readLittleEndianUnsignedInt()
    // Each comment takes at least its 4-byte length field.
    if (numberOfComments < 0L || numberOfComments > (parsableOggVorbisData.bytesLeft() / 4).toLong()) {
        throw ParserException("invalid number of comments: $numberOfComments")
    }
    // The loop assigns every slot, so requireNoNulls below finds no null.
    val comments = arrayOfNulls<String>(numberOfComments.toInt())
    pointer += 4
    for (c in comments.indices) {
        val commentLength = parsableOggVorbisData.readLittleEndianUnsignedInt().toInt()
        pointer += 4
        val comment = parsableOggVorbisData.readString(commentLength)
        comments[c] = comment
        pointer += comment.length
    }
    // The framing byte is read only when hasOutputFormat is true, and its low bit must then be 1.
    if (hasOutputFormat && (parsableOggVorbisData.readUnsignedByte() and 0x01) == 0) {
        throw ParserException("framing bit expected to be set")
    }
    // One framing byte is counted whether or not it was read above.
    pointer += 1
    return VorbisUtil.CommentHeader(
        vendorString,
        comments.requireNoNulls(),
        pointer
    )
}

/**
 * Seeks to syncBytePosition and returns the clock base from the packet's adaptation field. It
 * returns C.TIME_UNSET when the packet is short, has its error bit set, carries another PID, or
 * has no clock flag.
 */
fun readPcr(
    dataBuffer: ParsableByteArray,
    syncBytePosition: Int,
    matchedPid: Int
): Long {
    dataBuffer.setPosition(syncBytePosition)
    // Four header bytes plus the adaptation length byte must remain.
    if (dataBuffer.bytesLeft() < 5) {
        return C.TIME_UNSET
    }

    // The big-endian header int holds the error bit at 0x800000, the 13-bit PID in bits 8 to 20,
    // and the adaptation-field bit at 0x20.
    val tsPacketHeader = dataBuffer.readInt()
    if (tsPacketHeader and 0x800000 != 0) {
        // transport_error_indicator
        return C.TIME_UNSET
    }

    // Example: header bytes 47 01 00 30 mask to 0x010000, and shifting by 8 gives PID 256.
    val pid = tsPacketHeader and 0x1FFF00 shr 8
    if (pid != matchedPid) {
        return C.TIME_UNSET
    }

    val adaptationFieldExists: Boolean = tsPacketHeader and 0x20 != 0
    if (adaptationFieldExists) {
        // The length byte must be at least 7 (flags plus 6 clock bytes), and 7 bytes must still
        // remain.
        if (dataBuffer.readUnsignedByte() >= 7 && dataBuffer.bytesLeft() >= 7) {
            val flags = dataBuffer.readUnsignedByte()
            val pcrFlagSet = flags and 0x10 == 0x10
            if (pcrFlagSet) {
                val pcrBytes = ByteArray(6)
                System.arraycopy(
                    dataBuffer.data,
                    dataBuffer.position,
                    pcrBytes,
                    0,
                    pcrBytes.size
                )
                // System.arraycopy does not move the buffer, so the position is advanced by hand.
                dataBuffer.position += pcrBytes.size
                // Keeps the first 33 bits of the 6 bytes and drops the rest. Example: bytes 00 00
                // 00 01 80 give (1 shl 1) or (0x80 shr 7) = 3.
                val pcrBaseLsb =
                    ((pcrBytes[0].toLong() and 0xFFL) shl 25) or
                            ((pcrBytes[1].toLong() and 0xFFL) shl 17) or
                            ((pcrBytes[2].toLong() and 0xFFL) shl 9) or
                            ((pcrBytes[3].toLong() and 0xFFL) shl 1) or
                            ((pcrBytes[4].toLong() and 0xFFL) shr 7)
                return pcrBaseLsb
            }
        }
    }

    return C.TIME_UNSET
}

/**
 * Reads a type byte and the six letters of "vorbis", 7 bytes in all. The && chain stops at the
 * first mismatch, so the position ends just after the byte that failed. When quiet is true, a
 * failure returns false instead of throwing.
 */
@Throws(ParserException::class)
fun checkVorbisHeader(headerType: Int, buffer: ParsableByteArray, quiet: Boolean): Boolean {
    if (buffer.bytesLeft() < 7) {
        if (!quiet) {
            throw ParserException("too short header: " + buffer.bytesLeft())
        }
        return false
    }
    if (buffer.readUnsignedByte() != headerType) {
        if (!quiet) {
            throw ParserException("expected header type " + Integer.toHexString(headerType))
        }
        return false
    }
    if (((buffer.readUnsignedByte() == 'v'.toInt() && buffer.readUnsignedByte() == 'o'.toInt()) && buffer.readUnsignedByte() == 'r'.toInt() && buffer.readUnsignedByte() == 'b'.toInt() && buffer.readUnsignedByte() == 'i'.toInt()) && buffer.readUnsignedByte() == 's'.toInt()) {
        return true
    }
    if (!quiet) {
        throw ParserException("expected characters 'vorbis'")
    }
    return false
}

/**
 * Adds bytes until one is not 0xFF, including that byte, so FF FF 05 gives 255 + 255 + 5 = 515. It
 * returns -1, dropping the partial sum, if the buffer ends first.
 */
fun readExtendedLength(buffer: ParsableByteArray): Int {
    var length = 0
    var extendFlag: Int
    do {
        if (buffer.bytesLeft() == 0) {
            return -1
        }
        extendFlag = buffer.readUnsignedByte()
        length += extendFlag
    } while (extendFlag == 0xFF)
    return length
}

fun parseSeiMessages(timeUs: Long, seiBuffer: ParsableByteArray, outputs: Array<TrackOutput>) {
    // Each message needs at least a type byte and a size byte, so a single trailing byte is left
    // unread.
    while (seiBuffer.bytesLeft() > 1) {
        val payloadType = readExtendedLength(seiBuffer)
        val payloadSize = readExtendedLength(seiBuffer)
        // When the size is invalid, this end is replaced by the buffer limit, so the final seek
        // ends the loop.
        var payloadEndPosition = seiBuffer.position + payloadSize
        if (payloadSize == -1 || payloadSize > seiBuffer.bytesLeft()) {
            Log.w("CeaUtil", "Skipping remainder of malformed SEI NAL unit.")
            payloadEndPosition = seiBuffer.limit()
        } else if (payloadType == 4 && payloadSize >= 8) {
            val countryCode = seiBuffer.readUnsignedByte()
            val providerCode = seiBuffer.readUnsignedShort()
            val userIdentifier = if (providerCode == 49) seiBuffer.readInt() else 0
            val userDataTypeCode = seiBuffer.readUnsignedByte()
            if (providerCode == 47) {
                seiBuffer.skipBytes(1)
            }
            var isCaptionData = countryCode == 181 &&
                    (providerCode == 49 || providerCode == 47) &&
                    userDataTypeCode == 3
            if (providerCode == 49) {
                // "GA94"
                isCaptionData = isCaptionData && userIdentifier == 1195456820
            }
            if (isCaptionData) {
                parseCeaData(timeUs, seiBuffer, outputs)
            }
        }
        // Every message ends with a seek to its computed end, so payload bytes that were not read
        // are skipped.
        seiBuffer.setPosition(payloadEndPosition)
    }
}

/**
 * The first byte's 0x40 bit gates parsing, and its low 5 bits count 3-byte triplets. Example: 0x45
 * passes the gate and gives 5 triplets, so each output gets one 15-byte sample at timeUs.
 */
fun parseCeaData(
    timeUs: Long,
    seiBuffer: ParsableByteArray,
    outputs: Array<TrackOutput>
) {
    val countryCode = seiBuffer.readUnsignedByte()
    if (countryCode and 0x40 == 0) {
        return
    }
    seiBuffer.skipBytes(1)
    val ccCount = countryCode and 0x1F
    val sampleLength = ccCount * 3
    val sampleStartPosition = seiBuffer.position
    for (output in outputs) {
        // Rewinds before each output because sampleData consumes the bytes, so every output
        // receives the same sample.
        seiBuffer.setPosition(sampleStartPosition)
        output.sampleData(seiBuffer, sampleLength)
        output.sampleMetadata(timeUs, 1, sampleLength, 0, null)
    }
}

/**
 * Tries the parsers in list order and returns the first result other than UNKNOWN_ORIENTATION. The
 * stream is marked once and reset after every attempt, including one that throws, so each parser
 * starts from the same byte.
 */
@Throws(IOException::class)
fun getImageOrientation(
    parsers: List<ImageHeaderParser>,
    inputStream: InputStream?,
    byteArrayPool: ArrayPool
): Int {
    if (inputStream == null) {
        return ImageHeaderParser.UNKNOWN_ORIENTATION
    }

    var toRestore: InputStream = inputStream
    // A stream without mark support is wrapped in a pooled buffered stream; the 5 MiB mark limit
    // bounds how far a parser can read and still reset.
    if (!toRestore.markSupported()) {
        toRestore = RecyclableBufferedInputStream(toRestore, byteArrayPool)
    }
    toRestore.mark(5 * 1024 * 1024)

    for (i in parsers.indices) {
        val parser = parsers[i]
        val orientation = try {
            parser.getOrientation(toRestore, byteArrayPool)
        } catch (e: Throwable) {
            toRestore.reset()
            throw e
        }
        if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
            toRestore.reset()
            return orientation
        }
        toRestore.reset()
    }
    return ImageHeaderParser.UNKNOWN_ORIENTATION
}

/**
 * Uses the same order and reset rules as getImageOrientation, but returns the first type other
 * than ImageType.UNKNOWN.
 */
@Throws(IOException::class)
fun getImageType(
    parsers: List<ImageHeaderParser>,
    inputStream: InputStream?,
    byteArrayPool: ArrayPool
): ImageHeaderParser.ImageType {
    if (inputStream == null) {
        return ImageHeaderParser.ImageType.UNKNOWN
    }

    var toRestore: InputStream = inputStream
    if (!toRestore.markSupported()) {
        toRestore = RecyclableBufferedInputStream(toRestore, byteArrayPool)
    }
    toRestore.mark(5 * 1024 * 1024)

    for (i in parsers.indices) {
        val parser = parsers[i]
        val type = try {
            parser.getType(toRestore)
        } catch (e: Throwable) {
            toRestore.reset()
            throw e
        }
        if (type != ImageHeaderParser.ImageType.UNKNOWN) {
            toRestore.reset()
            return type
        }
        toRestore.reset()
    }
    return ImageHeaderParser.ImageType.UNKNOWN
}

/**
 * Overwrites the receiver file. The outer use closes the input even if opening the file throws.
 */
fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}

/**
 * Returns the bit length, not the count of set bits: 5 (binary 101) gives 3 and 8 gives 4. Zero
 * and negative numbers give 0.
 */
fun countBits(number: Int): Int {
    var value = number
    var count = 0
    while (value > 0) {
        count++
        value = value ushr 1
    }
    return count
}

/**
 * Uses 1000-based units with at most one decimal place, where digitGroups is the whole part of log
 * base 1000. Example: 1,536,000 gives 2 groups and 1.536, which is shown as "1.5 MB". Zero or less
 * returns "0B" with no space.
 */
private fun Long.fileSize(): String {
    if (this <= 0L) {
        return "0B"
    }
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (Math.log10(this.toDouble()) / Math.log10(1000.0)).toInt()
    return DecimalFormat("#,##0.#").format(this / Math.pow(1000.0, digitGroups.toDouble())) + " " + units[digitGroups]
}

/**
 * Fills the bar for the files already in pendingFiles, showing the first as 1 of count at 0%, then
 * slides it in. syncing is set false even when the list is empty and nothing is shown.
 */
fun showTransferSnackbar(activity: Activity) {
    AppState.syncing = false

    val files = AppState.pendingFiles

    val count = files.size
    if (files.size > 0) {
        val title = activity.findViewById<TextView>(R.id.transfer_snackbar_title)
        val totalSizeString = files.sumOf { it.length() }.fileSize()

        // count appears twice: once to choose the plural form and once as the first format
        // argument, with the total size second.
        title.text = activity.resources.getQuantityString(R.plurals.upload_snackbar_title,
            count,
            count,
            totalSizeString)

        val text = activity.findViewById<TextView>(R.id.transfer_snackbar_detail)
        text.text = "1/$count: " + AppState.pendingFiles.first().name

        val progress = activity.findViewById<TextView>(R.id.transfer_snackbar_progress)
        progress.text = "0%"

        val progressBar = activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0

        val collapseButton = activity.findViewById<ImageView>(R.id.transfer_snackbar_hide)
        // Collapse only hides the bar and leaves the queues untouched.
        collapseButton.setOnClickListener {
            activity.hideTransfer()
        }

        val cancelButton = activity.findViewById<TextView>(R.id.transfer_snackbar_cancel)
        // Cancel resets syncing, both queues and pendingCount before hiding, unlike collapse.
        cancelButton.setOnClickListener {
            AppState.syncing = true
            AppState.pendingFiles.clear()
            AppState.uploadQueue.clear()
            AppState.pendingCount = 0
            activity.hideTransfer()
        }

        val container = activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout)
        // Animate container in
        ObjectAnimator.ofFloat(container, "translationY", container.height.toFloat() + 200, 0f).apply {
            duration = 300
            start()
        }
        ObjectAnimator.ofFloat(
            activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
            View.ALPHA,
            1f
        ).apply {
            duration = 600
            start()
        }
    }
}

/**
 * Shows the file at index pendingCount as a 1-based number, so pendingCount 2 of 5 files reads
 * "3/5: name". pendingCount must be below pendingFiles.size, or the lookup throws.
 */
fun updateUploadTransfer(activity: Activity, isFirstFile: Boolean) {
    val files = AppState.pendingFiles
    val count = files.size
    val file = files[AppState.pendingCount]
    val totalSizeString = files.sumOf { it.length() }.fileSize()

    val title = activity.findViewById<TextView>(R.id.transfer_snackbar_title)
    title.text = activity.resources.getQuantityString(R.plurals.upload_snackbar_title, count, count, totalSizeString)

    val text = activity.findViewById<TextView>(R.id.transfer_snackbar_detail)
    val currentFileNumber = AppState.pendingCount + 1
    text.text = "$currentFileNumber/$count: ${file.name}"

    // Progress returns to 0% only for the first file; later calls keep the current value.
    if (isFirstFile) {
        val progress = activity.findViewById<TextView>(R.id.transfer_snackbar_progress)
        progress.text = "0%"

        val progressBar = activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0
    }

    // Animate container in
    ObjectAnimator.ofFloat(
        activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        "translationY",
        0f).apply {
        // Given a single value, each animator starts from the bar's current translation and alpha,
        // so an already visible bar does not jump.
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }
}

/**
 * Only ChannelActivity and DashboardActivity are handled; any other activity or null does nothing.
 */
fun showAppBar(activity: Activity?) {
    when (activity) {
        is ChannelActivity -> {
            val bar = activity.findViewById<AppBarLayout>(R.id.channel_appbar_layout)
            bar.visibility = View.VISIBLE
        }
        is DashboardActivity -> {
            val bar = activity.findViewById<AppBarLayout>(R.id.dashboard_appbar_layout)
            bar.visibility = View.VISIBLE
        }
    }
}

fun hideAppBar(activity: Activity?) {
    when (activity) {
        is ChannelActivity -> {
            val bar = activity.findViewById<AppBarLayout>(R.id.channel_appbar_layout)
            // GONE rather than INVISIBLE, so the bar also gives up its layout space.
            bar.visibility = View.GONE
        }
        is DashboardActivity -> {
            val bar = activity.findViewById<AppBarLayout>(R.id.dashboard_appbar_layout)
            bar.visibility = View.GONE
        }
    }
}

/**
 * Clears the shared queues and counter, shows the completion title and makes sure the bar is
 * visible.
 */
fun Activity.finishTransfer(isDownload: Boolean) {
    AppState.pendingFiles.clear()
    AppState.uploadQueue.clear()
    AppState.pendingCount = 0

    val title = findViewById<TextView>(R.id.transfer_snackbar_title)
    title.text = getString(if (isDownload) R.string.download_complete else R.string.upload_complete)

    // Animate container in
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        "translationY",
        0f).apply {
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }

    // A single 1500 ms countdown with no tick work. onFinish checks the queues again, so files
    // queued during the delay keep the bar on screen.
    object : CountDownTimer(1500, 1500) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            if (AppState.pendingFiles.isEmpty() && AppState.uploadQueue.isEmpty()) {
                this@finishTransfer.hideTransfer()
            }
        }
    }.start()
}

/**
 * Fades out over 500 ms; the slide of 200 px past the bar's height starts at 200 ms and lasts 300
 * ms, so both end near 500 ms.
 */
fun Activity.hideTransfer() {
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        View.ALPHA,
        0f).apply {
        duration = 500
        start()
    }
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        "translationY",
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout).height.toFloat() + 200).apply {
        duration = 300
        startDelay = 200
        start()
    }
}

/**
 * Works like updateUploadTransfer, but reads names and sizes from uploadQueue instead of
 * pendingFiles. Every item there must have a non-null size for the !! sum.
 */
fun Activity.updateDownloadTransfer(isFirstFile: Boolean) {
    val files = AppState.uploadQueue
    val count = files.size
    val fileName = files[AppState.pendingCount].name
    val totalSizeString = files.sumOf { it.size!! }.fileSize()

    val title = findViewById<TextView>(R.id.transfer_snackbar_title)
    title.text = resources.getQuantityString(R.plurals.download_snackbar_title,
        count,
        count,
        totalSizeString)

    val text = findViewById<TextView>(R.id.transfer_snackbar_detail)
    val currentFileNumber = AppState.pendingCount + 1
    text.text = "$currentFileNumber/$count: $fileName"

    if (isFirstFile) {
        val progress = findViewById<TextView>(R.id.transfer_snackbar_progress)
        progress.text = "0%"

        val progressBar = findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0
    }

    // Animate container in
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        "translationY",
        0f).apply {
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }

}

/**
 * Each report is posted to the UI thread, so it may arrive from any thread. The bar and label get
 * the same whole percentage, and 100 * bytesDone is a Long product. Example: 999 of 1000 bytes
 * gives 99, because the division floors.
 */
fun createProgressListener(activity: Activity): ProgressCallback {
    return object : ProgressCallback {
        override fun onProgress(bytesDone: Long, totalBytes: Long, finished: Boolean) {
            activity.runOnUiThread {
                val progressBar =
                    activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
                progressBar.progress = ((100 * bytesDone) / totalBytes).toInt()

                val progress = activity.findViewById<TextView>(R.id.transfer_snackbar_progress)
                progress.text = ((100 * bytesDone) / totalBytes).toInt().toString() + "%"
            }
        }

    }
}

fun Activity.snack(message: String) {
    // The snackbar is attached to the activity's content view and stays for Snackbar.LENGTH_LONG;
    // the OK action lets the user dismiss it sooner.
    val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
    snackbar.setAction("OK", NoOpClickListener)
    snackbar.show()
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun requestStoragePermission(activity: Activity) {
    val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // The result comes back to the activity's onRequestPermissionsResult with request code 302,
    // which is how it is matched to this request.
    ActivityCompat.requestPermissions(activity, permissions, 302)
}

/**
 * Only closes the search of ChannelActivity or DashboardActivity; other activities and null are
 * ignored.
 */
fun refreshActivity(activity: Activity?) {
    when (activity) {
        is ChannelActivity -> {
            activity.closeSearch()
        }
        is DashboardActivity -> {
            activity.closeSearch()
        }
    }
}

fun isValidSize(width: Int, height: Int): Boolean {
    // Int.MIN_VALUE would pass the <= limits, so it is rejected on its own. Otherwise any size up
    // to 512 by 384 passes, including zero and negative values.
    return width != Int.MIN_VALUE && height != Int.MIN_VALUE &&
            width <= 512 && height <= 384
}
