/*
 * Robolectric tests of the dashboard's channel list and of the channel administration screens, run
 * against a stub server. The file-level helpers launch activities into `screens`. Each test
 * class's @After runs closeScreens, which waits for OkHttp calls to finish, drains the main looper
 * and destroys the screens newest first. openList signs a user in and polls until the list is
 * loaded. Rows are found by laying out the RecyclerView at a fixed size and matching text, while
 * menus and dialogs are found by polling fragment managers and ShadowDialog. Tests change server
 * state through server.withState, act on the UI, then wait until the UI and the server agree.
 */
package com.valnenor.android.channels

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.shared.AppState
import app.ui.ChannelMemberRequestsFragment
import app.ui.ChannelSettingsFragment
import app.ui.ChannelSettingsSheet
import app.ui.ChannelTabsFragment
import app.ui.FilterBottomSheet
import app.ui.NewChannelFragment
import app.ui.SortBottomSheetFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.fragment.ChannelMembersFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.Member
import stubs.server.SUser
import stubs.server.Seed

/** Screens opened by a test; closed after it, as their observers of the app-wide websocket data would otherwise live on. */
private val screens = mutableListOf<ActivityController<*>>()

/**
 * The controller is added to `screens` before setup(), so a screen whose setup throws is still
 * destroyed after the test.
 */
private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).also { screens += it }.setup().get()

private fun AppTestBase.closeScreens() {
    // replies still on their way land while their screens are up
    waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
    // Idling the main looper runs the callbacks those replies posted before their screens are
    // destroyed.
    shadowOf(Looper.getMainLooper()).idle()
    // Screens are destroyed newest first, so a screen started from another goes down before the
    // one that opened it.
    screens.asReversed().forEach { it.pause().stop().destroy() }
    // The list is top level and shared by both test classes, so it is emptied for the next test.
    screens.clear()
}

/** Signs [email] in through the splash, as a relaunch with a saved user does, and waits for the channel list (and, if [live], the websocket). */
private fun AppTestBase.openList(email: String, live: Boolean = false, loaded: (ChannelListFragment) -> Boolean = { it.adapter.entries.firstOrNull() == 101 }): Pair<DashboardActivity, ChannelListFragment> {
    // Both modes live in the process-wide AppState, so they are reset to 1 before each launch. A
    // mode picked in an earlier test, as in textFilterSortAndStatusFilter, then does not carry
    // over.
    AppState.filterMode = 1
    AppState.sortMode = 1
    // Users missing from Seed.PASSWORDS get the same default password the tests give the users
    // they add.
    saveSignedInUser(email, Seed.PASSWORDS[email] ?: "secret4")
    val activity = launch(DashboardActivity::class.java)
    var fragment: ChannelListFragment? = null
    // the whole sign-in: token refresh, channel list, websocket
    waitUntil(30000) {
        // The fragment is looked up again on each poll, because it may only be attached once
        // sign-in has finished.
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<ChannelListFragment>().firstOrNull()
        // With the default predicate the list counts as loaded when its first entry is 101. With
        // live set, the server must also list the user as online.
        fragment?.let(loaded) == true && (!live || server.withState { st -> st.userByEmail(email)!!.id in st.online })
    }
    return activity to fragment!!
}

/** The list's rows, laid out tall enough to hold them all. */
private fun rows(fragment: Fragment, listId: Int = R.id.channel_recyclerview): List<View> {
    val list = fragment.requireView().findViewById<RecyclerView>(listId)
    // Measures with EXACTLY 1080 × 6000 px and lays out at that size, so the list binds every row
    // that fits without scrolling. Rows below 6000 px are not returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 6000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * A row without a title view yields the text "null", because toString is called on a null text.
 */
private fun titles(fragment: ChannelListFragment) = rows(fragment).map { it.findViewById<TextView>(R.id.channel_title)?.text.toString() }

private fun row(fragment: Fragment, title: String, titleId: Int = R.id.channel_title, listId: Int = R.id.channel_recyclerview) =
    rows(fragment, listId).first { it.findViewById<TextView>(titleId)?.text.toString() == title }

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Only VISIBLE counts as shown. INVISIBLE and GONE are both treated as hidden.
 */
private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/**
 * child takes the first fragment of the type in the child manager, while top takes the last one of
 * the type in the activity's manager, which is the one added most recently.
 */
private inline fun <reified T : Fragment> Fragment.child(): T = childFragmentManager.fragments.filterIsInstance<T>().first()
private inline fun <reified T : Fragment> DashboardActivity.top(): T = supportFragmentManager.fragments.filterIsInstance<T>().last()

/** Long-presses a row and returns the channel menu sheet's view. */
private fun AppTestBase.menu(fragment: ChannelListFragment, title: String): View {
    row(fragment, title).performLongClick()
    // A long press opens the channel menu sheet. The wait ends once it is attached with a view.
    waitUntil { fragment.childFragmentManager.fragments.any { it is ChannelSettingsSheet && it.view != null } }
    return fragment.child<ChannelSettingsSheet>().requireView()
}

private fun AppTestBase.confirm() {
    // Waits for a MaterialDialog that is showing, then presses its positive button.
    waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog && ShadowDialog.getLatestDialog().isShowing }
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
}

