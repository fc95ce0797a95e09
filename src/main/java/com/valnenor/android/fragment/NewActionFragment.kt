/*
 * Shows a form for creating a new Action or editing the one passed in the arguments under
 * "ACTION_EXTRA", and hands the result to `callback`. onCreate loads the channel's members into
 * `assigneesAdapter`. onViewCreated then prefills the form, wires the listeners and replays any
 * existing assignees. Choosing an assignee moves the user from the adapter's list into `assignees`
 * and adds a chip view; deleting the chip reverses this. On submit the name is validated, an
 * Action is built from the form, `selectedDate` and `assignees`, the matching callback method is
 * called and the back stack is popped.
 */
package com.valnenor.android.fragment

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.AssigneeSearchWatcher
import app.ui.DueDateCheckedListener
import app.ui.DueDateClickListener
import app.ui.DueTimeClickListener
import app.ui.adapter.AssigneeAdapter
import app.ui.layout.SpacingItemDecoration
import app.callback.ActionsCallback
import app.callback.AssigneeListener
import app.chat.ui.InitialsAvatar
import app.chat.ui.hideAppBar
import app.chat.ui.showAppBar
import app.chat.ui.snack
import app.shared.AppState

import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

class NewActionFragment : DialogFragment(), AssigneeListener {

    /**
     * Null means create mode. Non-null means edit mode, which switches the button handlers, the
     * button labels and the prefilled fields.
     */
    var action: Action? = null
    /**
     * Defaults to now, or to the edited action's due date, until a picker changes it. It is read
     * only when the due date switch is on.
     */
    val selectedDate = Calendar.getInstance(TimeZone.getDefault())
    /**
     * Must be assigned by the host before either button is tapped, or the submit methods throw
     * UninitializedPropertyAccessException.
     */
    lateinit var callback : ActionsCallback

    // Headers sent with profile picture requests
    private object AuthHeaders : Headers {
        /**
         * Built on each request, so every image load reads the current AppState.user.token.
         */
        override fun getHeaders(): Map<String, String> {
            return mapOf(
                    "Authorization" to "Bearer ${AppState.user.token}",
                    "User-Agent" to "Android")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.BOTTOM)
        // The host must be a ChannelActivity, and the channel's members list must be non-null, or
        // `!!` throws here.
        action = arguments?.getSerializable("ACTION_EXTRA") as Action?
        this.members.addAll((activity as ChannelActivity).getChannel().members!!)
        // Built in onCreate so it already exists when onViewCreated attaches it and replays the
        // assignees into it.
        assigneesAdapter = AssigneeAdapter(members, this)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The app bar stays hidden for as long as this view exists, and onDestroyView shows it
        // again.
        hideAppBar(activity)
        return inflater.inflate(R.layout.fragment_add_action, container, false)
    }

    override fun onDestroyView() {
        showAppBar(activity)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.add_action_back_button).setOnClickListener {
            (activity as AppCompatActivity).supportFragmentManager.popBackStack()
        }

        // The same handler is attached to both the text link and the button, so the two always
        // perform the same action.
        if (action != null) {
            requireView().findViewById<TextView>(R.id.add_action_create_alternate).setOnClickListener { updateAction() }
            requireView().findViewById<MaterialButton>(R.id.add_action_button).setOnClickListener { updateAction() }
        } else {
            requireView().findViewById<TextView>(R.id.add_action_create_alternate).setOnClickListener { createAction() }
            requireView().findViewById<MaterialButton>(R.id.add_action_button).setOnClickListener { createAction() }
        }

        if (action != null) {
            requireView().findViewById<EditText>(R.id.add_action_name).setText(action!!.name ?: "")
            requireView().findViewById<EditText>(R.id.add_action_description).setText(action!!.description ?: "")
        }

        // Each existing assignee goes through onAssigneeChosen, so it gets a chip and is removed
        // from the pickable list. This needs the view, which is why it runs here and not in
        // onCreate.
        if (action?.users != null) {
            for (user in action!!.users!!) {
                onAssigneeChosen(user)
            }
        }

