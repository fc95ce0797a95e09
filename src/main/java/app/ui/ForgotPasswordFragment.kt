/*
 * Screen for requesting a password reset by email. When the view is created, the back arrow, its
 * label, the prompt, the email field and the button fade in over 300 ms. The button or the
 * keyboard's Done action calls resetPassword, which hides the keyboard and checks that the email
 * is not blank. A valid email is then logged, the loader is shown and the request goes out through
 * ASNetwork with a ForgotPasswordCallback. The back arrow pops the fragment back stack.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ForgotPasswordFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The move transition animates the views that share transition names with the previous
        // screen into place.
        sharedElementEnterTransition =
            TransitionInflater.from(activity).inflateTransition(R.transition.move)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each view starts at alpha 0 and animates to 1 with the same duration, so all of them
        // appear together.
        requireView().findViewById<ImageView>(R.id.fragment_password_back).alpha = 0f
        requireView().findViewById<ImageView>(R.id.fragment_password_back).animate().alpha(1f)
            .setDuration(300)
        requireView().findViewById<TextView>(R.id.fragment_password_back_text).alpha = 0f
        requireView().findViewById<TextView>(R.id.fragment_password_back_text).animate()
            .alpha(1f).setDuration(300)
        requireView().findViewById<TextView>(R.id.fragment_password_text).alpha = 0f
        requireView().findViewById<TextView>(R.id.fragment_password_text).animate().alpha(1f)
            .setDuration(300)
        requireView().findViewById<TextInputLayout>(R.id.fragment_password_email).alpha = 0f
        requireView().findViewById<TextInputLayout>(R.id.fragment_password_email).animate()
            .alpha(1f).setDuration(300)
        requireView().findViewById<MaterialButton>(R.id.fragment_password_button).alpha = 0f
        requireView().findViewById<MaterialButton>(R.id.fragment_password_button).animate()
            .alpha(1f).setDuration(300)

        requireView().findViewById<MaterialButton>(R.id.fragment_password_button).setOnClickListener(
            ClickHandler(0, this)
        )
        // Only IME_ACTION_DONE is consumed; returning false for any other action lets the default
        // editor handling run.
        requireView().findViewById<TextInputEditText>(R.id.fragment_password_email_text)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resetPassword(this)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

        requireView().findViewById<ImageView>(R.id.fragment_password_back).setOnClickListener(
            ClickHandler(1, this)
        )
    }

    /**
     * Action 0 submits the reset and action 1 goes back; any other code throws. The cast throws if
     * the host is not an AppCompatActivity.
     */
    class ClickHandler(val action: Int, val fragment: ForgotPasswordFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            if (action == 0) {
                resetPassword(fragment)
            } else if (action == 1) {
                (fragment.activity as AppCompatActivity).supportFragmentManager.popBackStack()
            } else {
                throw NullPointerException()
            }
        }
    }

    companion object {
        /**
         * A single path shared by the button and the Done action. It needs the fragment's view,
         * because requireView throws once the view is gone.
         */
        private fun resetPassword(fragment: ForgotPasswordFragment) {
            // The cast is to a non-null type, so a null context makes this line throw.
            val inputManager =
                fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                fragment.requireView().findViewById<TextInputEditText>(R.id.fragment_password_email_text)
                    .windowToken, 0
            )
            val email = fragment.requireView()
                .findViewById<TextInputEditText>(R.id.fragment_password_email_text).text.toString()
                .trim()
            // Clears any earlier error before validating, so a corrected entry loses the old
            // message.
            fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_password_email)
                .setErrorEnabled(false)
            var valid = true
            if (email.isBlank()) {
                fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_password_email)
                    .setErrorEnabled(true)
                fragment.requireView().findViewById<TextInputLayout>(R.id.fragment_password_email)
                    .setError(fragment.getString(R.string.no_email_error))
                valid = false
            }
            if (valid) {
                // When analytics is null, no event is logged and the request still goes out.
                AppState.analytics?.logEvent("reset_password", null)
                // The loader is shown before the request is sent, and this method does not hide it
                // again.
                fragment.requireView().findViewById<View>(R.id.fragment_password_loader)
                    .setVisibility(View.VISIBLE)
                ASNetwork.passwordRecover(email, ForgotPasswordCallback(fragment, email))
            }
        }
    }
}