/**
 * Lists the view and then, depth first, every descendant, so views nested at any depth are
 * searched.
 */
private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

private fun snackTexts(activity: Activity) =
    activity.window.decorView.tree().filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

private fun clipboardText() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
    .primaryClip?.getItemAt(0)?.text?.toString()

@RunWith(RobolectricTestRunner::class)
class ChannelListTest : AppTestBase() {
    @After
    fun close() = closeScreens()

    @Test
    fun listShowsRowsAndRefreshesWithoutRepeating() {
        server.withState { st ->
            repeat(120) { server.postAs("ben@team.example", Seed.GENERAL, "note $it") }
            // News gets status 2, and the signed-in user's membership is marked favorite and
            // muted, so the icons below can be checked.
            st.channel(Seed.NEWS).apply { status = 2; members[Seed.ANN]!!.favorite = true; members[Seed.ANN]!!.muted = true }
        }
        val (_, fragment) = openList("ann@team.example")
        // the pinned channel first, then by last activity; the one-on-one titled by the other member
        assertEquals(listOf("News", "General", "Cat Carter", "Design"), titles(fragment))
        val general = row(fragment, "General")
        // An unread count above 99 is shown as "99+".
        assertEquals("99+", general.text(R.id.channel_unread_badge))
        assertEquals("Ben Baker: note 119", general.text(R.id.channel_details))
        val news = row(fragment, "News")
        listOf(R.id.channel_pin, R.id.channel_closed_icon, R.id.channel_public_icon, R.id.channel_mute_icon).forEach { assertTrue(news.shown(it)) }
        assertFalse(news.shown(R.id.channel_unread_badge))
        assertEquals("5 hours ago", news.text(R.id.channel_last_updated))
        assertFalse(general.shown(R.id.channel_pin) || general.shown(R.id.channel_closed_icon) || general.shown(R.id.channel_mute_icon))

        // pull to refresh: the loader row, then the same rows once
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.channel_swipe_refresh)
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener and onRefresh is called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // Straight after onRefresh the adapter holds only entry 102, and the list fills again
        // later.
        assertEquals(listOf(102), fragment.adapter.entries)
        waitUntil { fragment.adapter.entries.firstOrNull() == 101 }
        // The same four titles return once each, so the refresh did not append rows to the old
        // ones.
        assertEquals(listOf("News", "General", "Cat Carter", "Design"), titles(fragment))

        // a refresh the server refuses stops the spinner too
        server.expireTokens("ann@team.example")
        // Calling the listener does not turn the spinner on, so it is set by hand. The wait then
        // checks that the failed refresh turns it off.
        swipe.isRefreshing = true
        listener.onRefresh()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun userWithoutChannelsSeesFirstUseRow() {
        server.withState { it.users += SUser(it.id(), "dan@team.example", "Dan Dale", "secret4") }
        // This user has no channels, so the default check for a first entry of 101 would never
        // pass. The predicate waits for the list [114] instead.
        val (_, fragment) = openList("dan@team.example", loaded = { it.adapter.entries == listOf(114) })
        assertEquals(1, rows(fragment).size)
    }

