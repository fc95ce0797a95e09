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
import app.shared.ASGlobal
import c.h.a.b.a1.u
import c.h.a.b.i1.y
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.Objects

fun interleave(s1: String, s2: String): String {
    if (s1.length - s2.length !in 0..1) {
        throw IllegalArgumentException("Invalid input received")
    }

    // The first string is at most one character longer than the second.
    val sb = StringBuilder(s1.length + s2.length)
    for (i in s1.indices) {
        sb.append(s1[i])
        if (s2.length > i) {
            sb.append(s2[i])
        }
    }

    return sb.toString()
}

fun checkZoomLevels(minZoom: Float, mediumZoom: Float, maxZoom: Float) {
    if (minZoom >= mediumZoom) {
        throw IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value")
    }
    if (mediumZoom >= maxZoom) {
        throw IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value")
    }
}

fun getLogTag(tag: String): String {
    return "TransportRuntime.$tag"
}

fun checkArgument(expression: Boolean, message: String) {
    if (!expression) {
        throw IllegalArgumentException(message)
    }
}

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

fun setCodecSpecificData(format: MediaFormat, list: List<ByteArray>) {
    for (i in list.indices) {
        format.setByteBuffer("csd-" + i, ByteBuffer.wrap(list[i]))
    }
}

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

fun parseCueTable(cueTable: c.h.a.b.i1.q): c.h.a.b.i1.k.a {
    cueTable.D(1)
    val tableLength = cueTable.s()
    val cueTableEnd = (cueTable.b + tableLength).toLong()
    val pairsNumber = tableLength / 18
    var exactOffsetsTimes = LongArray(pairsNumber)
    var exactOffsets = LongArray(pairsNumber)
    for (i in 0 until pairsNumber) {
        val time = cueTable.k()
        if (time == -1L) {
            // A value of -1 ends the table early.
            exactOffsetsTimes = exactOffsetsTimes.copyOf(i)
            exactOffsets = exactOffsets.copyOf(i)
            break
        }
        exactOffsetsTimes[i] = time
        exactOffsets[i] = cueTable.k()
        cueTable.D(2)
    }
    // Skip whatever remains of the table.
    cueTable.D((cueTableEnd - cueTable.b).toInt())
    return c.h.a.b.i1.k.a(exactOffsetsTimes, exactOffsets)
}

@Throws(ParserException::class)
fun parseVorbisComments(
    parsableOggVorbisData: c.h.a.b.i1.q,
    isCommentHeader: Boolean,
    hasOutputFormat: Boolean
): u {
    if (isCommentHeader) {
        checkVorbisHeader(3, parsableOggVorbisData, false)
    }
    val vendorString = parsableOggVorbisData.n(parsableOggVorbisData.h().toInt())
    // 7 header bytes and the 4-byte vendor length.
    var pointer = vendorString.length + 11
    val numberOfComments = parsableOggVorbisData.h()
    // Each comment takes at least its 4-byte length field.
    if (numberOfComments < 0L || numberOfComments > (parsableOggVorbisData.a() / 4).toLong()) {
        throw ParserException("invalid number of comments: $numberOfComments")
    }
    val comments = arrayOfNulls<String>(numberOfComments.toInt())
    pointer += 4
    for (c in comments.indices) {
        val commentLength = parsableOggVorbisData.h().toInt()
        pointer += 4
        val comment = parsableOggVorbisData.n(commentLength)
        comments[c] = comment
        pointer += comment.length
    }
    if (hasOutputFormat && (parsableOggVorbisData.q() and 0x01) == 0) {
        throw ParserException("framing bit expected to be set")
    }
    pointer += 1
    return u(
        vendorString,
        comments,
        pointer
    )
}

