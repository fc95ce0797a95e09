/*
 * Dispatches clicks on the login screen by a fixed index set at construction: 0 and 2 call the
 * fragment's Google and password login, while 1 and 3 replace the dashboard container with the
 * forgot-password or sign-up screen.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.valnenor.android.R

class LoginClickListener(private val index: Int, private val fragment: LoginFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        // An index outside 0..3 matches no branch, so the click does nothing.
        when (index) {
            0 -> {
                // Google sign-in button
                fragment.startGoogleSignIn()
            }
            // The logo is attached under the transition name "mainLogo" so it can animate into the
            // new screen, and the back-stack entry lets Back return to login.
            1 -> {
                (fragment.activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .addSharedElement(fragment.requireView().findViewById<ImageView>(R.id.fragment_login_logo), "mainLogo")
                    .replace(R.id.dashboard_fragment_container, ForgotPasswordFragment())
                    .addToBackStack(ForgotPasswordFragment::class.java.name)
                    .commit()
            }
            2 -> {
                fragment.attemptLogin()
            }
            3 -> {
                (fragment.activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .addSharedElement(fragment.requireView().findViewById<ImageView>(R.id.fragment_login_logo), "mainLogo")
                    .replace(R.id.dashboard_fragment_container, SignUpFragment())
                    .addToBackStack(SignUpFragment::class.java.name)
                    .commit()
            }
        }
    }
}
