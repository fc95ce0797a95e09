/*
 * Tests the sign-in flows of DashboardActivity against the stub server: splash then login,
 * password login, a saved user restored with a refreshed token, refresh on resume, sign-up with
 * terms, captcha and a verification code, Google sign-in, password recovery, sign-out, and links
 * that open channels. Helpers find the resumed fragment, the latest snackbar text and input-layout
 * errors. The server's token lifetime is set negative to mint expired tokens. server.hold delays
 * chosen endpoints, so tests can check that a late reply changes nothing and that starting from a
 * public link does not wait for it.
 */
package com.valnenor.android.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.shared.AppState
import app.ui.ForgotPasswordFragment
import app.ui.LoginFragment
import app.ui.SignUpFragment
import app.ui.SplashFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.auth0.android.jwt.JWT
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.material.textfield.TextInputLayout
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.Seed

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {

    @After
    fun resetStandIns() {
        GoogleSignIn.signInAs(null, null)
        SafetyNet.answerRecaptchaWith("recaptcha-stand-in-token")
    }

    /**
     * A null intent is a plain launch; setup runs create, start, resume and visible.
     */
    private fun launch(intent: Intent? = null): ActivityController<DashboardActivity> =
        Robolectric.buildActivity(DashboardActivity::class.java, intent).setup()

    /**
     * The last resumed fragment of type F; fragments still in the manager but not resumed are
     * skipped.
     */
    private inline fun <reified F : Fragment> DashboardActivity.showing(): F? =
        supportFragmentManager.fragments.lastOrNull { it is F && it.isResumed } as F?

    private fun DashboardActivity.awaitList() = waitUntil { showing<ChannelListFragment>() != null && ASWebSocket.isWSInitialized() }

    /**
     * Walks the view tree for Material snackbar text views; snackbar() returns the last one found,
     * or null when none is shown.
     */
    private fun snackbars(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { snackbars(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun Activity.snackbar() = snackbars(window.decorView).lastOrNull()

    private fun DashboardActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun DashboardActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The error text of a TextInputLayout, or null when it shows none.
     */
    private fun DashboardActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    private fun DashboardActivity.logIn(email: String, password: String) {
        waitUntil { showing<LoginFragment>() != null }
        text(R.id.fragment_login_email_text, email)
        text(R.id.fragment_login_password_text, password)
        // Keep-me-logged is ticked so the signed-in user is saved to prefs.
        findViewById<CheckBox>(R.id.fragment_login_keep_me_logged_checkbox).isChecked = true
        click(R.id.fragment_login_button)
    }

    @Test
    fun firstStartShowsSplashThenLogin() {
        // Only created, then the main looper idles: the splash must be the single fragment before
        // start.
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().supportFragmentManager.fragments.single() is SplashFragment)
        val activity = controller.start().resume().visible().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        // A first start has no user, so the splash leads to the login form.
        assertFalse(AppState.hasUser())
    }

    @Test
    fun logInWithPasswordKeepsTokenConnectsAndShowsChannels() {
        val activity = launch().get()
        activity.logIn("ann@team.example", "secret1")
        activity.awaitList()
        assertEquals("ann@team.example", AppState.user.email)
        // Zero leeway: the token must still be valid now.
        assertFalse(JWT(AppState.user.token!!).isExpired(0))
        assertTrue(prefs.getString("USER_PREF", "")!!.contains("ann@team.example"))
    }

    @Test
    fun logInErrorsShowInlineOrFromServer() {
        val activity = launch().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        // The errors are asserted right after the click, with no wait, because empty fields are
        // reported inline.
        activity.click(R.id.fragment_login_button)
        assertEquals(activity.getString(R.string.no_email_error), activity.error(R.id.fragment_login_email))
        assertEquals(activity.getString(R.string.no_password_error), activity.error(R.id.fragment_login_password))
        activity.logIn("ann@team.example", "wrong")
        // A wrong password is reported in a snackbar from the server's reply; the form stays and
        // its loader is hidden.
        waitUntil { activity.snackbar() == "Wrong e-mail or password" }
        assertTrue(activity.showing<LoginFragment>() != null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_login_loader).visibility)
    }

    @Test
    fun savedUserIsRestoredRefreshedAndConnected() {
        // A negative lifetime makes the saved token expired from the start; the normal lifetime is
        // restored so the refreshed one is valid.
        server.tokenLifetimeSeconds = -60
        val saved = saveSignedInUser("ben@team.example", "secret2")
        server.tokenLifetimeSeconds = 3600
        val activity = launch().get()
        activity.awaitList()
        assertEquals("ben@team.example", AppState.user.email)
        // Restoring must swap the token for a new valid one and save it to prefs.
        assertNotEquals(saved.token, AppState.user.token)
        assertFalse(JWT(AppState.user.token!!).isExpired(0))
        assertTrue(prefs.getString("USER_PREF", "")!!.contains(AppState.user.token!!))
    }

    @Test
    fun expiredSessionIsRefreshedOnResumeAndSignsOutWhenRefreshFails() {
        saveSignedInUser("ann@team.example", "secret1")
        val controller = launch()
        val activity = controller.get()
        activity.awaitList()
        // Mints an expired token and puts it in AppState; pausing and resuming must refresh it.
        server.tokenLifetimeSeconds = -60
        val expired = server.tokenFor("ann@team.example")
        server.tokenLifetimeSeconds = 3600
        AppState.user.token = expired
        controller.pause().resume()
        waitUntil { AppState.user.token != expired }
        assertFalse(JWT(AppState.user.token!!).isExpired(0))

        // This time the server expires the user's tokens, so the refresh fails and the app must
        // return to login with refresh turned off.
        server.tokenLifetimeSeconds = -60
        AppState.user.token = server.tokenFor("ann@team.example")
        server.expireTokens("ann@team.example")
        controller.pause().resume()
        waitUntil { activity.showing<LoginFragment>() != null }
        assertFalse(activity.tokenRefreshEnabled)
    }

    /** From the login screen to the sign-up form, through its sign-up button. */
    private fun DashboardActivity.openSignUp() {
        waitUntil { showing<LoginFragment>() != null }
        click(R.id.fragment_login_sign_up_button)
        waitUntil { showing<SignUpFragment>() != null }
    }

    @Test
    fun signUpVerifiesTheCodeAndThenLogsIn() {
        // The captcha answer the sign-up sends.
        SafetyNet.answerRecaptchaWith("solved-captcha")
        val activity = launch().get()
        activity.openSignUp()
        activity.text(R.id.fragment_sign_up_name_text, "Dan Dale")
        activity.text(R.id.fragment_sign_up_email_text, "dan@team.example")
        activity.text(R.id.fragment_sign_up_password_text, "secret4")
        activity.click(R.id.fragment_sign_up_button)
        // The first submit, without the terms box ticked, must be refused with a snackbar.
        waitUntil { activity.snackbar() == activity.getString(R.string.sign_up_tos_error) }
        activity.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked = true
        activity.click(R.id.fragment_sign_up_button)
        waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Enters the code the server issued for the new address.
        dialog.getInputField().setText(server.verifyCode("dan@team.example"))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // A null code shows the server consumed it, and the app returns to login with a success
        // snackbar.
        waitUntil { activity.showing<LoginFragment>() != null && server.verifyCode("dan@team.example") == null }
        assertEquals(activity.getString(R.string.create_user_success), activity.snackbar())
        activity.logIn("dan@team.example", "secret4")
        activity.awaitList()
        // The name given at sign-up comes back with the login.
        assertEquals("Dan Dale", AppState.user.name)
    }

    @Test
    fun signUpShowsServerErrors() {
        val activity = launch().get()
        activity.openSignUp()
        activity.text(R.id.fragment_sign_up_name_text, "Ann Again")
        activity.text(R.id.fragment_sign_up_email_text, "ann@team.example")
        activity.text(R.id.fragment_sign_up_password_text, "secret5")
        activity.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked = true
        activity.click(R.id.fragment_sign_up_button)
        // An address that is already registered is reported from the server, and the loader is
        // hidden.
        waitUntil { activity.snackbar() == "An account with this e-mail already exists" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_sign_up_loader).visibility)
    }

    /** Plays the Google sign-in screen: answers the sign-in intent the fragment started. */
    private fun DashboardActivity.answerGoogle(resultCode: Int) {
        // Takes the activity the fragment started for a result and checks it is the Google sign-in
        // intent; OK is answered with an empty Intent, a cancel with null data.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.action)
        shadowOf(this).receiveResult(started.intent, resultCode, if (resultCode == Activity.RESULT_OK) Intent() else null)
    }

    @Test
    fun googleSignInFromLoginAndFromSignUp() {
        // The Google account the next sign-in returns.
        GoogleSignIn.signInAs("cat@team.example", "cat@team.example")
        val activity = launch().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        activity.click(R.id.fragment_login_google_button)
        activity.answerGoogle(Activity.RESULT_OK)
        activity.awaitList()
        assertEquals("cat@team.example", AppState.user.email)

        GoogleSignIn.signInAs("eve@team.example", "eve@team.example")
        val second = launch().get()
        second.openSignUp()
        // The terms box is ticked before the Google button, as the sign-up form requires.
        second.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked = true
        second.click(R.id.fragment_sign_up_google_button)
        second.answerGoogle(Activity.RESULT_OK)
        second.awaitList()
        assertEquals("eve@team.example", AppState.user.email)
    }

    @Test
    fun cancelledGoogleSignInReturnsToTheForm() {
        val activity = launch().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        activity.click(R.id.fragment_login_google_button)
        // The loader shows while the Google result is awaited.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_login_loader).visibility)
        activity.answerGoogle(Activity.RESULT_CANCELED)
        waitUntil { activity.findViewById<View>(R.id.fragment_login_loader).visibility == View.GONE }
        // After a cancel the activity must not be left with refresh suppressed.
        assertFalse(activity.refreshSuppressed)

        activity.openSignUp()
        activity.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked = true
        activity.click(R.id.fragment_sign_up_google_button)
        activity.answerGoogle(Activity.RESULT_CANCELED)
        waitUntil { activity.findViewById<View>(R.id.fragment_sign_up_loader).visibility == View.GONE }
        assertTrue(activity.showing<SignUpFragment>() != null)
    }

    @Test
    fun forgotPasswordSendsTheRecoveryMail() {
        val activity = launch().get()
        waitUntil { activity.showing<LoginFragment>() != null }
        activity.click(R.id.fragment_login_forgot_password)
        waitUntil { activity.showing<ForgotPasswordFragment>() != null }
        activity.click(R.id.fragment_password_button)
        // An empty address is reported inline before any request is sent.
        assertEquals(activity.getString(R.string.no_email_error), activity.error(R.id.fragment_password_email))
        activity.text(R.id.fragment_password_email_text, "ben@team.example")
        activity.click(R.id.fragment_password_button)
        waitUntil { activity.showing<LoginFragment>() != null && activity.snackbar() != null }
        // The confirmation snackbar names the address the mail went to.
        assertEquals(activity.getString(R.string.forgot_password_confirmation, "ben@team.example"), activity.snackbar())

        // the reply to a request whose form the user has left already changes nothing
        activity.click(R.id.fragment_login_forgot_password)
        waitUntil { activity.showing<ForgotPasswordFragment>() != null }
        activity.text(R.id.fragment_password_email_text, "ben@team.example")
        // Holds the recovery reply; back is pressed while it waits, then it is released and every
        // call allowed to finish.
        val reply = server.hold("password.recover")
        activity.click(R.id.fragment_password_button)
        activity.onBackPressed()
        waitUntil { activity.showing<LoginFragment>() != null }
        reply.countDown()
        waitUntil { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 }
        // The late reply must leave the login form in place.
        assertTrue(activity.showing<LoginFragment>() != null)
    }

    @Test
    fun signOutFromTheDrawer() {
        prefs.edit().putString("FCM_TOKEN", "device-push-token").commit()
        saveSignedInUser("ann@team.example", "secret1")
        val activity = launch().get()
        activity.awaitList()
        waitUntil { server.firebaseTokens("ann@team.example") == listOf("device-push-token") }
        // The drawer is unlocked once signed in, so its sign-out entry is reachable.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.findViewById<DrawerLayout>(R.id.dashboard_drawer).getDrawerLockMode(android.view.Gravity.START))
        activity.click(R.id.drawer_sign_out_layout)
        // Sign-out must return to login, remove the device token on the server and clear the saved
        // user.
        waitUntil { activity.showing<LoginFragment>() != null && server.firebaseTokens("ann@team.example").isEmpty() }
        assertEquals("", prefs.getString("USER_PREF", ""))
    }

    /**
     * Builds a web link on the server's origin, apiBase without its "api/v1/" suffix.
     */
    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse(server.apiBase.removeSuffix("api/v1/") + path))

    /** Runs [step] while the public link's answer is held, and checks the step did not wait for it. */
    private fun <T> whileLinkHeld(step: () -> T): T {
        // The "u" endpoint is held while the step runs; the step must return within 10 seconds
        // (10_000_000_000 ns) before the reply is released.
        val held = server.hold("u")
        val start = System.nanoTime()
        return step().also { assertTrue("waited for the link", System.nanoTime() - start < 10_000_000_000L); held.countDown() }
    }

    @Test
    fun channelLinkOpensTheChannelOnceSignedIn() {
        saveSignedInUser("ann@team.example", "secret1")
        // A channel link with a saved user opens that channel on top of the channel list.
        val activity = launch(link("channel/${Seed.DESIGN}")).get()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val channel = shadowOf(activity).nextStartedActivity.getSerializableExtra("CHANNEL_EXTRA") as Channel
        assertEquals(Seed.DESIGN, channel.id)
        assertTrue(activity.showing<ChannelListFragment>() != null)
    }

    @Test
    fun publicLinkShowsTheChannelToAGuestWhoJoinsAfterSigningIn() {
        // The public reference of the News channel, which the "u/" link carries.
        val ref = server.withState { st -> st.channel(Seed.NEWS).publicRef!! }
        val controller = whileLinkHeld { launch(link("u/$ref")) }
        val dashboard = controller.get()
        waitUntil { shadowOf(dashboard).peekNextStartedActivity() != null }
        val channelScreen = Robolectric.buildActivity(ChannelActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        // A guest sees the channel read-only, with the message input hidden.
        assertTrue(channelScreen.getChannel().isReadOnly == true)
        assertEquals(View.GONE, channelScreen.findViewById<View>(R.id.input_text).visibility)
        // back from the channel screen, the guest is offered to sign in
        controller.pause().resume()
        waitUntil { dashboard.showing<LoginFragment>() != null }
        channelScreen.findViewById<Button>(R.id.join_channel_button).performClick()
        // The join button's intent returns to the running dashboard as a new intent; logging in
        // then makes the user a member.
        controller.newIntent(shadowOf(channelScreen).nextStartedActivity)
        dashboard.logIn("cat@team.example", "secret3")
        waitUntil { server.withState { st -> Seed.CAT in st.channel(Seed.NEWS).members } }
        dashboard.awaitList()
        assertNotEquals(null, dashboard.showing<ChannelListFragment>())

        // the link again, to the running dashboard
        whileLinkHeld { controller.newIntent(link("u/$ref")) }
        waitUntil { shadowOf(dashboard).peekNextStartedActivity()?.getSerializableExtra("CHANNEL_EXTRA") != null }
    }

    @Test
    fun publicLinkWithoutNetworkSaysItDoesNotWork() {
        val ref = server.withState { st -> st.channel(Seed.NEWS).publicRef!! }
        // With the server down, opening the public link must end in the public link error
        // snackbar.
        server.shutdown()
        val activity = launch(link("u/$ref")).get()
        waitUntil { activity.snackbar() == activity.getString(R.string.public_link_error) }
    }
}
