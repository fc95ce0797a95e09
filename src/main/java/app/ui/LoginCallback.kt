/*
 * Retrofit callback for the login request made from SignUpFragment. On success it copies the
 * response token onto the user, stores the user in AppState and adds the token to network
 * requests. It then registers notification channels and calls saveUser and connectRtm on
 * DashboardActivity. Finally it pops the back stack and shows ChannelListFragment. Any failure
 * hides the loader and shows a login-failed snackbar.
 */
package app.ui

import android.view.View
import app.chat.ui.NotificationHelper
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.UserLoginResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginCallback(val fragment: SignUpFragment) : Callback<UserLoginResponse> {
    override fun onResponse(
        call: Call<UserLoginResponse>,
        response: Response<UserLoginResponse>
    ) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        // The token comes beside the user in the body, so it is copied onto the user before the
        // user is stored or saved. The !! checks throw if the body or the user is missing.
        response.body()!!.user!!.token = response.body()!!.token
        val user = response.body()!!.user!!
        fragment.requireView().findViewById<View>(R.id.fragment_sign_up_loader)
            .setVisibility(View.GONE)
        AppState.user = user
        // The !! throws if the response carried no token.
        ASNetwork.addTokenInterceptor(user.token!!)

        // This throws if the fragment is detached when the response arrives, and the casts below
        // throw if the host is not a DashboardActivity.
        val activity = fragment.activity!!
        NotificationHelper.registerNotificationChannels(activity)
        (fragment.activity as DashboardActivity).saveUser(user)
        (fragment.activity as DashboardActivity).connectRtm()
        (fragment.activity as DashboardActivity).supportFragmentManager.popBackStack()
        (fragment.activity as DashboardActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.dashboard_fragment_container, ChannelListFragment()).commit()
    }

    override fun onFailure(call: Call<UserLoginResponse>, t: Throwable) {
        // requireView throws if the fragment's view has already been destroyed when the failure
        // arrives.
        fragment.requireView().findViewById<View>(R.id.fragment_sign_up_loader)
            .setVisibility(View.GONE)
        val activity = fragment.activity
        if (activity != null) {
            val error = fragment.getString(R.string.login_failed)
            activity.snack(error)
        }
    }
}