fun readPcr(
    dataBuffer: c.h.a.b.i1.q,
    syncBytePosition: Int,
    matchedPid: Int
): Long {
    dataBuffer.C(syncBytePosition)
    if (dataBuffer.a() < 5) {
        return -9223372036854775807L
    }

    val tsPacketHeader = dataBuffer.e()
    if (tsPacketHeader and 0x800000 != 0) {
        // transport_error_indicator
        return -9223372036854775807L
    }

    val pid = tsPacketHeader and 0x1FFF00 shr 8
    if (pid != matchedPid) {
        return -9223372036854775807L
    }

    val adaptationFieldExists: Boolean = tsPacketHeader and 0x20 != 0
    if (adaptationFieldExists) {
        if (dataBuffer.q() >= 7 && dataBuffer.a() >= 7) {
            val flags = dataBuffer.q()
            val pcrFlagSet = flags and 0x10 == 0x10
            if (pcrFlagSet) {
                val pcrBytes = ByteArray(6)
                System.arraycopy(
                    dataBuffer.a_4,
                    dataBuffer.b,
                    pcrBytes,
                    0,
                    pcrBytes.size
                )
                dataBuffer.b += pcrBytes.size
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

    return -9223372036854775807L
}

@Throws(ParserException::class)
fun checkVorbisHeader(headerType: Int, buffer: c.h.a.b.i1.q, quiet: Boolean): Boolean {
    if (buffer.a() < 7) {
        if (!quiet) {
            throw ParserException("too short header: " + buffer.a())
        }
        return false
    }
    if (buffer.q() != headerType) {
        if (!quiet) {
            throw ParserException("expected header type " + Integer.toHexString(headerType))
        }
        return false
    }
    if (((buffer.q() == 'v'.toInt() && buffer.q() == 'o'.toInt()) && buffer.q() == 'r'.toInt() && buffer.q() == 'b'.toInt() && buffer.q() == 'i'.toInt()) && buffer.q() == 's'.toInt()) {
        return true
    }
    if (!quiet) {
        throw ParserException("expected characters 'vorbis'")
    }
    return false
}

@Suppress("UNCHECKED_CAST")
fun <TInput, TResult, TException : Throwable> followRedirects(
    passedMaxRedirects: Int,
    passedInput: TInput,
    callable: c.h.a.a.h.c_2<TInput, TResult, TException>,
    urlGenerator: c.h.a.a.i.r.a<TInput, TResult>
): TResult {
    if (passedMaxRedirects < 1) {
        return callable.a(passedInput)
    }
    var retries = passedMaxRedirects
    var resultInput: TInput? = passedInput
    var result: TResult
    do {
        result = callable.a(resultInput as TInput)
        val inputBackend = resultInput as c.h.a.a.h.e.a
        val responseBackend = result as c.h.a.a.h.e.b
        val redirect = responseBackend.b
        if (redirect != null) {
            logDebug("CctTransportBackend", "Following redirect to: %s", redirect)
            resultInput = c.h.a.a.h.e.a(responseBackend.b, inputBackend.b, inputBackend.c) as TInput
        } else {
            resultInput = null
        }
    } while (resultInput != null && --retries >= 1)
    return result
}

@Throws(IOException::class)
fun getImageOrientation(
    parsers: List<ImageHeaderParser>,
    inputStream: InputStream?,
    byteArrayPool: c.e.a.j.j.y.b
): Int {
    if (inputStream == null) {
        return ImageHeaderParser.UNKNOWN_ORIENTATION
    }

    var toRestore: InputStream = inputStream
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

@Throws(IOException::class)
fun getImageType(
    parsers: List<ImageHeaderParser>,
    inputStream: InputStream?,
    byteArrayPool: c.e.a.j.j.y.b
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

fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}

@Throws(HttpDataSource.HttpDataSourceException::class, EOFException::class, InterruptedException::class)
fun readFully(input: c.h.a.b.a1.e, target: ByteArray, offset: Int, length: Int): Int {
    var progress = 0
    while (progress < length) {
        val position = offset + progress
        val remaining = length - progress
        input.c(remaining)
        val peekLen = input.g - input.f
        val bytesRead: Int
        if (peekLen == 0) {
            bytesRead = input.g(input.e, input.f, remaining, 0, true)
            if (bytesRead != -1) {
                input.g += bytesRead
                System.arraycopy(input.e, input.f, target, position, bytesRead)
                input.f += bytesRead
            }
        } else {
            bytesRead = Math.min(remaining, peekLen)
            System.arraycopy(input.e, input.f, target, position, bytesRead)
            input.f += bytesRead
        }
        if (bytesRead == -1) {
            break
        }
        progress += bytesRead
    }
    return progress
}

@Throws(HttpDataSource.HttpDataSourceException::class, EOFException::class, InterruptedException::class)
fun parseId3Metadata(
    input: c.h.a.b.a1.e,
    parseOnlyWaveSamplesAsId3: Boolean
): c.h.a.b.c1.a? {
    val decoderFactory: c.h.a.b.c1.k.a?
    if (parseOnlyWaveSamplesAsId3) {
        decoderFactory = null
    } else {
        c.h.a.b.c1.k.h.b
        decoderFactory = c.h.a.b.c1.k.a.a
    }
    val id3Data = c.h.a.b.i1.q(10)
    var metadata: c.h.a.b.c1.a? = null
    var consumedLength = 0
    while (true) {
        try {
            input.e(id3Data.a_4, 0, 10, false)
        } catch (eofException: EOFException) {
            break
        }
        id3Data.C(0)
        // "ID3"
        if (id3Data.s() != 4801587) {
            break
        }
        id3Data.D(3)
        val framesSize = id3Data.p()
        val tagLength = framesSize + 10
        if (metadata == null) {
            val id3Bytes = ByteArray(tagLength)
            System.arraycopy(id3Data.a_4, 0, id3Bytes, 0, 10)
            input.e(id3Bytes, 10, framesSize, false)
            metadata = c.h.a.b.c1.k.h(decoderFactory).c(id3Bytes, tagLength)
        } else {
            input.a(framesSize, false)
        }
        consumedLength += tagLength
    }
    input.f = 0
    input.a(consumedLength, false)
    return if (metadata != null && metadata.d.size != 0) metadata else null
}

@Throws(HttpDataSource.HttpDataSourceException::class, EOFException::class, InterruptedException::class)
fun parseWavHeader(input: c.h.a.b.a1.e): c.h.a.b.a1.f0.b? {
    Objects.requireNonNull(input)

    val scratch = c.h.a.b.i1.q(16)
    // "RIFF"
    if (c.h.a.b.a1.f0.c_2.a(input, scratch).a != 1380533830) {
        return null
    }
    input.e(scratch.a_4, 0, 4, false)
    scratch.C(0)
    val riffFormat = scratch.e()
    // "WAVE"
    if (riffFormat != 1463899717) {
        Log.e(
            "WavHeaderReader",
            "Unsupported RIFF format: $riffFormat"
        )
        return null
    }
    var chunkHeader = c.h.a.b.a1.f0.c_2.a(input, scratch)
    // Skip chunks until reaching the "fmt " chunk.
    while (chunkHeader.a != 1718449184) {
        input.a(chunkHeader.b.toInt(), false)
        chunkHeader = c.h.a.b.a1.f0.c_2.a(input, scratch)
    }
    c.h.a.b.g1.g.g(chunkHeader.b >= 16L)
    input.e(scratch.a_4, 0, 16, false)
    scratch.C(0)
    val format = scratch.j()
    val numChannels = scratch.j()
    val sampleRateHz = scratch.i()
    val byteRate = scratch.i()
    val blockAlignment = scratch.j()
    val bitsPerSample = scratch.j()
    val extraDataSize = chunkHeader.b.toInt() - 16
    val extraData: ByteArray
    if (extraDataSize > 0) {
        extraData = ByteArray(extraDataSize)
        input.e(extraData, 0, extraDataSize, false)
    } else {
        extraData = y.f
    }
    return c.h.a.b.a1.f0.b(
        format,
        numChannels,
        sampleRateHz,
        byteRate,
        blockAlignment,
        bitsPerSample,
        extraData
    )
}

fun readExtendedLength(buffer: c.h.a.b.i1.q): Int {
    var length = 0
    var extendFlag: Int
    do {
        if (buffer.a() == 0) {
            return -1
        }
        extendFlag = buffer.q()
        length += extendFlag
    } while (extendFlag == 0xFF)
    return length
}

fun parseSeiMessages(timeUs: Long, seiBuffer: c.h.a.b.i1.q, outputs: Array<c.h.a.b.a1.s>) {
    while (seiBuffer.a() > 1) {
        val payloadType = readExtendedLength(seiBuffer)
        val payloadSize = readExtendedLength(seiBuffer)
        var payloadEndPosition = seiBuffer.b + payloadSize
        if (payloadSize == -1 || payloadSize > seiBuffer.a()) {
            Log.w("CeaUtil", "Skipping remainder of malformed SEI NAL unit.")
            payloadEndPosition = seiBuffer.c_4
        } else if (payloadType == 4 && payloadSize >= 8) {
            val countryCode = seiBuffer.q()
            val providerCode = seiBuffer.v()
            val userIdentifier = if (providerCode == 49) seiBuffer.e() else 0
            val userDataTypeCode = seiBuffer.q()
            if (providerCode == 47) {
                seiBuffer.D(1)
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
        seiBuffer.C(payloadEndPosition)
    }
}

fun parseCeaData(
    timeUs: Long,
    seiBuffer: c.h.a.b.i1.q,
    outputs: Array<c.h.a.b.a1.s>
) {
    val countryCode = seiBuffer.q()
    if (countryCode and 0x40 == 0) {
        return
    }
    seiBuffer.D(1)
    val ccCount = countryCode and 0x1F
    val sampleLength = ccCount * 3
    val sampleStartPosition = seiBuffer.b
    for (output in outputs) {
        seiBuffer.C(sampleStartPosition)
        output.a(seiBuffer, sampleLength)
        output.c(timeUs, 1, sampleLength, 0, null)
    }
}

fun countBits(number: Int): Int {
    var value = number
    var count = 0
    while (value > 0) {
        count++
        value = value ushr 1
    }
    return count
}

private fun Long.fileSize(): String {
    if (this <= 0L) {
        return "0B"
    }
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (Math.log10(this.toDouble()) / Math.log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(this / Math.pow(1000.0, digitGroups.toDouble())) + " " + units[digitGroups]
}

fun showTransferSnackbar(activity: Activity) {
    ASGlobal.syncing = false

    val files = ASGlobal.uploadQueue

    val count = files.size
    if (files.size > 0) {
        val title = activity?.findViewById<TextView>(R.id.transfer_snackbar_title) as TextView
        val totalSizeString = files.sumOf { it.length() }.fileSize()

        title.text = activity.resources.getQuantityString(R.plurals.upload_snackbar_title,
            count,
            count,
            totalSizeString)

        val text = activity?.findViewById<TextView>(R.id.transfer_snackbar_detail) as TextView
        text.text = "1/$count: " + ASGlobal.uploadQueue.first().name

        val progress = activity?.findViewById<TextView>(R.id.transfer_snackbar_progress) as TextView
        progress.text = "0%"

        val progressBar = activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0

        val collapseButton = (activity?.findViewById<ImageView>(R.id.transfer_snackbar_hide) as ImageView)
        collapseButton.setOnClickListener {
            activity.hideTransfer()
        }

        val cancelButton = (activity?.findViewById<TextView>(R.id.transfer_snackbar_cancel) as TextView)
        cancelButton.setOnClickListener {
            ASGlobal.syncing = true
            ASGlobal.uploadQueue.clear()
            ASGlobal.downloadQueue.clear()
            ASGlobal.currentTransferPos = 0
            activity.hideTransfer()
        }

        val container = activity?.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as ConstraintLayout
        // Animate container in
        ObjectAnimator.ofFloat(container, "translationY", container.height.toFloat() + 200, 0f).apply {
            duration = 300
            start()
        }
        ObjectAnimator.ofFloat(
            activity?.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
            View.ALPHA,
            1f
        ).apply {
            duration = 600
            start()
        }
    }
}

fun updateUploadTransfer(activity: Activity, isFirstFile: Boolean) {
    val files = ASGlobal.uploadQueue
    val count = files.size
    val file = files[ASGlobal.currentTransferPos]
    val totalSizeString = files.sumOf { it.length() }.fileSize()

    val title = activity?.findViewById<TextView>(R.id.transfer_snackbar_title) as TextView
    title.text = activity.resources.getQuantityString(R.plurals.upload_snackbar_title, count, count, totalSizeString)

    val text = activity?.findViewById<TextView>(R.id.transfer_snackbar_detail) as TextView
    val currentFileNumber = ASGlobal.currentTransferPos + 1
    text.text = "$currentFileNumber/$count: ${file.name}"

    if (isFirstFile) {
        val progress = activity?.findViewById<TextView>(R.id.transfer_snackbar_progress) as TextView
        progress.text = "0%"

        val progressBar = activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0
    }

    // Animate container in
    ObjectAnimator.ofFloat(
        activity?.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        "translationY",
        0f).apply {
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        activity?.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }
}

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
            bar.visibility = View.GONE
        }
        is DashboardActivity -> {
            val bar = activity.findViewById<AppBarLayout>(R.id.dashboard_appbar_layout)
            bar.visibility = View.GONE
        }
    }
}

fun Activity.finishTransfer(isDownload: Boolean) {
    ASGlobal.uploadQueue.clear()
    ASGlobal.downloadQueue.clear()
    ASGlobal.currentTransferPos = 0

    val title = findViewById<TextView>(R.id.transfer_snackbar_title)
    title.text = getString(if (isDownload) R.string.download_complete else R.string.upload_complete)

    // Animate container in
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        "translationY",
        0f).apply {
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }

    object : CountDownTimer(1500, 1500) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            if (ASGlobal.uploadQueue.isEmpty() && ASGlobal.downloadQueue.isEmpty()) {
                this@finishTransfer.hideTransfer()
            }
        }
    }.start()
}

fun Activity.hideTransfer() {
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        View.ALPHA,
        0f).apply {
        duration = 500
        start()
    }
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        "translationY",
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout).height.toFloat() + 200).apply {
        duration = 300
        startDelay = 200
        start()
    }
}

