/*
 * Shows a channel's messages and drives the activity's shared message composer, keeping the
 * adapter's items and itemTypes lists aligned row by row and notifying the adapter after each
 * change. History arrives in pages through HistoryViewModel's LiveData into onMessagesLoaded, and
 * the scroll listener asks for older or newer pages when either end of the list is reached.
 * Websocket messages come in through addMessage. Text typed in the composer offers member, action
 * and command suggestions in a popup, and sendMessage turns that text into an edit, a command or a
 * new post shown at once. A post with attachments waits in uploadCall while the shared
 * AppState.pendingFiles queue uploads one file at a time.
 */
package com.valnenor.android.fragment

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.SuggestionListener
import app.callback.ChatListener
import app.callback.UploadCallback
import app.chat.ui.FileUtils
import app.chat.ui.SuggestionPopups
import app.chat.ui.createProgressListener
import app.chat.ui.finishTransfer
import app.chat.ui.hideTransfer
import app.chat.ui.showTransferSnackbar
import app.chat.ui.snack
import app.chat.ui.updateUploadTransfer
import app.history.NewerHistoryCallback
import app.history.OlderHistoryCallback
import app.model.tag.TaggedAction
import app.model.tag.TaggedUser
import app.shared.AppState
import app.ui.ActionListCallback
import app.ui.ActionSearchCallback
import app.ui.CallClickListener
import app.ui.DeleteMessageCallback
import app.ui.ImagePreviewFragment
import app.ui.MessageBottomSheet
import app.ui.MessageDelayTimer
import app.ui.MessageEditorActionListener
import app.ui.MessagesFileClickListener
import app.ui.MessagesImageClickListener
import app.ui.MessagesMediaCallback
import app.ui.MessagesObserver
import app.ui.ReplyCloseListener
import app.ui.SendMessageCallback
import app.ui.UpdateMessageCallback
import app.ui.adapter.CommandAdapter
import app.ui.adapter.MessageAdapter
import app.ui.adapter.ActionSuggestionAdapter
import app.ui.adapter.UserSuggestionAdapter
import app.ui.layout.MessageSwipeCallback
import app.upload.FileUploader
import app.viewmodel.HistoryViewModel
import app.viewmodel.factory.HistoryViewModelFactory
import com.squareup.moshi.Moshi
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.components.SelectableEditText
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Attachment
import com.valnenor.android.network.model.AttachmentContent
import com.valnenor.android.network.model.Command
import com.valnenor.android.network.model.Emoticon
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ParentMessage
import com.valnenor.android.network.model.ReadStatus
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.MetaPayloadResponse
import com.valnenor.android.network.response.PostMessageResponse
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.command.WSEphemeralTypingCommand
import com.valnenor.android.websocket.command.WSReactionCommand
import com.valnenor.android.websocket.command.WSReadNotification
import kotlinx.android.synthetic.main.fragment_messages.*
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.MessagesActionListener
import unnamed.PopupActionListener
import unnamed.ScrollRunnable
import java.io.File
import kotlin.math.roundToInt

/**
 * The messages tab of a channel. Messages are kept newest first and the list is laid out
 * reversed, so position 0 is at the bottom.
 */
class MessagesFragment : Fragment(), ChatListener, SuggestionListener, TextWatcher, UploadCallback {