        requireView().findViewById<EditText>(R.id.add_action_assignees_filter).addTextChangedListener(AssigneeSearchWatcher(this))
        requireView().findViewById<RecyclerView>(R.id.add_action_assignees_users).layoutManager = LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.add_action_assignees_users).addItemDecoration(
                SpacingItemDecoration(
                        context!!.resources.displayMetrics.density.roundToInt()))
        requireView().findViewById<RecyclerView>(R.id.add_action_assignees_users).adapter = assigneesAdapter

        // The listener is attached before the switch is checked below, so edit mode with a due
        // date goes through DueDateCheckedListener just as a user toggle would.
        requireView().findViewById<Switch>(R.id.action_due_date_switch).setOnCheckedChangeListener(
                DueDateCheckedListener(this)
        )

        if (action?.dueOnTs != null) {
            requireView().findViewById<Switch>(R.id.action_due_date_switch).isChecked = true
        }

        // The pickers are seeded with the current date and time, not with `selectedDate`.
        val today = Calendar.getInstance(TimeZone.getDefault())
        val minutes = today.get(Calendar.MINUTE)
        val hour24 = today.get(Calendar.HOUR_OF_DAY)
        val date = today.get(Calendar.DATE)
        // Calendar.MONTH is zero-based, so January is 0.
        val month = today.get(Calendar.MONTH)
        val year = today.get(Calendar.YEAR)

        if (action?.dueOnTs != null) {
            // dueOnTs is in seconds and Calendar needs milliseconds, so for example 1_700_000_000
            // becomes 1_700_000_000_000.
            selectedDate.timeInMillis = action!!.dueOnTs!! * 1000
            requireView().findViewById<TextView>(R.id.add_action_due_date).text =
                    SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(
                            action!!.dueOnTs!! * 1000
                    )
            // "hh:mm a" is a 12-hour clock, so 14:05 shows as 02:05 followed by the locale's PM
            // marker.
            requireView().findViewById<TextView>(R.id.add_action_due_time).text =
                    SimpleDateFormat("hh:mm a", Locale.getDefault()).format(
                            action!!.dueOnTs!! * 1000
                    )
        } else {
            // With no due date the labels show the current moment, which matches the default value
            // of `selectedDate`.
            requireView().findViewById<TextView>(R.id.add_action_due_date).text =
                    SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(
                            Calendar.getInstance(
                                    TimeZone.getDefault()
                            ).time
                    )
            requireView().findViewById<TextView>(R.id.add_action_due_time).text =
                    SimpleDateFormat("hh:mm a", Locale.getDefault()).format(
                            Calendar.getInstance(
                                    TimeZone.getDefault()
                            ).time
                    )
        }

        requireView().findViewById<TextView>(R.id.add_action_due_date).setOnClickListener(
                DueDateClickListener(this, year, month, date)
        )

        requireView().findViewById<TextView>(R.id.add_action_due_time).setOnClickListener(
                DueTimeClickListener(this, hour24, minutes)
        )

        if (action != null) {
            requireView().findViewById<TextView>(R.id.add_action_create_alternate).text = getString(
                    R.string.save_label)
            requireView().findViewById<MaterialButton>(R.id.add_action_button).text = getString(
                    R.string.save_label)
        }
    }

    /**
     * Any field the server fills in is left null, and 1 and 0 go into the slots where updateAction
     * copies type and status.
     */
    private fun createAction() {
        if (!validateName()) {
            return
        }

        val name = requireView().findViewById<EditText>(R.id.add_action_name)
                .text.toString()
        val description = requireView().findViewById<EditText>(R.id.add_action_description)
                .text.toString()
        // Dividing by 1000 truncates to whole seconds, so 1_700_000_000_999 ms becomes
        // 1_700_000_000.
        val dueOn = if (requireView()
                        .findViewById<Switch>(R.id.action_due_date_switch).isChecked) {
            selectedDate.timeInMillis / 1000
        } else {
            null
        }

        callback.onActionCreated(
                Action(
                null, null, null, null,
                name, description, 1, 0, null, null, null, dueOn, null,
                null, assignees))

        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }

    /**
     * Blank input, including whitespace only, shows a snackbar and blocks submission.
     */
    private fun validateName(): Boolean {
        val name = requireView().findViewById<EditText>(R.id.add_action_name)
        if (name.text.isNullOrBlank()) {
            activity?.snack(getString(R.string.action_create_no_name_error))
            return false
        }
        return true
    }

    private fun updateAction() {
        if (!validateName()) {
            return
        }

        val name = requireView().findViewById<EditText>(R.id.add_action_name)
                .text.toString()
        val description = requireView().findViewById<EditText>(R.id.add_action_description)
                .text.toString()
        // Unlike in createAction, an unchecked switch sends -1L here rather than null.
        val dueOn = if (requireView()
                        .findViewById<Switch>(R.id.action_due_date_switch).isChecked) {
            selectedDate.timeInMillis / 1000
        } else {
            -1L
        }
        // Ids, channel, type, status, creation and update metadata and children are copied from
        // the original action. Only the name, description, due time and assignees come from the
        // form.
        callback.onActionEdited(
                Action(
                action?.id, action?.parentId, action?.channelId, action?.channelName,
                name, description, action?.type, action?.status, action?.createdOn, action?.createdBy,
                action?.updatedOnTs, dueOn, action?.updatedBy,
                action?.children, assignees))

        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }


    /**
     * The channel's members, filled once in onCreate and handed to `assigneesAdapter`.
     */
    val members = ArrayList<User>()

    /**
     * Picking appends to `assignees` and removes every adapter entry with the same id, so one
     * person cannot be picked twice from the list. This uses requireView, so it is valid only
     * while the view exists.
     */
    override fun onAssigneeChosen(user: User) {
        assignees.add(user)
        assigneesAdapter.users.removeAll { it.id == user.id }
        // Clearing the filter resets the search after each pick.
        requireView().findViewById<EditText>(R.id.add_action_assignees_filter).setText("")
        // Inflated with a null parent, so the root's layout_* attributes are not applied until
        // addView gives it default parameters.
        val itemView = LayoutInflater.from(context!!).inflate(
                R.layout.assignee_selected_view_holder, null)
        itemView.findViewById<ImageView>(R.id.assignee_selected_delete).setOnClickListener {
            // Undoes the pick: the user leaves `assignees`, the chip is removed, and the user is
            // put back at the front of the adapter list.
            assignees.remove(user)
            requireView().findViewById<LinearLayout>(R.id.add_action_chipgroup).removeView(itemView)
            assigneesAdapter.users.add(0, user)
            requireView().findViewById<EditText>(R.id.add_action_assignees_filter).setText("")
        }
        itemView.findViewById<TextView>(R.id.assignee_selected_name).text = user.name
        // Asks the backend for the user's medium-size picture. AuthHeaders adds the bearer token
        // to every request.
        val url = ASNetwork.baseUrl + "user.image.get?" +
                "user_id=${user.id}&image_class=medium"
        val urlWithHeader = GlideUrl(url, AuthHeaders)

        // The online dot is only ever turned on here, so a false or null status keeps whatever
        // visibility the layout sets.
        if (user.onlineStatus == true) {
            itemView.findViewById<ImageView>(R.id.assignee_selected_user_online).visibility =
                    View.VISIBLE
        }

        // If the load fails, an initials drawable is shown instead, built from "AS" when the user
        // has no name, and the result is cropped to a circle.
        Glide.with(itemView.context).load(urlWithHeader)
                .error(
                        InitialsAvatar.createInitialsDrawable(
                                user.name ?: "AS", 42,
                                18, R.color.card_top_background_grey,
                                R.color.default_icon_color,
                                context!!
                        )).circleCrop()
                .into(itemView.findViewById<ImageView>(R.id.assignee_selected_profile_picture))
        requireView().findViewById<LinearLayout>(R.id.add_action_chipgroup).addView(itemView)
    }

    /**
     * Assigned in onCreate. The adapter's `users` list is edited directly by onAssigneeChosen and
     * by the chip delete handler.
     */
    lateinit var assigneesAdapter: AssigneeAdapter
    /**
     * The currently chosen users, in the order picked. Both submit methods pass this list into the
     * new Action.
     */
    private val assignees = ArrayList<User>()
}
