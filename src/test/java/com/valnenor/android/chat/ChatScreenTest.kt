/*
 * Robolectric tests drive the chat screen against a stub server. Each test seeds or edits server
 * state through server.withState, opens ChannelActivity, acts on views, then waits until both the
 * adapter's items and the server state show the result. Every helper reads the activity field that
 * start sets, so start (directly or through openChannel) must run first. Rows are found by message
 * text and scrolled into view before their views are read. Menus are found among the fragment's
 * child fragments, popups through the application's latest popup window, and api posts as another
 * user to cause changes the open screen must pick up.
 */
package com.valnenor.android.chat

import com.valnenor.android.PickedContent
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ImagePreviewFragment
import app.ui.OfficePreviewFragment
import app.ui.MessageBottomSheet
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.tabs.TabLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.adapter.ChannelsAdapter
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.WSFrame
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.SMessage
import stubs.server.Seed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : AppTestBase() {

    /**
     * Set only by start; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: ChannelActivity
    /**
     * A getter, so each access looks the fragment up again and follows a recreated one; first
     * throws if no MessagesFragment is attached.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.first { it is MessagesFragment } as MessagesFragment
    /**
     * Read live from the adapter, so a wait on it sees each page as it lands; index 0 is the
     * newest message and the end of the list is the oldest.
     */
    private val items get() = fragment.adapter.items
    private fun list() = activity.findViewById<RecyclerView>(R.id.messages_recyclerview)

    /** Signs in as [email] and opens the channel from the dashboard's list, as a user does. */
    private fun openChannel(channelId: Long, email: String = "ann@team.example"): ActivityController<ChannelActivity> {
        return start(channelIntentFromList(channelId, email))
    }

    private fun start(intent: Intent): ActivityController<ChannelActivity> {
        // setup() takes the activity through create, start and resume, so the first page load
        // begins before this returns.
        val controller = Robolectric.buildActivity(ChannelActivity::class.java, intent).setup()
        activity = controller.get()
        // Callers may read items right away because the first page is in the adapter when start
        // returns.
        waitUntil { items.isNotEmpty() }
        return controller
    }

    private fun indexOf(text: String): Int {
        var index = -1
        // The index is assigned inside the wait, so the value returned is the one from the check
        // that passed; a text that never appears leaves the wait unsatisfied.
        waitUntil { index = items.indexOfFirst { it.content == text }; index >= 0 }
        return index
    }

    /** The row of the message with [text], scrolled into view. */
    private fun row(text: String): View = row(indexOf(text))

    private fun row(index: Int): View {
        // Only laid-out rows have view holders, so the list scrolls first;
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list().scrollToPosition(index)
        var view: View? = null
        // Re-queried on each check, because the holder appears only after the scroll's layout
        // pass.
        waitUntil { view = list().findViewHolderForAdapterPosition(index)?.itemView; view != null }
        return view!!
    }

    private fun input(text: String) = activity.findViewById<TextView>(R.id.input_text).setText(text)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Long-presses a message and returns the message menu. */
    private fun menu(text: String): View {
        // Waits for any earlier sheet to be gone, so the sheet found below is the new one and not
        // one still being dismissed.
        waitUntil { fragment.childFragmentManager.fragments.none { it is MessageBottomSheet } }
        // The long press goes to the inner message container, not to the row itself.
        row(text).findViewById<View>(R.id.message_container).performLongClick()
        var sheet: MessageBottomSheet? = null
        // Waits until the sheet has a view, because requireView throws before the sheet's view is
        // created.
        waitUntil { sheet = fragment.childFragmentManager.fragments.firstOrNull { it is MessageBottomSheet } as MessageBottomSheet?; sheet?.view != null }
        return sheet!!.requireView()
    }

    /** The content of the popup shown last, laid out (a popup is drawn in its own window). */
    private fun popup(): View {
        val window: PopupWindow = shadowOf(context as android.app.Application).latestPopupWindow
        return window.contentView.apply {
            // Measuring at exactly 1000 wide and at most 2000 high, then laying out, gives child
            // views their sizes; a RecyclerView inside only creates its rows on layout, so
            // getChildAt(0) on the suggestion list depends on this.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
            layout(0, 0, measuredWidth, measuredHeight)
        }
    }

    private fun popupTexts(): List<String> = texts(popup())
    /**
     * Collects text depth-first: a TextView, and any subclass such as a Button, gives its text, a
     * ViewGroup gives its children's texts in child order, and any other view, such as an
     * ImageView, gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sends a synchronous form POST to apiBase plus method, authorized with the bearer token the
     * server holds for email, and parses the body as JSON; a missing body fails at the !! and a
     * non-JSON body makes JSONObject throw.
     */
    private fun api(email: String, method: String, vararg params: Pair<String, String>): JSONObject {
        // Pairs are added in order; a repeated name is sent as a repeated field.
        val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(server.apiBase + method).header("Authorization", "Bearer " + server.tokenFor(email)).post(body).build()
        return JSONObject(OkHttpClient().newCall(request).execute().body()!!.string())
    }

    /**
     * The last element of the server's message list for the channel; the tests read it right after
     * a send to see what reached the server.
     */
    private fun lastMessage(channelId: Long) = server.withState { st -> st.channelMessages(st.channel(channelId)).last() }

    @Test
    fun openChannelShowsTabsTitleBadgeAndKeepsDraft() {
        // Ann, the default email in openChannel, opens her one-on-one channel with Cat.
        val controller = openChannel(Seed.ANN_CAT)
        assertEquals(4, activity.findViewById<TabLayout>(R.id.channel_tabs).tabCount)
        assertEquals("Cat Carter", activity.findViewById<TextView>(R.id.channel_title).text.toString())
        // Ann has two unread messages in General
        assertEquals("2", activity.findViewById<TextView>(R.id.channel_alert_badge).text.toString())
        input("half a thought")
        // A pause and resume makes the screen reload; the wait lets the list settle at its two
        // messages before the draft is checked.
        controller.pause().resume()
        waitUntil { items.size == 2 }
        // The text typed before the pause survives the reload.
        assertEquals("half a thought", activity.findViewById<TextView>(R.id.input_text).text.toString())
    }

    @Test
    fun historyOpensAtLastReadPagesBothWaysAndReportsWhatWasSeen() {
        // Note i is stamped start + 10·i seconds, so Note 130 lands at start + 1300, still about
        // 38 minutes in the past, and the notes keep their order by time.
        val start = System.currentTimeMillis() / 1000 - 3600
        server.withState { st ->
            (1..130).forEach { i -> st.messages += SMessage(st.id(), Seed.GENERAL, Seed.BEN, "Note $i").also { it.ts = start + i * 10 } }
        }
        // A local function, so each call reads Ann's watermark as the server holds it at that
        // moment.
        fun watermark() = server.withState { it.channel(Seed.GENERAL).members[Seed.ANN]!!.watermark }
        // Taken before opening, so it is the last message Ann had read before the screen reported
        // anything.
        val lastRead = watermark()
        openChannel(Seed.GENERAL)
        // The first page holds the last read message and shows it
        waitUntil { items.any { it.id == lastRead } }
        val target = items.indexOfFirst { it.id == lastRead }
        val layout = list().layoutManager as LinearLayoutManager
        // The row of the last read message must be on screen, not merely loaded.
        waitUntil { target in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition() }
        // Only the rows shown are reported read, and no newer page is asked for yet
        waitUntil { watermark() == items[layout.findFirstVisibleItemPosition()].id }
        // The first page's newest item is Note 48, so nothing newer has been fetched yet.
        assertEquals("Note 48", items[0].content)
        // Scrolling down brings the newer page, and the server learns what was seen
        list().scrollToPosition(0)
        // The newer page moves the top from Note 48 to Note 98, fifty notes later, and the
        // watermark advances to Note 48, the row that was showing.
        waitUntil { items[0].content == "Note 98" && watermark() == items.first { it.content == "Note 48" }.id }
        // "Jump to latest" reloads the latest page; scrolling up brings each older page once, in order
        fragment.requireView().findViewById<View>(R.id.messages_fast_forward).performClick()
        waitUntil { items.size == 50 && fragment.adapter.itemTypes.last() == 102 }
        // Reversed into newest-first order, the order items uses.
        val all = server.withState { st -> st.channelMessages(st.channel(Seed.GENERAL)).map { it.id }.reversed() }
        // Each pass scrolls to the oldest end and waits for the list to grow, so every older page
        // is fetched in turn until the list holds every message on the server.
        while (items.size < all.size) {
            val loaded = items.size
            list().scrollToPosition(fragment.adapter.itemCount - 1)
            waitUntil { items.size > loaded }
        }
        // Exact equality fails on any gap, duplicate or out-of-order page.
        assertEquals(all, items.map { it.id })
    }

    @Test
    fun failedHistoryPagesKeepTheCursors() {
        val start = System.currentTimeMillis() / 1000 - 3600
        server.withState { st ->
            val notes = (1..250).map { i -> SMessage(st.id(), Seed.GENERAL, Seed.BEN, "Note $i").also { it.ts = start + i * 10; st.messages += it } }
            // Ann's watermark is set to Note 120, so the first page opens in the middle of the 250
            // notes with older and newer pages both left to fetch.
            st.channel(Seed.GENERAL).members[Seed.ANN]!!.watermark = notes[119].id
        }
        val controller = openChannel(Seed.GENERAL)
        // Kept so the cursors can be read after the pages have failed.
        val state = fragment.viewModel!!.state
        var failures = 0
        // observeForever receives values without a lifecycle owner; each null emitted is counted
        // as a refused page.
        fragment.viewModel!!.messageLiveData.observeForever { if (it == null) failures++ }
        // Ann is out of the channel for a while: a page each way is refused, and once she is back
        // the next scroll each way brings the page that was refused
        val member = server.withState { it.channel(Seed.GENERAL).members.remove(Seed.ANN)!! }
        // Scrolling to the oldest end asks for an older page, which is refused.
        list().scrollToPosition(fragment.adapter.itemCount - 1)
        waitUntil { failures == 1 }
        list().scrollToPosition(0)
        waitUntil { failures == 2 }
        // Ann is back, so the next requests succeed.
        server.withState { it.channel(Seed.GENERAL).members[Seed.ANN] = member }
        list().scrollToPosition(fragment.adapter.itemCount - 1)
        // The oldest item reaching Note 21 shows the older page that was refused is the one
        // fetched now; a cursor moved by the failure would skip notes and end elsewhere.
        waitUntil { items.last().content == "Note 21" }
        list().scrollToPosition(0)
        // Likewise the newer page that was refused is fetched, bringing the top to Note 220.
        waitUntil { items[0].content == "Note 220" }
        // The reload on resume is refused too
        val cursors = state.nextCursor to state.nextCursorNewer
        server.withState { it.channel(Seed.GENERAL).members.remove(Seed.ANN) }
        // The reload that runs on resume is refused, counted as the third failure.
        controller.pause().resume()
        waitUntil { failures == 3 }
        assertTrue(cursors.first.isNotEmpty() && cursors.second.isNotEmpty())
        // The refused reload left both cursors as they were before it ran.
        assertEquals(cursors, state.nextCursor to state.nextCursorNewer)
    }

    @Test
    fun botMessageShowsItsTimeAndKeepsTextInBrackets() {
        // A user link and a timestamp link, with plain text in parentheses between them.
        val text = "[Ben Baker](user://${Seed.BEN}) moved the review (the room was taken) to [the new time](timestamp://1700000000)"
        // The message content is a map holding the bot text, and the message type 5 is what the
        // lookup below searches for.
        server.withState { st -> st.messages += SMessage(st.id(), Seed.GENERAL, Seed.BEN, mapOf("type" to 1, "bot_message" to text), 5) }
        openChannel(Seed.GENERAL)
        var index = -1
        waitUntil { index = items.indexOfFirst { it.type == 5 }; index >= 0 }
        // The timestamp is in seconds, so three more zeros give the Date's milliseconds; the
        // expected time is formatted in the device locale.
        val time = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(Date(1_700_000_000_000))
        // The user link becomes @ and the name, the timestamp link becomes the formatted time, and
        // the text in parentheses is kept as written.
        assertEquals("@Ben Baker moved the review (the room was taken) to $time", row(index).findViewById<TextView>(R.id.bot_text).text.toString())
    }

    @Test
    fun sendTextWithMentionAndReply() {
        openChannel(Seed.ANN_CAT)
        input("Hello @ca")
        // Typing @ca opens the suggestion popup; its first row is picked.
        popup().findViewById<RecyclerView>(R.id.suggestions_recyclerview).getChildAt(0).performClick()
        // The partial name is replaced by the full name and a trailing space.
        assertEquals("Hello @Cat Carter ", activity.findViewById<TextView>(R.id.input_text).text.toString())
        click(R.id.input_send)
        // On the wire the mention becomes a link holding Cat's id, with the trailing space kept.
        waitUntil { lastMessage(Seed.ANN_CAT).content == "Hello [Cat Carter](user://${Seed.CAT}) " }
        // The sent message reaches the top of the list as the newest item.
        waitUntil { items[0].id == lastMessage(Seed.ANN_CAT).id }

        // Taken before replying, so its id can be matched against the reply's parent.
        val question = items.first { it.content == "Hi Ann, do you have a minute later?" }
        menu("Hi Ann, do you have a minute later?").findViewById<View>(R.id.bottom_sheet_reply).performClick()
        input("Yes, at two")
        click(R.id.input_send)
        waitUntil { lastMessage(Seed.ANN_CAT).content == "Yes, at two" }
        // The reply is tied to the question through parentId.
        assertEquals(question.id, lastMessage(Seed.ANN_CAT).parentId)
    }

    @Test
    fun sendActionTagCommandAndCall() {
        openChannel(Seed.GENERAL)
        input("See #")
        // The popup's rows come from the action adapter, so the test waits for actions to load
        // before picking one.
        waitUntil { fragment.actionAdapter.actions.isNotEmpty() }
        popup().findViewById<RecyclerView>(R.id.suggestions_recyclerview).getChildAt(0).performClick()
        // The first action is the one behind the first popup row picked above.
        val action = fragment.actionAdapter.actions[0]
        click(R.id.input_send)
        waitUntil { lastMessage(Seed.GENERAL).content == "See [${action.name}](action://${action.id}) " }
        // The action link shows as #name in the row; trim drops the trailing space.
        assertEquals("See #${action.name}", row("See [${action.name}](action://${action.id}) ").findViewById<TextView>(R.id.message_content).text.toString().trim())

        input("/mu")
        popup().findViewById<RecyclerView>(R.id.suggestions_recyclerview).getChildAt(0).performClick()
        click(R.id.input_send)
        // Picking the first command for /mu and sending it mutes Ann in the channel on the server.
        waitUntil { server.withState { it.channel(Seed.GENERAL).members[Seed.ANN]!!.muted } }

        input("Joining in a minute")
        // Starting a call while text is typed must not send or clear that text.
        click(R.id.channel_call)
        // The call's bot message comes back on the websocket as a bot row; the typed text stays
        waitUntil { fragment.adapter.itemTypes[0] == 105 && items[0].type == 5 }
        assertEquals("Joining in a minute", activity.findViewById<TextView>(R.id.input_text).text.toString())
    }

    @Test
    fun sendAttachmentUploadsToChannelFilesThenPosts() {
        val picked = Uri.parse("content://chat.test.files/plan.txt")
        // Registers a content provider for the authority in the picked Uri, so the resolver can
        // answer queries about it.
        Robolectric.setupContentProvider(PickedContent::class.java, "chat.test.files")
        // The resolver hands back this stream when the app opens the picked Uri.
        shadowOf(context.contentResolver).registerInputStream(picked, "Plan for today\n".byteInputStream())
        // Lets the txt extension resolve to text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openChannel(Seed.ANN_CAT)
        click(R.id.input_files)
        // The file picker the app started; its result is delivered on the next line as if a file
        // had been chosen.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The chosen file's name shows in the field used for a reply's author.
        assertEquals("plan.txt", activity.findViewById<TextView>(R.id.input_reply_author).text.toString())
        input("The plan")
        click(R.id.input_send)
        waitUntil { lastMessage(Seed.ANN_CAT).content == "The plan" }
        val attachment = lastMessage(Seed.ANN_CAT).attachments.single()["content"] as Map<*, *>
        // The file is uploaded under the channel's folder, and the message points to that path.
        assertEquals("/cf/${Seed.ANN_CAT}/plan.txt", attachment["path"])
        // The stored file holds the exact bytes of the picked stream.
        assertEquals("Plan for today\n", server.withState { it.file("/cf/${Seed.ANN_CAT}/plan.txt").readText() })
    }

    @Test
    fun editAndDeleteOwnMessageButNotOthers() {
        openChannel(Seed.ANN_CAT)
        val others = menu("Hi Ann, do you have a minute later?")
        assertEquals(View.GONE, others.findViewById<View>(R.id.bottom_sheet_edit).visibility)
        assertEquals(View.GONE, others.findViewById<View>(R.id.bottom_sheet_delete).visibility)
        (fragment.childFragmentManager.fragments.first { it is MessageBottomSheet } as MessageBottomSheet).dismiss()

        // Ann's own message is the last one in the channel, so its id is taken before the edit.
        val own = lastMessage(Seed.ANN_CAT)
        menu("Sure, after lunch.").findViewById<View>(R.id.bottom_sheet_edit).performClick()
        // Edit puts the message's text into the input field.
        assertEquals("Sure, after lunch.", activity.findViewById<TextView>(R.id.input_text).text.toString())
        input("Sure, after two.")
        click(R.id.input_send)
        waitUntil { server.withState { it.message(own.id).content } == "Sure, after two." }
        // runCatching turns any exception while finding the row into false, so the outer wait
        // keeps trying while the list rebinds.
        waitUntil { runCatching { row("Sure, after two.").findViewById<View>(R.id.message_edited).visibility == View.VISIBLE }.getOrDefault(false) }

        menu("Sure, after two.").findViewById<View>(R.id.bottom_sheet_delete).performClick()
        waitUntil { server.withState { it.message(own.id).deleted } }
        // The local copy is marked deleted too, not only the server's.
        assertTrue(items.first { it.id == own.id }.deleted == true)
    }

    @Test
    fun reactionFromPopupShowsWhoReacted() {
        openChannel(Seed.ANN_CAT)
        val question = items.first { it.content == "Hi Ann, do you have a minute later?" }.id!!
        menu("Hi Ann, do you have a minute later?").findViewById<View>(R.id.bottom_sheet_react).performClick()
        // The reaction popup's first child is taken as the emoji picked.
        val picked = (popup() as ViewGroup).getChildAt(0) as TextView
        val emoji = picked.text.toString()
        picked.performClick()
        // Each emoticon entry is a triple whose second value is the emoji and third the user id.
        waitUntil { server.withState { st -> st.message(question).emoticons.any { it.second == emoji && it.third == Seed.ANN } } }
        var chip: TextView? = null
        waitUntil {
            val reactions = row("Hi Ann, do you have a minute later?").findViewById<ViewGroup>(R.id.message_reactions_layout)
            chip = if (reactions.childCount > 0) reactions.getChildAt(0) as TextView else null
            // The first chip of the row's reactions must show the picked emoji.
            chip?.text == emoji
        }
        chip!!.performClick()
        // Tapping the chip lists who reacted, which includes Ann.
        assertTrue(popupTexts().contains("Ann Archer"))
    }

    @Test
    fun seenByCountsReadersAndListsThem() {
        // A watermark of 0 means Cat has read nothing, so she is left out of the readers.
        server.withState { it.channel(Seed.GENERAL).members[Seed.CAT]!!.watermark = 0 }
        openChannel(Seed.GENERAL)
        val mention = "[Ann Archer](user://${Seed.ANN}) could you take the agenda?"
        val seenBy = row(mention).findViewById<TextView>(R.id.message_seen_by)
        waitUntil { seenBy.visibility == View.VISIBLE }
        // The two readers are Ann and Ben, as the popup check below shows.
        assertEquals("Seen by 2 people", seenBy.text.toString())
        seenBy.performClick()
        assertTrue(popupTexts().containsAll(listOf("Ann Archer", "Ben Baker")))
    }

    @Test
    fun liveMessagesEditsTypingReadStatusAndAlertsArrive() {
        openChannel(Seed.GENERAL)
        // postAs returns the new message's id, used below to match the edit and the read status.
        val id = server.postAs("ben@team.example", Seed.GENERAL, "Fresh news")
        waitUntil { items[0].content == "Fresh news" }
        api("ben@team.example", "chat.updatemessage", "message_id" to id.toString(), "text" to "Fresh news, edited")
        // The edit arrives live and sets the edited flag.
        waitUntil { items[0].content == "Fresh news, edited" && items[0].edited == true }

        server.typingAs("cat@team.example", Seed.GENERAL)
        val typing = activity.findViewById<TextView>(R.id.messages_user_typing)
        waitUntil { typing.visibility == View.VISIBLE }
        assertEquals("Cat Carter is typing…", typing.text.toString())

        // Read status frames are taken at most once a second
        waitUntil { fragment.needsReadStatusRefresh }
        server.readAs("cat@team.example", Seed.GENERAL)
        waitUntil { fragment.readStatuses.any { it.userId == Seed.CAT && it.watermark == id } }

        val mention = server.postAs("ben@team.example", Seed.GENERAL, "[Ann Archer](user://${Seed.ANN}) see above")
        // The mention of Ann produces an alert on the adapter for that message.
        waitUntil { fragment.adapter.alerts.any { it.messageId == mention } }
        // Shown at the bottom, the mention's alert is acknowledged
        waitUntil { server.withState { st -> st.alerts.first { it.messageId == mention }.read } }
    }

    @Test
    fun authorPopupOpensDirectMessage() {
        openChannel(Seed.GENERAL)
        row("Thanks Ann, glad to be here.").findViewById<View>(R.id.message_profile_picture).performClick()
        popup().findViewById<View>(R.id.user_popup_direct_button).performClick()
        var started: Intent? = null
        waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        // The direct channel comes in the started intent's extra.
        val channel = started!!.getSerializableExtra("CHANNEL_EXTRA") as Channel
        assertEquals(true, channel.oneOnOne)
        // The direct channel holds exactly Ann and the author she tapped.
        assertEquals(setOf(Seed.ANN, Seed.BEN), channel.members!!.map { it.id }.toSet())
    }

    @Test
    fun openImageAttachmentPreviewsAndOtherFileOpensWithChooser() {
        openChannel(Seed.GENERAL)
        row("Here is the photo from the offsite.").findViewById<View>(R.id.message_extra_file_1).performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is ImagePreviewFragment } }

        // The attachments field is a JSON array of file paths sent as one form value.
        api("ben@team.example", "chat.postmessage", "channel_id" to Seed.GENERAL.toString(), "text" to "The notes",
            "attachments" to "[\"/cf/${Seed.GENERAL}/notes.txt\"]")
        row("The notes").findViewById<View>(R.id.message_extra_file_1).performClick()
        var started: Intent? = null
        // A file that is neither an image nor an office document opens through a chooser.
        waitUntil { started = shadowOf(activity).nextStartedActivity; started?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps an ACTION_VIEW intent for the file.
        val view = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)

        // An office document shows its type's icon and opens in the office preview
        server.withState { it.file("/cf/${Seed.GENERAL}/report.docx").writeText("report") }
        api("ben@team.example", "chat.postmessage", "channel_id" to Seed.GENERAL.toString(), "text" to "The report",
            "attachments" to "[\"/cf/${Seed.GENERAL}/report.docx\"]")
        val file = row("The report").findViewById<View>(R.id.message_extra_file_1)
        // createdFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.ic_docx, shadowOf(file.findViewById<ImageView>(R.id.file_icon).drawable).createdFromResId)
        file.performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is OfficePreviewFragment } }
    }

    @Test
    fun addMemberFromChatInvitesToChannel() {
        openChannel(Seed.NEWS)
        fragment.requireView().findViewById<View>(R.id.messages_add_member).performClick()
        // The add-member button opens a MaterialDialog with an input field.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText("cat@team.example")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Cat appears among the News members on the server.
        waitUntil { server.withState { Seed.CAT in it.channel(Seed.NEWS).members } }
    }

    @Test
    fun guestChannelHidesInputAndRequestsToJoin() {
        // Cat is signed in, so the link is opened as her.
        saveSignedInUser("cat@team.example", "secret3")
        // requireApproval makes joining a request instead of a direct join.
        val ref = server.withState { st -> st.channel(Seed.NEWS).also { it.requireApproval = true }.publicRef!! }
        // The link is apiBase with the trailing api/v1/ removed, then u/ and the public ref.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.apiBase.removeSuffix("api/v1/") + "u/" + ref))
        // The dashboard receives the link and starts the channel screen.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, link).setup().get()
        var started: Intent? = null
        waitUntil { started = shadowOf(dashboard).nextStartedActivity; started != null }
        // The channel is opened from the intent the dashboard started, not from the list.
        start(started!!)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_text).visibility)
        val join = activity.findViewById<TextView>(R.id.join_channel_button)
        assertEquals(View.VISIBLE, join.visibility)
        // Because of requireApproval, the button asks to join instead of joining.
        assertEquals("Request to join", join.text.toString())
        join.performClick()
        // The request adds Cat to the channel's pending list on the server.
        waitUntil { server.withState { Seed.CAT in it.channel(Seed.NEWS).pending } }
    }
}

