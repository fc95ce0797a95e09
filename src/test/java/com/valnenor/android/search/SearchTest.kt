/*
 * Exercises the search screens of the dashboard and of a channel against the stub server under
 * Robolectric. Each test signs in and opens the SearchFragment, types a query and presses the
 * keyboard's search key. It then reads the adapter's entries (compared as whole lists of integer
 * codes), highlights and result lists, and clicks rows to see which activity or fragment they
 * open. Held server endpoints let tests close the search before a reply comes and then check that
 * nothing is started afterwards. Helpers wait on RecyclerView child counts because rows exist only
 * after layout.
 */
package com.valnenor.android.search

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.fragment.FullSearchFragment
import com.valnenor.android.fragment.SearchFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.Seed

/**
 * The tall screen gives each RecyclerView room to lay out every row, which search() relies on when
 * it compares childCount with the number of entries.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class SearchTest : AppTestBase() {

    private fun signedIn(): DashboardActivity {
        // Seeds a text file in the General channel's file area so an "agenda" query also finds a
        // file result.
        server.withState { it.file("/cf/${Seed.GENERAL}/Reports/agenda-draft.txt").writeText("draft") }
        saveSignedInUser("ann@team.example", "secret1")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Searches need a fully signed-in dashboard: the channel list fragment resumed, the
        // websocket up and the channels loaded.
        waitUntil {
            (activity.supportFragmentManager.fragments.firstOrNull { it is ChannelListFragment } as ChannelListFragment?)?.isResumed == true &&
                ASWebSocket.isWSInitialized() && activity.channels.isNotEmpty()
        }
        return activity
    }

    /**
     * Collects the text of every TextView under v, depth first, so tests can ask whether a row or
     * screen shows a given string.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openSearch(activity: DashboardActivity): SearchFragment {
        activity.findViewById<View>(R.id.search_button).performClick()
        // The search fragment is added on top; the wait ends once the last fragment is a
        // SearchFragment whose view exists.
        waitUntil { (activity.supportFragmentManager.fragments.lastOrNull() as? SearchFragment)?.view != null }
        return activity.supportFragmentManager.fragments.last() as SearchFragment
    }

    /** Types [query] into [field] and presses the keyboard's search key; waits for the rows. */
    private fun search(fragment: SearchFragment, field: EditText, query: String) {
        field.setText(query)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Waits while the first entry is still 102 and until one child is laid out per entry,
        // since the entries can change before layout catches up.
        waitUntil { fragment.adapter.entries.firstOrNull() != 102 && fragment.requireView().findViewById<RecyclerView>(R.id.search_recyclerview).childCount == fragment.adapter.entries.size }
    }

    /**
     * Looks up the laid-out row at an adapter position; the !! fails the test if that row is not
     * laid out.
     */
    private fun row(fragment: SearchFragment, position: Int) =
        fragment.requireView().findViewById<RecyclerView>(R.id.search_recyclerview).findViewHolderForAdapterPosition(position)!!.itemView

    private fun content(view: View) = view.findViewById<TextView>(R.id.search_result_content).text.toString()

    @Test
    fun dashboardSearchShowsSectionsWithTheirOwnHighlightsAndOpensAMessage() {
        val activity = signedIn()
        val fragment = openSearch(activity)
        val field = activity.findViewById<EditText>(R.id.search_field)
        // A two-letter query goes through the search key without the helper, since it must be
        // refused with a toast and leave the entries empty.
        field.setText("ag")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(activity.getString(R.string.search_length_error), ShadowToast.getTextOfLatestToast())
        assertTrue(fragment.adapter.entries.isEmpty())

        // Grows the seeded file to a million bytes so its row reports a size of "1 MB".
        server.withState { it.file("/cf/${Seed.GENERAL}/Reports/agenda-draft.txt").writeBytes(ByteArray(1_000_000)) }
        search(fragment, field, "agenda")
        // The whole entries list is compared, so any change in section order or size fails here;
        // the content checks show row 2 holds a message and row 6 the seeded file.
        assertEquals(listOf(0, 4, 4, 1, 5, 3, 7), fragment.adapter.entries)
        assertEquals("Who prepares the agenda for Monday?", content(row(fragment, 2)))
        assertEquals("agenda-draft.txt", content(row(fragment, 6)))
        assertTrue(row(fragment, 6).findViewById<TextView>(R.id.search_result_details).text.startsWith("1 MB - "))
        search(fragment, field, "minutes")
        // An empty highlight map after this query shows the previous query's highlights are not
        // kept.
        assertEquals(listOf(1, 5), fragment.adapter.entries)
        assertTrue(fragment.adapter.highlights.isEmpty())

        search(fragment, field, "agenda")
        // Row 2 is expected to open the second entry of adapter.messages, in the General channel,
        // as its oldest unread message.
        row(fragment, 2).performClick()
        val channel = shadowOf(activity).nextStartedActivity.getSerializableExtra("CHANNEL_EXTRA") as Channel
        assertEquals(Seed.GENERAL, channel.id)
        assertEquals(fragment.adapter.messages[1].id, channel.oldestUnreadMessageId)
    }

    @Test
    fun showAllOpensOneTabPerScopeAndAnActionAtItsTab() {
        val activity = signedIn()
        val fragment = openSearch(activity)
        search(fragment, activity.findViewById(R.id.search_field), "agenda")
        // Row 5 is a section header; its show-all button switches the fragment to the tabbed
        // pager.
        row(fragment, 5).findViewById<View>(R.id.search_section_header_show_all).performClick()
        val pager = fragment.requireView().findViewById<ViewPager>(R.id.search_pager)
        assertEquals(View.VISIBLE, pager.visibility)
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.search_tabs)
        assertEquals(4, tabs.tabCount)
        // Tab 2 is the third scope in the order message, action, file, user.
        assertEquals(2, tabs.selectedTabPosition)
        // Sorting by that fixed scope order makes the list independent of the order the child
        // fragments were added.
        fun full() = fragment.childFragmentManager.fragments.filterIsInstance<FullSearchFragment>().sortedBy { listOf("message", "action", "file", "user").indexOf(it.scope) }
        // Each scope fragment must have a view and an adapter whose first entry is no longer 102
        // before its results are read.
        waitUntil { full().size == 4 && full().all { it.view != null && it.searchAdapter.entries.firstOrNull() != 102 } }
        val full = full()
        assertEquals(listOf("message", "action", "file", "user"), full.map { it.scope })
        // For "agenda": two messages, one action, one file and no users.
        assertEquals(listOf(2, 1, 1, 0), full.map { f -> f.searchAdapter.results.size })

        tabs.getTabAt(1)!!.select()
        val actions = full[1].requireView().findViewById<RecyclerView>(R.id.full_search_recyclerview)
        // Only one action result exists, so a single laid-out child means the tab's list is ready.
        waitUntil { actions.childCount == 1 }
        actions.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Seed.GENERAL, (intent.getSerializableExtra("CHANNEL_EXTRA") as Channel).id)
        // The -1 default makes a missing action id extra fail the comparison.
        assertEquals(full[1].searchAdapter.results[0].action!!.id, intent.getLongExtra("ACTION_ID_EXTRA", -1))
    }

    @Test
    fun leavingTheSearchBeforeItsResultsArriveIsQuiet() {
        val activity = signedIn()
        val fragment = openSearch(activity)
        search(fragment, activity.findViewById(R.id.search_field), "agenda")
        // "show all" searches each scope; the user leaves before the replies come
        var held = server.hold("search.query")
        row(fragment, 5).findViewById<View>(R.id.search_section_header_show_all).performClick()
        // All four scope fragments have views, so each has sent its held query.
        waitUntil { fragment.childFragmentManager.fragments.count { it is FullSearchFragment && it.view != null } == 4 }
        activity.onBackPressed()
        waitUntil { activity.supportFragmentManager.fragments.none { it is SearchFragment } }
        held.countDown()
        // Waits until OkHttp's dispatcher has no running calls, so the late replies are handled
        // before the test ends and any error they raise fails it.
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }

        held = server.hold("search.query")
        // The search field belongs to the dashboard layout, so it can be looked up before the
        // fragment is opened.
        val field = activity.findViewById<EditText>(R.id.search_field)
        openSearch(activity)
        field.setText("agenda")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Back is pressed right after the search key, while the first query is still held.
        activity.onBackPressed()
        waitUntil { activity.supportFragmentManager.fragments.none { it is SearchFragment } }
        held.countDown()
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
    }

    @Test
    fun userResultOpensADirectMessageAndFileResultItsFolder() {
        val activity = signedIn()
        server.withState { it.file("/cf/${Seed.GENERAL}/Reports/carter-notes.txt").writeText("notes") }
        val fragment = openSearch(activity)
        search(fragment, activity.findViewById(R.id.search_field), "carter")
        // For "carter": the user result sits at row 3 and the file result at row 1.
        assertEquals(listOf(3, 7, 2, 6), fragment.adapter.entries)
        row(fragment, 3).performClick()
        // Opening a direct message waits on the one-on-one channel request, so the started
        // activity is awaited.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val direct = shadowOf(activity).nextStartedActivity.getSerializableExtra("CHANNEL_EXTRA") as Channel
        assertEquals(Seed.ANN_CAT, direct.id)

        row(fragment, 1).performClick()
        // The file result opens a FilesFragment at the folder that holds the seeded notes file,
        // with the files menu shown.
        waitUntil { (activity.supportFragmentManager.fragments.lastOrNull() as? FilesFragment)?.view?.let { "carter-notes.txt" in texts(it) } == true }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.menu_files).visibility)
    }

    @Test
    fun searchClosedBeforeADirectChannelComesBackOpensNothing() {
        val activity = signedIn()
        /** Taps a user with the channel's creation held, closes the search, then lets the channel come. */
        fun leaveBeforeTheChannel(tapUser: () -> Unit) {
            // Holds the one-on-one channel request so its reply can only arrive after the search
            // is closed.
            val create = server.hold("channel.one-on-one")
            tapUser()
            activity.onBackPressed()
            waitUntil { activity.supportFragmentManager.fragments.none { it is SearchFragment } }
            create.countDown()
            // The released reply is handled before the function returns; the final assertion
            // checks it started nothing.
            waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
        }
        var fragment = openSearch(activity)
        search(fragment, activity.findViewById(R.id.search_field), "carter")
        leaveBeforeTheChannel { row(fragment, 1).performClick() } // the one user row, under its header

        fragment = openSearch(activity)
        search(fragment, activity.findViewById(R.id.search_field), "carter")
        // Row 0 is the user section's header here; its show-all opens the tabs.
        row(fragment, 0).findViewById<View>(R.id.search_section_header_show_all).performClick()
        var users: RecyclerView? = null
        waitUntil {
            // The user-scope fragment and its view appear asynchronously, so the lookup is
            // repeated inside the wait.
            users = fragment.childFragmentManager.fragments.filterIsInstance<FullSearchFragment>().firstOrNull { it.scope == "user" }
                ?.view?.findViewById<RecyclerView>(R.id.full_search_recyclerview)
            users?.childCount == 1
        }
        leaveBeforeTheChannel { users!!.getChildAt(0).performClick() }
        // Neither tap started an activity once the search had closed before the channel came back.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun channelSearchStaysInTheChannelAndOpensAFileAtItsFolder() {
        val dashboard = signedIn()
        val list = dashboard.findViewById<RecyclerView>(R.id.channel_recyclerview)
        // The channel list fills asynchronously, so the test waits until some row shows "General".
        waitUntil { (0 until list.childCount).any { "General" in texts(list.getChildAt(it)) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "General" in texts(it) }.performClick()
        // Builds the channel screen from the intent the dashboard queued for it.
        val channelScreen = Robolectric.buildActivity(ChannelActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        channelScreen.findViewById<View>(R.id.channel_search_button).performClick()
        waitUntil { (channelScreen.supportFragmentManager.fragments.lastOrNull() as? SearchFragment)?.view != null }
        val fragment = channelScreen.supportFragmentManager.fragments.last() as SearchFragment
        // A matching message in another channel checks that a search started in a channel stays in
        // that channel.
        server.postAs("ben@team.example", Seed.DESIGN, "The agenda of the logo review")
        search(fragment, channelScreen.findViewById(R.id.channel_search_field), "agenda")
        assertEquals(listOf(0, 4, 4, 1, 5, 3, 7), fragment.adapter.entries)
        assertTrue(fragment.adapter.messages.all { it.channelId == Seed.GENERAL })

        // The file row switches the channel screen to its tab 2 and the files fragment there, and
        // leaves no search fragment resumed.
        row(fragment, 6).performClick()
        assertEquals(2, channelScreen.findViewById<TabLayout>(R.id.channel_tabs).selectedTabPosition)
        waitUntil { channelScreen.filesFragment.view?.let { "agenda-draft.txt" in texts(it) } == true }
        assertTrue(channelScreen.supportFragmentManager.fragments.none { it is SearchFragment && it.isResumed })
    }
}
