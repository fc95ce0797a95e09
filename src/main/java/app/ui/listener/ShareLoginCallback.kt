/*
 * Refreshes the login for the share screen and then requests its channel list. On success the new
 * token goes into the shared user state and onto the network client. The user is also saved as
 * JSON under USER_PREF in the app's private preferences. A failed refresh stops with a login error
 * only if the stored token has expired. Otherwise the channel list is still requested with the old
 * token.
 */
package app.ui.listener

import android.content.Context
import android.view.View
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.ShareActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.UserLoginRefreshResponse
import com.auth0.android.jwt.JWT
import com.squareup.moshi.Moshi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareLoginCallback(private val activity: ShareActivity): Callback<UserLoginRefreshResponse> {

    override fun onResponse(call: Call<UserLoginRefreshResponse>, response: Response<UserLoginRefreshResponse>) {
        val state = AppState.user
        val token = state.token ?: ""
        val decoded = JWT(token)

        // A failed refresh only ends the session once the stored token has expired
        if (!response.isSuccessful) {
            if (decoded.isExpired(0L)) {
                onFailure(call, Throwable())
                return
            }
        }
        else {
            state.token = response.body()?.token
            ASNetwork.addTokenInterceptor(state.token!!)

            val parser = Moshi.Builder().build()
            val userJson = parser.adapter(User::class.java).toJson(state)
            val editor = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit()
            editor.putString("USER_PREF", userJson)
            // apply saves in the background, so this callback goes on to the channel list request
            // without waiting.
            editor.apply()
        }

        ASNetwork.channelList(false, ShareChannelListCallback(activity))
    }

    override fun onFailure(call: Call<UserLoginRefreshResponse>, t: Throwable) {
        activity.findViewById<View>(R.id.share_loader).visibility = View.GONE
        val message = activity.getString(R.string.generic_login_error)
        activity.snack(message)
    }
}
