/*
 * Continues sign-up after the handshake. When the handshake settings do not enable reCAPTCHA, the
 * user is created right away with an empty token; otherwise a SafetyNet reCAPTCHA check runs first
 * and its token is passed to user creation. Every failure, whether an HTTP error, a reCAPTCHA
 * error or an empty token, goes to onFailure, which hides the loader and shows a fixed snackbar.
 * UserCreateResponseCallback handles the creation result.
 */
package app.ui

import android.view.View
import com.valnenor.android.R
import com.valnenor.android.fragment.UserCreateResponseCallback
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.HandshakeResponse
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for the handshake request made before creating the user.
 *
 * @property fragment current fragment
 * @property email email used for sign up
 * @property password password used for registration
 * @property name name of the user
 */
class SignUpResponseCallback(private val fragment: SignUpFragment, private val email: String,
                             private val password: String, private val name: String) : Callback<HandshakeResponse> {

    override fun onResponse(call: Call<HandshakeResponse>, response: Response<HandshakeResponse>) {
        // A detached fragment cannot reach its view or resources, so late responses are dropped.
        if (!fragment.isAdded) {
            return
        }
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }

        // Only the exact string "1" turns reCAPTCHA on; a missing body, missing settings or any
        // other value takes the direct path.
        if (response.body()?.settings?.recaptchaEnabled != "1") {

            ASNetwork.userCreate(email, password, this.name, "", UserCreateResponseCallback(this.fragment, email))

        } else {

            // A missing site key falls back to an empty string, which is still sent to
            // verifyWithRecaptcha.
            val siteKey: String = response.body()?.settings?.recaptchaAndroidSiteKey ?: ""

            val client = SafetyNet.getClient(fragment.context!!)
            // The listeners are registered against the activity, so the Tasks API drops them when
            // that activity stops.
            client.verifyWithRecaptcha(siteKey)
                    .addOnSuccessListener(fragment.activity!!, object : OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse?> {
                        override fun onSuccess(captchaResponse: SafetyNetApi.RecaptchaTokenResponse?) {
                            // Indicates communication with reCAPTCHA service was
                            // successful.
                            val userResponseToken = captchaResponse!!.tokenResult
                            // A null or empty token skips user creation and is reported through
                            // onFailure.
                            if (captchaResponse.tokenResult?.isNotEmpty() == true) {
                                // create the user with the reCAPTCHA token
                                ASNetwork.userCreate(email, password, name, userResponseToken!!, UserCreateResponseCallback(fragment, email))
                            } else {
                                this@SignUpResponseCallback.onFailure(call, Throwable())
                            }
                        }
                    })
                    .addOnFailureListener(fragment.activity!!, object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            this@SignUpResponseCallback.onFailure(call, Throwable())
                        }
                    })
        }
    }

    override fun onFailure(call: Call<HandshakeResponse>, t: Throwable) {
        if(!fragment.isAdded) {
            return
        }
        // The Throwable's message is ignored, so every failure shows the same create_user_fail
        // text.
        fragment.requireView().findViewById<View>(R.id.fragment_sign_up_loader).visibility = View.GONE
        val snackbar = Snackbar.make(fragment.activity!!.findViewById(android.R.id.content), fragment.getString(R.string.create_user_fail), Snackbar.LENGTH_LONG)
        snackbar.setAction("OK", NoOpClickListener)
        snackbar.show()
    }

    /**
     * Empty click listener for the snackbar action.
     */
    object NoOpClickListener : View.OnClickListener {
        /**
         * Doing nothing still shows the OK button, and tapping it dismisses the snackbar.
         */
        override fun onClick(v: View) {}
    }

}
