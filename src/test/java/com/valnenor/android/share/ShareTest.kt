/*
 * Tests ShareActivity, which receives text or files another app sends through ACTION_SEND or
 * ACTION_SEND_MULTIPLE, lists the user's channels and posts to the one whose send button is
 * pressed. Offered files are FileProvider content URIs whose bytes the content resolver shadow
 * streams. The outcome is read back from the stub server's messages and files of channel 4.
 * Without a saved user the screen asks to log in and sends nothing.
 */
package com.valnenor.android.share

import android.content.ClipData
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.shared.AppState
import com.google.android.material.textfield.TextInputEditText
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The tall screen lets the channel list lay out its rows, which channelRow needs to find one by
 * its text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class ShareTest : AppTestBase() {

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds the laid-out channel row that shows the given name; null until the list has loaded.
     */
    private fun channelRow(share: ShareActivity, name: String): View? = share.findViewById<RecyclerView>(R.id.share_recyclerview)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in texts(it) } }

    /** A file the other app offers through a content URI. */
    private fun offered(name: String, bytes: ByteArray): Uri {
        // The authority must match a FileProvider the app declares; getUriForFile throws for an
        // unknown authority or a path it does not cover.
        val file = File(context.cacheDir, "other-app/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(context, "com.valnenor.android.FileProvider", file)
        // the other app streams the bytes (the host JVM cannot close a ParcelFileDescriptor stream)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /**
     * setClass targets ShareActivity explicitly so Robolectric builds it with the sharing intent
     * as given.
     */
    private fun share(intent: Intent) = Robolectric.buildActivity(ShareActivity::class.java, intent.setClass(context, ShareActivity::class.java)).setup().get()

    /**
     * Copies the messages out inside withState, so later reads work on a snapshot.
     */
    private fun generalMessages() = server.withState { st -> st.channelMessages(st.channel(4)).toList() }

    @Test
    fun sharedTextIsPostedWithWhatWasTypedAndTheScreenCloses() {
        saveSignedInUser("ann@team.example", "secret1")
        val share = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/story"))
        waitUntil { channelRow(share, "General") != null }
        share.findViewById<TextInputEditText>(R.id.share_message_text).setText("Worth a read")
        channelRow(share, "General")!!.findViewById<View>(R.id.share_channel_send_button).performClick()
        waitUntil { share.isFinishing }
        // The shared text comes first, with the typed note on a new line after it.
        assertEquals("https://news.example/story\nWorth a read", generalMessages().last().content)
    }

    @Test
    fun styledTextIsPostedAsPlainTextToAChannelWithoutAFilesArea() {
        saveSignedInUser("ann@team.example", "secret1")
        // Channel 4 has no files area here, which must not stop shared text from being posted.
        server.withState { it.channel(4).filesRoot = false }
        // Bold over the first eight characters; both the preview and the posted message must be
        // plain text.
        val styled = SpannableString("Big news today").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 8, 0) }
        val share = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, styled))
        assertEquals("Big news today", share.findViewById<TextView>(R.id.share_file_name).text.toString())
        waitUntil { channelRow(share, "General") != null }
        channelRow(share, "General")!!.findViewById<View>(R.id.share_channel_send_button).performClick()
        waitUntil { share.isFinishing }
        assertEquals("Big news today", generalMessages().last().content)
    }

    @Test
    fun sharedFilesAreUploadedIntoTheChannelThenPostedInOneMessage() {
        saveSignedInUser("ann@team.example", "secret1")
        // A repeating byte pattern lets the server's copy be compared byte for byte after upload.
        val scan = ByteArray(10_500_000) { (it % 241).toByte() }
        // Reuses an image from the server's store so a real thumbnail can be decoded from it.
        val photo = server.withState { it.file("/cf/4/attachments/photo.png").readBytes() }
        val uris = arrayListOf(offered("offsite.png", photo), offered("scan.pdf", scan))
        // The URIs go both into EXTRA_STREAM and into ClipData, the way a sending app passes
        // several items.
        val share = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } })
        // With several files the name line shows the first one plus the count of the others.
        assertEquals("offsite.png and 1 more…", share.findViewById<TextView>(R.id.share_file_name).text.toString())
        assertEquals("10.5 MB", share.findViewById<TextView>(R.id.share_file_details).text.toString())
        val icon = share.findViewById<ImageView>(R.id.share_file_icon)
        // The icon must become a bitmap thumbnail, not the text-file drawable.
        waitUntil { icon.drawable is BitmapDrawable && icon.drawable.constantState != context.getDrawable(R.drawable.ic_txt)!!.constantState } // the image's thumbnail
        waitUntil { channelRow(share, "General") != null }

        channelRow(share, "General")!!.findViewById<View>(R.id.share_channel_send_button).performClick()
        // The upload of over ten megabytes gets up to 60 seconds.
        waitUntil(60000) { share.isFinishing }
        val posted = generalMessages().last()
        // Both files land in the channel's root folder and are attached, in shared order, to one
        // posted message.
        assertEquals(listOf("/cf/4/offsite.png", "/cf/4/scan.pdf"), posted.attachments.map { (it["content"] as Map<*, *>)["path"] })
        assertTrue(server.withState { it.file("/cf/4/scan.pdf").readBytes() }.contentEquals(scan))
    }

    @Test
    fun oneSharedFileShowsItsTypeIconNameAndSize() {
        saveSignedInUser("ann@team.example", "secret1")
        // 2048 bytes is expected to read as "2 KB", and the PDF type picks the PDF icon.
        val uri = offered("minutes.pdf", ByteArray(2048))
        val share = share(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .apply { clipData = ClipData.newRawUri("", uri) })
        val icon = share.findViewById<ImageView>(R.id.share_file_icon).drawable
        assertEquals(context.getDrawable(R.drawable.ic_pdf)!!.constantState, icon.constantState)
        assertEquals("minutes.pdf", share.findViewById<TextView>(R.id.share_file_name).text.toString())
        assertEquals("2 KB", share.findViewById<TextView>(R.id.share_file_details).text.toString())
    }

    @Test
    fun withoutSavedUserAskToLogInAndSendNothing() {
        // Counted first, so the end can show no message was added.
        val count = generalMessages().size
        val share = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"))
        waitUntil { "Please log in to the app first." in texts(share.window.decorView) }
        // The login prompt replaces the list: the loader is hidden and no channel rows are laid
        // out.
        assertEquals(View.GONE, share.findViewById<View>(R.id.share_loader).visibility)
        assertEquals(0, share.findViewById<RecyclerView>(R.id.share_recyclerview).childCount)
        assertEquals(count, generalMessages().size)
    }
}
