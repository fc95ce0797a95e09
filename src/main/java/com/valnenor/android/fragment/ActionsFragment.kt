/*
 * Shows one channel's actions in a RecyclerView and keeps that list in step with the server as the
 * user creates, edits, deletes, moves and reorders actions and sub-tasks. The fragment keeps its
 * own actions list, while the adapter holds the shown actions plus a parallel viewTypes list;
 * refreshList, showLoading and showEmpty are the methods here that rewrite that pair. The callback
 * methods either open a sheet or editor fragment, or send one ASNetwork request and, on success,
 * patch the local lists in place or reload through loadActions. Failed responses are routed to the
 * callback's own onFailure, which shows a snack only while an activity is attached. onCreate must
 * run before onViewCreated, because the first list request uses the channelId read from the
 * arguments.
 */
package com.valnenor.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ActionListAdapter
import app.callback.ActionsCallback
import app.chat.ui.snack
import app.shared.AppState
import app.ui.ActionsFragmentListCallback
import app.ui.ActionSettingsSheet
import app.ui.MoveActionBottomSheet
import app.ui.MoveSubtaskBottomSheetFragment
import app.ui.OpenNewActionListener
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.response.ActionCreateResponse
import com.valnenor.android.network.response.MetaResponse
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.ActionsFilterListener
import unnamed.SortToggleListener

/**
 * Passed to the adapter as its last constructor argument and set as the callback of the
 * NewActionFragment it opens, so it implements the ActionsCallback methods below.
 */
class ActionsFragment: Fragment(), ActionsCallback {

    companion object {

        /**
         * Callable as a static method from Java. Note that sortDesc comes before sortMode in this
         * signature, while ASNetwork.actionList takes them in the opposite order, and the callers
         * below pass sortDesc then sortType to match.
         */
        @JvmStatic fun loadActions(fragment: ActionsFragment, channelId: Long, completed: Int, sortDesc: Int, sortMode: String) {
            fragment.showLoading()
            // Shows the loading row until ActionsFragmentListCallback receives the list.
            ASNetwork.actionList(channelId, completed, sortMode, sortDesc, ActionsFragmentListCallback(fragment))
        }

        /**
         * Keeps only the actions whose users include AppState.user by id; actions with null users
         * are skipped. Example: of three loaded actions, if only one lists the current user,
         * refreshList gets a one-item list; if none do, showEmpty runs instead. The fragment's
         * actions list itself is not changed.
         */
        @JvmStatic fun filterMyActions(fragment: ActionsFragment) {
            val filteredActions = ArrayList<Action>()
            for (action in fragment.actions) {
                action.users?.let { actionUsers ->
                    if (actionUsers.isNotEmpty() &&
                            actionUsers.any { it.id == AppState.user.id }) {
                        filteredActions.add(action)
                    }
                }
            }
            if (filteredActions.size > 0) {
                fragment.refreshList(filteredActions)
            } else {
                fragment.showEmpty()
            }
        }

    }

    /**
     * Replaced in onCreate from the arguments; the list, create and reload requests in this class
     * send it.
     */
    @JvmField var channelId = -1L
    /**
     * Id of the action to scroll to after each refreshList; onCreate also copies it into the
     * adapter.
     */
    var actionId = -1L
    /**
     * When true, onViewCreated hides the plus button.
     */
    var readOnly = false
    /**
     * The fragment's own list of loaded actions; the local edits below change it and then pass it
     * to refreshList, and filterMyActions reads it.
     */
    @JvmField val actions = ArrayList<Action>()

    /**
     * Starts with empty lists and actionId -1; onCreate sets the real actionId before any rows are
     * shown.
     */
    val adapter = ActionListAdapter(ArrayList(), ArrayList(), -1L, this)
    /**
     * Sort mode sent with every list request; the first load uses "channel".
     */
    @JvmField var sortType = "channel"

