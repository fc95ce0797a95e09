/*
 * Drives the dashboard's account screens end to end against the server that AppTestBase starts.
 * Covered are account settings saves, form checks and server errors, replies that arrive after a
 * screen is gone, profile picture uploads, the alerts list and its badges, and the drawer's links.
 * All tests but one sign a seeded user in through signedIn, then click views and call waitUntil
 * until the UI or the server state shows the result. Server records are read and changed inside
 * server.withState. server.hold keeps a given API method's reply back until countDown is called on
 * what it returns.
 */
package com.valnenor.android.account

import com.valnenor.android.PickedContent
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.provider.OpenableColumns
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.AccountSettingsBottomSheet
import app.ui.AccountSettingsFragment
import app.ui.AlertsFragment
import app.ui.LoginFragment
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.SAlert
import stubs.server.Seed
import stubs.server.solidPng


/**
 * The tall window lets more list rows and form fields lay out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class AccountTest : AppTestBase() {

    /**
     * Only signedIn sets this; it lets a test drive the dashboard's lifecycle itself, as the
     * picture test does when it destroys the activity.
     */
    private lateinit var screen: ActivityController<DashboardActivity>

    /**
     * Logs in through the API and stores the user in prefs, then launches the dashboard. It waits
     * until the channel list is resumed, the websocket is up and channels have loaded. The
     * password for the email comes from Seed.PASSWORDS.
     */
    private fun signedIn(email: String = "ann@team.example"): DashboardActivity {
        saveSignedInUser(email, Seed.PASSWORDS[email]!!)
        screen = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = screen.get()
        waitUntil { activity.showing<ChannelListFragment>() != null && ASWebSocket.isWSInitialized() && activity.channels.isNotEmpty() }
        return activity
    }

    /**
     * Returns the last resumed fragment of type F, or null. A fragment left on the back stack
     * doesn't count, so waiting for null means that screen has gone.
     */
    private inline fun <reified F : Fragment> DashboardActivity.showing(): F? =
        supportFragmentManager.fragments.lastOrNull { it is F && it.isResumed } as F?

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks the whole decor view and returns the last snackbar text found, or null when none is
     * shown; the match is on the view id alone.
     */
    private fun snackbar(activity: Activity): String? {
        fun find(v: View): List<String> = when {
            v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return find(activity.window.decorView).lastOrNull()
    }

    /**
     * Looks up the bottom sheet by its class-name tag; null until it has been added.
     */
    private fun sheet(activity: DashboardActivity) =
        activity.supportFragmentManager.findFragmentByTag(AccountSettingsBottomSheet::class.java.name) as AccountSettingsBottomSheet?

    private fun DashboardActivity.openAccountSettings(): AccountSettingsFragment {
        // Opening takes two taps: the drawer entry shows the bottom sheet, and its profile entry
        // opens settings. Each tap waits for its screen before the next.
        findViewById<View>(R.id.drawer_settings).performClick()
        waitUntil { sheet(this)?.view != null }
        sheet(this)!!.requireView().findViewById<View>(R.id.account_bottom_sheet_profile).performClick()
        waitUntil { showing<AccountSettingsFragment>() != null }
        return showing<AccountSettingsFragment>()!!
    }

    /**
     * Only sets the field's text; nothing is submitted.
     */
    private fun AccountSettingsFragment.fill(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    /**
     * A single save sends name, phone, notification choice and new password. The test waits for
     * the screen to close, then checks the server record, the drawer name and the user kept in
     * prefs.
     */
    @Test
    fun accountSettingsSaveNamePhoneNotificationsAndPasswordInOneGo() {
        val activity = signedIn()
        val settings = activity.openAccountSettings()
        settings.fill(R.id.fragment_account_settings_name, "Ann A. Archer")
        settings.fill(R.id.fragment_account_settings_phone, "+1 555 0199")
        // Position 1 is expected back as notifications 1 on the server and as notifications_config
        // 1 in prefs.
        settings.requireView().findViewById<Spinner>(R.id.fragment_account_settings_notification_spinner).setSelection(1)
        settings.fill(R.id.fragment_account_settings_password_old, "secret1")
        settings.fill(R.id.fragment_account_settings_password_new, "secret7")
        settings.fill(R.id.fragment_account_settings_password_confirm, "secret7")
        settings.requireView().findViewById<View>(R.id.fragment_account_settings_save_button).performClick()
        // The settings screen closing is the sign that the save has finished.
        waitUntil { activity.showing<AccountSettingsFragment>() == null }
        server.withState { st ->
            val ann = st.userByEmail("ann@team.example")!!
            assertEquals(listOf("Ann A. Archer", "+1 555 0199", 1, "secret7"), listOf(ann.name, ann.phone, ann.notifications, ann.password))
        }
        assertEquals("Ann A. Archer", activity.findViewById<TextView>(R.id.drawer_profile_name).text.toString())
        // If nothing was saved, the empty default makes the contains checks fail.
        val saved = prefs.getString("USER_PREF", "")!!
        assertTrue(saved.contains("Ann A. Archer") && saved.contains("\"notifications_config\":1") && saved.contains("secret7"))
    }

    /**
     * Three checks run in order on one screen: mismatched new passwords, then an empty name, then
     * a current password the server refuses.
     */
    @Test
    fun accountSettingsFormChecksAndServerErrors() {
        val activity = signedIn()
        val settings = activity.openAccountSettings()
        val save = settings.requireView().findViewById<View>(R.id.fragment_account_settings_save_button)
        settings.fill(R.id.fragment_account_settings_password_old, "secret1")
        settings.fill(R.id.fragment_account_settings_password_new, "secret7")
        settings.fill(R.id.fragment_account_settings_password_confirm, "secret8")
        save.performClick()
        // secret7 against secret8 fails the confirmation check, which shows its message as a
        // snackbar.
        waitUntil { snackbar(activity) == activity.getString(R.string.account_settings_password_validation_error) }
        settings.fill(R.id.fragment_account_settings_password_old, "")
        // With the name emptied, the name check's message is expected next.
        settings.fill(R.id.fragment_account_settings_name, "")
        save.performClick()
        waitUntil { snackbar(activity) == activity.getString(R.string.account_settings_name_validation_error) }
        settings.fill(R.id.fragment_account_settings_name, "Ann Archer")
        // The form now passes its own checks, so the request reaches the server, whose refusal
        // text is shown as it comes.
        settings.fill(R.id.fragment_account_settings_password_old, "wrong")
        settings.fill(R.id.fragment_account_settings_password_confirm, "secret7")
        save.performClick()
        waitUntil { snackbar(activity) == "The current password is wrong" }
        // After the refusal the loader is hidden again, and the server still holds the seeded
        // secret1.
        assertEquals(View.GONE, settings.requireView().findViewById<View>(R.id.fragment_account_settings_loader).visibility)
        assertEquals("secret1", server.withState { it.userByEmail("ann@team.example")!!.password })
    }

    /**
     * The user signs in through the login form rather than signedIn, so nothing goes into prefs,
     * and a later password change must not store the user either.
     */
    @Test
    fun accountSettingsKeepNoUserForOneWhoDidNotStaySignedIn() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        activity.findViewById<EditText>(R.id.fragment_login_email_text).setText("ann@team.example")
        activity.findViewById<EditText>(R.id.fragment_login_password_text).setText("secret1")
        activity.findViewById<View>(R.id.fragment_login_button).performClick()
        // Unlike signedIn, this wait doesn't check that channels have loaded; the list and the
        // websocket are enough before opening settings.
        waitUntil { activity.showing<ChannelListFragment>() != null && ASWebSocket.isWSInitialized() }
        val settings = activity.openAccountSettings()
        settings.fill(R.id.fragment_account_settings_password_old, "secret1")
        settings.fill(R.id.fragment_account_settings_password_new, "secret7")
        settings.fill(R.id.fragment_account_settings_password_confirm, "secret7")
        settings.requireView().findViewById<View>(R.id.fragment_account_settings_save_button).performClick()
        waitUntil { activity.showing<AccountSettingsFragment>() == null }
        assertEquals("secret7", server.withState { it.userByEmail("ann@team.example")!!.password })
        assertFalse(prefs.contains("USER_PREF"))
    }

    /**
     * Each round holds the save's reply on the server, goes back, then releases the reply. It
     * waits until the client has no calls running before the next round.
     */
    @Test
    fun leavingAccountSettingsBeforeTheReplyKeepsTheAppRunning() {
        val activity = signedIn()
        // each reply comes once the user has gone back: notifications saved, a wrong current password,
        // then a name the server refuses as the session has ended meanwhile
        listOf("user.notifications.manage", "password.update", "user.profile.set").forEach { method ->
            val settings = activity.openAccountSettings()
            when (method) {
                "user.notifications.manage" -> settings.requireView().findViewById<Spinner>(R.id.fragment_account_settings_notification_spinner).setSelection(1)
                "password.update" -> listOf(R.id.fragment_account_settings_password_old to "wrong", R.id.fragment_account_settings_password_new to "secret7",
                    R.id.fragment_account_settings_password_confirm to "secret7").forEach { (id, text) -> settings.fill(id, text) }
                else -> settings.fill(R.id.fragment_account_settings_name, "Ann A. Archer")
            }
            // The hold is set before the click, so this method's reply waits until countDown.
            val reply = server.hold(method)
            settings.requireView().findViewById<View>(R.id.fragment_account_settings_save_button).performClick()
            // The fragment is left before any reply arrives, so each answer finds the screen gone.
            activity.onBackPressed()
            waitUntil { activity.showing<AccountSettingsFragment>() == null }
            if (method == "user.profile.set") server.expireTokens("ann@team.example")
            reply.countDown()
            // An idle dispatcher means this round's reply has been handled before the next screen
            // opens.
            waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
        }
        // Only the notifications change stays: the wrong password and the refused name leave
        // secret1 and Ann Archer.
        assertEquals(listOf("Ann Archer", 1, "secret1"), server.withState { st -> st.userByEmail("ann@team.example")!!.let { listOf(it.name, it.notifications, it.password) } })
    }

    /**
     * The first tap only asks for storage. After the grant, each pick comes back as an activity
     * result, is uploaded and must appear in the drawer, even when the reply comes after the
     * dashboard is destroyed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawer picture's pixels tell which picture is shown
    fun profilePictureAsksForStorageThenUploadsThePickedImage() {
        val activity = signedIn()
        activity.findViewById<View>(R.id.drawer_profile_picture).performClick()
        waitUntil { sheet(activity)?.view != null }
        sheet(activity)!!.requireView().findViewById<View>(R.id.account_bottom_sheet_picture).performClick()
        // The permission request and the activity started for a result both carry 302, and no
        // second activity is queued.
        assertEquals(302, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(302, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult())

        // Granting storage and registering the provider under picker.test lets later picks resolve
        // their content URIs.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(PickedContent::class.java, "picker.test")
        val drawerPicture = activity.findViewById<ImageView>(R.id.drawer_profile_picture)
        // Reads the centre pixel with alpha masked off, so an opaque solidPng of 0xE57373 reads as
        // 0xE57373. Null until a bitmap is shown.
        fun shownColour() = (drawerPicture.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) and 0xFFFFFF }
        fun pickPicture(colour: Int): ByteArray {
            drawerPicture.performClick()
            waitUntil { sheet(activity)?.view != null }
            sheet(activity)!!.requireView().findViewById<View>(R.id.account_bottom_sheet_picture).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val picture = solidPng(64, colour)
            // The last segment names the file, so PickedContent reports me plus the colour in
            // decimal plus .png, with type image/png.
            val uri = Uri.parse("content://picker.test/me$colour.png")
            // The resolver serves exactly these bytes, which are later compared with the avatar
            // the server stores.
            shadowOf(activity.contentResolver).registerInputStream(uri, picture.inputStream())
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            return picture
        }
        // Each new picture is uploaded and shown in the drawer, the second one too
        listOf(0xE57373, 0x43A047).forEach { colour ->
            val picture = pickPicture(colour)
            waitUntil { shownColour() == colour }
            assertArrayEquals(picture, server.withState { it.userByEmail("ann@team.example")!!.avatar })
        }
        // The drawer rebuilt on leaving account settings keeps the new picture
        activity.openAccountSettings()
        activity.findViewById<View>(R.id.profile_settings_back_button).performClick()
        waitUntil { shownColour() == 0x43A047 }

        // A picture whose upload is answered after the dashboard has gone
        val upload = server.hold("user.image.set")
        val last = pickPicture(0x1E88E5)
        // Ending the activity here means that handling the late reply must not kill a thread,
        // which noThreadDies checks.
        screen.pause().stop().destroy()
        noThreadDies {
            upload.countDown()
            waitUntil { server.withState { it.userByEmail("ann@team.example")!!.avatar }.contentEquals(last) }
            waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
            Thread.sleep(500) // the disk cache is cleared off the main thread
            // One more main-looper pass runs work posted by that clearing while noThreadDies is
            // still watching.
            waitUntil { true }
        }
    }

    /**
     * Returns only the child views currently laid out, which can be fewer than the adapter's
     * items.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * One assignment alert is added to the seeded mention, so the badges read 2. Opening the list
     * marks all read, each row opens its target, leaving clears the badges, and a new websocket
     * mention grows the list.
     */
    @Test
    fun alertsListMarksReadOpensTheChannelAndGrowsFromTheWebsocket() {
        val agenda = server.withState { st ->
            val a = st.actions.first { it.name == "Prepare the agenda" }
            st.alerts += SAlert(st.id(), Seed.ANN, 50, Seed.BEN, Seed.GENERAL, "General: [Ben Baker](user://${Seed.BEN}) assigned you [${a.name}](action://${a.id})", actionId = a.id)
            a.id
        }
        val activity = signedIn()
        waitUntil { activity.findViewById<TextView>(R.id.menu_alert_badge).visibility == View.VISIBLE }
        assertEquals("2", activity.findViewById<TextView>(R.id.menu_alert_badge).text.toString())
        assertEquals("2", activity.findViewById<TextView>(R.id.drawer_alert_badge).text.toString())
        activity.findViewById<View>(R.id.drawer_alerts_layout).performClick()
        waitUntil { activity.showing<AlertsFragment>()?.view?.findViewById<RecyclerView>(R.id.alerts_recyclerview)?.childCount == 2 }
        val (assigned, mentioned) = rows(activity.showing<AlertsFragment>()!!.requireView().findViewById(R.id.alerts_recyclerview))
        assertEquals("General: @Ben Baker assigned you Prepare the agenda", assigned.findViewById<TextView>(R.id.alert_content).text.toString())
        assertEquals("General: @Ben Baker mentioned you: @Ann Archer could you take the agenda?",
            mentioned.findViewById<TextView>(R.id.alert_content).text.toString())
        // Showing the list is enough for the app to mark every alert read on the server.
        waitUntil { server.withState { st -> st.alerts.all { it.read } } }

        assigned.performClick()
        val action = shadowOf(activity).nextStartedActivity
        // An assignment opens its channel together with the action's id; a -1 would mean the extra
        // was missing.
        assertEquals(Seed.GENERAL to agenda, (action.getSerializableExtra("CHANNEL_EXTRA") as Channel).id to action.getLongExtra("ACTION_ID_EXTRA", -1))
        mentioned.performClick()
        val opened = shadowOf(activity).nextStartedActivity.getSerializableExtra("CHANNEL_EXTRA") as Channel
        val mention = server.withState { st -> st.alerts.first { it.type == 40 }.messageId }
        // A mention opens the channel at the mentioned message, passed as its oldest unread
        // message id.
        assertEquals(Seed.GENERAL to mention, opened.id to opened.oldestUnreadMessageId)

        activity.onBackPressed()
        // Once all alerts are read and the list is left, both badges disappear.
        waitUntil { activity.showing<AlertsFragment>() == null && activity.findViewById<TextView>(R.id.menu_alert_badge).visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.drawer_alert_badge).visibility)
        // Another user's message that links Ann arrives over the websocket as a new alert, taking
        // the list from 2 to 3.
        server.postAs("cat@team.example", Seed.GENERAL, "[Ann Archer](user://${Seed.ANN}) the room is booked")
        waitUntil { activity.alerts.size == 3 }
        assertTrue(activity.alerts.last().text!!.contains("the room is booked"))
    }

    /**
     * Fifty read alerts fill the list: 25 added-you alerts, then 25 mentions with plain
     * parentheses and a timestamp link, all pointing at the first seeded alert's message.
     */
    @Test
    fun alertRowsKeepPlainParenthesesAndActOnlyOnTheirOwnAlert() {
        server.withState { st ->
            val mention = st.alerts.first().messageId
            repeat(25) { st.alerts += SAlert(st.id(), Seed.ANN, 10, Seed.BEN, Seed.GENERAL, "General: [Ben Baker](user://${Seed.BEN}) added you").apply { read = true } }
            repeat(25) { st.alerts += SAlert(st.id(), Seed.ANN, 40, Seed.BEN, Seed.GENERAL, "General: [Ben Baker](user://${Seed.BEN}) mentioned you: lunch (in the kitchen) [at](timestamp://1700000000)", messageId = mention).apply { read = true } }
        }
        val activity = signedIn()
        activity.findViewById<View>(R.id.drawer_alerts_layout).performClick()
        waitUntil { (activity.showing<AlertsFragment>()?.view?.findViewById<RecyclerView>(R.id.alerts_recyclerview)?.childCount ?: 0) > 0 }
        val alerts = activity.showing<AlertsFragment>()!!
        val list = alerts.requireView().findViewById<RecyclerView>(R.id.alerts_recyclerview)
        // The timestamp link holds seconds, so 1000 is appended for milliseconds, and the expected
        // text is formatted in the same local pattern as the row.
        val at = java.text.SimpleDateFormat("MM/dd/yyyy hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(1700000000000))
        // Parentheses that aren't part of a link are kept as written.
        assertEquals("General: @Ben Baker mentioned you: lunch (in the kitchen) $at", rows(list).first().findViewById<TextView>(R.id.alert_content).text.toString())
        // rows scrolled into view reuse those of the mentions above them; an "added you" row has nothing to open
        list.scrollBy(0, 100000)
        // Keeps only laid-out rows whose adapter position holds a type-10 alert; a row being
        // recycled has position -1 and is left out.
        fun added() = rows(list).filter { list.getChildAdapterPosition(it).let { p -> p >= 0 && alerts.adapter.alerts[p].type == 10 } }
        waitUntil { added().isNotEmpty() }
        added().first().performClick()
        // Tapping an added-you row must start no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * The 120 unread alerts are over the cap, so both badges show 99+ instead of a count.
     */
    @Test
    fun alertBadgesCapAtNinetyNinePlus() {
        server.withState { st -> repeat(120) { st.alerts += SAlert(st.id(), Seed.ANN, 40, Seed.BEN, Seed.GENERAL, "General: ping $it", messageId = 1) } }
        val activity = signedIn()
        waitUntil { activity.findViewById<TextView>(R.id.drawer_alert_badge).text.toString() == "99+" }
        assertEquals("99+", activity.findViewById<TextView>(R.id.menu_alert_badge).text.toString())
    }

    /**
     * Checks the drawer header's name, email and version. Its entries must then switch the shown
     * fragment: files, back to channels, then alerts.
     */
    @Test
    fun drawerShowsTheUserAndLeadsToFilesChannelsAndAlerts() {
        val activity = signedIn()
        assertEquals("Ann Archer", activity.findViewById<TextView>(R.id.drawer_profile_name).text.toString())
        assertEquals("ann@team.example", activity.findViewById<TextView>(R.id.drawer_profile_email).text.toString())
        assertEquals("v1.0.22", activity.findViewById<TextView>(R.id.drawer_version).text.toString())
        activity.findViewById<View>(R.id.drawer_button).performClick()
        activity.findViewById<View>(R.id.drawer_files_layout).performClick()
        // texts walks the fragment's views, so finding the My Files heading shows the files screen
        // is laid out.
        waitUntil { activity.showing<FilesFragment>()?.view?.let { "My Files" in texts(it) } == true }
        activity.findViewById<View>(R.id.drawer_channels_layout).performClick()
        // Going to channels must also leave FilesFragment no longer resumed.
        waitUntil { activity.showing<ChannelListFragment>() != null && activity.showing<FilesFragment>() == null }
        activity.findViewById<View>(R.id.drawer_alerts_layout).performClick()
        waitUntil { activity.showing<AlertsFragment>() != null }
    }
}
