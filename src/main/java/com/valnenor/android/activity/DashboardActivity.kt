/*
 * Runs the signed-in dashboard: each incoming intent is parsed into a pending alert or public
 * channel, then routed to a channel screen, a guest public channel, the splash or the channel
 * list. After that, the header, search and drawer respond to taps. ASNetwork callbacks write into
 * the activity's fields and views, and later steps read them back; for example,
 * openChannelFromAlert reads the alerts that loadUserAlerts stored. The drawer stays locked until
 * setupDrawer runs, and setupDrawer signs out if AppState has no user. Token refresh in onResume,
 * sign-out and the saved user pref all work on AppState.user and the flags tokenRefreshEnabled,
 * refreshSuppressed and publicLinkPending.
 */
package com.valnenor.android.activity

import android.Manifest
import android.app.ActivityOptions
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.ui.AccountSettingsBottomSheet
import app.ui.AccountSettingsFragment
import app.ui.LoginFragment
import app.ui.SplashFragment
import app.ui.listener.AlertObserver
import app.ui.listener.DashboardSearchCloseListener
import app.ui.listener.DashboardLoginCallback
import app.ui.listener.DashboardSearchTouchListener
import app.callback.AccountMenuListener
import app.shared.AppState
import app.chat.ui.MetaResponseCallback
import app.chat.ui.FileUtils.getFilesFromClip
import app.chat.ui.snack
import app.chat.ui.requestStoragePermission

import com.valnenor.android.R
import com.valnenor.android.data.PublicChannel
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.fragment.SearchFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.ChannelInfoResponse
import com.valnenor.android.network.response.MetaResponse
import com.valnenor.android.network.response.RtmConnectResponse
import com.valnenor.android.network.response.UserAlertsResponse
import com.valnenor.android.websocket.ASWebSocket
import com.auth0.android.jwt.JWT
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.squareup.moshi.Moshi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Date

/**
 * Hosts the signed-in dashboard. It routes an incoming link or alert to a channel, a guest public
 * channel, the splash or the channel list. It also hosts search, the drawer menu and account
 * settings. Its AccountMenuListener onAccountSettingsChosen and onProfilePictureChosen open settings and the image picker.
 */
class DashboardActivity : AppCompatActivity(), AccountMenuListener {

    /**
     * Number of alerts with isRead false from the last loadUserAlerts; closeSearch shows the
     * header badge again only when this is above zero.
     */
    var unreadAlertCount = 0
    /**
     * Destination parsed by handleIntent; a text starting with "pub" marks a public link, and
     * openChannelFromAlert sets this back to null on success and on failure.
     */
    var pendingAlert: Alert? = null
    /**
     * Set from the PUBLIC_CHANNEL_EXTRA intent extra; joinPublicChannel needs its id and hash and
     * clears it after either outcome.
     */
    var publicChannel: PublicChannel? = null
    /**
     * Must be true for onResume to refresh an expired token; signOut sets it to false.
     */
    var tokenRefreshEnabled = false
    /**
     * While true, onResume refreshes no token and shows no splash for a user whose id is not above
     * zero.
     */
    var refreshSuppressed = false
    /**
     * Last alert list fetched by loadUserAlerts; openChannelFromAlert passes on the unread ones of
     * the opened channel, so it passes nothing until a fetch succeeds.
     */
    val alerts = ArrayList<Alert>()
    /**
     * Handed to SearchFragment.newInstance each time search opens.
     */
    val channels = ArrayList<Channel>()
    /**
     * Used up by one onResume, which resets it instead of showing the splash.
     */
    var publicLinkPending = false
    /**
     * Runs the routing of onCreate and onNewIntent: at once, or once a public link has been
     * resolved off the main thread.
     */
    private val routing = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Because routing runs on Main.immediate, a coroutine whose intent needs no network runs to
     * its end inside onCreate; only a "u" link suspends and finishes later. The search button is
     * wired without waiting for routing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Sets the analytics instance used by the later logEvent calls and empties
        // messagesByChannel, so a new dashboard starts with no cached messages.
        with(AppState) {
            analytics = Firebase.analytics
            messagesByChannel.clear()
        }