    /**
     * Sort direction sent with every list request, 0 on the first load.
     */
    @JvmField var sortDesc = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong returns 0 when the key is missing, so the !! throws only when the
        // fragment has no arguments at all.
        channelId = arguments?.getLong("CHANNEL_ID_EXTRA")!!
        actionId = arguments?.getLong("ACTION_ID_EXTRA")!!
        readOnly = arguments?.getBoolean("IS_READ_ONLY_EXTRA") ?: false
        adapter.actionId = actionId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both filter tabs start unselected; the move callbacks later read the completed tab's
        // isSelected to rebuild the completed flag for their reloads.
        view.findViewById<TextView>(R.id.actions_utility_my_actions).apply {
            isSelected = false
            setOnClickListener(ActionsFilterListener(0, this@ActionsFragment))
        }
        view.findViewById<TextView>(R.id.actions_utility_completed).apply {
            isSelected = false
            setOnClickListener(ActionsFilterListener(1, this@ActionsFragment))
        }
        view.findViewById<TextView>(R.id.actions_utility_sort_type)
            .setOnClickListener(SortToggleListener(0, this))
        view.findViewById<ImageView>(R.id.actions_utility_sort_order)
            .setOnClickListener(SortToggleListener(1, this))
        view.findViewById<FloatingActionButton>(R.id.actions_plus_button)
            .setOnClickListener(OpenNewActionListener(this))

        // A read-only screen gets no plus button, so no new action can be opened from it.
        if (readOnly) {
            view.findViewById<FloatingActionButton>(R.id.actions_plus_button).hide()
        }