    /**
     * Its items and itemTypes lists are edited in place by this fragment, which then calls the
     * matching notify method itself.
     */
    @JvmField val adapter = MessageAdapter(this)
    val actionAdapter = ActionSuggestionAdapter(ArrayList(), ArrayList(), this)
    val userAdapter = UserSuggestionAdapter(ArrayList(), this)
    val commandAdapter = CommandAdapter(ArrayList(), this)
    @JvmField var viewModel: HistoryViewModel? = null
    /**
     * Stays -1 only when the fragment has no arguments; see onCreate.
     */
    @JvmField var channelId = -1L
    // Read-only (guest) channels send nothing on the websocket
    @JvmField var readOnly = false
    // The oldest unread message, scrolled to when the first page arrives
    @JvmField var targetId = -1L
    /**
     * Upload folder for attachments; each posted attachment path is this value, a slash and the
     * file name.
     */
    var rootUploadPath = ""
    /**
     * Starts from the READ_STATUS_EXTRA argument; onMessageSeen keeps the current user's entry up
     * to date, and getReadStatuses hands this list out.
     */
    val readStatuses = ArrayList<ReadStatus>()
    /**
     * refreshTimer sets this back to true when its one-second countdown ends.
     */
    var needsReadStatusRefresh = true
    // The message last edited here, whose own update event is not applied again
    var lastEditedMessageId = -1L
    /**
     * -42 means no edit in progress; while it holds a message id, sendMessage sends an update for
     * that message instead of a new post.
     */
    var editedMessageId = -42L
    var postedMessageId = -1L
    /**
     * afterTextChanged only sends a typing notice while this is true, and sets it to false before
     * starting MessageDelayTimer.
     */
    var timerFinished = true
    var webSocketObserved = false
    /**
     * Set by the reply action (201); sendMessage attaches it as the parent of the new message and
     * sends its id as the reply target.
     */
    var replyTo: Message? = null
    /**
     * Filled by onUserPicked. Only the user of each entry is used when sending; the stored start
     * and end offsets are not read here.
     */
    val textRanges = ArrayList<TaggedUser>()
    val actionRanges = ArrayList<TaggedAction>()
    /**
     * Files picked in onActivityResult add up across picks until sendMessage copies them into
     * AppState.pendingFiles and clears this list.
     */
    val selectedFiles = ArrayList<File>()
    // The post that waits for its attachments to be uploaded
    var uploadCall: Call<PostMessageResponse>? = null
    /**
     * At most one suggestion popup is tracked; showSuggestions dismisses the old one before
     * keeping the new one.
     */
    var popupWindow: PopupWindow? = null