    @Test
    fun liveEventsMoveTheRowAndTotalCounts() {
        // the server refuses the websocket at first: the app tries again after a pause, not in a loop
        server.refuseSockets = true
        val (_, fragment) = openList("ann@team.example")
        // From the first refusal on, the refusal count is sampled over one second.
        waitUntil { server.refusedSockets.get() > 0 }
        val refused = server.refusedSockets.get()
        Thread.sleep(1000)
        // At most one more attempt in that second shows the retries are spaced out.
        assertTrue(server.refusedSockets.get() - refused <= 1)
        server.refuseSockets = false
        // Once sockets are accepted again, the wait ends when the server lists the user as online.
        waitUntil { server.withState { st -> Seed.ANN in st.online } }
        // The seed leaves 2 unread messages for this user.
        assertEquals(2, AppState.user.unreadMessages)
        server.postAs("ben@team.example", Seed.GENERAL, "one more")
        // A post by another member raises the app-wide count to 3 over the websocket, with no
        // reload.
        waitUntil { AppState.user.unreadMessages == 3 }
        assertEquals("3", row(fragment, "General").text(R.id.channel_unread_badge))

        // Ann reads General on another device; the server tells each of her sessions
        server.readAs("ann@team.example", Seed.GENERAL)
        // The read reported by the server clears the count and the row's badge.
        waitUntil { AppState.user.unreadMessages == 0 }
        assertFalse(row(fragment, "General").shown(R.id.channel_unread_badge))
    }

    @Test
    fun textFilterSortAndStatusFilter() {
        // Design gets status 2, so the filter sheet's closed option can single it out later.
        server.withState { it.channel(Seed.DESIGN).status = 2 }
        val (_, fragment) = openList("ann@team.example")
        val view = fragment.requireView()
        view.findViewById<EditText>(R.id.channel_filter_field).setText("g")
        // The text filter keeps only titles containing a g in either case, in the order set by
        // sort mode 1.
        assertEquals(listOf("General", "Design"), titles(fragment))

        view.findViewById<View>(R.id.all_channels_sort).performClick()
        waitUntil { fragment.childFragmentManager.fragments.any { it is SortBottomSheetFragment && it.view != null } }
        fragment.child<SortBottomSheetFragment>().requireView().findViewById<View>(R.id.sort_bottom_sheet_active_least).performClick()
        // The least-active sort reverses the two, with no wait needed.
        assertEquals(listOf("Design", "General"), titles(fragment))

        view.findViewById<View>(R.id.all_channels_filter).performClick()
        waitUntil { fragment.childFragmentManager.fragments.any { it is FilterBottomSheet && it.view != null } }
        fragment.child<FilterBottomSheet>().requireView().findViewById<View>(R.id.filter_bottom_sheet_closed).performClick()
        // The closed filter keeps only Design, the channel given status 2 above.
        assertEquals(listOf("Design"), titles(fragment))
        assertEquals(context.getString(R.string.closed_channels_label), view.text(R.id.all_channels_text))

        view.findViewById<EditText>(R.id.channel_filter_field).setText("news")
        // No closed channel matches "news", so the adapter holds just entry 110.
        assertEquals(listOf(110), fragment.adapter.entries)
    }

    @Test
    fun menuMarksReadMutesAndPins() {
        // live waits for the websocket too, so the changes below can reach the list over it.
        val (_, fragment) = openList("ann@team.example", live = true)
        var sheet = menu(fragment, "General")
        // the creator's menu: no leave; close, delete and duplicate are there
        assertFalse(sheet.shown(R.id.channel_bottom_sheet_leave))
        assertTrue(sheet.shown(R.id.channel_bottom_sheet_delete) && sheet.shown(R.id.channel_bottom_sheet_mark_read))
        sheet.findViewById<View>(R.id.channel_bottom_sheet_mark_read).performClick()
        // The server's unread count for the user and the app-wide count both have to reach 0.
        waitUntil { server.withState { it.unread(it.channel(Seed.GENERAL), Seed.ANN) } == 0 && AppState.user.unreadMessages == 0 }
        assertFalse(row(fragment, "General").shown(R.id.channel_unread_badge))

        // The row's actions button opens the same menu sheet as a long press.
        row(fragment, "General").findViewById<View>(R.id.channel_actions).performClick()
        waitUntil { fragment.childFragmentManager.fragments.any { it is ChannelSettingsSheet && it.view != null } }
        sheet = fragment.child<ChannelSettingsSheet>().requireView()
        // Mark read is hidden now that nothing is unread, and unmute is hidden while the channel
        // is not muted.
        assertFalse(sheet.shown(R.id.channel_bottom_sheet_mark_read) || sheet.shown(R.id.channel_bottom_sheet_unmute))
        sheet.findViewById<View>(R.id.channel_bottom_sheet_mute).performClick()
        waitUntil { row(fragment, "General").shown(R.id.channel_mute_icon) }
        assertTrue(server.withState { it.channel(Seed.GENERAL).members[Seed.ANN]!!.muted })

        sheet = menu(fragment, "General")
        // After muting, the menu offers unmute in place of mute.
        assertFalse(sheet.shown(R.id.channel_bottom_sheet_mute))
        sheet.findViewById<View>(R.id.channel_bottom_sheet_pin).performClick()
        waitUntil { row(fragment, "General").shown(R.id.channel_pin) }
        // Pinning moves the channel to the top of the list.
        assertEquals("General", titles(fragment).first())

        sheet = menu(fragment, "General")
        // The pin option's label switches to unpin for a pinned channel.
        assertEquals(context.getString(R.string.channel_unpin), sheet.text(R.id.channel_bottom_sheet_pin_text))
        sheet.findViewById<View>(R.id.channel_bottom_sheet_unmute).performClick()
        waitUntil { !row(fragment, "General").shown(R.id.channel_mute_icon) }
        menu(fragment, "General").findViewById<View>(R.id.channel_bottom_sheet_pin).performClick()
        waitUntil { !row(fragment, "General").shown(R.id.channel_pin) }
        // Unpinning clears the favorite flag on the server.
        assertFalse(server.withState { it.channel(Seed.GENERAL).members[Seed.ANN]!!.favorite })
    }

