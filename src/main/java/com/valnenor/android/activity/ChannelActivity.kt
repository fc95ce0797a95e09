/*
 * Shows one channel as a tabbed screen. onCreate reads the Channel and an action id from the
 * intent, builds the messages, actions, files and wiki fragments with argument bundles, and wires
 * them into a pager and a tab strip. It then shows or hides the input bar and join controls
 * according to the read-only and external-read flags. The channel, the two lateinit fragments and
 * the saved tab typeface stay in fields, so listeners can reach them through getChannel,
 * setInputFilesVisible, showFilesPath and closeSearch. The input draft is kept in private shared
 * preferences under the channel id, AppState.openChannelId tracks the visible channel, and
 * onDestroy clears AppState's upload state.
 */
package com.valnenor.android.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.get

import app.ui.adapter.TabPagerAdapter
import app.ui.listener.ChannelPageChangeListener
import app.ui.listener.ChannelTabListener
import app.shared.AppState

import com.auth0.android.jwt.JWT

import com.valnenor.android.R
import com.valnenor.android.components.SelectableEditText
import com.valnenor.android.fragment.ActionsFragment
import com.valnenor.android.fragment.EditWikiFragment
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.fragment.MessagesFragment
import app.ui.WikiFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.ReadStatus
import com.valnenor.android.websocket.ASWebSocket
import com.google.android.material.tabs.TabLayout

import java.util.Date

import kotlinx.android.synthetic.main.activity_channel.*

import unnamed.ChannelClickListener
import unnamed.ChannelJoinListener

class ChannelActivity : AppCompatActivity() {

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slides in from the end edge; the status and navigation bar backgrounds are excluded so
        // they stay put while the content moves.
        val enter = Slide(Gravity.END).apply {
            excludeTarget(android.R.id.statusBarBackground, true)
            excludeTarget(android.R.id.navigationBarBackground, true)
        }

        window.enterTransition = enter
        setContentView(R.layout.activity_channel)

        channel_back_button.setOnClickListener {
            onBackPressed()
        }

        // The cast is to a non-null Channel, so a missing extra throws here rather than leaving
        // the field unset.
        channel = intent.extras?.getSerializable("CHANNEL_EXTRA") as Channel
        // The trailing -1L covers a missing extras bundle, and getLong's default covers a missing
        // key; either way -1 means no action.
        actionId = intent.extras?.getLong("ACTION_ID_EXTRA", -1L) ?: -1L

        // This runs after channel is read but before any use of AppState.user, which the badge and
        // the fragments below depend on.
        if (!AppState.hasUser()) {
            finish()
            return
        }

        if (AppState.user.unreadMessages > 0) {
            channel_alert_badge.visibility = View.VISIBLE
            // The count is capped for display: 150 unread shows "99+", while 42 shows "42".
            channel_alert_badge.text = if (AppState.user.unreadMessages > 99) "99+" else AppState.user.unreadMessages.toString()
        } else {
            channel_alert_badge.visibility = View.GONE
        }