    /**
     * A single countdown of one second: onTick does nothing, and only the finish matters.
     */
    val refreshTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            needsReadStatusRefresh = true
        }
    }

    /**
     * Three seconds after it starts, the typing indicator is hidden again.
     */
    val typingTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            activity?.findViewById<TextView>(R.id.messages_user_typing)?.visibility = View.GONE
        }
    }

    /**
     * Acknowledges the alerts of the visible messages, and loads the older page at the top end
     * or the newer page at the bottom end.
     */
    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The list is reversed, so `last` is the visible row nearest the top (oldest) end and
            // `first` the row nearest the bottom (newest) end.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            // An emptied list (after "jump to latest") waits for its new first page
            if (first < 0 || adapter.items.isEmpty()) return
            // Both ends are capped at items.size so that visible rows past the messages, such as
            // the loader row, are left out. For example, first 0, last 5 and three items give
            // subList(0, 3).
            checkAlerts(adapter.items.subList(minOf(first, adapter.items.size), minOf(last + 1, adapter.items.size)).toList())

            val state = viewModel!!.state
            // Clearing the flag before the request means further scroll events can't send the same
            // request again while it is in flight.
            if (state.hasMore && last == adapter.itemCount - 1) {
                state.hasMore = false
                // Asks for 50 messages before nextCursor; OlderHistoryCallback gets the shared
                // state and posts the page to messageLiveData.
                ASNetwork.channelHistory(channelId, 50, 0, state.nextCursor, OlderHistoryCallback(state, viewModel!!.messageLiveData))
            }
            // Position 0 is the newest row at the bottom, so reaching it while newer messages
            // remain loads the next 50 after nextCursorNewer.
            if (state.hasMoreNewer && first == 0) {
                state.hasMoreNewer = false
                ASNetwork.channelHistory(channelId, 0, 50, state.nextCursorNewer, NewerHistoryCallback(state, viewModel!!.messageLiveData))
            }
        }
    }

    companion object {

        /**
         * Sends a blank text only when files are selected; otherwise blank text with no files does
         * nothing.
         */
        @JvmStatic fun sendMessage(fragment: MessagesFragment, text: String) {
            with(fragment) {
                if (text.isBlank() && selectedFiles.isEmpty()) return

                // The call button sends "/call" and leaves what is typed in place
                val input = requireActivity().findViewById<SelectableEditText>(R.id.input_text)
                // Only text that came from the input box clears the box, the tags and the popup,
                // so sending a different string leaves the typed draft and its tags alone.
                val fromInput = input.text.toString() == text
                // "@Name" and "#Name" picked from the suggestions go out as links
                var content = text
                for (tag in textRanges) {
                    val link = if (tag.user?.id == -9001L) "[all](user://all)" else "[${tag.user?.name}](user://${tag.user?.id})"
                    content = content.replace("@${tag.user?.name}", link)
                }
                for (tag in actionRanges) {
                    content = content.replace("#${tag.action?.name}", "[${tag.action?.name}](action://${tag.action?.id})")
                }
                if (fromInput) {
                    textRanges.clear()
                    actionRanges.clear()
                    popupWindow?.dismiss()
                    input.setText("")
                }

                // Edits end here: the local copy gets the new content and the edited flag before
                // the server replies, and the text is never treated as a command or a new post,
                // even if it starts with "/".
                if (editedMessageId != -42L) {
                    val index = adapter.items.indexOfFirst { it.id == editedMessageId }
                    if (index > -1) adapter.items[index] = adapter.items[index].copy(content = content, edited = true)
                    lastEditedMessageId = editedMessageId
                    ASNetwork.updateMessage(editedMessageId, content, UpdateMessageCallback(this))
                    return
                }

                // Commands are not added to the list; the server is told and nothing is shown
                // unless the call fails.
                if (content.startsWith("/")) {
                    ASNetwork.sendCommand(content, channelId, object : Callback<MetaPayloadResponse> {
                        override fun onResponse(call: Call<MetaPayloadResponse>, response: Response<MetaPayloadResponse>) {
                            // A response that is not successful goes through onFailure, so both
                            // cases show the same snackbar.
                            if (!response.isSuccessful) onFailure(call, Throwable())
                        }

                        override fun onFailure(call: Call<MetaPayloadResponse>, t: Throwable) {
                            activity?.snack(getString(R.string.send_command_error))
                        }
                    })
                    return
                }

                // Shown at once with id -1; SendMessageCallback puts in the id the server gives
                val parent = replyTo?.let {
                    // Content that is not a String becomes null in the parent.
                    ParentMessage(it.createdOnTs?.toString(), it.id, it.content as? String, it.userId, it.attachments, it.author)
                }
                val attachments = selectedFiles.map {
                    Attachment(it.extension, AttachmentContent(null, null, null, null, it.path, it.name, it.length(), false), true)
                }
                // The timestamp is in seconds, and AppState.user.id must be set or the !! throws.
                val message = Message(channelId, AppState.user.name ?: "", AppState.user.id!!, content, parent, attachments, System.currentTimeMillis() / 1000)
                // Index 0 is the bottom of the reversed list, and itemTypes gets a matching entry
                // at the same index so both lists stay aligned.
                adapter.items.add(0, message)
                adapter.itemTypes.add(0, 104)
                adapter.notifyItemInserted(0)
                // Posted rather than run at once, so the scroll happens after the insertion is
                // laid out.
                messages_recyclerview.post(ScrollRunnable(1, this))

                // Attachments are uploaded to the channel's files root, then posted by path
                val paths = JSONArray()
                // Paths are built before any upload, e.g. root "files" and a file "a.png" give
                // "files/a.png".
                selectedFiles.forEach { paths.put("$rootUploadPath/${it.name}") }
                if (selectedFiles.isEmpty()) {
                    ASNetwork.postMessage(channelId, content, replyTo?.id, paths, SendMessageCallback(this))
                } else {
                    // The post is only built here; onUploadFinished enqueues it after the last
                    // file uploads.
                    uploadCall = ASNetwork.getDelayedPostMessageCall(channelId, content, replyTo?.id, paths)
                    AppState.pendingFiles.addAll(selectedFiles)
                    showTransferSnackbar(requireActivity())
                    // Uploads start with the first queued file; onUploadFinished moves through the
                    // rest by AppState.pendingCount.
                    FileUploader.uploadFile(AppState.pendingFiles[0], rootUploadPath, createProgressListener(requireActivity()), this)
                }
                selectedFiles.clear()
                // Runs the same handler as tapping the reply and attachment bar, with no view.
                ReplyCloseListener(this).onClick(null)
            }
        }

        @JvmStatic fun showMentionPopup(fragment: MessagesFragment) {
            // The popup is as wide as the input bar.
            fragment.showSuggestions(SuggestionPopups.createActionsPopup(fragment.requireContext(), fragment.inputBar().width, fragment.actionAdapter))
        }

        /**
         * Takes a first page (or a page after the list was emptied) or appends an older page.
         */
        @JvmStatic fun onMessagesLoaded(fragment: MessagesFragment, messages: List<Message>) {
            // Messages are appended at the end of items, which is the top (older) end of the
            // reversed list.
            val adapter = fragment.adapter
            val firstPage = adapter.items.isEmpty()
            // A first page clears all types, including the loader row added in onViewCreated.
            // Later pages remove the first 102 entry, the old loader row, before adding their own
            // types.
            if (firstPage) adapter.itemTypes.clear() else adapter.itemTypes.remove(102)
            adapter.items.addAll(messages)
            // Type 5 messages map to 105, the current user's own messages to 104 and all others to
            // 103; addMessage uses the same mapping.
            adapter.itemTypes.addAll(messages.map {
                when {
                    it.type == 5 -> 105
                    it.userId == AppState.user.id -> 104
                    else -> 103
                }
            })
            // The loader row at the top end brings the older page when it is reached
            if (fragment.viewModel!!.state.hasMore) adapter.itemTypes.add(102)
            adapter.notifyDataSetChanged()
            if (firstPage) {
                // Kind 0 is used when the oldest unread message is in this page, kind 1 otherwise.
                val kind = if (adapter.items.any { it.id == fragment.targetId }) 0 else 1
                // In place before the first layout, so only the rows shown report reads
                ScrollRunnable(kind, fragment).run()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong returns 0 for a missing key, so the -1 fallback only applies when there
        // are no arguments at all; the same holds for the other defaults here.
        channelId = arguments?.getLong("CHANNEL_ID_EXTRA") ?: -1L
        readOnly = arguments?.getBoolean("IS_READ_ONLY_EXTRA") ?: false
        targetId = arguments?.getLong("OLDEST_UNREAD_MESSAGE_ID_EXTRA") ?: -1L
        rootUploadPath = arguments?.getString("ROOT_UPLOAD_PATH_EXTRA") ?: ""
        (arguments?.getSerializable("CHANNEL_ALERTS_EXTRA") as ArrayList<*>?)?.forEach { adapter.alerts.add(it as Alert) }
        (arguments?.getSerializable("READ_STATUS_EXTRA") as ArrayList<*>?)?.forEach { readStatuses.add(it as ReadStatus) }
        // The first page is the one around the oldest unread message
        viewModel = ViewModelProvider(this, HistoryViewModelFactory(channelId, targetId)).get(HistoryViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter, scroll listener and swipe handling are attached each time the view is
        // created, while the adapter itself lives as long as the fragment.
        messages_recyclerview.adapter = adapter
        messages_recyclerview.addOnScrollListener(scrollListener)
        ItemTouchHelper(MessageSwipeCallback(adapter)).attachToRecyclerView(messages_recyclerview)
        messages_fast_forward.setOnClickListener(MessagesActionListener(1, this))
        messages_add_member.setOnClickListener(AddMemberClickListener(this))
        // Read-only channels hide the add-member button.
        if (readOnly) messages_add_member.visibility = View.GONE

        // The composer belongs to the activity
        val activity = requireActivity()
        // These listeners are set on the activity's views, so this fragment handles the composer
        // while its view exists.
        val input = activity.findViewById<SelectableEditText>(R.id.input_text)
        input.listener = MessagesMediaCallback(this)
        input.setOnEditorActionListener(MessageEditorActionListener(this))
        // addTextChangedListener adds a watcher and does not replace earlier ones.
        input.addTextChangedListener(this)
        activity.findViewById<View>(R.id.input_send).setOnClickListener(MessagesActionListener(0, this))
        activity.findViewById<View>(R.id.input_media).setOnClickListener(MessagesImageClickListener(this))
        activity.findViewById<View>(R.id.input_files).setOnClickListener(MessagesFileClickListener(this))
        activity.findViewById<View>(R.id.input_extra_container).setOnClickListener(ReplyCloseListener(this))
        activity.findViewById<View>(R.id.channel_call).setOnClickListener(CallClickListener(this))

        // "all" (id -9001) mentions everyone
        userAdapter.users.addAll(getChatUsers())
        userAdapter.users.add(User(-9001L, "all"))

        // Until the first page arrives the list shows only the loader row, with no messages in
        // items.
        adapter.itemTypes.add(102)
        adapter.notifyDataSetChanged()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed; the
        // observer is registered before loadHistory starts the request.
        viewModel!!.messageLiveData.observe(viewLifecycleOwner, MessagesObserver(this))
        viewModel!!.loadHistory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DashboardActivity.FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A single pick comes back as data, several as clip data
            val clip = data.clipData ?: ClipData(ClipDescription("", arrayOf()), ClipData.Item(data.data))
            selectedFiles.addAll(FileUtils.getFilesFromClip(requireContext(), clip))
            refreshSelectedFiles()
        }
    }

    /**
     * Shows the chosen files above the input: the first name (and how many more) and their size.
     */
    fun refreshSelectedFiles() {
        val activity = requireActivity()
        // With no files the container is hidden, but the texts below are still set, to null and to
        // the size of 0 bytes.
        activity.findViewById<View>(R.id.input_extra_container).visibility = if (selectedFiles.isEmpty()) View.GONE else View.VISIBLE
        activity.findViewById<TextView>(R.id.input_reply_author).apply {
            visibility = View.VISIBLE
            // Several files show the first name and how many more, e.g. three files give the first
            // name and 2.
            text = if (selectedFiles.size > 1) getString(R.string.files_extra_selected_detail, selectedFiles[0].name, selectedFiles.size - 1) else selectedFiles.firstOrNull()?.name
        }
        activity.findViewById<TextView>(R.id.input_reply_content).apply {
            visibility = View.VISIBLE
            // The size is the sum of all file lengths in bytes, formatted.
            text = FileUtils.formatFileSize(selectedFiles.sumOf { it.length() })
        }
    }

    /**
     * A message from the websocket: new ones of this channel go to the bottom. The socket's last
     * frame is delivered again when observing starts, so a message already listed is skipped.
     */
    fun addMessage(message: Message) {
        // Messages of other channels are ignored, and a duplicate id is checked before any insert.
        if (message.channelId != channelId || adapter.items.any { it.id == message.id }) return
        adapter.items.add(0, message)
        adapter.itemTypes.add(0, if (message.type == 5) 105 else if (message.userId == AppState.user.id) 104 else 103)
        adapter.notifyItemInserted(0)
        // Posted so the scroll runs after the new row is laid out.
        messages_recyclerview.post(ScrollRunnable(1, this))
    }

    private fun inputBar(): View = requireActivity().findViewById(R.id.messages_input_bar)

    private fun showSuggestions(popup: PopupWindow) {
        popupWindow?.dismiss()
        popupWindow = popup
        // Opens above the input bar
        popup.showAsDropDown(inputBar(), 0, -(inputBar().height + popup.height))
    }

    /**
     * Puts the tag in place of the word being typed and returns where it starts.
     */
    private fun insertTag(tag: String): Int {
        val input = requireActivity().findViewById<SelectableEditText>(R.id.input_text)
        val text = input.text.toString()
        // The tag replaces everything after the last space or newline, taken from the end of the
        // text rather than the cursor. For example, "hi @Na" gives start 3 and becomes "hi @Name
        // ".
        val start = maxOf(text.lastIndexOf(' '), text.lastIndexOf('\n')) + 1
        input.setText(text.substring(0, start) + tag + " ")
        // Puts the cursor after the trailing space so typing continues after the tag.
        input.setSelection(input.text.length)
        popupWindow?.dismiss()
        return start
    }

    // TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Tells the others that the user is typing (at most every 3 seconds) and offers "@" members,
     * "#" actions and "/" commands for the word being typed.
     */
    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()
        // Typing notices need non-blank text, a finished delay and a channel that is not
        // read-only.
        if (text.isNotBlank() && timerFinished && !readOnly) {
            timerFinished = false
            MessageDelayTimer(this, 3000, 1000).start()
            val typing = WSEphemeralTypingCommand("ws_typing", AppState.user.email ?: "", channelId)
            ASWebSocket.sendMessage(Moshi.Builder().build().adapter(WSEphemeralTypingCommand::class.java).toJson(typing))
        }

        // The word being typed is the text after the last space, then after the last newline.
        val word = text.substringAfterLast(" ").substringAfterLast("\n")
        when {
            word.startsWith("@") -> {
                userAdapter.filter(word)
                showSuggestions(SuggestionPopups.createSuggestionsPopup(requireContext(), inputBar().width, userAdapter))
            }
            word.startsWith("#") -> {
                // A lone "#" lists the channel's actions; more characters search by the text after
                // "#".
                if (word.length == 1) ASNetwork.actionList(channelId, 0, "channel", 0, ActionListCallback(this))
                else ASNetwork.actionSearch(channelId, word.substring(1), ActionSearchCallback(this))
            }
            // Commands are offered only while the whole text is one word starting with "/".
            word.startsWith("/") && word == text -> {
                val commands = (activity as ChannelActivity?)?.getChannel()?.commands ?: emptyList()
                commandAdapter.filteredCommands.clear()
                commandAdapter.filteredCommands.addAll(commands.filter { it.command?.startsWith(word) == true })
                // With no match, any open popup is dismissed and no new one is shown.
                if (commandAdapter.filteredCommands.isEmpty()) {
                    popupWindow?.dismiss()
                    return
                }
                val popupView = layoutInflater.inflate(R.layout.input_suggestions, null)
                popupView.findViewById<RecyclerView>(R.id.suggestions_recyclerview).adapter = commandAdapter
                // Shows at most four rows of 46 units; the density is rounded first, e.g. six
                // matches at density 2.75 give 4 * 46 * 3 = 552 pixels.
                val height = minOf(commandAdapter.filteredCommands.size, 4) * 46 * resources.displayMetrics.density.roundToInt()
                showSuggestions(PopupWindow(popupView, inputBar().width, height, false))
            }
            else -> popupWindow?.dismiss()
        }
    }

    // SuggestionListener

    override fun onActionPicked(action: Action) {
        val start = insertTag("#${action.name}")
        // The range covers "#" and the name, e.g. start 3 and name "Name" give end 8.
        actionRanges.add(TaggedAction(action, start, start + 1 + (action.name?.length ?: 0)))
    }

    override fun onCommandPicked(command: Command) {
        // Commands are inserted as plain text with no tracked range.
        insertTag(command.command ?: "")
    }

    override fun onUserPicked(user: User) {
        // Same as onActionPicked: "@" plus the name, with its range kept in textRanges.
        val start = insertTag("@${user.name}")
        textRanges.add(TaggedUser(user, start, start + 1 + (user.name?.length ?: 0)))
    }

    // ChatListener

    /**
     * 200 react, 201 reply, 202 edit, 203 delete.
     */
    override fun onMessageAction(action: Int, message: Message?) {
        val activity = requireActivity()
        when (action) {
            200 -> {
                // Each child of the picker is a TextView holding one emoji, and its index and text
                // go to PopupActionListener.
                val pickerView = layoutInflater.inflate(R.layout.reaction_picker, null) as ViewGroup
                val popup = PopupWindow(pickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                for (i in 0 until pickerView.childCount) {
                    val emoji = pickerView.getChildAt(i) as TextView
                    emoji.setOnClickListener(PopupActionListener(i, this, message, emoji.text.toString(), popup))
                }
                popup.showAtLocation(requireView(), Gravity.CENTER, 0, 0)
            }
            201 -> {
                // The reply banner shares its views with the selected-files display in
                // refreshSelectedFiles.
                replyTo = message
                activity.findViewById<View>(R.id.input_extra_container).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.input_reply_author).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.replying_to, message?.author)
                }
                activity.findViewById<TextView>(R.id.input_reply_content).apply {
                    visibility = View.VISIBLE
                    text = message?.content as? String
                }
            }
            202 -> {
                // A null message sets the "no edit" value -42 again, so the next send is a normal
                // post.
                editedMessageId = message?.id ?: -42L
                val input = activity.findViewById<SelectableEditText>(R.id.input_text)
                // The content is loaded into the input; the next send then goes through the edit
                // branch of sendMessage.
                input.setText(message?.content as? String)
                input.setSelection(input.text.length)
            }
            203 -> {
                // The message and its id must be non-null; the local copy is marked deleted at
                // once, without waiting for the server.
                ASNetwork.deleteMessage(message!!.id!!, DeleteMessageCallback(this))
                val index = adapter.items.indexOfFirst { it.id == message.id }
                if (index > -1) {
                    adapter.items[index] = message.copy(deleted = true)
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    override fun getChatUsers(): List<User> {
        // The cast throws if the activity is of another type; a null activity, channel or member
        // list gives an empty list.
        return (activity as ChannelActivity?)?.getChannel()?.members ?: emptyList()
    }

    /**
     * A reaction picked in the reaction popup.
     */
    override fun onReactionPicked(message: Message?, emoji: String?) {
        // The reaction goes out on the websocket and is added locally at once, even if the same
        // one is already there.
        val reaction = WSReactionCommand("ws_reaction", message!!.id!!, emoji!!)
        ASWebSocket.sendMessage(Moshi.Builder().build().adapter(WSReactionCommand::class.java).toJson(reaction))
        val index = adapter.items.indexOfFirst { it.id == message.id }
        if (index > -1) {
            adapter.items[index].emoticons = (adapter.items[index].emoticons ?: emptyList()) + Emoticon(AppState.user.name, emoji, AppState.user.id)
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * A long press on a message opens its menu.
     */
    override fun onMessageMenuRequested(message: Message?) {
        val sheet = MessageBottomSheet()
        sheet.arguments = Bundle().apply { putSerializable("MESSAGE_EXTRA", message) }
        // Shown in the child fragment manager, so the sheet is tied to this fragment.
        sheet.show(childFragmentManager, MessageBottomSheet::class.java.name)
    }

    /**
     * Opens an attached file that is not an image.
     */
    override fun onAttachmentOpened(path: String?) {
        // The name is the part after the last "/", and the extension the part after its last "."
        // or empty, e.g. "docs/report.pdf" gives "report.pdf" and "pdf". The activity must be a
        // ChannelActivity.
        val name = path!!.substringAfterLast("/")
        (activity as ChannelActivity).filesFragment.onFileOpened(ASFile(name, path).copy(name = name, extension = name.substringAfterLast(".", "")))
    }

    /**
     * Direct message with a user from the author popup.
     */
    override fun onDirectMessageRequested(userId: Long, popupWindow: PopupWindow?) {
        // The popup must be non-null; it is handed to the callback along with this fragment.
        ASNetwork.channelOneOnOneCreate(userId, DirectMessageCallback(this, popupWindow!!))
    }

    /**
     * Joins the meeting of a bot message.
     */
    override fun onMeetingLinkClicked(meetingId: String?, serverAddress: String?) {
        // The base URL loses its "/api/v1/" part, then the channel path and the meeting, address
        // and token query values are added as given.
        val url = ASNetwork.baseUrl.replace("/api/v1/", "") + "/channel/" + channelId + "?meeting=" + meetingId + "&address=" + serverAddress + "&token=" + AppState.user.token
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Opens an image: an image message's URL or an attachment's path.
     */
    override fun onImageOpened(url: String?) {
        val imagePreviewFragment = ImagePreviewFragment()
        // The preview is added over the current screen and put on the back stack, so Back removes
        // it.
        imagePreviewFragment.arguments = Bundle().apply { putString("IMAGE_URL_EXTRA", url) }
        (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
            .add(R.id.overlay_fragment_container, imagePreviewFragment)
            .addToBackStack(ImagePreviewFragment::class.java.name)
            .commit()
    }

    override fun getReadStatuses(): List<ReadStatus> {
        return readStatuses
    }

    /**
     * A message the user has not read yet was shown: the user's read status moves to it and the
     * server is told.
     */
    override fun onMessageSeen(messageId: Long) {
        val ownStatus = readStatuses.firstOrNull { it.userId == AppState.user.id }
        // The local status moves first, for read-only channels as well; only the websocket notice
        // depends on readOnly.
        if (ownStatus == null) readStatuses.add(ReadStatus(AppState.user.id!!, messageId)) else ownStatus.watermark = messageId
        if (!readOnly) {
            val notification = WSReadNotification("ws_read_notification", messageId, channelId)
            ASWebSocket.sendMessage(Moshi.Builder().build().adapter(WSReadNotification::class.java).toJson(notification))
        }
    }

    /**
     * Opens a link card's URL.
     */
    override fun onLinkOpened(url: String?) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // UploadCallback: one attachment uploaded (or failed)

    override fun onUploadFinished(success: Boolean) {
        val activity = requireActivity()
        if (!success) {
            // Any failure drops the whole shared queue and the waiting post, so none of the
            // message's files are posted.
            AppState.pendingFiles.clear()
            AppState.pendingCount = 0
            uploadCall = null
            activity.hideTransfer()
            activity.snack(getString(R.string.upload_error))
        } else if (AppState.pendingCount < AppState.pendingFiles.size - 1) {
            AppState.pendingCount++
            updateUploadTransfer(activity, true)
            FileUploader.uploadFile(AppState.pendingFiles[AppState.pendingCount], rootUploadPath, createProgressListener(activity), this)
        } else {
            activity.finishTransfer(false)
            // The delayed post is sent only after every file uploaded, and SendMessageCallback
            // then handles its response.
            uploadCall?.enqueue(SendMessageCallback(this))
        }
    }
}
