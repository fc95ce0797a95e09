/*
 * Shows the sign-up form and starts one of two sign-up paths. The first path sends email and
 * password: the button, or the Done key on the password field, calls attemptSignUp. attemptSignUp
 * checks the fields and the terms checkbox, then calls ASNetwork.handshake with a
 * SignUpResponseCallback. The second path uses Google: it starts the Google sign-in screen, and
 * onActivityResult sends the returned ID token to ASNetwork.googleAuth with a LoginCallback. Both
 * paths show the shared loader view before the request, and the Google path hides it again if
 * sign-in fails.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SignUpFragment: Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the shared element transition used when this fragment is entered with the move
        // transition.
        this.sharedElementEnterTransition = TransitionInflater.from(activity).inflateTransition(R.transition.move)
    }
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, data: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sign_up, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both the button and the keyboard Done action lead to the same checks in attemptSignUp.
        view.findViewById<MaterialButton>(R.id.fragment_sign_up_button).setOnClickListener {
            attemptSignUp(this)
        }

        // Only the Done action is consumed, so any other editor action keeps its default handling.
        view.findViewById<TextInputEditText>(R.id.fragment_sign_up_password_text).setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    attemptSignUp(this)
                    true
                }
                else -> false
            }
        }

        view.findViewById<MaterialButton>(R.id.fragment_sign_up_google_button).setOnClickListener {
            val isTOSAgreed = view.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked
            // The Google path checks the terms checkbox before anything else, just as
            // attemptSignUp does, but it skips the name, email and password checks.
            if (!isTOSAgreed) {
                val snackbar = Snackbar
                        .make(activity!!.findViewById(android.R.id.content), getString(R.string.sign_up_tos_error), Snackbar.LENGTH_LONG)
                snackbar.setAction("OK", object : View.OnClickListener {
                    override fun onClick(view: View) {
                    }
                })
                snackbar.show()
            } else {
                view.findViewById<View>(R.id.fragment_sign_up_loader).visibility = View.VISIBLE

                // Asks for an ID token for the given server client ID plus the email address,
                // because onActivityResult needs account.idToken to call googleAuth.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").requestEmail().build()

                val mGoogleSignInClient = GoogleSignIn.getClient(this.context!!, gso)
                val signInIntent = mGoogleSignInClient.getSignInIntent()
                // The request code given here is the one onActivityResult checks before it reads
                // the result.
                this.startActivityForResult(signInIntent, 303)
            }
        }

        // Each form control starts fully transparent and fades in over 300 ms, all starting at the
        // same time.
        view.findViewById<Button>(R.id.fragment_sign_up_google_button).alpha = 0.0f
        view.findViewById<Button>(R.id.fragment_sign_up_google_button).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<View>(R.id.fragment_sign_up_separator).alpha = 0.0f
        view.findViewById<View>(R.id.fragment_sign_up_separator).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<TextView>(R.id.fragment_sign_up_separator_text).alpha = 0.0f
        view.findViewById<TextView>(R.id.fragment_sign_up_separator_text).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_name).alpha = 0.0f
        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_name).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_email).alpha = 0.0f
        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_email).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_password).alpha = 0.0f
        view.findViewById<TextInputLayout>(R.id.fragment_sign_up_password).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).alpha = 0.0f
        view.findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).animate().alpha(1.0f).apply {
            duration = 300
        }

        view.findViewById<MaterialButton>(R.id.fragment_sign_up_button).alpha = 0.0f
        view.findViewById<MaterialButton>(R.id.fragment_sign_up_button).animate().alpha(1.0f).apply {
            duration = 300
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the Google sign-in screen
        if (requestCode == 303) {
            // Reads the account that the Google sign-in screen returned through the result intent.
            val signInTask = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account: GoogleSignInAccount?

            if (!signInTask.isSuccessful || signInTask.result == null) {
                // Hides the loader that was shown before the sign-in screen opened, so a cancelled
                // or failed sign-in does not leave it showing.
                view!!.findViewById<View>(R.id.fragment_sign_up_loader).visibility = View.GONE
                activity?.let { it.snack(getString(R.string.login_failed)) }
                return
            } else {
                account = signInTask.result!!
            }

            AppState.analytics?.logEvent("sign_up_google", null)
            // Sends the Google ID token with the same server client ID used to request it, and
            // LoginCallback handles the reply.
            ASNetwork.googleAuth(account.idToken!!, "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", LoginCallback(this))
        }
    }

    companion object {
        /**
         * Checks the form and starts email sign-up, and may be called from either the button or
         * the Done key.
         */
        fun attemptSignUp(fragment: SignUpFragment) {
            val inputManager = fragment.context?.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before checking, so it does not cover the field errors or the
            // snackbar that may appear next.
            inputManager.hideSoftInputFromWindow(fragment.requireView().findViewById<TextInputEditText>(R.id.fragment_sign_up_password_text).windowToken, 0)
            // Each value is trimmed, so a name of "  " becomes "" and fails the isBlank check
            // below.
            val name = fragment.requireView().findViewById<TextInputEditText>(R.id.fragment_sign_up_name_text).text.toString().trim()
            val email = fragment.requireView().findViewById<TextInputEditText>(R.id.fragment_sign_up_email_text).text.toString().trim()
            val password = fragment.requireView().findViewById<TextInputEditText>(R.id.fragment_sign_up_password_text).text.toString().trim()

            // All three fields are checked before any return, so several empty fields show their
            // errors together instead of one at a time.
            var hasError = false

            val nameLayout = fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_sign_up_name)
            // Errors from an earlier attempt are cleared first, so a field that is now filled no
            // longer shows its old message.
            nameLayout.isErrorEnabled = false
            val emailLayout = fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_sign_up_email)
            emailLayout.isErrorEnabled = false
            val passwordLayout = fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_sign_up_password)
            passwordLayout.isErrorEnabled = false

            if (name.isBlank()) {
                hasError = true
                nameLayout.isErrorEnabled = true
                nameLayout.error = fragment.getString(R.string.no_name_error)
            }

            if (email.isBlank()) {
                hasError = true
                emailLayout.isErrorEnabled = true
                emailLayout.error = fragment.getString(R.string.no_email_error)
            }

            if (password.isBlank()) {
                hasError = true
                passwordLayout.isErrorEnabled = true
                passwordLayout.error = fragment.getString(R.string.no_password_error)
            }

            // The terms checkbox is looked at only after all three fields pass. If it is not
            // ticked, the user gets a snackbar and no request is sent.
            if (!hasError) {
                val isTOSAgreed = fragment.requireView().findViewById<CheckBox>(R.id.fragment_sign_up_tos_checkbox).isChecked
                if (!isTOSAgreed) {
                    val snackbar = Snackbar
                            .make(fragment.activity!!.findViewById(android.R.id.content), fragment.getString(R.string.sign_up_tos_error), Snackbar.LENGTH_LONG)
                    snackbar.setAction("OK", object : View.OnClickListener {
                        override fun onClick(view: View) {
                        }
                    })
                    snackbar.show()
                } else {
                    // The sign_up event is logged and the loader is shown only once all checks
                    // pass, just before the request.
                    AppState.analytics?.logEvent("sign_up", null)
                    fragment.requireView().findViewById<View>(R.id.fragment_sign_up_loader).visibility = View.VISIBLE
                    // The trimmed email, password and name are given to SignUpResponseCallback,
                    // which receives the handshake result.
                    ASNetwork.handshake(SignUpResponseCallback(fragment, email, password, name))
                }
            }
        }
    }
}
