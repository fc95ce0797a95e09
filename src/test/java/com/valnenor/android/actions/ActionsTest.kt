/*
 * Robolectric tests that drive a channel's actions tab end to end against a stub server. Each test
 * seeds server state through server.withState and opens the channel screen with openActions. It
 * then works rows, settings sheets and forms as a user would, and polls with waitUntil until both
 * the adapter and the server state match, because replies arrive asynchronously. The helpers find
 * row and sub-task view holders by name, open a row's settings sheet, and fetch child fragments
 * only once their views exist. The `screen` field keeps the last opened activity's controller so a
 * test can drive its lifecycle.
 */
package com.valnenor.android.actions

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SubtaskDragCallback
import app.ui.ActionSettingsSheet
import app.ui.MoveActionBottomSheet
import app.ui.MoveSubtaskBottomSheetFragment
import app.ui.adapter.ChannelSuggestionAdapter
import com.google.android.material.tabs.TabLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.adapter.ChannelsAdapter
import com.valnenor.android.fragment.ActionsFragment
import com.valnenor.android.fragment.NewActionFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.viewholder.ActionViewHolder
import com.valnenor.android.websocket.ASWebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.SAction
import stubs.server.Seed
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ActionsTest : AppTestBase() {

    /**
     * Set by openActions. Only a test that has called openActions may read it, as
     * channelLeftBeforeASubtaskBecomesAnActionStaysClosed does when it destroys the screen while a
     * request is still pending.
     */
    private lateinit var screen: ActivityController<ChannelActivity>

    /** Signs in, opens General from the dashboard's list as a user does, and shows its actions tab. */
    private fun openActions(email: String = "ann@team.example", actionId: Long? = null): Pair<ChannelActivity, ActionsFragment> {
        val intent = channelIntentFromList(Seed.GENERAL, email)
        // The extra is added only when an id is given. openActions then skips its own tab click,
        // so the screen has to pick the tab itself.
        actionId?.let { intent.putExtra("ACTION_ID_EXTRA", it) } // as an alert or a search result adds it
        // setup() runs the activity through create, start and resume, so the tabs and fragments
        // exist before the lookups below.
        screen = Robolectric.buildActivity(ChannelActivity::class.java, intent).setup()
        val activity = screen.get()
        // Tab index 1 is chosen by hand only when no action id was passed.
        if (actionId == null) activity.findViewById<TabLayout>(R.id.channel_tabs).getTabAt(1)!!.select()
        // first throws if no ActionsFragment is attached, which fails the test at once instead of
        // timing out later.
        val fragment = activity.supportFragmentManager.fragments.first { it is ActionsFragment } as ActionsFragment
        // Polls until the adapter's first view type is 111 or 110, so the assertions that follow
        // read a filled list and not its earlier state.
        waitUntil { fragment.adapter.viewTypes.firstOrNull().let { it == 111 || it == 110 } }
        return activity to fragment
    }

    /**
     * Counts the entries whose view type is 111 and returns the names of that many leading entries
     * of adapter.actions, in adapter order.
     */
    private fun ActionsFragment.names() = adapter.viewTypes.filter { it == 111 }.indices.map { adapter.actions[it].name }

    private fun ActionsFragment.row(name: String): ActionViewHolder {
        val list = requireView().findViewById<RecyclerView>(R.id.actions_recyclerview)
        var holder: ActionViewHolder? = null
        // The name is looked up in adapter.actions again on each poll, so a row whose index shifts
        // or that is not yet laid out is found once it is bound.
        waitUntil { holder = list.findViewHolderForAdapterPosition(adapter.actions.indexOfFirst { it.name == name }) as? ActionViewHolder; holder != null }
        return holder!!
    }

    private fun ActionViewHolder.child(name: String): RecyclerView.ViewHolder {
        val list = itemView.findViewById<RecyclerView>(R.id.action_substaks_recyclerview)
        var holder: RecyclerView.ViewHolder? = null
        // Does the same lookup on the row's nested sub-task list, indexing action.children. The !!
        // throws if that action has no children list.
        waitUntil { holder = list.findViewHolderForAdapterPosition(action.children!!.indexOfFirst { it.name == name }); holder != null }
        return holder!!
    }

    /**
     * performClick returns true only when a click listener ran, so the assertion fails on a view
     * that ignores the tap.
     */
    private fun click(view: View, id: Int) = assertTrue(view.findViewById<View>(id).performClick())

    /** Opens the row's (or sub-task's) settings sheet and taps one of its options. */
    private fun ActionsFragment.sheetOption(rowView: View, option: Int) {
        rowView.performClick()
        lateinit var sheet: ActionSettingsSheet
        // Polls the fragment's own child fragments for the newest one, and stores it in sheet only
        // while it is an ActionSettingsSheet. The wait ends once that sheet has a view to click
        // in.
        waitUntil { (childFragmentManager.fragments.lastOrNull() as? ActionSettingsSheet)?.also { sheet = it }?.view != null }
        click(sheet.requireView(), option)
    }

    private inline fun <reified F : Fragment> Fragment.childOf(crossinline parent: () -> List<Fragment>): F {
        var f: F? = null
        // The parent lambda is called again on each poll because the fragment list changes as
        // fragments are added. reified lets the `is F` check work at run time, and crossinline
        // allows the lambda inside waitUntil.
        waitUntil { f = parent().lastOrNull { it is F } as F?; f?.view != null }
        return f!!
    }

    /**
     * Inserts at index 0 of the server's list and returns the new id. `due` is in seconds, as
     * callers derive it from currentTimeMillis / 1000, and the vararg becomes the action's user
     * list.
     */
    private fun addAction(name: String, due: Long?, vararg users: Long) = server.withState { st ->
        SAction(st.id(), Seed.GENERAL, name, Seed.BEN).apply { this.due = due; this.users = users.toList() }.also { st.actions.add(0, it) }.id
    }

    /**
     * Returns null when no server action has that name, which is how the tests check deletions.
     */
    private fun serverAction(name: String) = server.withState { st -> st.actions.firstOrNull { it.name == name } }

    @Test
    fun listSortsByChannelOrDueDateEitherWayAndTogglesCompleted() {
        // Server due times are in seconds, so milliseconds are divided by 1000.
        val now = System.currentTimeMillis() / 1000
        addAction("Water the plants", now + 7200, Seed.BEN)
        addAction("Clean the desk", null, Seed.ANN)
        val (_, fragment) = openActions()
        val view = fragment.requireView()
        // Both added actions go to the head of the server list, so the last one added shows first,
        // ahead of the seeded action.
        assertEquals(listOf("Clean the desk", "Water the plants", "Prepare the agenda"), fragment.names())

        click(view, R.id.actions_utility_sort_type)
        // Sorted by due date: the action due in two hours comes first, then the seeded one, and
        // the action with a null due date comes last.
        waitUntil { fragment.names() == listOf("Water the plants", "Prepare the agenda", "Clean the desk") }
        assertEquals(fragment.getString(R.string.due_date_label), view.findViewById<TextView>(R.id.actions_utility_sort_type).text.toString())

        click(view, R.id.actions_utility_sort_order)
        // Reversing the order also moves the null-due action from last to first, so a missing date
        // sorts as one end of the range and flips with the direction.
        waitUntil { fragment.names() == listOf("Clean the desk", "Prepare the agenda", "Water the plants") }

        click(view, R.id.actions_utility_completed)
        // The completed toggle swaps the list for the seeded action the server already holds as
        // completed.
        waitUntil { fragment.names() == listOf("Send the minutes") }
        click(view, R.id.actions_utility_completed)
        // A second toggle restores the open actions in the last chosen sort and order.
        waitUntil { fragment.names() == listOf("Clean the desk", "Prepare the agenda", "Water the plants") }
    }

    @Test
    fun myActionsShowsOnlyMineAndASubtaskAddedThereGoesToItsOwnRow() {
        // Assigned only to Seed.BEN, so the my-actions filter leaves it out.
        addAction("Water the plants", null, Seed.BEN)
        val (_, fragment) = openActions()
        click(fragment.requireView(), R.id.actions_utility_my_actions)
        waitUntil { fragment.names() == listOf("Prepare the agenda") }

        // the agenda is row 0 on screen but entry 1 of the full list
        val field = fragment.row("Prepare the agenda").itemView.findViewById<EditText>(R.id.action_add_subtask_field)
        field.setText("Print handouts")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The new sub-task is placed ahead of the existing one, in the filtered adapter's entry 0.
        waitUntil { fragment.adapter.actions[0].children?.map { it.name } == listOf("Print handouts", "Book the meeting room") }
        assertEquals(listOf("Prepare the agenda"), fragment.names())
        // takeIf turns an empty list into null, so this passes whether that action's children are
        // null or empty. Either way, the sub-task did not go to whichever action sits at the same
        // index in the full list.
        assertEquals(null, fragment.actions.first { it.name == "Water the plants" }.children?.takeIf { it.isNotEmpty() })

        // and a sub-task deleted there leaves its own row
        fragment.sheetOption(fragment.row("Prepare the agenda").child("Print handouts").itemView, R.id.action_bottom_sheet_delete)
        waitUntil { fragment.adapter.actions[0].children?.map { it.name } == listOf("Book the meeting room") }
        // Deleting on screen also removes the sub-task from the server.
        assertNull(serverAction("Print handouts"))
    }

    @Test
    fun createWithAssigneeAndNoonDueTime() {
        val (activity, fragment) = openActions()
        click(fragment.requireView(), R.id.actions_plus_button)
        // The form is attached to the activity's fragment manager, not the actions fragment's
        // child manager.
        val form = fragment.childOf<NewActionFragment> { activity.supportFragmentManager.fragments }
        val view = form.requireView()
        view.findViewById<EditText>(R.id.add_action_name).setText("Book a taxi")
        view.findViewById<EditText>(R.id.add_action_description).setText("For the guests")

        // Typing in the filter narrows the assignee suggestions. The next assertion expects
        // exactly one match.
        view.findViewById<EditText>(R.id.add_action_assignees_filter).setText("be")
        val suggestions = view.findViewById<RecyclerView>(R.id.add_action_assignees_users)
        var ben: View? = null
        // Waits for the first suggestion's view holder to be bound before tapping it.
        waitUntil { ben = suggestions.findViewHolderForAdapterPosition(0)?.itemView; ben != null }
        assertEquals(1, form.assigneesAdapter.filteredUsers.size)
        ben!!.performClick()
        val chips = view.findViewById<android.widget.LinearLayout>(R.id.add_action_chipgroup)
        assertEquals("Ben Baker", chips.getChildAt(0).findViewById<TextView>(R.id.assignee_selected_name).text.toString())

        // The due-date switch is turned on before the time field is tapped.
        view.findViewById<Switch>(R.id.action_due_date_switch).performClick()
        click(view, R.id.add_action_due_time)
        // getLatestDialog returns the most recently shown dialog. The cast fails if the time field
        // opened anything other than a TimePickerDialog.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(12, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 12:05 shows as "12:05 PM", so noon is not shown as 0 or as AM under a 12-hour format.
        assertEquals("12:05 PM", view.findViewById<TextView>(R.id.add_action_due_time).text.toString())

        click(view, R.id.add_action_button)
        waitUntil { fragment.names().firstOrNull() == "Book a taxi" }
        val saved = serverAction("Book a taxi")!!
        assertEquals("For the guests", saved.desc)
        assertEquals(listOf(Seed.BEN), saved.users)
        // The saved due time is in seconds, so it is multiplied by 1000 and read in the default
        // time zone, giving hour 12 and minute 5 if the picker's time went through unchanged.
        val due = Calendar.getInstance().apply { timeInMillis = saved.due!! * 1000 }
        assertEquals(12 to 5, due.get(Calendar.HOUR_OF_DAY) to due.get(Calendar.MINUTE))
    }

    @Test
    fun editKeepsDueDateAndCompletedStatus() {
        // Three days ahead: 3 × 86400 seconds.
        val due = System.currentTimeMillis() / 1000 + 3 * 86400
        // Set on the server before the screen opens, so the client loads it with the completed
        // action.
        server.withState { st -> st.actions.first { it.name == "Send the minutes" }.due = due }
        val (activity, fragment) = openActions()
        click(fragment.requireView(), R.id.actions_utility_completed)
        waitUntil { fragment.names() == listOf("Send the minutes") }

        // For a top-level action the settings sheet opens from the row's chevron.
        fragment.sheetOption(fragment.row("Send the minutes").itemView.findViewById(R.id.action_chevron), R.id.action_bottom_sheet_edit)
        val form = fragment.childOf<NewActionFragment> { activity.supportFragmentManager.fragments }
        form.requireView().findViewById<EditText>(R.id.add_action_name).setText("Send the minutes to all")
        click(form.requireView(), R.id.add_action_button)

        waitUntil { fragment.names() == listOf("Send the minutes to all") }
        val saved = serverAction("Send the minutes to all")!!
        assertEquals(1, saved.status)
        // Only the name was edited, yet the status stays 1 and the due time stays exactly the
        // value set above.
        assertEquals(due, saved.due)
    }

    @Test
    fun checkboxCompletesKeepsTheTickThroughRedrawAndEditAndReopens() {
        // No users are passed, so this action has an empty assignee list.
        addAction("Water the plants", null)
        val (activity, fragment) = openActions()
        fragment.row("Prepare the agenda").itemView.findViewById<CheckBox>(R.id.action_checkbox).performClick()
        fragment.row("Prepare the agenda").child("Book the meeting room").itemView.findViewById<CheckBox>(R.id.action_child_checkbox).performClick()
        // Both ticks reach the server before the redraw below.
        waitUntil { serverAction("Prepare the agenda")!!.status == 1 && serverAction("Book the meeting room")!!.status == 1 }

        // A sub-task added on another row redraws the list: the ticked row stays ticked
        val field = fragment.row("Water the plants").itemView.findViewById<EditText>(R.id.action_add_subtask_field)
        field.setText("Buy a watering can")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // fragment.actions is read because the sub-task hangs under that action, not under a fixed
        // adapter entry.
        waitUntil { fragment.actions.first { it.name == "Water the plants" }.children?.size == 1 }
        // The row is looked up again after the redraw, because its view holder may have been
        // rebound.
        assertTrue(fragment.row("Prepare the agenda").itemView.findViewById<CheckBox>(R.id.action_checkbox).isChecked)

        // Editing the ticked action, then the ticked sub-task, keeps them done
        fun editDescription(rowView: View, name: String) {
            fragment.sheetOption(rowView, R.id.action_bottom_sheet_edit)
            val form = fragment.childOf<NewActionFragment> { activity.supportFragmentManager.fragments }
            form.requireView().findViewById<EditText>(R.id.add_action_description).setText("Edited")
            click(form.requireView(), R.id.add_action_button)
            waitUntil { serverAction(name)!!.desc == "Edited" }
            assertEquals(1, serverAction(name)!!.status)
        }
        editDescription(fragment.row("Prepare the agenda").itemView.findViewById(R.id.action_chevron), "Prepare the agenda")
        // A sub-task's sheet opens from its whole item view, not from a chevron.
        editDescription(fragment.row("Prepare the agenda").child("Book the meeting room").itemView, "Book the meeting room")

        fragment.row("Prepare the agenda").itemView.findViewById<CheckBox>(R.id.action_checkbox).performClick()
        // Unticking takes the server status back to 0.
        waitUntil { serverAction("Prepare the agenda")!!.status == 0 }
    }

    @Test
    fun deleteRemovesTheRow() {
        addAction("Water the plants", null)
        val (_, fragment) = openActions()
        fragment.sheetOption(fragment.row("Prepare the agenda").itemView.findViewById(R.id.action_chevron), R.id.action_bottom_sheet_delete)
        waitUntil { fragment.names() == listOf("Water the plants") }
        assertNull(serverAction("Prepare the agenda"))
        // The sub-task is deleted on the server along with its parent.
        assertNull(serverAction("Book the meeting room"))
    }

    @Test
    fun subtasksAddedAndReorderedByDragKeepTheServersOrder() {
        val (_, fragment) = openActions()
        val field = fragment.row("Prepare the agenda").itemView.findViewById<EditText>(R.id.action_add_subtask_field)
        // Each new sub-task goes to the front, giving Buy coffee, Print handouts, Book the meeting
        // room.
        listOf("Print handouts", "Buy coffee").forEach { name ->
            field.setText(name)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            waitUntil { fragment.actions[0].children?.firstOrNull()?.name == name }
        }
        // actions[0] is the seeded action here, because this test adds no action of its own.
        assertEquals(fragment.actions[0].id, serverAction("Buy coffee")!!.parentId)

        // drag the last sub-task up one place, as the ItemTouchHelper does
        val row = fragment.row("Prepare the agenda")
        val subtasks = row.itemView.findViewById<RecyclerView>(R.id.action_substaks_recyclerview)
        // Calls onMove directly with UP|DOWN drag flags and no swipe flags. It moves the holder at
        // position 2 onto position 1.
        SubtaskDragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0).onMove(subtasks, row.child("Book the meeting room"), row.child("Print handouts"))
        val order = listOf("Buy coffee", "Book the meeting room", "Print handouts")
        // The local order changes as soon as onMove returns.
        assertEquals(order, fragment.actions[0].children!!.map { it.name })
        // The server's sub-tasks, filtered by parentId and kept in its list order, catch up later
        // with the same order.
        waitUntil { server.withState { st -> st.actions.filter { it.parentId == fragment.actions[0].id }.map { it.name } } == order }
    }

    @Test
    fun subtaskMovesUnderAnotherActionThenBecomesAnAction() {
        addAction("Water the plants", null)
        val (_, fragment) = openActions()
        var row = fragment.row("Prepare the agenda")
        // The move option opens a MoveSubtaskBottomSheetFragment in the actions fragment's child
        // manager.
        fragment.sheetOption(row.child("Book the meeting room").itemView, R.id.action_bottom_sheet_move_subtask)
        val picker = fragment.childOf<MoveSubtaskBottomSheetFragment> { fragment.childFragmentManager.fragments }
        val targets = picker.requireView().findViewById<RecyclerView>(R.id.move_subtask_bottom_sheet_recyclerview)
        var water: View? = null
        // The picker lists target actions by filteredActions. The target's index there is the
        // adapter position used to find its view.
        waitUntil { water = targets.findViewHolderForAdapterPosition(picker.adapter!!.filteredActions.indexOfFirst { it.name == "Water the plants" })?.itemView; water != null }
        water!!.performClick()
        // The sub-task now shows as the only child of the action it was moved to.
        waitUntil { fragment.actions.firstOrNull { it.name == "Water the plants" }?.children?.map { it.name } == listOf("Book the meeting room") }

        row = fragment.row("Water the plants")
        // move_subtask_new turns the sub-task into a top-level action.
        fragment.sheetOption(row.child("Book the meeting room").itemView, R.id.action_bottom_sheet_move_subtask_new)
        waitUntil { "Book the meeting room" in fragment.names() }
        // On the server the former sub-task has no parent left.
        assertNull(serverAction("Book the meeting room")!!.parentId)
    }

    @Test
    fun channelLeftBeforeASubtaskBecomesAnActionStaysClosed() {
        val (_, fragment) = openActions()
        // Holds the server's replies to action.move until countDown releases them.
        val move = server.hold("action.move")
        fragment.sheetOption(fragment.row("Prepare the agenda").child("Book the meeting room").itemView, R.id.action_bottom_sheet_move_subtask_new)
        // The screen is torn down while the move request is still held.
        screen.pause().stop().destroy()
        move.countDown()
        // The wait ends once the server has applied the move and OkHttp has no calls running, so
        // the late reply has reached a destroyed screen before the test ends.
        waitUntil { serverAction("Book the meeting room")!!.parentId == null && ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
    }

    @Test
    fun moveToAnotherChannel() {
        addAction("Water the plants", null)
        val (_, fragment) = openActions()
        // Moving to another channel starts from the row's chevron, as for any top-level action.
        fragment.sheetOption(fragment.row("Prepare the agenda").itemView.findViewById(R.id.action_chevron), R.id.action_bottom_sheet_move)
        val picker = fragment.childOf<MoveActionBottomSheet> { fragment.childFragmentManager.fragments }
        val channels = picker.requireView().findViewById<RecyclerView>(R.id.move_action_bottom_sheet_recyclerview)
        var design: View? = null
        waitUntil {
            // The adapter may not be set or filled on an early poll. The -1 fallback keeps design
            // null so polling goes on.
            val index = (channels.adapter as? ChannelSuggestionAdapter)?.filteredChannels?.indexOfFirst { it.id == Seed.DESIGN } ?: -1
            design = if (index < 0) null else channels.findViewHolderForAdapterPosition(index)?.itemView
            design != null
        }
        design!!.performClick()
        // The moved action leaves this channel's list.
        waitUntil { fragment.names() == listOf("Water the plants") }
        assertEquals(Seed.DESIGN, serverAction("Prepare the agenda")!!.channelId)
        // Its sub-task is moved to the other channel too.
        assertEquals(Seed.DESIGN, serverAction("Book the meeting room")!!.channelId)
    }

    @Test
    fun openedWithAnActionIdSelectsTheTabAndScrollsToIt() {
        // Fifteen actions added at the head of the list push the seeded action further down.
        repeat(15) { addAction("Errand $it", null) }
        val target = server.withState { st -> st.actions.first { it.name == "Prepare the agenda" }.id }
        val (activity, fragment) = openActions(actionId = target)
        // openActions skipped the tab click because an id was given, so tab 1 was selected by the
        // screen from the extra.
        assertEquals(1, activity.findViewById<TabLayout>(R.id.channel_tabs).selectedTabPosition)
        assertEquals("Prepare the agenda", fragment.names().last())
        // row() only returns once a view holder exists at that position, so this fails unless the
        // list has scrolled to the target.
        fragment.row("Prepare the agenda")
    }
}
