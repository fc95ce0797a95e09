/*
 * Runs the login screen: it fades in the form, wires each control to a LoginClickListener or the
 * keyboard's Done action, and tries to sign back in from a stored user once the view exists.
 * Password login runs attemptLogin, then ASNetwork.userLogin; Google login runs startGoogleSignIn,
 * the sign-in activity, onActivityResult, handleSignInResult, then ASNetwork.googleAuth. Both
 * successful paths end in finishLogin. The host is cast to DashboardActivity, whose
 * refreshSuppressed flag is raised for the Google path and lowered when a result arrives. Network
 * callbacks check isAdded first because the reply can arrive after the fragment is detached.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.UserLoginResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.moshi.Moshi
import app.chat.ui.NotificationHelper
import app.chat.ui.snack
import app.shared.AppState
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared views such as the logo use the move transition when this fragment enters, so they
        // animate into place rather than jumping.
        sharedElementEnterTransition = TransitionInflater.from(activity)
            .inflateTransition(R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each form control starts fully transparent and fades to opaque over 300 ms; the logo is
        // not faded here.
        requireView().findViewById<TextInputLayout>(R.id.fragment_login_email).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        requireView().findViewById<TextInputLayout>(R.id.fragment_login_password).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        requireView().findViewById<CheckBox>(R.id.fragment_login_keep_me_logged_checkbox).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        requireView().findViewById<TextView>(R.id.fragment_login_forgot_password).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        requireView().findViewById<MaterialButton>(R.id.fragment_login_button).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        requireView().findViewById<MaterialButton>(R.id.fragment_login_sign_up_button).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(300)
        }

        // These indices must match LoginClickListener's when branches; renumbering one side
        // without the other sends the click to the wrong action.
        requireView().findViewById<MaterialButton>(R.id.fragment_login_google_button)
            .setOnClickListener(LoginClickListener(0, this))

        requireView().findViewById<TextView>(R.id.fragment_login_forgot_password)
            .setOnClickListener(LoginClickListener(1, this))

        requireView().findViewById<MaterialButton>(R.id.fragment_login_button)
            .setOnClickListener(LoginClickListener(2, this))

        // Done on the password keyboard submits like the login button; returning true consumes the
        // action, and other actions fall through to default handling.
        requireView().findViewById<TextInputEditText>(R.id.fragment_login_password_text)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin()
                    true
                } else false
            }

        requireView().findViewById<MaterialButton>(R.id.fragment_login_sign_up_button)
            .setOnClickListener(LoginClickListener(3, this))

        //try to auto-login
        val pref = activity?.getSharedPreferences(activity?.packageName, Context.MODE_PRIVATE)
        // A missing preference file or key yields an empty string, so auto-login runs only when
        // stored user JSON exists.
        val userJson = pref?.getString("USER_PREF", "") ?: ""
        if (userJson.isNotBlank()) {
            val adapter = Moshi.Builder().build().adapter(User::class.java)
            val user = adapter.fromJson(userJson)

            // Users saved from Google login re-run the Google flow. Otherwise the stored email and
            // password fill the fields and attemptLogin runs; a null user fills both fields with
            // nothing, so attemptLogin stops with both field errors.
            if (user != null && user.isGoogleAuth) {
                startGoogleSignIn()
            } else {
                requireView().findViewById<TextInputEditText>(R.id.fragment_login_email_text)
                    .setText(user?.email)

                requireView().findViewById<TextInputEditText>(R.id.fragment_login_password_text)
                    .setText(user?.password)

                attemptLogin()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the Google sign-in activity
        if (requestCode == 303) {
            // An exception while reading the intent or while processing it in handleSignInResult
            // is reported with the generic login-failed message.
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            } catch (e: Exception) {
                activity?.snack(getString(R.string.login_failed))
            }
        }
    }

    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // A failed task or missing account ends the Google flow: the flag set by startGoogleSignIn
        // is cleared, the loader is hidden and the failure message is shown.
        if (!completedTask.isSuccessful || completedTask.result == null) {
            (activity as DashboardActivity).refreshSuppressed = false
            requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.GONE
            activity?.snack(getString(R.string.login_failed))
            return
        }

        val account = completedTask.result!!

        // The login event is logged before the server call, so it counts attempts whether or not
        // the server accepts the token.
        val bundle = Bundle().apply {
            putString("login_method", "google")
        }
        AppState.analytics?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)

        ASNetwork.googleAuth(account.idToken!!, "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", object : Callback<UserLoginResponse> {
            override fun onResponse(call: Call<UserLoginResponse>, response: Response<UserLoginResponse>) {
                if (!isAdded) {
                    return
                }

                // A non-success HTTP status goes through onFailure so it gets the same cleanup and
                // message as a transport error.
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                    return
                }

                (activity as DashboardActivity?)?.refreshSuppressed = false

                // The reply carries the token beside the user, so it is copied onto the user;
                // isGoogleAuth makes a saved copy take the Google branch on the next auto-login.
                val user = response.body()?.user!!
                user.token = response.body()?.token
                user.isGoogleAuth = true

                finishLogin(this@LoginFragment, response.body()?.user!!)
            }

            override fun onFailure(call: Call<UserLoginResponse>, throwable: Throwable) {
                if (!isAdded) {
                    return
                }

                (activity as DashboardActivity).refreshSuppressed = false

                requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.GONE

                activity?.snack(getString(R.string.login_failed))
            }
        })
    }

    /**
     * Raises refreshSuppressed and shows the loader before launching the sign-in screen; the
     * result handling lowers the flag on failure and on server success.
     */
    fun startGoogleSignIn() {
        (activity as DashboardActivity).refreshSuppressed = true

        requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.VISIBLE

        // Requesting an ID token gives account.idToken the value that handleSignInResult sends to
        // googleAuth.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        val googleSignInClient = GoogleSignIn.getClient(context!!, gso)

        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, 303)
    }

    /**
     * Completes either login path: it hides the loader, publishes the user in AppState, installs
     * its token for later requests, and saves or clears the stored user according to the
     * keep-me-logged checkbox.
     */
    private fun finishLogin(fragment: LoginFragment, user: User) {
        // When the fragment is detached nothing runs, so neither views nor AppState change.
        if (fragment.isAdded) {
            with(fragment) {
                requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.GONE

                AppState.user = user

                // Both callers copy the response token onto the user before calling, which this
                // line requires.
                ASNetwork.addTokenInterceptor(user.token!!)

                if (requireView().findViewById<CheckBox>(R.id.fragment_login_keep_me_logged_checkbox).isChecked) {
                    (activity as DashboardActivity).saveUser(user)
                } else {
                    (activity as DashboardActivity).clearUserPref()
                }

                // After notification channels and the real-time connection are set up, a pending
                // alert opens its channel; only when there is none and a public channel exists is
                // that channel joined. The channel list then replaces this screen, and the commit
                // allows state loss because it runs from a network callback.
                NotificationHelper.registerNotificationChannels(activity!!)
                (activity as DashboardActivity).connectRtm()

                (activity as DashboardActivity).pendingAlert?.let {
                    (activity as DashboardActivity).openChannelFromAlert(it)
                } ?: (activity as DashboardActivity).publicChannel?.let {
                    (activity as DashboardActivity).joinPublicChannel()
                }

                (activity as AppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.dashboard_fragment_container, ChannelListFragment())
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * Validates and submits the form: it hides the keyboard, trims both fields and clears old
     * errors. It then marks each blank field before returning, so both errors show together when
     * both fields are empty.
     */
    fun attemptLogin() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(
                requireView().findViewById<TextInputEditText>(R.id.fragment_login_password_text).windowToken,
                0
            )

        val email = requireView().findViewById<TextInputEditText>(R.id.fragment_login_email_text).text.toString().trim()
        val password = requireView().findViewById<TextInputEditText>(R.id.fragment_login_password_text).text.toString().trim()

        var success = true

        requireView().findViewById<TextInputLayout>(R.id.fragment_login_email).apply { isErrorEnabled = false }
        requireView().findViewById<TextInputLayout>(R.id.fragment_login_password).apply { isErrorEnabled = false }

        if (email.isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.fragment_login_email).apply {
                isErrorEnabled = true
                error = getString(R.string.no_email_error)
            }
            success = false
        }

        if (password.isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.fragment_login_password).apply {
                isErrorEnabled = true
                error = getString(R.string.no_password_error)
            }
            success = false
        }

        if (!success) {
            return
        }

        val bundle = Bundle().apply {
            putString("login_method", "password")
        }
        AppState.analytics?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)

        requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.VISIBLE

        // The checkbox state is sent with the request and also decides in finishLogin whether the
        // user is stored.
        ASNetwork.userLogin(email, password, requireView().findViewById<CheckBox>(R.id.fragment_login_keep_me_logged_checkbox).isChecked,
            object : Callback<UserLoginResponse> {
                override fun onResponse(call: Call<UserLoginResponse>, response: Response<UserLoginResponse>) {
                    if (!isAdded) {
                        return
                    }

                    // For an error status the message is read from meta.error in the JSON body, so
                    // {"meta":{"error":"Wrong password"}} shows "Wrong password". A body that
                    // fails to parse or lacks those keys raises JSONException, and the generic
                    // message is shown instead.
                    if (!response.isSuccessful) {
                        try {
                            onFailure(
                                call,
                                Throwable(JSONObject(response.errorBody()?.string())
                                    .getJSONObject("meta")
                                    .getString("error"))
                            )
                        } catch (e: JSONException) {
                            onFailure(call, Throwable(getString(R.string.login_failed)))
                        }
                        return
                    }

                    val user = response.body()?.user!!
                    user.token = response.body()?.token
                    // The typed password is kept on the user so a saved copy can refill the form
                    // for auto-login.
                    user.password = password

                    finishLogin(this@LoginFragment, user)
                }

                override fun onFailure(call: Call<UserLoginResponse>, throwable: Throwable) {
                    if (!isAdded) {
                        return
                    }

                    requireView().findViewById<View>(R.id.fragment_login_loader).visibility = View.GONE

                    // Shows the message onResponse extracted, or the generic text when the
                    // throwable has none.
                    activity?.snack(throwable.message ?: getString(R.string.login_failed))
                }
            })
    }
}