        // Tabs are set up unless the channel is read-only without external read access
        if (!(channel.isReadOnly == true && channel.allowExternalRead == false)) {
            // With a null root list, or one without a "files" root, the path is empty.
            val channelRoot = channel.channelRoots?.firstOrNull { it.type == "files" }?.location ?: ""
            // Without an alerts extra, the messages fragment gets an empty list.
            val channelAlerts = (intent.getSerializableExtra("CHANNEL_ALERTS_EXTRA") as ArrayList<*>?) ?: arrayListOf<Any>()
            val readStatusList: ArrayList<ReadStatus> = arrayListOf()
            // The read statuses are copied into an ArrayList so they can be passed through the
            // Bundle as a Serializable.
            readStatusList.addAll(channel.readStatus ?: emptyList())
            // Channel id and name must be present once tabs are built; each !! throws on null.
            val channelId = channel.id!!
            val readOnly = channel.isReadOnly ?: false
            val oldestUnreadMessageId = channel.oldestUnreadMessageId ?: -1L
            val createdBy = (channel.members?.firstOrNull { it.id == channel.createdBy }?.name) ?: ""
            val messagesFragment = MessagesFragment()
            messagesFragment.arguments = Bundle().apply {
                putLong("CHANNEL_ID_EXTRA", channelId)
                putBoolean("IS_READ_ONLY_EXTRA", readOnly)
                putLong("OLDEST_UNREAD_MESSAGE_ID_EXTRA", oldestUnreadMessageId)
                putString("ROOT_UPLOAD_PATH_EXTRA", channelRoot)
                putString("CREATED_BY_EXTRA", createdBy)
                putSerializable("CHANNEL_ALERTS_EXTRA", channelAlerts)
                putSerializable("READ_STATUS_EXTRA", readStatusList)
            }

            this.messagesFragment = messagesFragment
            filesFragment = FilesFragment.newInstance(channelRoot, channel.name!!, channel.isReadOnly ?: false)

            val actionsFragment = ActionsFragment()
            actionsFragment.arguments = Bundle().apply {
                putLong("CHANNEL_ID_EXTRA", channelId)
                putLong("ACTION_ID_EXTRA", actionId)
                putBoolean("IS_READ_ONLY_EXTRA", readOnly)
            }
            // Unlike the files root, which falls back to an empty path, a missing "wiki" root or a
            // null root list throws here.
            val wikiRoot = channel.channelRoots?.firstOrNull { it.type == "wiki" }?.location!!
            // A user who is not found among the members is passed role 0.
            val userRole = channel.members?.firstOrNull { it.id == AppState.user.id }?.role ?: 0
            val channelName = channel.name!!
            val wikiFragment = WikiFragment()
            wikiFragment.arguments = Bundle().apply {
                putString("WIKI_ROOT_EXTRA", wikiRoot)
                putInt("USER_ROLE_EXTRA", userRole)
                putString("CHANNEL_NAME_EXTRA", channelName)
            }
            // The list order fixes the tab positions: 0 messages, 1 actions, 2 files, 3 wiki. The
            // actionId selection and showFilesPath rely on these indices.
            val pagerAdapter = TabPagerAdapter(
                    supportFragmentManager,
                    listOf(messagesFragment, actionsFragment, filesFragment, wikiFragment),
                    listOf(getString(R.string.messages_header), getString(R.string.actions_header),
                            getString(R.string.files_header), getString(R.string.wiki_header))
            )
            channel_pager.adapter = pagerAdapter
            channel_tabs.setupWithViewPager(channel_pager)
            // This expects the tab view's child at index 1 to be a TextView. Its typeface is
            // stored before tab 0's label is set to bold.
            tabTypeface = (channel_tabs.getTabAt(0)?.view?.get(1) as TextView).typeface
            channel_tabs.getTabAt(0)?.icon?.setTint(resources.getColor(R.color.colorPrimary, theme))
            (channel_tabs.getTabAt(0)?.view?.get(1) as TextView).setTypeface(Typeface.DEFAULT_BOLD)
            channel_tabs.tabGravity = TabLayout.GRAVITY_FILL
            channel_tabs.addOnTabSelectedListener(ChannelTabListener(this))
            // Any intent action id of 0 or more opens the Actions tab instead of Messages.
            if (actionId > -1) {
                channel_tabs.getTabAt(1)?.select()
            }
        }

        // This is attached even when the tab setup above was skipped.
        channel_pager.addOnPageChangeListener(ChannelPageChangeListener(this))
        restoreDraft()
        // In a one-on-one channel the title is the last member who is not the current user; if no
        // such member exists, the title is null.
        channel_title.text = if (channel.oneOnOne == true) channel.members?.findLast { it.id != AppState.user.id }?.name else channel.name

