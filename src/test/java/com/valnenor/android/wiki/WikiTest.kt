/*
 * Robolectric tests that drive a channel's wiki tab the way a user would. Each test opens the
 * channel, selects the wiki tab and waits until its WebView has HTML, then works through links,
 * the back key, the editor, preview, save, drafts and the files list. The helpers share one
 * pattern: find the fragment on top, wait with waitUntil until a view condition holds, then act on
 * it. Results are checked against files under wikiDir on the test server. Some tests hold a server
 * reply, close the screen, release the reply and wait until OkHttp has no running calls, so the
 * reply lands after its screen is gone.
 */
package com.valnenor.android.wiki

import com.valnenor.android.PickedContent
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.WikiFragment
import app.ui.WikiPreviewFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.adapter.ChannelsAdapter
import com.valnenor.android.fragment.EditWikiFragment
import com.valnenor.android.fragment.WikiFilesFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.websocket.ASWebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Seed
import java.io.ByteArrayInputStream
import java.io.File


@RunWith(RobolectricTestRunner::class)
class WikiTest : AppTestBase() {

    /**
     * A getter rather than a stored value, so each read asks the server state again for the
     * channel's folder. Tests write files here to set up server content and read them back to
     * check uploads.
     */
    private val wikiDir get() = server.withState { it.file("/wf/${Seed.GENERAL}") }

    /** Signs in, opens General from the dashboard's list as a user does, and shows its wiki tab with the index loaded. */
    private fun openWiki(email: String = "ann@team.example"): Pair<ChannelActivity, WikiFragment> {
        val activity = Robolectric.buildActivity(ChannelActivity::class.java, channelIntentFromList(Seed.GENERAL, email)).setup().get()
        // Index 3 must be the wiki tab; the !! fails the test at once if the layout has fewer
        // tabs.
        activity.findViewById<TabLayout>(R.id.channel_tabs).getTabAt(3)!!.select()
        val wiki = activity.supportFragmentManager.fragments.first { it is WikiFragment } as WikiFragment
        // The page counts as shown once the WebView has been given HTML through
        // loadDataWithBaseURL, so callers can read it from the shadow right away.
        waitUntil { shadowOf(wiki.webView()).lastLoadDataWithBaseURL != null }
        return activity to wiki
    }