        // Hidden from the start; signOut hides it again.
        findViewById<AppBarLayout>(R.id.dashboard_appbar_layout).visibility = View.GONE
        // Waits for the intent to be parsed; public links are resolved off the main thread, and the
        // rest of this block runs once they are
        routing.launch {
            handleIntent(intent)

            // Registered only here, after the intent is parsed, so onNewIntent adds no second
            // observer.
            ASWebSocket.wsLiveData.observe(this@DashboardActivity, AlertObserver(this@DashboardActivity))
            // Three outcomes: a "pub" text takes the guest path; a signed-in user with an alert
            // opens that channel; anything else, including a null alert or no user, shows the
            // splash.
            if (pendingAlert?.text?.startsWith("pub") == true) {
                loadPublicChannel()
            } else {
                val alert = pendingAlert
                if (AppState.hasUser() && alert != null) {
                    // Starts the channel lookup, then replaces the container with the channel list
                    // at once, so returning from the channel screen lands on the list.
                    openChannelFromAlert(alert)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.dashboard_fragment_container, ChannelListFragment())
                        .commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.dashboard_fragment_container, SplashFragment())
                        .commitAllowingStateLoss()
                }
            }
        }

        // Locked until setupDrawer unlocks it. openDrawer does nothing while locked.
        findViewById<DrawerLayout>(R.id.dashboard_drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Opening search hides the logo, drawer button and badge, shows the back button and field,
        // and adds SearchFragment; closeSearch undoes each of these steps.
        val searchButton = findViewById<ImageView>(R.id.search_button)
        searchButton.setOnClickListener{

            searchButton.visibility = View.GONE
            findViewById<ImageView>(R.id.header_logo).visibility = View.GONE
            findViewById<ImageView>(R.id.drawer_button).visibility = View.GONE
            findViewById<TextView>(R.id.menu_alert_badge).visibility = View.GONE

            findViewById<EditText>(R.id.search_field).setOnTouchListener (DashboardSearchTouchListener(this))

            // The 300 ms transition greys the header and closeSearch reverses it with the same
            // duration; the cast requires the menu_channel_list background to be a
            // TransitionDrawable.
            val greyBackground: TransitionDrawable = findViewById<View>(R.id.menu_channel_list).background as TransitionDrawable
            greyBackground.startTransition(300)

            val backButton = findViewById<ImageView>(R.id.search_back_button)
            backButton.visibility = View.VISIBLE

            val searchField = findViewById<EditText>(R.id.search_field)
            searchField.visibility = View.VISIBLE
            // Focus is requested before showSoftInput so the keyboard has a target view.
            searchField.requestFocus()

            backButton.setOnClickListener(DashboardSearchCloseListener(this))

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<EditText>(R.id.search_field), 0)

            // Added rather than replaced, and put on the back stack, so closeSearch's popBackStack
            // removes only the search results and onBackPressed sees an entry.
            supportFragmentManager.beginTransaction()
                .add(R.id.dashboard_fragment_container, SearchFragment.newInstance(channels, false))
                .addToBackStack(SearchFragment::class.java.name)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Checks the stored session each time the screen resumes, only when AppState has a user.
     */
    override fun onResume() {
        super.onResume()
        with(AppState) {
            if (hasUser()) {
                // A user id above zero takes the token path; zero or below shows the splash,
                // unless a public link is pending or refresh is suppressed.
                if (AppState.user.id!! > 0) {
                    val user: User = AppState.user
                    val jwtPayload = JWT(user.token!!)
                    // compareTo is negative when the expiry lies before now: a token that expired
                    // a minute ago gives a negative value and, with refresh enabled and not
                    // suppressed, triggers userLoginRefresh.
                    val compare: Int? = jwtPayload.expiresAt?.compareTo(Date())
                    if (compare!! < 0 && tokenRefreshEnabled && !refreshSuppressed) {
                        ASNetwork.userLoginRefresh(DashboardLoginCallback(this@DashboardActivity))
                    }
                } else if (!publicLinkPending && !refreshSuppressed) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.dashboard_fragment_container, SplashFragment())
                        .commitAllowingStateLoss()
                } else {
                    // Reached when either flag is set; clearing publicLinkPending means only the
                    // first resume after a public link skips the splash.
                    publicLinkPending = false
                }
            }
        }
    }

    /**
     * Resets the header to its channel-list state, unlocks the drawer and fills the profile area
     * from AppState.user. With no user, it shows an error and signs out, keeping the saved user
     * pref.
     */
    fun setupDrawer() {
        // Glide.with rejects a destroyed activity, so nothing is set up once the screen is gone.
        if (isDestroyed) return

        // Only the channel-list header stays visible; hiding the others is how the
        // account-settings back button returns the header to normal.
        findViewById<View>(R.id.menu_channel_list).visibility = View.VISIBLE
        findViewById<View>(R.id.menu_files).visibility = View.GONE
        findViewById<View>(R.id.menu_new_channel).visibility = View.GONE
        findViewById<View>(R.id.menu_channel_members).visibility = View.GONE
        findViewById<View>(R.id.menu_channel_settings).visibility = View.GONE
        findViewById<View>(R.id.menu_profile_settings).visibility = View.GONE

        // Each listener holds one position constant, which DrawerMenuClickListener maps to an
        // action.
        val drawerButton = findViewById<ImageView>(R.id.drawer_button)
        drawerButton.setOnClickListener(
            DrawerMenuClickListener(
                DRAWER_BUTTON,
                this
            )
        )
        findViewById<DrawerLayout>(R.id.dashboard_drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        with(AppState) {
            if (!hasUser()) {
                (this@DashboardActivity).snack(getString(R.string.generic_error))
                // false keeps USER_PREF, unlike the drawer's sign-out entry, which deletes it.
                signOut(false)
                return
            }

            // ProfilePictureResponseCallback builds the same URL to reload the picture after an
            // upload; AuthHeadersProvider adds the user's bearer token to the image request.
            val url = ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium"
            val glideUrl = GlideUrl(url, AuthHeadersProvider)

            // circleCrop rounds the image, and ic_profile shows until it arrives.
            Glide.with(this@DashboardActivity)
                .load(glideUrl)
                .circleCrop()
                .placeholder(R.drawable.ic_profile)
                .into(findViewById<ImageView>(R.id.drawer_profile_picture))

            findViewById<TextView>(R.id.drawer_profile_name).text = user.name
            findViewById<TextView>(R.id.drawer_profile_email).text = user.email

            // The picture, name, email and settings icon all map to positions that open the
            // account settings sheet.
            findViewById<ImageView>(R.id.drawer_profile_picture).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_PROFILE,
                    this@DashboardActivity
                )
            )

            findViewById<TextView>(R.id.drawer_profile_name).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_PROFILE_NAME,
                    this@DashboardActivity
                )
            )
            findViewById<TextView>(R.id.drawer_profile_email).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_PROFILE_EMAIL,
                    this@DashboardActivity
                )
            )

            findViewById<ImageView>(R.id.drawer_settings).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_SETTINGS,
                    this@DashboardActivity
                )
            )
            findViewById<LinearLayout>(R.id.drawer_sign_out_layout).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_SIGN_OUT,
                    this@DashboardActivity
                )
            )
            findViewById<LinearLayout>(R.id.drawer_channels_layout).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_CHANNELS,
                    this@DashboardActivity
                )
            )
            findViewById<LinearLayout>(R.id.drawer_files_layout).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_FILES,
                    this@DashboardActivity
                )
            )
            findViewById<LinearLayout>(R.id.drawer_alerts_layout).setOnClickListener(
                DrawerMenuClickListener(
                    DRAWER_ALERTS,
                    this@DashboardActivity
                )
            )

            // Fixed text, not read from the package.
            findViewById<TextView>(R.id.drawer_version).text = "v1.0.22"
        }
    }

    /**
     * Replaces alerts with the server list and updates both unread badges; a failed call shows a
     * snack.
     */
    fun loadUserAlerts() {

        ASNetwork.userAlerts(object : Callback<UserAlertsResponse> {
            override fun onResponse(
                call: Call<UserAlertsResponse>,
                response: Response<UserAlertsResponse>
            ) {
                if (!response.isSuccessful) {

                    // An error body shaped as {"meta":{"error":"..."}} gives that message; any
                    // other body, or none, falls back to user_alerts_fail. Both go through
                    // onFailure.
                    val error =
                        try { JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error") }
                        catch (t: Exception) { getString(R.string.user_alerts_fail) }
                    onFailure(call, Throwable(error))
                    return
                }

                alerts.clear()
                // The list is cleared first, so repeated calls never duplicate entries.
                alerts.addAll(response.body()?.alerts!!)
                // Counts only isRead == false; a null isRead is not counted.
                unreadAlertCount = alerts.filter { it.isRead == false }.size
                if (unreadAlertCount > 0) {

                    // While search is open, the header badge stays hidden; closeSearch shows it
                    // later if the count is above zero.
                    if (findViewById<EditText>(R.id.search_field).visibility == View.GONE) {
                        findViewById<TextView>(R.id.menu_alert_badge).visibility = View.VISIBLE
                    }
                    // Counts over 99 show as "99+": 150 shows "99+", 7 shows "7".
                    findViewById<TextView>(R.id.menu_alert_badge).text =
                        if (unreadAlertCount > 99) "99+" else unreadAlertCount.toString()

                    findViewById<TextView>(R.id.drawer_alert_badge).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.drawer_alert_badge).text =
                        if (unreadAlertCount > 99) "99+" else unreadAlertCount.toString()

                } else {
                    // Zero unread hides both badges.
                    findViewById<TextView>(R.id.menu_alert_badge).visibility = View.GONE
                    findViewById<TextView>(R.id.drawer_alert_badge).visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<UserAlertsResponse>, t: Throwable) {
                (this@DashboardActivity).snack(t.message ?: getString(R.string.user_alerts_fail))
            }
        })
    }

    /**
     * Signs in as a guest, with the link text as token, makes the network layer carry it, then
     * opens the channel.
     */
    fun loadPublicChannel() {
        // Set first so the onResume that follows skips the splash. A link resolved after the screen
        // resumed has no such onResume.
        publicLinkPending = !lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
        // The public link hash is used as the session token of a guest user
        AppState.user = User(pendingAlert?.text!!)
        // Called before openChannelFromAlert, so the token is in place when channelInfo is
        // requested.
        ASNetwork.addTokenInterceptor(AppState.user.token!!)
        openChannelFromAlert(pendingAlert!!)
        this.snack(getString(R.string.public_channel_loading))
    }

    /**
     * Joins the channel held in publicChannel using its id and hash. Success and failure both
     * clear publicChannel and show the channel list; failure also shows a snack.
     */
    fun joinPublicChannel() {
        (this@DashboardActivity).snack(getString(R.string.public_channel_join_toast, publicChannel?.name))
        ASNetwork.joinChannel(publicChannel?.id!!, false, publicChannel?.hash!!, object : Callback<MetaResponse> {
            override fun onResponse(
                call: Call<MetaResponse>,
                response: Response<MetaResponse>
            ) {
                if (!response.isSuccessful) {
                    // Same meta.error parsing as loadUserAlerts, falling back to
                    // public_channel_join_error.
                    val error = try {
                        JSONObject(response.errorBody()?.string()).getJSONObject("meta")
                            .getString("error")
                    } catch (t: Exception) {
                        getString(R.string.public_channel_join_error)
                    }
                    onFailure(call, Throwable(error))
                    return
                }
                publicChannel = null
                supportFragmentManager.beginTransaction()
                    .replace(R.id.dashboard_fragment_container, ChannelListFragment())
                    .commitAllowingStateLoss()
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                publicChannel = null
                (this@DashboardActivity).snack(t.message ?: getString(R.string.public_channel_join_error))
                supportFragmentManager.beginTransaction()
                    .replace(R.id.dashboard_fragment_container, ChannelListFragment())
                    .commitAllowingStateLoss()
            }
        })
    }

    /**
     * Routes a new intent for the running screen as onCreate does, on the same scope, so onDestroy
     * cancels it too; the websocket observer is not registered again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        routing.launch {
            handleIntent(intent!!)

            if (pendingAlert?.text?.startsWith("pub") == true) {
                loadPublicChannel()
            } else {
                val alert = pendingAlert
                if (AppState.hasUser() && alert != null) {
                    openChannelFromAlert(alert)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.dashboard_fragment_container, ChannelListFragment())
                        .commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.dashboard_fragment_container, SplashFragment())
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Turns the intent into state: a link with at least two path segments sets pendingAlert, a
     * PUBLIC_CHANNEL_EXTRA sets publicChannel, and otherwise ALERT_EXTRA, possibly null, becomes
     * pendingAlert.
     */
    suspend fun handleIntent(intent: Intent) {
        // A link with one segment or none falls through to the extras checks below.
        if (intent.data != null && intent.data!!.pathSegments.size > 1) {

            // A link such as /u/abc is resolved by the server: segment 1 is sent to
            // getPublicChannelLink.
            if (intent.data!!.pathSegments[0] == "u") {
                val channelId = intent.data!!.pathSegments[1]

                // Synchronous request, made on the IO dispatcher: the link is followed to the channel
                // URL it redirects to. A network failure gives no response.
                val response = withContext(Dispatchers.IO) { runCatching { ASNetwork.getPublicChannelLink(channelId) }.getOrNull() }
                // The URL of the redirected request gives the destination; it needs at least three
                // segments, and segment 1 must parse as a Long.
                if (response != null && response.isSuccessful && response.raw().request().url().pathSegments().size >= 3) {
                    var hash: String? = null
                    val paths = response.raw().request().url().pathSegments()
                    // Example: final segments [a, 42, abc] give hash "abc"; [a, 42, invite] with
                    // ?hash=abc give "abc" from the query; a missing query parameter leaves hash
                    // null.
                    if (paths.size >= 3 && paths[2] != "invite") {
                        hash = paths[2]
                    } else {
                        hash = response.raw().request().url().queryParameter("hash")
                    }
                    pendingAlert = Alert(paths[1].toLong(), -1, hash)
                } else {
                    // A failed, unsuccessful or too-short response leaves pendingAlert unchanged.
                    this.snack(getString(R.string.public_link_error))
                }

            } else if (intent.data!!.pathSegments[0] == "channel") {
                // Example: /channel/42/abc gives Alert(42, -1, "abc"), and /channel/42 gives
                // Alert(42, -1, null).
                val alert =
                if (intent.data!!.pathSegments.size > 2) {
                    Alert(
                        intent.data!!.pathSegments[1].toLong(),
                        -1,
                        intent.data!!.pathSegments[2]
                    )
                } else {
                    Alert(
                        intent.data!!.pathSegments[1].toLong(),
                        -1,
                        null
                    )
                }
                pendingAlert = alert
            }
        } else if (intent.getSerializableExtra("PUBLIC_CHANNEL_EXTRA") != null) {
            // pendingAlert keeps its earlier value here, so routing still sees it.
            publicChannel = intent.getSerializableExtra("PUBLIC_CHANNEL_EXTRA") as PublicChannel
        } else {
            // A missing extra sets pendingAlert to null, which routes to the splash.
            pendingAlert = intent.getSerializableExtra("ALERT_EXTRA") as Alert?
        }
    }

    /**
     * Fetches the channel by the alert's channel id and opens ChannelActivity with it and its
     * unread alerts; every outcome clears pendingAlert.
     */
    fun openChannelFromAlert(alert: Alert) {
        ASNetwork.channelInfo(alert.channelId!!, object : Callback<ChannelInfoResponse> {
            override fun onResponse(
                call: Call<ChannelInfoResponse>,
                response: Response<ChannelInfoResponse>
            ) {
                // An alert whose text is non-null and not a "pub" link needs the websocket that
                // connectRtm starts: text "abc" without it fails, while null text or a "pub" link
                // goes on.
                if (!ASWebSocket.isWSInitialized() &&
                    !(alert.text?.startsWith("pub") == true) &&
                    alert.text != null
                ) {
                    onFailure(call, Throwable())
                    return
                }

                if (response.isSuccessful) {
                    val channel = response.body()?.channel
                    // Read from pendingAlert, not from alert; on the routing paths both are the
                    // same object.
                    val actionId = pendingAlert?.actionId
                    val messageId = pendingAlert?.messageId
                    // A public link opens read-only and keeps its text as readOnlyHash.
                    if (alert.text?.startsWith("pub") == true) {
                        channel?.isReadOnly = true
                        channel?.readOnlyHash = alert.text
                    }
                    val channelAlerts = ArrayList<Alert>()
                    // Only the unread alerts of this channel, from whatever loadUserAlerts last
                    // stored.
                    channelAlerts.addAll(alerts.filter { it.isRead == false && it.channelId == channel?.id})

                    val intent = Intent(this@DashboardActivity, ChannelActivity::class.java)
                    // An actionId above -1 takes precedence; a messageId is used only without one,
                    // and it is written into the channel before putExtra.
                    if (actionId != null && actionId > -1) {
                        intent.putExtra("ACTION_ID_EXTRA", actionId)
                    } else if (messageId != null && messageId > -1 && channel != null) {
                        channel.oldestUnreadMessageId = messageId
                    }
                    intent.putExtra("CHANNEL_EXTRA", channel)
                    intent.putExtra("CHANNEL_ALERTS_EXTRA", channelAlerts)
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@DashboardActivity).toBundle())
                    // Cleared only after the launch; onFailure clears it on the failure paths.
                    pendingAlert = null
                } else {
                    onFailure(call, Throwable())
                }
            }

            override fun onFailure(call: Call<ChannelInfoResponse>, t: Throwable) {
                pendingAlert = null
                (this@DashboardActivity).snack(getString(R.string.generic_error))
            }
        })
    }

    /**
     * Checks the lock mode for Gravity.START; setupDrawer unlocks it and signOut locks it again.
     */
    fun openDrawer() {
        if (findViewById<DrawerLayout>(R.id.dashboard_drawer).getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            findViewById<DrawerLayout>(R.id.dashboard_drawer).openDrawer(Gravity.START)
        }
    }

    /**
     * Removes the user that saveUser writes, from the same package-named preferences; apply writes
     * in the background.
     */
    fun clearUserPref() {
        with(getSharedPreferences(packageName, Context.MODE_PRIVATE).edit()) {
            remove("USER_PREF")
            apply()
        }
    }

    /**
     * Stores the user as Moshi JSON under USER_PREF, building a new Moshi instance on each call.
     */
    fun saveUser(user: User) {
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(User::class.java)
        val userAsJson = jsonAdapter.toJson(user)
        with(getSharedPreferences(packageName, Context.MODE_PRIVATE).edit()) {
            putString("USER_PREF", userAsJson)
            apply()
        }
    }

    /**
     * Asks the server for real-time connection data and starts ASWebSocket with it;
     * openChannelFromAlert needs this for alerts whose text is not a public link.
     */
    fun connectRtm() {
        ASNetwork.rtmConnect(object : Callback<RtmConnectResponse> {
            override fun onResponse(
                call: Call<RtmConnectResponse>,
                response: Response<RtmConnectResponse>
            ) {
                if (!response.isSuccessful) {
                    val error = try { JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error") }
                    catch (t: Exception) { getString(R.string.login_failed) }
                    onFailure(call, Throwable(error))
                    return
                }

                ASWebSocket.initWebSocket(response.body()?.rtm!!)
            }

            override fun onFailure(call: Call<RtmConnectResponse>, t: Throwable) {
                (this@DashboardActivity).snack(t.message ?: getString(R.string.login_failed))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs here for a cancelled or empty result, and through the else branch for other
        // request codes, so it runs once per result.
        if (resultCode != RESULT_OK || data == null) super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // A single pick arrives as data.data without clipData; wrapping it in a one-item
            // ClipData lets getFilesFromClip handle single and multiple picks alike.
            if (data.clipData == null && data.data != null) {
                data.clipData = ClipData(
                    "",
                    emptyArray(),
                    ClipData.Item(data.data)
                )
            }

            when (requestCode) {
                FILE_PICKER_REQUEST_CODE ->{
                    // clipData is non-null here: either it came with the result or it was built
                    // just above.
                    val files = getFilesFromClip(this, data.clipData!!)
                    // Only the first file is uploaded.
                    val file = files[0]

                    AppState.analytics?.logEvent("change_profile_picture", null)
                    // ProfilePictureResponseCallback handles the result of the upload and reloads
                    // the drawer picture.
                    ASNetwork.setUserImage(
                        file.name,
                        file.readBytes(),
                        ProfilePictureResponseCallback(this)
                    )
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Ends the session in the UI and on the server, then shows LoginFragment; deleteUser also
     * removes the saved user.
     */
    fun signOut(deleteUser: Boolean) {
        // Stops onResume from refreshing the token after sign-out.
        tokenRefreshEnabled = false
        findViewById<DrawerLayout>(R.id.dashboard_drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val appBarAnim = findViewById<AppBarLayout>(R.id.dashboard_appbar_layout).animate().alpha(0f)
        appBarAnim.duration = 300L
        findViewById<AppBarLayout>(R.id.dashboard_appbar_layout).visibility = View.GONE

        val preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // A missing FCM_TOKEN is sent to firebaseDisconnect as an empty string.
        val token = preferences.getString("FCM_TOKEN", "") ?: ""
        ASNetwork.firebaseDisconnect(token, MetaResponseCallback())

        if (deleteUser) clearUserPref()
        supportFragmentManager.beginTransaction()
            .replace(R.id.dashboard_fragment_container, LoginFragment())
            .commitAllowingStateLoss()
    }

    /**
     * Swaps the header to the new-channel menu; its back button pops one back-stack entry.
     */
    fun showNewChannelMenu() {
        findViewById<View>(R.id.menu_channel_list).visibility = View.GONE
        findViewById<View>(R.id.menu_new_channel).visibility = View.VISIBLE

        val backClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                supportFragmentManager.popBackStack()
            }
        }

        findViewById<ImageView>(R.id.new_channel_back_button).setOnClickListener(backClickListener)
    }

    /**
     * Undoes what the search button did: pops SearchFragment, restores the header buttons, hides
     * the keyboard, field and back button, and reverses the grey background.
     */
    fun closeSearch() {
        supportFragmentManager.popBackStack()
        findViewById<ImageView>(R.id.search_button).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.header_logo).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.drawer_button).visibility = View.VISIBLE
        // The badge is shown again only with unread alerts, matching loadUserAlerts.
        if (unreadAlertCount > 0) {
            findViewById<TextView>(R.id.menu_alert_badge).visibility = View.VISIBLE
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.search_field).windowToken, 0)

        findViewById<ImageView>(R.id.search_back_button).visibility = View.GONE
        findViewById<EditText>(R.id.search_field).visibility = View.GONE

        val greyBackground: TransitionDrawable = findViewById<View>(R.id.menu_channel_list).background as TransitionDrawable
        greyBackground.reverseTransition(300)
    }

    /**
     * Back is handled in order: close search, pop the back stack, finish if the drawer is open,
     * else open the drawer. At the root with a locked drawer, the press does nothing.
     */
    override fun onBackPressed() {
        if (findViewById<EditText>(R.id.search_field).visibility == View.VISIBLE) {
            closeSearch()
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else if (findViewById<DrawerLayout>(R.id.dashboard_drawer).isDrawerOpen(Gravity.START)) {
            finish()
        } else {
            openDrawer()
        }
    }

    /**
     * The image picker opens only if storage permission is already granted; otherwise this call
     * only requests it.
     */
    override fun onProfilePictureChosen() {
        if (ContextCompat.checkSelfPermission(
                this@DashboardActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestStoragePermission(this)
        } else {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            // The result comes back in onActivityResult under FILE_PICKER_REQUEST_CODE.
            startActivityForResult(intent, FILE_PICKER_REQUEST_CODE)
        }
    }

    /**
     * Closes the drawer, swaps the header to profile settings and adds AccountSettingsFragment on
     * the back stack; its back button pops the fragment and runs setupDrawer to reset the header.
     */
    override fun onAccountSettingsChosen() {
        findViewById<DrawerLayout>(R.id.dashboard_drawer).closeDrawer(Gravity.START)
        findViewById<View>(R.id.menu_channel_list).visibility = View.GONE
        findViewById<View>(R.id.menu_profile_settings).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.profile_settings_back_button)
            .setOnClickListener {
                supportFragmentManager.popBackStack()
                setupDrawer()
            }

        val fragment = AccountSettingsFragment()
        fragment.arguments = Bundle()
        supportFragmentManager.beginTransaction()
            .add(R.id.dashboard_fragment_container, fragment)
            .addToBackStack(AccountSettingsFragment::class.java.name)
            .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        // A link still being resolved is routed to no destroyed screen
        routing.cancel()
        AppState.pendingFiles.clear()
        AppState.uploadQueue.clear()
        AppState.pendingCount = 0
        AppState.syncing = false
        super.onDestroy()
    }

    companion object {
        /**
         * Request code matched in onActivityResult for the profile-picture pick.
         */
        const val FILE_PICKER_REQUEST_CODE = 300

        @JvmStatic
        fun showAccountSettingsSheet(activity: DashboardActivity) {
            AccountSettingsBottomSheet()
                .show(activity.supportFragmentManager, AccountSettingsBottomSheet::class.java.name)
        }
    }
}