        // With four pages, a limit of 3 keeps every fragment alive whichever page is showing.
        channel_pager.offscreenPageLimit = 3

        input_expand.setOnClickListener(ChannelClickListener(0, this))
        channel_search_button.setOnClickListener(ChannelClickListener(1, this))

        // In read-only channels, all composing, search and call controls are hidden. The input bar
        // stays visible only to hold the join button.
        if (channel.isReadOnly == true) {
            channel_search_button.visibility = View.GONE
            channel_call.visibility = View.GONE
            input_expand.visibility = View.GONE
            input_media.visibility = View.GONE
            input_send.visibility = View.GONE
            input_text.visibility = View.GONE
            input_files.visibility = View.GONE
            messages_input_bar.visibility = View.VISIBLE
            join_channel_button.visibility = View.VISIBLE
            if (channel.allowExternalRead == false) {
                channel_invite.visibility = View.VISIBLE
                val inviteText = getString(R.string.anonymous_public_channel_content, channel.name)
                // The channel name is located in the formatted text so that only that span is
                // drawn bold.
                val startIndex = inviteText.indexOf(channel.name!!)
                val spannableStr = SpannableString(inviteText)
                spannableStr.setSpan(StyleSpan(Typeface.BOLD), startIndex, startIndex + channel.name!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                channel_invite.text = spannableStr
            }
            // The button label changes only when approval is required; each branch passes its own
            // code to ChannelJoinListener.
            if (channel.requireJoinApproval == true) {
                join_channel_button.text = getString(R.string.join_channel_request)
                join_channel_button.setOnClickListener(ChannelJoinListener(0, this))
            } else {
                join_channel_button.setOnClickListener(ChannelJoinListener(1, this))
            }
        }
    }

    /**
     * Set in onCreate before any other use. Every method below reads it, so onCreate must have run
     * past the intent extras first.
     */
    private lateinit var channel: Channel
    lateinit var tabTypeface: Typeface
    /**
     * False until the first onResume; later resumes use it to reload the message history.
     */
    var resumed = false
    var actionId = -1L
    /**
     * Both are set only when onCreate builds the tabs. onResume checks messagesFragment with
     * isInitialized, while showFilesPath assumes filesFragment exists.
     */
    lateinit var messagesFragment: MessagesFragment
    lateinit var filesFragment: FilesFragment

    companion object {
        const val NO_ACTION = 0
    }

    /**
     * Does nothing for read-only channels, where onCreate has already hidden these controls.
     * Otherwise the expand button and the media and files buttons are shown in turn, never
     * together.
     */
    fun setInputFilesVisible(visible: Boolean) {
        if (channel.isReadOnly == true) return
        if (visible) {
            input_expand.visibility = View.VISIBLE
            input_media.visibility = View.GONE
            input_files.visibility = View.GONE
        } else {
            input_expand.visibility = View.GONE
            input_media.visibility = View.VISIBLE
            input_files.visibility = View.VISIBLE
        }
    }

    fun getChannel(): Channel {
        return channel
    }

    /**
     * Undoes search mode: it pops the back stack entry, restores the toolbar items, hides the
     * keyboard, and reverses the toolbar background transition over 300 ms. As in onCreate, the
     * badge returns only when there are unread messages.
     */
    fun closeSearch() {
        supportFragmentManager.popBackStack()
        channel_search_button.visibility = View.VISIBLE
        channel_title.visibility = View.VISIBLE
        channel_back_button.visibility = View.VISIBLE
        channel_call.visibility = View.VISIBLE
        if (AppState.user.unreadMessages > 0) channel_alert_badge.visibility = View.VISIBLE
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(channel_search_field.windowToken, 0)
        channel_search_back_button.visibility = View.GONE
        channel_search_field.visibility = View.GONE
        (channel_toolbar.background as TransitionDrawable).reverseTransition(300)
    }