    @Test
    fun menuClosesReopensDeletesAndLeaves() {
        val (_, fragment) = openList("ann@team.example")
        // Closing asks for confirmation first.
        menu(fragment, "General").findViewById<View>(R.id.channel_bottom_sheet_activation).performClick()
        confirm()
        // The list reloads, so the wait needs the loaded first entry and also the row's closed
        // icon.
        waitUntil { fragment.adapter.entries.firstOrNull() == 101 && row(fragment, "General").shown(R.id.channel_closed_icon) }
        // On the server the channel's status is now 2.
        assertEquals(2, server.withState { it.channel(Seed.GENERAL).status })

        val sheet = menu(fragment, "General")
        // For a channel with status 2 the activation option's label reads reopen.
        assertEquals(context.getString(R.string.reopen_label), sheet.text(R.id.channel_bottom_sheet_activation_text))
        sheet.findViewById<View>(R.id.channel_bottom_sheet_activation).performClick()
        // Reopening shows no confirmation dialog.
        waitUntil { fragment.adapter.entries.firstOrNull() == 101 && !row(fragment, "General").shown(R.id.channel_closed_icon) }

        menu(fragment, "General").findViewById<View>(R.id.channel_bottom_sheet_delete).performClick()
        confirm()
        waitUntil { fragment.adapter.entries.firstOrNull() == 101 && "General" !in titles(fragment) }
        // Deleting removes the channel from the server as well as from the list.
        assertTrue(server.withState { st -> st.channels.none { it.id == Seed.GENERAL } })

        // someone else's channel: leave only
        val design = menu(fragment, "Design")
        // For a channel the user did not create, delete, activation and duplicate are all hidden.
        assertFalse(design.shown(R.id.channel_bottom_sheet_delete) || design.shown(R.id.channel_bottom_sheet_activation) || design.shown(R.id.channel_bottom_sheet_duplicate))
        design.findViewById<View>(R.id.channel_bottom_sheet_leave).performClick()
        confirm()
        waitUntil { fragment.adapter.entries.firstOrNull() == 101 && "Design" !in titles(fragment) }
        // Leaving removes the user from that channel's members on the server.
        assertFalse(server.withState { Seed.ANN in it.channel(Seed.DESIGN).members })
    }