fun Activity.updateDownloadTransfer(isFirstFile: Boolean) {
    val files = ASGlobal.downloadQueue
    val count = files.size
    val fileName = files[ASGlobal.currentTransferPos].name
    val totalSizeString = files.sumOf { it.size!! }.fileSize()

    val title = findViewById<TextView>(R.id.transfer_snackbar_title)
    title.text = resources.getQuantityString(R.plurals.download_snackbar_title,
        count,
        count,
        totalSizeString)

    val text = findViewById<TextView>(R.id.transfer_snackbar_detail)
    val currentFileNumber = ASGlobal.currentTransferPos + 1
    text.text = "$currentFileNumber/$count: $fileName"

    if (isFirstFile) {
        val progress = findViewById<TextView>(R.id.transfer_snackbar_progress)
        progress.text = "0%"

        val progressBar = findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
        progressBar.progress = 0
    }

    // Animate container in
    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        "translationY",
        0f).apply {
        duration = 300
        start()
    }

    ObjectAnimator.ofFloat(
        findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout) as View,
        View.ALPHA,
        1f
    ).apply {
        duration = 600
        start()
    }

}

fun createProgressListener(activity: Activity): ProgressCallback {
    return object : ProgressCallback {
        override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
            activity.runOnUiThread {
                val progressBar =
                    activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)
                progressBar.progress = ((100 * bytesRead) / contentLength).toInt()

                val progress = activity.findViewById<TextView>(R.id.transfer_snackbar_progress)
                progress.text = ((100 * bytesRead) / contentLength).toInt().toString() + "%"
            }
        }

    }
}

fun Activity.snack(message: String) {
    val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
    snackbar.setAction("OK", NoOpClickListener)
    snackbar.show()
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun requestStoragePermission(activity: Activity) {
    val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    ActivityCompat.requestPermissions(activity, permissions, 302)
}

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
    return width != Int.MIN_VALUE && height != Int.MIN_VALUE &&
            width <= 512 && height <= 384
}