        view.findViewById<RecyclerView>(R.id.actions_recyclerview).adapter = adapter
        showLoading()
        // The first load always asks for non-completed actions (0), using the current sort and
        // sort order.
        ASNetwork.actionList(channelId, 0, sortType, sortDesc, ActionsFragmentListCallback(this))
    }

    /**
     * Keeps adapter.actions and adapter.viewTypes in step, with one 111 entry per action.
     */
    fun refreshList(list: List<Action>) {
        // Any loading or empty entry left in viewTypes by showLoading or showEmpty is dropped
        // here, since both lists are cleared before refilling.
        adapter.actions.clear()
        adapter.viewTypes.clear()
        adapter.actions.addAll(list)
        for (i in list.indices) {
            adapter.viewTypes.add(111)
        }
        // The slide-in layout animation is set and scheduled on each call, so every refresh
        // animates the rows again.
        val controller = AnimationUtils.loadLayoutAnimation(
            activity,
            R.anim.layout_animation_slide_in
        )
        view!!.findViewById<RecyclerView>(R.id.actions_recyclerview).apply {
            layoutAnimation = controller
            scheduleLayoutAnimation()
        }
        adapter.notifyDataSetChanged()

        // indexOfFirst gives -1 when the action is not in the list, and then no scroll happens.
        // Example: actionId 42 found at index 5 scrolls to row 5.
        val scrollToPos = adapter.actions.indexOfFirst { it.id == actionId }
        if (actionId > -1 && scrollToPos > -1) {
            view!!.findViewById<RecyclerView>(R.id.actions_recyclerview)
                    .smoothScrollToPosition(scrollToPos)
        }
    }

    /**
     * Empties adapter.actions and leaves a single 102 view type, so the list shows one row while a
     * request is pending. The fragment's own actions list is untouched.
     */
    fun showLoading() {
        adapter.actions.clear()
        adapter.viewTypes.clear()
        adapter.viewTypes.add(102)
        adapter.notifyDataSetChanged()
    }

    /**
     * Leaves a single 110 view type; unlike showLoading, adapter.actions is not cleared here.
     */
    fun showEmpty() {
        adapter.viewTypes.clear()
        adapter.viewTypes.add(110)
        adapter.notifyDataSetChanged()
    }

    /**
     * Deletes on the server first and only then updates locally: a sub-task (parentId above -1) is
     * dropped from its parent's children, and a top-level action is removed from actions and the
     * list redrawn.
     */
    override fun onActionDeleteChosen(actionId: Long, parentId: Long) {
        AppState.analytics?.logEvent("delete_action", null)
        ASNetwork.deleteAction(actionId,
                object: Callback<MetaResponse> {
                    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                        if (!response.isSuccessful) {
                            // Reads meta.error from the JSON error body; any exception, including
                            // a null body or a missing key, falls back to the string resource.
                            // This onFailure then shows its fixed message, not the parsed text.
                            val errorMsg = try {
                                val err = response.errorBody()?.string()
                                val jsonObj = JSONObject(err)
                                jsonObj.getJSONObject("meta")
                                        .getString("error")
                            } catch (e: Exception) {
                                getString(R.string.action_delete_error)
                            }
                            onFailure(call, Throwable(errorMsg))
                            return
                        } else if (parentId > -1) {
                            // If the action is a sub-task, delete it locally from its parent's children list.
                            val index = actions.indexOfFirst { it.id == parentId }
                            if (index == -1) {
                                val errorMsg = try {
                                    val err = response.errorBody()?.string()
                                    val jsonObj = JSONObject(err)
                                    jsonObj.getJSONObject("meta")
                                            .getString("error")
                                } catch (e: Exception) {
                                    getString(R.string.action_delete_error)
                                }
                                onFailure(call, Throwable(errorMsg))
                                return
                            } else {
                                // Builds a new list without the deleted child and assigns it to
                                // both the fragment list and the adapter row of that parent.
                                val children = ArrayList<Action>()
                                actions[index].children?.let { childList ->
                                    for (child in childList) {
                                        if (child.id != actionId) {
                                            children.add(child)
                                        }
                                    }
                                }
                                actions[index].children = children
                                // The adapter's row for the parent is found by id and given the
                                // same new list; if no row matches, only the fragment list
                                // changes.
                                adapter.actions.find { it.id == parentId }?.children = children
                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            // Otherwise remove it from the list of actions
                            val index = actions.indexOfFirst { it.id == actionId }
                            actions.removeAt(index)
                            refreshList(actions)
                        }
                    }

                    // Ignores t and always shows the fixed delete error text.
                    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                        activity?.let { activity ->
                            val err = getString(R.string.action_delete_error)
                            activity.snack(err)
                        }
                    }
                })
    }

    /**
     * Sends the full edited action. Assignees become comma-separated ids: users with ids 4 and 9
     * give "4,9," and the trailing comma is cut to "4,9"; null or empty users give an empty
     * string.
     */
    override fun onActionEdited(action: Action) {
        AppState.analytics?.logEvent("update_action", null)
        var assigneeString = ""
        action.users?.let { users ->
            for (assignee in users)
                assigneeString += "${assignee.id},"
        }
        if (assigneeString.endsWith(","))
            assigneeString = assigneeString.substring(0, assigneeString.length - 1)
        // action.id must be non-null or the !! throws before any request is sent.
        ASNetwork.updateAction(action.id!!, action.name, action.description, action.type,
                action.status, action.dueOnTs, action.parentId, action.channelId,
                assigneeString, object : Callback<ActionCreateResponse> {
            override fun onResponse(call: Call<ActionCreateResponse>, response: Response<ActionCreateResponse>) {
                if (!response.isSuccessful) {
                    // An empty Throwable is enough here, since onFailure shows only the fixed
                    // update error.
                    onFailure(call, Throwable())
                } else if ((action.parentId ?: -1L) > -1) {
                    // Update a local sub-task
                    val index = actions.indexOfFirst { it.id == action.parentId }
                    if (index == -1) {
                        val errorMsg = try {
                            val err = response.errorBody()?.string()
                            val jsonObj = JSONObject(err)
                            jsonObj.getJSONObject("meta")
                                    .getString("error")
                        } catch (e: Exception) {
                            getString(R.string.action_update_error)
                        }
                        onFailure(call, Throwable(errorMsg))
                        return
                    } else {
                        // Rebuilds the parent's children in their existing order, swapping the
                        // edited child for the copy the server returned.
                        val children = ArrayList<Action>()
                        actions[index].children?.let { childList ->
                            for (child in childList)
                                if (child.id != action.id)
                                    children.add(child)
                                else
                                    children.add(response.body()?.action!!)
                        }
                        actions[index].children = children
                        adapter.actions.find { it.id == action.parentId }?.children = children
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    // Otherwise, refresh the list of actions with the updated item
                    val index = actions.indexOfFirst { it.id == action.id }
                    // The top-level entry is replaced by the server's returned copy rather than
                    // the locally edited one.
                    actions[index] = response.body()?.action!!
                    refreshList(actions)
                }
            }

            override fun onFailure(call: Call<ActionCreateResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }

    /**
     * Passes MoveSubtaskBottomSheetFragment the action id and a copy of actions without that
     * action, so the sheet lists only other actions; the fragment's own list is not changed.
     */
    override fun onMoveSubtaskChosen(actionId: Long) {
        val filteredList = ArrayList(actions).apply {
            removeAll { it.id == actionId }
        }
        val bottomSheet = MoveSubtaskBottomSheetFragment()
        val args = Bundle().apply {
            putLong("ACTION_ID_EXTRA", actionId)
            putSerializable("ACTIONS_EXTRA", filteredList)
        }
        bottomSheet.arguments = args
        bottomSheet.show(this.childFragmentManager, MoveSubtaskBottomSheetFragment::class.java.name)
    }

    /**
     * Sends a null parent and a null after id to move the action out to the top level, then
     * reloads the whole list instead of patching it locally.
     */
    override fun onMoveToTopLevelChosen(actionId: Long) {
        ASNetwork.moveAction(actionId, null, null, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    val errorMsg = try {
                        val err = response.errorBody()?.string()
                        val jsonObj = JSONObject(err)
                        jsonObj.getJSONObject("meta")
                                .getString("error")
                    } catch (e: Exception) {
                        getString(R.string.action_update_error)
                    }
                    onFailure(call, Throwable(errorMsg))
                    return
                } else {
                    // The completed filter is read from the selected state of the completed tab,
                    // so the reload keeps the current filter, page and sort. A screen already left
                    // has nothing to reload.
                    if (view == null) return
                    val completed = view!!.findViewById<TextView>(R.id.actions_utility_completed).isSelected
                    val completedInt = if (completed) 1 else 0
                    ActionsFragment.loadActions(this@ActionsFragment, channelId, completedInt, sortDesc, sortType)
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }

    /**
     * Opens ActionSettingsSheet as a child fragment with the whole action put in its arguments.
     */
    override fun onActionSettingsRequested(action: Action) {
        val bottomSheet = ActionSettingsSheet()
        val args = Bundle().apply { putSerializable("ACTION_EXTRA", action) }
        bottomSheet.arguments = args
        bottomSheet.show(this.childFragmentManager, ActionSettingsSheet::class.java.name)
    }

    /**
     * Adds NewActionFragment on the activity's overlay container with the action to edit and this
     * fragment as its callback; it is added, not replaced, and goes on the back stack so Back
     * removes it.
     */
    override fun onActionEditChosen(action: Action) {
        val fragment = NewActionFragment()
        val args = Bundle().apply { putSerializable("ACTION_EXTRA", action) }
        fragment.arguments = args
        fragment.callback = this
        (activity as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(R.id.overlay_fragment_container, fragment)
                .addToBackStack(NewActionFragment::class.java.name)
                .commit()
    }

    /**
     * Reorders the sub-task in the adapter's copy of the parent at once, then tells the server; a
     * failed response shows a snack and leaves the local order as moved.
     */
    override fun onSubtaskReordered(subtaskId: Long, parentId: Long, afterId: Long?) {
        var parentIndex = adapter.actions.indexOfFirst { it.id == parentId }
        // An unknown parent leaves everything unchanged and sends no request.
        if (parentIndex < 0) return

        // newIndex is taken before the child is removed. Example: children [a,b,c], moving a after
        // afterId c gives newIndex 2, and after removal [b,c] it becomes [b,c,a]. With
        // afterId null the child goes to index 0.
        var childIndex = adapter.actions[parentIndex].children?.indexOfFirst { it.id == subtaskId } ?: 0
        var newIndex = 0
        if (afterId != null) {
            // When the target sits before the child, +1 puts the child after it once the child is
            // removed. Example: children [a,b,c], moving c after a gives childIndex 2 and a at 0 <
            // 2, so newIndex 1; removing c leaves [a,b] and inserting at 1 gives [a,c,b].
            newIndex = adapter.actions[parentIndex].children?.indexOfFirst { it.id == afterId }?.let { if (it < childIndex) it + 1 else it } ?: 1
        }
        // toMutableList makes a new list, so the previous children list object is left as it was
        // and the reordered copy is assigned back.
        val adapterCopy = adapter.actions[parentIndex].children?.toMutableList()
        val removed = adapterCopy?.removeAt(childIndex)
        adapterCopy?.add(newIndex, removed!!)
        adapter.actions[parentIndex].children = adapterCopy
        // afterId is sent exactly as given to the method, including null.
        ASNetwork.moveAction(subtaskId, parentId, afterId, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    val errorMsg = try {
                        val err = response.errorBody()?.string()
                        val jsonObj = JSONObject(err)
                        jsonObj.getJSONObject("meta")
                                .getString("error")
                    } catch (e: Exception) {
                        getString(R.string.action_update_error)
                    }
                    onFailure(call, Throwable(errorMsg))
                    return
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }

    /**
     * showLoading runs before the request, so the list shows its loading row until the reply.
     * Assignees are joined without a trailing comma: ids 4 and 9 give "4" plus a comma at i=0 (0 <
     * 1), then "9" at i=1, so "4,9". users, name, type and status must be non-null.
     */
    override fun onActionCreated(action: Action) {
        AppState.analytics?.logEvent("create_action", null)
        showLoading()
        var assigneeString = ""
        action.users!!.indices.forEach { i ->
            assigneeString += "${action.users!![i].id}"
            if (i < action.users!!.size - 1)
                assigneeString += ","
        }
        // The parent id is null, so this always creates a top-level action in this fragment's
        // channel.
        ASNetwork.createAction(channelId, action.name!!, action.description, action.type!!, action.status!!,
                action.dueOnTs, null, assigneeString, object : Callback<ActionCreateResponse> {
                    override fun onResponse(call: Call<ActionCreateResponse>, response: Response<ActionCreateResponse>) {
                        if (!response.isSuccessful) {
                            val errorMsg = try {
                                val err = response.errorBody()?.string()
                                val jsonObj = JSONObject(err)
                                jsonObj.getJSONObject("meta")
                                        .getString("error")
                            } catch (e: Exception) {
                                getString(R.string.action_create_error)
                            }
                            onFailure(call, Throwable(errorMsg))
                            return
                        } else {
                            // The new action goes first in the fragment list before refreshList
                            // redraws it.
                            actions.add(0, response.body()?.action!!)
                            refreshList(actions)
                        }
                    }

                    // The message from t is shown, so a parsed meta.error reaches the user; a null
                    // message falls back to the fixed create error.
                    override fun onFailure(call: Call<ActionCreateResponse>, t: Throwable) {
                        activity?.let { activity ->
                            val err = t.message ?: getString(R.string.action_create_error)
                            activity.snack(err)
                        }
                    }
                })
    }

    /**
     * Moves the sub-task under newParentId with no after id, then reloads with the completed flag
     * from the completed tab and the current sort.
     */
    override fun onSubtaskMoved(subtaskId: Long, newParentId: Long) {
        ASNetwork.moveAction(subtaskId, newParentId, null, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    val errorMsg = try {
                        val err = response.errorBody()?.string()
                        val jsonObj = JSONObject(err)
                        jsonObj.getJSONObject("meta")
                                .getString("error")
                    } catch (e: Exception) {
                        getString(R.string.action_update_error)
                    }
                    onFailure(call, Throwable(errorMsg))
                    return
                } else {
                    val completed = view!!.findViewById<TextView>(R.id.actions_utility_completed).isSelected
                    val completedInt = if (completed) 1 else 0
                    ActionsFragment.loadActions(this@ActionsFragment, channelId,
                        completedInt, sortDesc, sortType)
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }

    /**
     * Opens MoveActionBottomSheet as a child fragment with only the action id in its arguments.
     */
    override fun onMoveActionChosen(actionId: Long) {
        val selectorFragment = MoveActionBottomSheet()
        val args = Bundle().apply { putLong("ACTION_ID_EXTRA", actionId) }
        selectorFragment.arguments = args
        selectorFragment.show(this.childFragmentManager, MoveActionBottomSheet::class.java.name)
    }

    /**
     * Creates a sub-task with only a name, type 1, status 0, the given parent and no assignees.
     * The parent's index is looked up when the reply arrives, and a missing parent takes the same
     * path as a failed response.
     */
    override fun onSubtaskAdded(parentId: Long, name: String) {
        ASNetwork.createAction(channelId, name, null, 1,
                0, null, parentId, "", object : Callback<ActionCreateResponse> {
            override fun onResponse(call: Call<ActionCreateResponse>, response: Response<ActionCreateResponse>) {
                val index = actions.indexOfFirst { it.id == parentId }
                if (!response.isSuccessful or (index == -1)) {
                    val errorMsg = try {
                        val err = response.errorBody()?.string()
                        val jsonObj = JSONObject(err)
                        jsonObj.getJSONObject("meta")
                                .getString("error")
                    } catch (e: Exception) {
                        getString(R.string.action_create_error)
                    }
                    onFailure(call, Throwable(errorMsg))
                    return
                }

                // The new child goes first, followed by the parent's existing children: [x,y]
                // becomes [new,x,y]; null or empty children leave just [new].
                var children = ArrayList<Action>()
                children.add(response.body()?.action!!)
                actions[index].children?.let { childArray ->
                    if (childArray.isNotEmpty()) {
                        children.addAll(actions[index].children!!)
                    }
                }
                actions[index].children = children
                adapter.actions.find { it.id == parentId }?.children = children
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<ActionCreateResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = t.message ?: getString(R.string.action_create_error)
                    activity.snack(err)
                }
            }
        })
    }

    override fun onStatusChanged(actionId: Long, status: Int) {
        AppState.analytics?.logEvent("update_action", null)
        // Only the status is sent and every other field is null. On success the
        // local action (or sub-task) takes the new status.
        ASNetwork.updateAction(actionId, null, null, null, status, null,
                null, null, null, object : Callback<ActionCreateResponse> {
            // The search covers top-level actions and one level of their children. The + and
            // flatMap build new lists of the same Action objects, so setting status on the match
            // changes the stored action itself.
            override fun onResponse(call: Call<ActionCreateResponse>, response: Response<ActionCreateResponse>) {
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                } else (actions + actions.flatMap { it.children.orEmpty() }).find { it.id == actionId }?.status = status
            }

            override fun onFailure(call: Call<ActionCreateResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }

    /**
     * Sends only the new channelId; on success the action is taken out of this fragment's list and
     * the rest redrawn.
     */
    override fun onActionMovedToChannel(actionId: Long, channelId: Long) {
        ASNetwork.updateAction(actionId, null, null, null, null, null,
                null, channelId, null, object : Callback<ActionCreateResponse> {
            override fun onResponse(call: Call<ActionCreateResponse>, response: Response<ActionCreateResponse>) {
                if (!response.isSuccessful) {
                    val errorMsg = try {
                        val err = response.errorBody()?.string()
                        val jsonObj = JSONObject(err)
                        jsonObj.getJSONObject("meta")
                                .getString("error")
                    } catch (e: Exception) {
                        getString(R.string.action_update_error)
                    }
                    onFailure(call, Throwable(errorMsg))
                    return
                } else {
                    val index = actions.indexOfFirst { it.id == actionId }
                    actions.removeAt(index)
                    refreshList(actions)
                }
            }

            override fun onFailure(call: Call<ActionCreateResponse>, t: Throwable) {
                activity?.let { activity ->
                    val err = t.message ?: getString(R.string.action_update_error)
                    activity.snack(err)
                }
            }
        })
    }
}