    /**
     * The draft is read from preferences named after the package, keyed by channel.id as a string;
     * an empty field is the result when no draft exists. It is called from both onCreate and
     * onResume.
     */
    private fun restoreDraft() {
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val draft = prefs?.getString(channel.id.toString(), "") ?: ""
        findViewById<SelectableEditText>(R.id.input_text).setText(draft)
    }

    /**
     * The breadcrumbs are reset to a single entry for the target folder. For example,
     * "/docs/reports" gives the name "reports", and a path with no slash gives an empty name. The
     * method then navigates to that folder and selects tab 2.
     */
    fun showFilesPath(path: String) {
        filesFragment.filesAdapter.breadcrumbs.clear()
        val last = path.substringAfterLast("/", "")
        filesFragment.filesAdapter.breadcrumbs.push(ASFile(last, path))
        filesFragment.navigateToFolder(filesFragment.filesAdapter.breadcrumbs.peek())
        channel_tabs.getTabAt(2)?.select()
    }

    /**
     * When the last fragment on a non-empty back stack is an EditWikiFragment, going back waits
     * for promptSave's callback. The callback pops the stack, clears the wiki path stack and
     * reloads the wiki index.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            val currentFragment = if (supportFragmentManager.fragments.isEmpty()) null else supportFragmentManager.fragments[supportFragmentManager.fragments.count() - 1]
            val wikiFragment = supportFragmentManager.fragments.firstOrNull { it is WikiFragment } as WikiFragment
            if (currentFragment is EditWikiFragment) {
                currentFragment.promptSave {
                    super.onBackPressed()
                    wikiFragment.pathStack.clear()
                    wikiFragment.loadWikiIndex()
                }
                return
            }
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // An id of 0 marks that no channel is in the foreground.
        AppState.openChannelId = 0
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        prefs.edit()?.let {
            // The input text is saved under the same key that restoreDraft reads; apply writes it
            // asynchronously.
            it.putString(channel.id.toString(), findViewById<SelectableEditText>(R.id.input_text)?.text.toString())
            it.apply()
        }
    }

    override fun onResume() {
        super.onResume()
        AppState.openChannelId = channel.id ?: 0L
        // Only writable channels need a live session. An expiry time before now, or a web socket
        // that is not initialized, closes the screen.
        if (channel.isReadOnly != true) {
            val tokenExp = JWT(AppState.user.token!!).expiresAt
            if ((tokenExp?.compareTo(Date())!! < 0) ||
                    (!ASWebSocket.isWSInitialized())) {
                finish()
                return
            }
        }
        // On each resume after the first, the adapter's items and alerts are cleared and the
        // history is loaded again, so the list is rebuilt from the server data.
        if (resumed) {
            if (this::messagesFragment.isInitialized) {
                messagesFragment.let {
                    it.adapter.apply {
                        items.clear()
                        alerts.clear()
                        notifyDataSetChanged()
                    }
                    it.viewModel?.loadHistory()
                }
            }
        } else {
            resumed = true
        }
        // Away from the Messages tab the input bar is hidden. The exception is a read-only channel
        // whose allowExternalRead is false, where the bar holds the join button.
        if (channel_tabs.selectedTabPosition != 0) {
            if (channel.isReadOnly == true) {
                if (channel.allowExternalRead != false) {
                    messages_input_bar.visibility = View.GONE
                }
            } else {
                messages_input_bar.visibility = View.GONE
            }
        }
        restoreDraft()
    }

    override fun onDestroy() {
        // The pending files, upload queue, pending count and syncing flag in AppState are all
        // reset when the screen is destroyed.
        AppState.pendingFiles.clear()
        AppState.uploadQueue.clear()
        AppState.pendingCount = 0
        AppState.syncing = false
        // For read-only channels, the token interceptor is added again with the current user
        // token.
        if (channel.isReadOnly == true) {
            ASNetwork.addTokenInterceptor(AppState.user.token!!)
        }
        super.onDestroy()
    }
}