    /** The WebView hands key events to its OnKeyListener (Robolectric's WebView does not). */
    private fun View.keyListener(): View.OnKeyListener {
        // Reads View's hidden listener info by reflection, then its mOnKeyListener field. The cast
        // fails if no key listener was set, which also fails the test.
        val info = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(this)
        return info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info) as View.OnKeyListener
    }

    private fun WikiFragment.webView() = requireView().findViewById<WebView>(R.id.wiki_webview)

    /**
     * The reified F lets the as? cast check the real fragment type. Only the last fragment in the
     * manager is taken, so the overlay must be the newest one, and it is returned only once its
     * view exists.
     */
    private inline fun <reified F : Fragment> ChannelActivity.overlay(): F {
        var f: F? = null
        waitUntil { f = supportFragmentManager.fragments.lastOrNull() as? F; f?.view != null }
        return f!!
    }

    /** Opens the editor on the page on screen and waits for its text. */
    private fun ChannelActivity.edit(wiki: WikiFragment): EditWikiFragment {
        // performClick returns true only when a click listener is attached, so the assertion also
        // proves the edit button is wired.
        assertTrue(wiki.requireView().findViewById<View>(R.id.wiki_edit).performClick())
        val editor = overlay<EditWikiFragment>()
        // Callers read and edit the text only after the field turns enabled.
        waitUntil { editor.text().isEnabled }
        return editor
    }

    private fun EditWikiFragment.text() = requireView().findViewById<EditText>(R.id.wiki_edit_text)

    /**
     * Asserts that the click was handled, not just that the view exists.
     */
    private fun tap(fragment: Fragment, id: Int) = assertTrue(fragment.requireView().findViewById<View>(id).performClick())

    private fun latestDialog(): MaterialDialog {
        var d: MaterialDialog? = null
        // The as? cast and the isShowing check skip dialogs of other types and ones not yet on
        // screen.
        waitUntil { d = ShadowDialog.getLatestDialog() as? MaterialDialog; d?.isShowing == true }
        return d!!
    }

    /** Taps the row of [name] in a wiki files list. */
    private fun WikiFilesFragment.open(name: String) {
        val list = requireView().findViewById<RecyclerView>(R.id.wiki_files_recyclerview)
        var row: View? = null
        waitUntil {
            // Header rows come before the files, so a file's adapter position is its index plus
            // headerCount: with one header, the file at index 0 sits at position 1. The holder
            // stays null until that row is laid out, so the wait repeats until then.
            val i = filesAdapter.files.indexOfFirst { it.name == name }
            row = if (i < 0) null else list.findViewHolderForAdapterPosition(i + filesAdapter.headerCount)?.itemView
            row != null
        }
        row!!.performClick()
    }

    @Test
    fun pageShowsWithLinksOnTheServerAndAWikiLinkOpensInTheAppThenBackReturns() {
        // Appends an absolute image to the index page, so the test can check that absolute sources
        // are kept as they are.
        File(wikiDir, "index.md").appendText("\n![map](https://www.website.example/map.png)\n")
        val (activity, wiki) = openWiki()
        val web = wiki.webView()
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // A relative link in the page should come out as the full server URL of that file in the
        // channel folder.
        val page = ASNetwork.baseUrl + "wiki.get/wf/${Seed.GENERAL}/onboarding.md"
        assertTrue(html, html.contains("href=\"$page\""))
        assertTrue(html, html.contains("src=\"https://www.website.example/map.png\""))
        assertTrue(html.contains("team wiki"))
        shadowOf(web).pushEntryToHistory("about:blank") // the WebView keeps the loaded page in its history

        // A true return means the app handles this wiki URL itself: it loads the page in the same
        // WebView, pushes its path onto pathStack and starts no activity.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, page))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory(page)
        assertEquals("/onboarding.md", wiki.pathStack.peek())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Back is consumed. It pops pathStack to the index and steps the WebView back to the
        // earlier history entry.
        assertTrue(web.keyListener().onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("/index.md", wiki.pathStack.peek())
        assertEquals("about:blank", web.url)

        // a link off the wiki leaves the app
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.website.example/"))
        // A URL outside the wiki is handed to another activity, with the URL as the intent data.
        assertEquals("https://www.website.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anErrorReplyAfterTheChannelClosedIsQuiet() {
        // With index.md gone, the held wiki.get request returns an error once it is released.
        File(wikiDir, "index.md").delete()
        val held = server.hold("wiki.get")
        val channel = Robolectric.buildActivity(ChannelActivity::class.java, channelIntentFromList(Seed.GENERAL)).setup()
        waitUntil { channel.get().supportFragmentManager.fragments.any { it is WikiFragment && it.view != null } }
        // The activity is destroyed before the reply is released. The test passes if the late
        // error reply causes no crash.
        channel.pause().stop().destroy()
        held.countDown()
        // A running calls count of zero means the held call has finished and its callback has run.
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
    }

    @Test
    fun belowRole30ThereIsNoEditButton() {
        val (_, wiki) = openWiki("cat@team.example")
        // A user below role 30 should not see the edit button. The wait repeats until the button
        // is hidden.
        waitUntil { !wiki.requireView().findViewById<FloatingActionButton>(R.id.wiki_edit).isShown }
    }

    @Test
    fun editorFormatsAndInsertsLinksAndImages() {
        // Three bytes are enough for logo.png to appear in the image list and be left out of the
        // page list.
        File(wikiDir, "logo.png").writeBytes(byteArrayOf(1, 2, 3))
        val (activity, wiki) = openWiki()
        val editor = activity.edit(wiki)
        val text = editor.text()
        // The editor starts with the page text exactly as stored on the server.
        assertEquals(File(wikiDir, "index.md").readText(), text.text.toString())

        text.setText("")
        // Each button inserts its markup at the cursor, the word is typed at the cursor, and the
        // cursor then moves to the end. So h1 gives "\n# Plan", bold puts "now" between two pairs
        // of stars, list gives "\n- one" and italic wraps "two" in single stars.
        listOf(R.id.wiki_edit_h1 to "Plan", R.id.wiki_edit_bold to "now", R.id.wiki_edit_list to "one", R.id.wiki_edit_italic to "two")
            .forEach { (button, typed) ->
                tap(editor, button)
                text.text.insert(text.selectionStart, typed)
                text.setSelection(text.length())
            }
        assertEquals("\n# Plan**now**\n- one*two*", text.text.toString())

        text.setText("")
        tap(editor, R.id.wiki_edit_link)
        // The link button opens a popup. Choosing a website then asks for an address in a dialog.
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.contentView.findViewById<LinearLayout>(R.id.wiki_link_popup_website).performClick())
        val dialog = latestDialog()
        dialog.getInputField().setText("www.website.example")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The address gets an https scheme, the label comes from the link_label string, and a
        // space follows the link.
        assertEquals("[${editor.getString(R.string.link_label)}](https://www.website.example) ", text.text.toString())

        text.setText("")
        tap(editor, R.id.wiki_edit_link)
        assertTrue(shadowOf(activity.application).latestPopupWindow.contentView.findViewById<LinearLayout>(R.id.wiki_link_popup_page).performClick())
        val pages = activity.overlay<WikiFilesFragment>()
        waitUntil { pages.filesAdapter.files.isNotEmpty() }
        // The page picker lists only the .md files, not logo.png.
        assertEquals(listOf("index.md", "onboarding.md"), pages.filesAdapter.files.map { it.name })
        pages.open("onboarding.md")
        waitUntil { activity.supportFragmentManager.fragments.last() is EditWikiFragment }
        // A page link uses the bare file name, with a space before it and a newline after it.
        assertEquals(" [${editor.getString(R.string.link_label)}](onboarding.md)\n", text.text.toString())

        text.setText("")
        tap(editor, R.id.wiki_edit_image)
        val images = activity.overlay<WikiFilesFragment>()
        waitUntil { images.filesAdapter.files.isNotEmpty() }
        assertEquals(listOf("logo.png"), images.filesAdapter.files.map { it.name })
        images.open("logo.png")
        waitUntil { activity.supportFragmentManager.fragments.last() is EditWikiFragment }
        // An image is inserted on its own line, with the label image and the bare file name.
        assertEquals("\n![image](logo.png)\n", text.text.toString())
    }

    @Test
    fun previewRendersTheEditedMarkdown() {
        val (activity, wiki) = openWiki()
        val editor = activity.edit(wiki)
        // The draft mixes a relative image and an absolute image, so the preview must rewrite only
        // the relative one.
        editor.text().setText("# Draft\n\nSee **this** and ![pic](logo.png) ![map](https://www.website.example/map.png)")
        // a preview closed before its reply comes
        val held = server.hold("wiki.preview")
        tap(editor, R.id.wiki_edit_preview_button)
        tap(activity.overlay<WikiPreviewFragment>(), R.id.wiki_preview_close_button)
        waitUntil { activity.supportFragmentManager.fragments.last() is EditWikiFragment }
        held.countDown()
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }

        tap(editor, R.id.wiki_edit_preview_button)
        val preview = activity.overlay<WikiPreviewFragment>()
        val web = preview.requireView().findViewById<WebView>(R.id.preview_wiki_webview)
        waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<strong>this</strong>"))
        // A relative image source is rewritten to the channel folder's wiki.get URL on the server.
        assertTrue(html, html.contains("src=\"${ASNetwork.baseUrl}wiki.get/wf/${Seed.GENERAL}/logo.png\""))
        assertTrue(html, html.contains("src=\"https://www.website.example/map.png\""))
    }

    @Test
    fun saveUploadsThePage() {
        val (activity, wiki) = openWiki()
        val editor = activity.edit(wiki)
        editor.text().setText("# General\n\nNew text.\n")
        waitUntil { editor.requireView().findViewById<FloatingActionButton>(R.id.fragment_wiki_edit_save).isShown }
        tap(editor, R.id.fragment_wiki_edit_save)
        // The server file is checked first, then savedText. Once savedText equals the text, back
        // finds nothing unsaved.
        waitUntil { File(wikiDir, "index.md").readText() == "# General\n\nNew text.\n" }
        waitUntil { editor.savedText == "# General\n\nNew text.\n" }
        activity.onBackPressed() // nothing left to save: no question
        waitUntil { activity.supportFragmentManager.fragments.none { it is EditWikiFragment } }
    }

    @Test
    fun leavingWithChangesKeepsADraftThatWinsOnTheNextOpenUntilDiscarded() {
        val (activity, wiki) = openWiki()
        val served = File(wikiDir, "index.md").readText()
        val editor = activity.edit(wiki)
        editor.text().setText("draft text")
        tap(editor, R.id.wiki_edit_back_button)
        // The neutral button leaves the editor and keeps the draft. The server file stays as it
        // was served.
        latestDialog().getActionButton(WhichButton.NEUTRAL).performClick()
        waitUntil { activity.supportFragmentManager.fragments.none { it is EditWikiFragment } }
        assertEquals(served, File(wikiDir, "index.md").readText())

        // left again while the page's text is still on its way: the draft stays, the late text goes nowhere
        noThreadDies {
            // Slows the file.download body, so the page text is still arriving when the editor is
            // left.
            server.slowBody("file.download")
            assertTrue(wiki.requireView().findViewById<View>(R.id.wiki_edit).performClick())
            val loading = activity.overlay<EditWikiFragment>()
            waitUntil { loading.requireView().findViewById<View>(R.id.fragment_wiki_edit_loader).visibility == View.GONE }
            activity.onBackPressed()
            waitUntil { activity.supportFragmentManager.fragments.none { it is EditWikiFragment } }
            // Gives the slow body time to arrive after the editor has closed. The slowBody call
            // with 0 then restores normal replies.
            Thread.sleep(2500)
            waitUntil { true }
            server.slowBody("file.download", 0)
        }

        val again = activity.edit(wiki)
        // The kept draft wins over the server text when the editor opens again.
        assertEquals("draft text", again.text().text.toString())
        activity.onBackPressed()
        // The negative button discards the draft, so the next open shows the served text.
        latestDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        waitUntil { activity.supportFragmentManager.fragments.none { it is EditWikiFragment } }

        assertEquals(served, activity.edit(wiki).text().text.toString())
    }

    @Test
    fun wikiFilesClosedBeforeAnEmptyFolderIsListedStayClosed() {
        // An empty folder for the held listing to open.
        File(wikiDir, "drafts").mkdirs()
        val (activity, wiki) = openWiki()
        tap(activity.edit(wiki), R.id.fragment_wiki_edit_fab)
        val files = activity.overlay<WikiFilesFragment>()
        // The listing is held, the folder is opened and back is pressed before the reply.
        // Releasing the reply afterwards must not bring the files list back.
        val listing = server.hold("file.list")
        files.open("drafts")
        activity.onBackPressed()
        waitUntil { activity.supportFragmentManager.fragments.none { it is WikiFilesFragment } }
        listing.countDown()
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
    }

    @Test
    fun wikiFilesCreateAPageOpenItAndUploadAnImage() {
        val (activity, wiki) = openWiki()
        val editor = activity.edit(wiki)
        tap(editor, R.id.fragment_wiki_edit_fab)
        val files = activity.overlay<WikiFilesFragment>()
        // Two entries are expected here: the index and the onboarding page.
        waitUntil { files.filesAdapter.files.size == 2 }

        tap(files, R.id.wiki_files_plus_button)
        val dialog = latestDialog()
        dialog.getInputField().setText("Meeting notes")
        // The typed name gets .md added, and the server file is created with the new_wiki_page
        // string as its text.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil { files.filesAdapter.files.any { it.name == "Meeting notes.md" } }
        assertEquals(editor.getString(R.string.new_wiki_page), File(wikiDir, "Meeting notes.md").readText())

        files.open("Meeting notes.md")
        // Opening the new page goes back to the same editor, which now loads that page.
        waitUntil { activity.supportFragmentManager.fragments.last() is EditWikiFragment && editor.text().isEnabled }
        assertEquals(editor.getString(R.string.new_wiki_page), editor.text().text.toString())
        assertTrue(editor.requireView().findViewById<TextView>(R.id.wiki_edit_title).text.endsWith("Meeting notes.md"))

        tap(editor, R.id.wiki_edit_image)
        val images = activity.overlay<WikiFilesFragment>()
        // The wait holds until no entry of type 102 is left in the adapter or on screen.
        waitUntil { !images.filesAdapter.entries.contains(102) }
        // no page is an image: the loading row leaves the screen too
        val rows = images.requireView().findViewById<RecyclerView>(R.id.wiki_files_recyclerview)
        waitUntil { (0 until rows.childCount).none { rows.getChildViewHolder(rows.getChildAt(it)).itemViewType == 102 } }
        // The permission is granted before the plus tap. That tap should then start an
        // ACTION_GET_CONTENT request.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(images, R.id.wiki_files_plus_button)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.parse("content://picker.test/photo.png")
        // PickedContent serves the picker authority and the resolver returns three bytes for the
        // picked URI. A RESULT_OK with that URI should upload the bytes as photo.png.
        Robolectric.setupContentProvider(PickedContent::class.java, "picker.test")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { images.filesAdapter.files.any { it.name == "photo.png" } }
        assertTrue(File(wikiDir, "photo.png").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
