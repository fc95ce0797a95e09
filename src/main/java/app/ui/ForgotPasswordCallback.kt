package app.ui

import androidx.appcompat.app.AppCompatActivity
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Either outcome shows a snackbar and then pops this screen off the activity's back stack, unless
 * the screen has left its activity already. email only fills the confirmation text.
 */
class ForgotPasswordCallback(private val fragment: ForgotPasswordFragment, private val email: String) : Callback<MetaResponse> {
    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        fragment.activity?.let {
            val message = fragment.getString(R.string.generic_error)
            it.snack(message)
        }
        (fragment.activity as AppCompatActivity?)?.supportFragmentManager?.popBackStack()
    }

    override fun onResponse(
            call: Call<MetaResponse>,
            response: Response<MetaResponse>
    ) {
        if (!response.isSuccessful) {
            // Any non-2xx reply shows the generic error. The error body is not read.
            onFailure(call, Throwable())
            return
        }

        fragment.activity?.let {
            val message = fragment.getString(R.string.forgot_password_confirmation, email)
            it.snack(message)
        }
        (fragment.activity as AppCompatActivity?)?.supportFragmentManager?.popBackStack()
    }
}
