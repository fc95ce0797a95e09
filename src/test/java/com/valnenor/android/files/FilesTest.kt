/*
 * Robolectric UI tests that drive the files screens of the channel and dashboard activities
 * against the stub server. They cover browsing, uploading, creating folders, downloading, opening
 * with other apps, copying, moving, deleting and the three preview kinds. The private helpers find
 * list rows by their visible text, wait for bottom sheets in a fragment's child fragment manager,
 * and read or write server-side files through `server.withState`. Most tests begin with
 * `openGeneralFiles`, which also sets `screen`; that field is read only after this call.
 */
package com.valnenor.android.files

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.shared.AppState
import app.shared.JsBridge
import app.ui.AddFilesSheet
import app.ui.FileActionsSheet
import app.ui.ImagePreviewFragment
import app.ui.MediaPreviewFragment
import app.ui.OfficePreviewFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.github.chrisbanes.photoview.PhotoView
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.FileDestinationSelectionFragment
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.ASNetwork
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.server.Seed
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The tall screen qualifier lets more rows be laid out at once, because `row` searches only the
 * RecyclerView's attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class FilesTest : AppTestBase() {
    /**
     * The text the tests expect in notes.txt; downloads, cached copies and server copies are all
     * compared against it.
     */
    private val notes = "Meeting notes\n- agenda\n- minutes\n"

    /**
     * Collects the text of every TextView in a view tree, depth first in child order. Buttons are
     * TextViews and count too; views that are neither text nor groups add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first attached child that has a TextView whose whole text equals `text`. The
     * `in` check compares exact strings, not substrings, and rows scrolled off screen are not
     * found.
     */
    private fun row(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }

    /**
     * The destination picker has its own list id, so any fragment other than FilesFragment is
     * searched under files_move_recyclerview.
     */
    private fun list(f: Fragment): RecyclerView =
        f.requireView().findViewById(if (f is FilesFragment) R.id.files_recyclerview else R.id.files_move_recyclerview)

    private fun row(f: Fragment, name: String) = row(list(f), name)
    /**
     * Waits until the fragment has a view and the row is shown, then looks the row up again to
     * return it.
     */
    private fun waitRow(f: Fragment, name: String): View { waitUntil { f.view != null && row(f, name) != null }; return row(f, name)!! }

    /**
     * The breadcrumbs are found inside the list itself, so they read in order, for example
     * ["General", "attachments"] inside a subfolder.
     */
    private fun crumbs(f: Fragment): List<String> = texts(list(f).findViewById(R.id.breadcrumbs_container))

    /**
     * Compares constant states, so two drawables inflated from the same resource match even though
     * they are different instances, while a loaded bitmap does not match.
     */
    private fun sameDrawable(view: ImageView, res: Int) = view.drawable.constantState == context.getDrawable(res)!!.constantState

    /**
     * `reified` lets the `is T` check run at runtime; it waits for a sheet of type T that has a
     * view, then returns the first fragment of that type.
     */
    private inline fun <reified T : DialogFragment> sheet(f: Fragment): T {
        waitUntil { f.childFragmentManager.fragments.any { it is T && it.view != null } }
        return f.childFragmentManager.fragments.filterIsInstance<T>().first()
    }

    /** The file's "more" menu, then one of its rows. */
    private fun fileAction(f: Fragment, name: String, action: Int) {
        // Each row has its own "more" button, so the row is located first.
        waitRow(f, name).findViewById<View>(R.id.file_more_button).performClick()
        sheet<FileActionsSheet>(f).requireView().findViewById<View>(action).performClick()
    }

    /**
     * The stub server's file for a path; tests write it to seed content and read it to check
     * results.
     */
    private fun onServer(path: String) = server.withState { it.file(path) }

    /** A file another app offers through a content URI, as a picker hands it back. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // The file is written under cacheDir/picker, and its parent directory is created first.
        val file = File(context.cacheDir, "picker/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The same authority appears in the content URI that the open-with test expects.
        val uri = FileProvider.getUriForFile(context, "com.valnenor.android.FileProvider", file)
        // the other app streams the bytes (the host JVM cannot close a ParcelFileDescriptor stream)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /**
     * Set only by `openGeneralFiles`; one test uses it to pause, stop and destroy the activity
     * while a download is in flight.
     */
    private lateinit var screen: ActivityController<ChannelActivity>

    /** Signs in, opens General from the channel list and shows its files tab. */
    private fun openGeneralFiles(): Pair<ChannelActivity, FilesFragment> {
        screen = Robolectric.buildActivity(ChannelActivity::class.java, channelIntentFromList(Seed.GENERAL)).setup()
        val channel = screen.get()
        // Tab index 2 is the files tab, and the row for notes.txt shows that the root listing has
        // loaded.
        channel.findViewById<TabLayout>(R.id.channel_tabs).getTabAt(2)!!.select()
        waitRow(channel.filesFragment, "notes.txt")
        return channel to channel.filesFragment
    }

    /**
     * The title of the transfer snackbar, for example "Upload complete" or "Download complete".
     */
    private fun transferTitle(a: Activity) = a.findViewById<TextView>(R.id.transfer_snackbar_title).text.toString()

    @Test
    fun browseFoldersWithIconsThumbnailsBreadcrumbsAndBack() {
        // Ann only reads in General: a folder that takes neither uploads nor new folders has no add button
        server.withState { it.channel(Seed.GENERAL).members[Seed.ANN]!!.role = 10 }
        val (_, files) = openGeneralFiles()
        val fab = files.requireView().findViewById<FloatingActionButton>(R.id.files_plus_button)
        // At the channel root the add button is still shown; it disappears below, inside
        // attachments.
        assertEquals(View.VISIBLE, fab.visibility)
        assertTrue(sameDrawable(row(files, "notes.txt")!!.findViewById(R.id.file_icon), R.drawable.ic_txt))
        assertTrue(sameDrawable(row(files, "Reports")!!.findViewById(R.id.file_icon), R.drawable.ic_folder))

        // 1,000,000 bytes are expected to read as "1 MB" in the row details.
        onServer("/cf/4/attachments/scan.pdf").writeBytes(ByteArray(1_000_000))
        row(files, "attachments")!!.performClick()
        val photo = waitRow(files, "photo.png").findViewById<ImageView>(R.id.file_icon)
        assertEquals("1 MB", waitRow(files, "scan.pdf").findViewById<TextView>(R.id.file_details).text.toString())
        assertEquals(listOf("General", "attachments"), crumbs(files))
        // Inside attachments the add button hides, per the rule in the comment at the top of this
        // test.
        waitUntil { fab.visibility != View.VISIBLE }
        waitUntil { photo.drawable is BitmapDrawable && !sameDrawable(photo, R.drawable.ic_image) } // the thumbnail from file.thumb

        // The back control sits in the list header; it leaves a single "General" breadcrumb.
        list(files).findViewById<View>(R.id.files_header_back).performClick()
        waitRow(files, "notes.txt")
        assertEquals(listOf("General"), crumbs(files))
    }

    @Test
    fun uploadPickedFilesOneAtATimeLargeOnesInChunks() {
        val (channel, files) = openGeneralFiles()
        // The permission is granted before the upload row is tapped, so the picker can be
        // launched.
        Shadow.extract<ShadowApplication>(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        files.requireView().findViewById<View>(R.id.files_plus_button).performClick()
        sheet<AddFilesSheet>(files).requireView().findViewById<View>(R.id.add_files_bottom_sheet_upload).performClick()
        // The launched intent is captured so that its result can be fed back through
        // `receiveResult`.
        val pick = shadowOf(channel).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        // The byte pattern repeats every 251 bytes, which is not a power of two, so pieces joined
        // at a wrong offset would not compare equal.
        val big = ByteArray(12_000_000) { (it % 251).toByte() }
        // Two items in a ClipData, as a multi-select picker returns them.
        val clip = ClipData.newRawUri("files", picked("agenda.txt", "Monday".toByteArray()))
        clip.addItem(ClipData.Item(picked("video.bin", big)))
        shadowOf(channel).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        // A longer timeout covers the 12 MB upload; the row of the second file marks the end of
        // the batch.
        waitUntil(60000) { row(files, "video.bin") != null }
        assertEquals("Upload complete", transferTitle(channel))
        assertEquals("100%", channel.findViewById<TextView>(R.id.transfer_snackbar_progress).text.toString())
        assertEquals("Monday", onServer("/cf/4/agenda.txt").readText())
        assertArrayEquals(big, onServer("/cf/4/video.bin").readBytes())
    }

    @Test
    fun newFolderInOwnFilesFromDrawer() {
        saveSignedInUser("ann@team.example", "secret1")
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The General channel row shows that the dashboard has loaded for the saved user.
        waitUntil { dashboard.findViewById<RecyclerView>(R.id.channel_recyclerview)?.let { row(it, "General") } != null }
        dashboard.findViewById<View>(R.id.drawer_files_layout).performClick()
        waitUntil { dashboard.supportFragmentManager.fragments.any { it is FilesFragment } }
        val files = dashboard.supportFragmentManager.fragments.filterIsInstance<FilesFragment>().first()
        // Waiting for the "My Files" root row ensures the fragment's view exists before its add
        // button is looked up.
        val fab = waitRow(files, "My Files").let { files.requireView().findViewById<FloatingActionButton>(R.id.files_plus_button) }
        waitUntil { fab.visibility != View.VISIBLE } // the list of roots takes no uploads

        row(files, "My Files")!!.performClick()
        waitRow(files, "readme.txt")
        waitUntil { fab.visibility == View.VISIBLE }
        fab.performClick()
        sheet<AddFilesSheet>(files).requireView().findViewById<View>(R.id.add_files_bottom_sheet_folder).performClick()
        // The new-folder row opens a MaterialDialog; its input field takes the name and the
        // positive button confirms it.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText("Plans")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        waitRow(files, "Plans")
        // The new folder is checked on the server under /f/1, not only in the list.
        assertTrue(onServer("/f/1/Plans").isDirectory)

        // Back at the roots, which take no changes, a long press on a row opens no file menu
        list(files).findViewById<View>(R.id.files_header_back).performClick()
        waitRow(files, "My Files")
        (0 until list(files).childCount).forEach { list(files).getChildAt(it).performLongClick() }
        // Idling the main looper runs any posted fragment transaction before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(files.childFragmentManager.fragments.none { it is FileActionsSheet })
    }

    @Test
    fun downloadToDeviceRefusedWhileUploadsAreQueued() {
        val (channel, files) = openGeneralFiles()
        Shadow.extract<ShadowApplication>(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The public Downloads directory is created so that the later download has somewhere to be
        // written.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // an upload is picked while the file menu is open: its download is refused
        files.requireView().findViewById<View>(R.id.files_plus_button).performClick()
        sheet<AddFilesSheet>(files).requireView().findViewById<View>(R.id.add_files_bottom_sheet_upload).performClick()
        val pick = shadowOf(channel).nextStartedActivityForResult
        // The file menu is opened before the picker's result arrives, so the upload is queued
        // while the menu is showing.
        waitRow(files, "notes.txt").findViewById<View>(R.id.file_more_button).performClick()
        val menu = sheet<FileActionsSheet>(files)
        // A single pick comes back as the intent's data, not as a ClipData.
        shadowOf(channel).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked("agenda.txt", "Monday".toByteArray())))
        menu.requireView().findViewById<View>(R.id.files_bottom_sheet_download).performClick()
        assertEquals("Please wait until the current transfers finish.", ShadowToast.getTextOfLatestToast())
        // Only after the upload is listed and AppState.pendingFiles is empty may the same download
        // succeed.
        waitUntil { row(files, "agenda.txt") != null && AppState.pendingFiles.isEmpty() }

        fileAction(files, "notes.txt", R.id.files_bottom_sheet_download)
        waitUntil { transferTitle(channel) == "Download complete" }
        waitUntil { File(downloads, "notes.txt").readText() == notes }
    }

    @Test
    fun aFailedDownloadLeavesTheChatsUploadsGoing() {
        // An empty file on the server, whose download the next steps make fail.
        onServer("/cf/${Seed.ANN_CAT}/empty.txt").writeText("")
        Shadow.extract<ShadowApplication>(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val channel = Robolectric.buildActivity(ChannelActivity::class.java, channelIntentFromList(Seed.ANN_CAT)).setup().get()
        // two attachments picked in the chat, then a download started in the files tab
        channel.findViewById<View>(R.id.input_files).performClick()
        val clip = ClipData.newRawUri("", picked("a.txt", "A".toByteArray())).apply { addItem(ClipData.Item(picked("b.txt", "B".toByteArray()))) }
        shadowOf(channel).receiveResult(shadowOf(channel).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        channel.findViewById<TabLayout>(R.id.channel_tabs).getTabAt(2)!!.select()
        // Download requests are held by the server until `countDown` is called, so the failure can
        // be timed against the uploads.
        val download = server.hold("file.download")
        fileAction(channel.filesFragment, "empty.txt", R.id.files_bottom_sheet_download)
        // Back to the chat tab, index 0, to send the message with its two attachments.
        channel.findViewById<TabLayout>(R.id.channel_tabs).getTabAt(0)!!.select()
        val upload = server.hold("file.upload")
        channel.findViewById<TextView>(R.id.input_text).text = "Both files"
        channel.findViewById<View>(R.id.input_send).performClick()
        // the empty download fails while the first attachment uploads
        download.countDown()
        // The held uploads are released only once AppState.uploadQueue is empty.
        waitUntil { AppState.uploadQueue.isEmpty() }
        upload.countDown()
        // The message appearing last on the server shows that sending completed after the failed
        // download.
        waitUntil { server.withState { st -> st.channelMessages(st.channel(Seed.ANN_CAT)).last().content == "Both files" } }
        // The second attachment arrived, so the failure did not stop the chat's uploads.
        assertEquals("B", onServer("/cf/${Seed.ANN_CAT}/b.txt").readText())
    }

    @Test
    fun openWithOffersTheDownloadedFileToOtherApps() {
        onServer("/cf/4/empty.txt").writeText("")
        val (channel, files) = openGeneralFiles()
        row(files, "notes.txt")!!.performClick()
        // Tapping a text file opens a chooser; the VIEW intent it wraps is read from EXTRA_INTENT.
        waitUntil { shadowOf(channel).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val view = shadowOf(channel).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached name joins the path's parts without slashes: "/cf/4/notes.txt" becomes
        // "cf4notes.txt".
        assertEquals("content://com.valnenor.android.FileProvider/cache/cf4notes.txt", view.data.toString())
        assertEquals(notes, File(context.cacheDir, "cf4notes.txt").readText())
        // the folder is listed again, once
        waitRow(files, "notes.txt")
        // The expected order puts both folders before the files and places "attachments" before
        // "Reports", regardless of case.
        val listed = files.filesAdapter.files.map { it.name }
        assertEquals(listOf("attachments", "Reports", "empty.txt", "notes.txt"), listed)

        // an empty file's download counts as failed: the folder is listed again, once, too
        waitRow(files, "empty.txt").performClick()
        // The failure shows up as the download error string somewhere in the window's view tree.
        waitUntil { context.getString(R.string.download_file_error) in texts(channel.window.decorView) }
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 && files.filesAdapter.entries.none { it == 102 } }
        // The listing after the failed download matches the one taken after the successful one.
        assertEquals(listed, files.filesAdapter.files.map { it.name })
    }

    @Test
    fun screensLeftWhileTheirFileArrivesStayClosed() {
        // The xlsx content is not a real workbook; only its arrival in the cache matters here.
        onServer("/cf/4/budget.xlsx").writeBytes("PK not really a workbook".toByteArray())
        val (channel, files) = openGeneralFiles()
        // The download body is served slowly, so each screen is closed while its file is still
        // arriving.
        server.slowBody("file.download")
        // the preview is closed, then the channel, each while its file is on its way
        noThreadDies {
            row(files, "budget.xlsx")!!.performClick()
            // The cache file exists once the download has started; pressing back then closes the
            // preview.
            waitUntil { File(context.cacheDir, "cf4budget.xlsx").exists() }
            channel.onBackPressed()
            row(files, "notes.txt")!!.performClick()
            waitUntil { File(context.cacheDir, "cf4notes.txt").exists() }
            // The channel activity is destroyed while notes.txt is still arriving.
            screen.pause().stop().destroy()
            // notes is ASCII, so its character count equals the file's byte length once the
            // download is complete.
            waitUntil { File(context.cacheDir, "cf4notes.txt").length() == notes.length.toLong() }
            Thread.sleep(200)
            waitUntil { true }
        }
        // Neither closed screen launched anything after its file arrived.
        assertEquals(null, shadowOf(channel).peekNextStartedActivity())
    }

    @Test
    fun copyAndMoveThroughTheDestinationPicker() {
        val (channel, files) = openGeneralFiles()
        fun picker() = channel.supportFragmentManager.fragments.filterIsInstance<FileDestinationSelectionFragment>().first()
        // Opens the file action, waits for the picker, enters Reports and waits for its empty
        // placeholder.
        fun pickReports(action: Int) {
            fileAction(files, "notes.txt", action)
            waitUntil { channel.supportFragmentManager.fragments.any { it is FileDestinationSelectionFragment } }
            waitRow(picker(), "Reports").performClick()
            waitRow(picker(), "No files here yet")
        }
        // Browsing in the picker and backing out of it leaves the tab where it was
        pickReports(R.id.files_bottom_sheet_copy)
        channel.onBackPressed()
        waitUntil { channel.supportFragmentManager.fragments.none { it is FileDestinationSelectionFragment } }
        // The tab's breadcrumb stack still has /cf/4 on top after the picker closes.
        assertEquals("/cf/4", files.filesAdapter.breadcrumbs.peek().path)

        pickReports(R.id.files_bottom_sheet_copy)
        // The same files_move_button confirms a copy as well as a move.
        picker().requireView().findViewById<View>(R.id.files_move_button).performClick()
        waitUntil { onServer("/cf/4/Reports/notes.txt").isFile }
        // A copy leaves the source file in place.
        assertEquals(notes, onServer("/cf/4/notes.txt").readText())
        assertEquals(notes, onServer("/cf/4/Reports/notes.txt").readText())

        // The copy, in Reports, moves to attachments
        waitRow(files, "Reports").performClick()
        fileAction(files, "notes.txt", R.id.files_bottom_sheet_move)
        waitUntil { channel.supportFragmentManager.fragments.any { it is FileDestinationSelectionFragment } }
        // The picker opens inside Reports, where the copy is shown, so it goes back to the root
        // before entering attachments.
        waitRow(picker(), "notes.txt")
        list(picker()).findViewById<View>(R.id.files_header_back).performClick()
        waitRow(picker(), "attachments").performClick()
        waitRow(picker(), "photo.png")
        picker().requireView().findViewById<View>(R.id.files_move_button).performClick()
        // After the move the Reports folder in the tab is empty.
        waitRow(files, "No files here yet")
        // The move is checked on the server: gone from Reports and present in attachments with the
        // same text.
        assertFalse(onServer("/cf/4/Reports/notes.txt").exists())
        assertEquals(notes, onServer("/cf/4/attachments/notes.txt").readText())
    }

    @Test
    fun deleteRemovesTheFile() {
        val (_, files) = openGeneralFiles()
        fileAction(files, "notes.txt", R.id.files_bottom_sheet_delete)
        // Both conditions are checked together, so a list still empty while it reloads does not
        // count.
        waitUntil { row(files, "Reports") != null && row(files, "notes.txt") == null }
        assertFalse(onServer("/cf/4/notes.txt").exists())
    }

    @Test
    fun imagePreviewLoadsTheServersScaledImage() {
        val (channel, files) = openGeneralFiles()
        row(files, "attachments")!!.performClick()
        waitRow(files, "photo.png").performClick()
        waitUntil { channel.supportFragmentManager.fragments.any { it is ImagePreviewFragment && it.view != null } }
        val preview = channel.supportFragmentManager.fragments.filterIsInstance<ImagePreviewFragment>().first().requireView()
        // The loader goes GONE when loading ends; the PhotoView must then have a drawable.
        waitUntil { preview.findViewById<ProgressBar>(R.id.fragment_image_loader).visibility == View.GONE }
        assertTrue(preview.findViewById<PhotoView>(R.id.fragment_image_imageview).drawable != null)
    }

    @Test
    fun mediaPreviewStreamsTheFileWithTheToken() {
        val clip = ByteArray(4000) { it.toByte() }
        onServer("/cf/4/clip.mp3").writeBytes(clip)
        val (channel, files) = openGeneralFiles()
        row(files, "clip.mp3")!!.performClick()
        waitUntil { channel.supportFragmentManager.fragments.any { it is MediaPreviewFragment && it.view != null } }
        val preview = channel.supportFragmentManager.fragments.filterIsInstance<MediaPreviewFragment>().first()
        assertEquals("clip.mp3", preview.requireView().findViewById<TextView>(R.id.media_title).text.toString())
        val uri = preview.player.currentMediaItem!!.playbackProperties!!.uri.toString()
        // The stream URL carries the URL-encoded path, "/cf/4/clip.mp3" as "%2Fcf%2F4%2Fclip.mp3",
        // followed by a token.
        assertTrue(uri, uri.startsWith(ASNetwork.baseUrl + "file.download?fspath=%2Fcf%2F4%2Fclip.mp3&token="))
        // Byte range 1000-1999 is inclusive, so 1000 bytes come back with status 206, matching
        // copyOfRange(1000, 2000), whose end is exclusive.
        val part = OkHttpClient().newCall(Request.Builder().url(uri).header("Range", "bytes=1000-1999").build()).execute()
        assertEquals(206, part.code())
        assertArrayEquals(clip.copyOfRange(1000, 2000), part.body()!!.bytes())
    }

    @Test
    fun officePreviewHandsTheDocumentToTheViewerAndPagesThroughSheets() {
        val sheetBytes = "PK not really a workbook".toByteArray()
        onServer("/cf/4/budget.xlsx").writeBytes(sheetBytes)
        val (channel, files) = openGeneralFiles()
        row(files, "budget.xlsx")!!.performClick()
        waitUntil { channel.supportFragmentManager.fragments.any { it is OfficePreviewFragment && it.view != null } }
        val preview = channel.supportFragmentManager.fragments.filterIsInstance<OfficePreviewFragment>().first().requireView()
        val web = shadowOf(preview.findViewById<WebView>(R.id.fragment_office_webview))
        // Pages loaded from file URLs in the viewer may not reach other origins.
        assertFalse(preview.findViewById<WebView>(R.id.fragment_office_webview).settings.allowUniversalAccessFromFileURLs)
        waitUntil { web.lastLoadedUrl == "file:///android_asset/viewer/index.html" }
        val bridge = web.getJavascriptInterface("Android") as JsBridge
        // The bridge hands the document to the page as a data URI: "data:xlsx;base64," followed by
        // the unwrapped Base64 of the bytes.
        assertEquals("data:xlsx;base64," + Base64.encodeToString(sheetBytes, Base64.NO_WRAP), bridge.getContentUri())

        bridge.setSheetData("Income@0@Costs") // as the page reports the workbook's sheets
        val right = preview.findViewById<FloatingActionButton>(R.id.fragment_office_right)
        // The right arrow appears only once the sheet data has been reported.
        waitUntil { right.visibility == View.VISIBLE }
        right.performClick()
        assertEquals("javascript:goToPage(2);", web.lastEvaluatedJavascript)
        // After one step the right arrow hides and the left arrow shows.
        waitUntil { right.visibility != View.VISIBLE && preview.findViewById<View>(R.id.fragment_office_left).visibility == View.VISIBLE }
    }
}