    @Test
    fun newChannelWithInviteeAndPublicLinkJoinsTheList() {
        val (activity, fragment) = openList("ann@team.example")
        fragment.requireView().findViewById<View>(R.id.new_channel_button).performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is NewChannelFragment && it.view != null } }
        val form = activity.top<NewChannelFragment>().requireView()
        form.findViewById<EditText>(R.id.fragment_new_channel_name).setText("Launch")
        // The DONE key turns the typed email into a chip, and exactly one chip is expected.
        form.findViewById<EditText>(R.id.fragment_new_channel_emails).apply { setText("ben@team.example"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals(1, form.findViewById<ChipGroup>(R.id.fragment_new_channel_chipgroup).childCount)
        form.findViewById<Switch>(R.id.fragment_new_channel_public_switch).isChecked = true
        form.findViewById<View>(R.id.fragment_new_channel_create_button).performClick()

        // The wait needs the form closed and the new channel shown in the list.
        waitUntil { activity.supportFragmentManager.fragments.none { it is NewChannelFragment } && "Launch" in titles(fragment) }
        assertTrue(row(fragment, "Launch").shown(R.id.channel_public_icon))
        val launch = server.withState { st -> st.channels.first { it.name == "Launch" }.let { it.members.keys.toSet() to it.publicRef } }
        assertEquals(setOf(Seed.ANN, Seed.BEN), launch.first)
        // The public switch made the server give the channel a publicRef, and the invitee became a
        // member.
        assertTrue(launch.second != null)
    }

    @Test
    fun duplicateCopiesTheChannelsMembers() {
        val (activity, fragment) = openList("ann@team.example")
        menu(fragment, "News").findViewById<View>(R.id.channel_bottom_sheet_duplicate).performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is NewChannelFragment && it.view != null } }
        val form = activity.top<NewChannelFragment>().requireView()
        // The duplicate form opens prefilled with "Copy of News" and one chip for each of the
        // source channel's two members.
        assertEquals("Copy of News", form.text(R.id.fragment_new_channel_name))
        assertEquals(2, form.findViewById<ChipGroup>(R.id.fragment_new_channel_chipgroup).childCount)
        form.findViewById<View>(R.id.fragment_new_channel_create_button).performClick()
        waitUntil { "Copy of News" in titles(fragment) }
        // The copy gets the same members as the source channel.
        assertEquals(setOf(Seed.ANN, Seed.BEN), server.withState { st -> st.channels.first { it.name == "Copy of News" }.members.keys.toSet() })
    }

    @Test
    fun publicIconOffersToCopyTheLink() {
        val (activity, fragment) = openList("ann@team.example")
        // The public link is the server's webBase, then "/u/", then the channel's publicRef.
        val url = server.withState { it.webBase + "/u/" + it.channel(Seed.NEWS).publicRef }
        row(fragment, "News").findViewById<View>(R.id.channel_public_icon).performClick()
        // The snackbar text is public_channel_snack formatted with that link.
        waitUntil { snackTexts(activity).contains(context.getString(R.string.public_channel_snack, url)) }
        // The visible snackbar action copies the link to the clipboard.
        activity.window.decorView.tree().first { it.id == com.google.android.material.R.id.snackbar_action && it.visibility == View.VISIBLE }.performClick()
        assertEquals(url, clipboardText())
    }

    @Test
    fun rowOpensTheChannelWithItsAlerts() {
        val (activity, fragment) = openList("ann@team.example")
        // Waits for the alerts to load and the websocket to start before tapping, so the intent
        // carries the alerts.
        waitUntil { activity.alerts.isNotEmpty() && ASWebSocket.isWSInitialized() }
        row(fragment, "General").performClick()
        // nextStartedActivity returns the intent the dashboard started. The test then launches
        // that screen itself.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChannelActivity::class.java.name, intent.component!!.className)
        assertEquals(Seed.GENERAL, (intent.getSerializableExtra("CHANNEL_EXTRA") as Channel).id)
        // The General channel is expected to carry exactly one alert.
        assertEquals(1, (intent.getSerializableExtra("CHANNEL_ALERTS_EXTRA") as ArrayList<*>).size)
        // Launching with the recorded intent checks that the channel screen opens from it.
        val channel = launch(ChannelActivity::class.java, intent)
        assertEquals("General", channel.findViewById<TextView>(R.id.channel_title).text.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class ChannelAdminTest : AppTestBase() {
    @After
    fun close() = closeScreens()

    private fun openSettings(fragment: ChannelListFragment, activity: DashboardActivity, title: String): View {
        menu(fragment, title).findViewById<View>(R.id.channel_bottom_sheet_settings).performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is ChannelSettingsFragment && it.view != null } }
        return activity.top<ChannelSettingsFragment>().requireView()
    }

    private fun openTabs(fragment: ChannelListFragment, activity: DashboardActivity, title: String): ChannelTabsFragment {
        menu(fragment, title).findViewById<View>(R.id.channel_bottom_sheet_members).performClick()
        // Besides the tabs fragment's own view, the wait also needs a child page with a view, so
        // the members list is attached.
        waitUntil { activity.supportFragmentManager.fragments.any { it is ChannelTabsFragment && it.view != null && it.childFragmentManager.fragments.any { f -> f.view != null } } }
        // top() gets its type from the return type.
        return activity.top()
    }

    private fun tabTitles(tabs: ChannelTabsFragment): List<String> {
        val layout = tabs.requireView().findViewById<TabLayout>(R.id.fragment_channel_members_tabs)
        // Reads each tab's label, which includes a count in brackets.
        return (0 until layout.tabCount).map { layout.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun settingsCreateCopyAndDeleteThePublicLinkAndSetSwitches() {
        val (activity, fragment) = openList("ann@team.example")
        val view = openSettings(fragment, activity, "General")
        assertEquals("General", view.text(R.id.channel_settings_name))
        view.findViewById<View>(R.id.channel_settings_email_copy).performClick()
        // The channel's email address is copied to the clipboard.
        assertEquals("channel-4@team.example", clipboardText())

        view.findViewById<View>(R.id.channel_settings_link_create_button).performClick()
        // Creating a link reveals the link text and hides the create button.
        waitUntil { view.shown(R.id.channel_settings_link) }
        val url = server.withState { it.webBase + "/u/" + it.channel(Seed.GENERAL).publicRef }
        assertEquals(url, view.text(R.id.channel_settings_link))
        assertFalse(view.shown(R.id.channel_settings_link_create_button))
        view.findViewById<View>(R.id.channel_settings_copy).performClick()
        assertEquals(url, clipboardText())
        view.findViewById<View>(R.id.channel_settings_link_delete_button).performClick()
        // Deleting the link brings the create button back and clears the server's publicRef.
        waitUntil { view.shown(R.id.channel_settings_link_create_button) && !view.shown(R.id.channel_settings_link) }
        assertNull(server.withState { it.channel(Seed.GENERAL).publicRef })

        view.findViewById<Switch>(R.id.channel_settings_link_permission_switch).isChecked = true
        view.findViewById<Switch>(R.id.channel_settings_content_permission_switch).isChecked = true
        // Each switch sends its own change. The wait needs both flags set on the server and the
        // loader gone.
        waitUntil { server.withState { it.channel(Seed.GENERAL).let { c -> c.requireApproval && c.externalRead } } && !view.shown(R.id.channel_settings_loader) }
    }

    @Test
    fun settingsLinkButtonsWorkOnAChannelOpenedWithALink() {
        val (activity, fragment) = openList("ann@team.example")
        // News already has a link, so copy and delete must work without creating one first.
        val view = openSettings(fragment, activity, "News")
        view.findViewById<View>(R.id.channel_settings_copy).performClick()
        assertEquals(server.withState { it.webBase + "/u/" + it.channel(Seed.NEWS).publicRef }, clipboardText())
        view.findViewById<View>(R.id.channel_settings_link_delete_button).performClick()
        waitUntil { view.shown(R.id.channel_settings_link_create_button) }
        assertNull(server.withState { it.channel(Seed.NEWS).publicRef })
    }

    @Test
    fun aRefusedSwitchChangeIsReverted() {
        val (activity, fragment) = openList("ann@team.example")
        val view = openSettings(fragment, activity, "General")
        // Expired tokens make the server refuse the switch change.
        server.expireTokens("ann@team.example")
        val switch = view.findViewById<Switch>(R.id.channel_settings_content_permission_switch)
        switch.isChecked = true
        // The refusal unchecks the switch again, hides the loader and shows a snackbar.
        waitUntil { !switch.isChecked && !view.shown(R.id.channel_settings_loader) && snackTexts(activity).isNotEmpty() }
        // The server flag stays unset.
        assertFalse(server.withState { it.channel(Seed.GENERAL).externalRead })
    }

    @Test
    fun membersInviteKickAndChangeRole() {
        val (activity, fragment) = openList("ann@team.example")
        val tabs = openTabs(fragment, activity, "General")
        // The owner sees both tabs, each with its count in the label.
        assertEquals(listOf("Members (3)", "Requires approval (0)"), tabTitles(tabs))
        val members = tabs.child<ChannelMembersFragment>()
        val roles = rows(members, R.id.channel_members_recyclerview).associate { it.text(R.id.channel_member_name) to it.text(R.id.channel_role) }
        // The owner's own row shows a plain role, while the other rows show a role followed by the
        // down arrow.
        assertEquals(mapOf("Ann Archer" to "Owner", "Ben Baker" to "Manager  ▼", "Cat Carter" to "Collaborator  ▼"), roles)

        members.requireView().findViewById<View>(R.id.channel_members_plus_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getInputField().setText("dan@team.example")
        confirm()
        // Waits for four entries, all of view type 113.
        waitUntil { members.adapter.entries.size == 4 && members.adapter.entries.all { it == 113 } }
        assertTrue(server.withState { st -> st.userByEmail("dan@team.example")!!.id in st.channel(Seed.GENERAL).members })

        // Kicking a member also asks for confirmation.
        row(members, "Cat Carter", R.id.channel_member_name, R.id.channel_members_recyclerview).findViewById<View>(R.id.channel_kick).performClick()
        confirm()
        waitUntil { members.adapter.entries.size == 3 && members.adapter.entries.all { it == 113 } }
        assertFalse(server.withState { Seed.CAT in it.channel(Seed.GENERAL).members })

        row(members, "Ben Baker", R.id.channel_member_name, R.id.channel_members_recyclerview).findViewById<View>(R.id.channel_role).performClick()
        // latestPopupWindow is the role menu that the role label opened.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.full_collaborator_layout).performClick()
        waitUntil { row(members, "Ben Baker", R.id.channel_member_name, R.id.channel_members_recyclerview).text(R.id.channel_role) == "Full collaborator  ▼" }
        // The role picked from the popup is stored on the server as 30.
        assertEquals(30, server.withState { it.channel(Seed.GENERAL).members[Seed.BEN]!!.role })
    }

    @Test
    fun aManagerWhoDidNotCreateTheChannelCannotInviteOrSeeRequests() {
        val (activity, fragment) = openList("ben@team.example")
        val tabs = openTabs(fragment, activity, "General")
        // A manager who did not create the channel sees only the members tab.
        assertEquals(listOf("Members (3)"), tabTitles(tabs))
        val members = tabs.child<ChannelMembersFragment>()
        assertFalse(members.requireView().shown(R.id.channel_members_plus_button))
        val cat = row(members, "Cat Carter", R.id.channel_member_name, R.id.channel_members_recyclerview)
        // The kick button still shows on a collaborator's row for that manager.
        assertTrue(cat.shown(R.id.channel_kick))
    }

    @Test
    fun joinRequestsApproveAndReject() {
        // A second requester is added to Design's pending list next to the seeded one, so the
        // requests tab shows 2.
        server.withState { st -> st.users += SUser(st.id(), "dan@team.example", "Dan Dale", "secret4").also { st.channel(Seed.DESIGN).pending += it.id } }
        val (activity, fragment) = openList("ben@team.example")
        val tabs = openTabs(fragment, activity, "Design")
        assertEquals(listOf("Members (2)", "Requires approval (2)"), tabTitles(tabs))
        // Page 1 of the pager holds the requests fragment.
        tabs.requireView().findViewById<ViewPager>(R.id.fragment_channel_members_pager).currentItem = 1
        waitUntil { tabs.childFragmentManager.fragments.any { it is ChannelMemberRequestsFragment && it.view != null } }
        var requests = tabs.child<ChannelMemberRequestsFragment>()
        row(requests, "Cat Carter", R.id.member_request_name, R.id.channel_members_recyclerview).findViewById<View>(R.id.member_request_accept_button).performClick()
        // Approving moves one request into the members count.
        waitUntil { tabTitles(tabs) == listOf("Members (3)", "Requires approval (1)") }
        assertTrue(server.withState { Seed.CAT in it.channel(Seed.DESIGN).members })

        tabs.requireView().findViewById<ViewPager>(R.id.fragment_channel_members_pager).currentItem = 1
        // Page 1 is selected again, and the wait needs the requests fragment to show one user.
        // That fragment is then fetched afresh rather than reusing the earlier reference.
        waitUntil { tabs.child<ChannelMemberRequestsFragment>().let { it.view != null && it.adapter.users.size == 1 } }
        requests = tabs.child()
        row(requests, "Dan Dale", R.id.member_request_name, R.id.channel_members_recyclerview).findViewById<View>(R.id.member_request_delete_button).performClick()
        waitUntil { tabTitles(tabs) == listOf("Members (3)", "Requires approval (0)") }
        // Rejecting empties the server's pending list.
        assertTrue(server.withState { it.channel(Seed.DESIGN).pending.isEmpty() })
    }

    @Test
    fun leavingTheMembersScreenBeforeARequestsReplyKeepsTheAppRunning() {
        server.withState { st -> listOf("Dan Dale", "Eve Ellis").forEach { name ->
            st.users += SUser(st.id(), name.substringBefore(' ').lowercase() + "@team.example", name, "secret4").also { st.channel(Seed.DESIGN).pending += it.id } } }
        val (activity, fragment) = openList("ben@team.example")
        // each reply comes once the user has gone back: Cat approved, Dan refused, and Eve approved with the reload of the channel late
        listOf(Triple("Cat Carter", R.id.member_request_accept_button, "channel.approveJoin"), Triple("Dan Dale", R.id.member_request_delete_button, "channel.removeJoin"),
            Triple("Eve Ellis", R.id.member_request_accept_button, "channel.info")).forEach { (name, button, method) ->
            val tabs = openTabs(fragment, activity, "Design")
            tabs.requireView().findViewById<ViewPager>(R.id.fragment_channel_members_pager).currentItem = 1
            waitUntil { tabs.childFragmentManager.fragments.any { it is ChannelMemberRequestsFragment && it.view != null } }
            // Holds the server's replies to that method until countDown is called.
            val reply = server.hold(method)
            row(tabs.child<ChannelMemberRequestsFragment>(), name, R.id.member_request_name, R.id.channel_members_recyclerview).findViewById<View>(button).performClick()
            // Waits until OkHttp is running a call whose path ends with the method, so the request
            // is in flight before going back.
            waitUntil { ASNetwork.okHttpClient.dispatcher().runningCalls().any { it.request().url().encodedPath().endsWith(method) } }
            activity.onBackPressed()
            // The tabs screen is gone before the held reply is released.
            waitUntil { activity.supportFragmentManager.fragments.none { it is ChannelTabsFragment } }
            reply.countDown()
            // Every reply, including the late reload after the last approval, has been handled
            // before the next round.
            waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
        }
        // The two approved requesters join, the refused one does not, and no request stays
        // pending.
        assertEquals(setOf("Ben Baker", "Ann Archer", "Cat Carter", "Eve Ellis") to emptySet<Long>(),
            server.withState { st -> st.channel(Seed.DESIGN).let { c -> c.members.keys.map { st.user(it)!!.name }.toSet() to c.pending.toSet() } })
    }

    @Test
    fun aRecycledMemberRowOpensNoRoleEditorOnTheViewersOwnRow() {
        server.withState { st -> repeat(20) { i ->
            st.users += SUser(st.id(), "guest$i@team.example", "Guest $i", "secret4").also { st.channel(Seed.GENERAL).members[it.id] = Member(it.id, 20) } } }
        val (activity, fragment) = openList("ann@team.example")
        val list = openTabs(fragment, activity, "General").child<ChannelMembersFragment>().requireView().findViewById<RecyclerView>(R.id.channel_members_recyclerview)
        // down to the last member and back: the top rows are bound again on rows that held others
        list.scrollBy(0, 100000)
        // Position 22 is the last of the 23 members.
        waitUntil { list.findViewHolderForAdapterPosition(22) != null }
        list.scrollBy(0, -100000)
        // Scrolling back rebinds the top rows on holders that held other members.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.channel_role).performClick()
        // Tapping the role label on the first row opens no popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
    }

    @Test
    fun aGuestsRequestToJoinReachesTheOwnersRequests() {
        // News now requires approval, so a guest's join becomes a request.
        server.withState { it.channel(Seed.NEWS).requireApproval = true }
        saveSignedInUser("cat@team.example", "secret3")
        val link = server.withState { it.webBase + "/u/" + it.channel(Seed.NEWS).publicRef }
        // A VIEW intent with the public link makes the dashboard start the channel screen.
        val dashboard = launch(DashboardActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first one found is kept.
        waitUntil { intent = intent ?: shadowOf(dashboard).nextStartedActivity; intent != null }
        val guest = launch(ChannelActivity::class.java, intent)
        val join = guest.findViewById<TextView>(R.id.join_channel_button)
        // With approval required, the join button reads as a request.
        assertEquals(context.getString(R.string.join_channel_request), join.text.toString())
        join.performClick()
        waitUntil { server.withState { Seed.CAT in it.channel(Seed.NEWS).pending } }

        // the owner, on her own device
        AppState::class.java.getDeclaredField("user").set(null, null)
        val (activity, fragment) = openList("ann@team.example")
        val tabs = openTabs(fragment, activity, "News")
        // The owner sees the guest's request counted in the second tab.
        assertEquals(listOf("Members (2)", "Requires approval (1)"), tabTitles(tabs))
    }
}
