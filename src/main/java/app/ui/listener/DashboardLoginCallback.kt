/*
 * Finishes the dashboard's login refresh. A successful response replaces the token in the shared
 * user state and on the network client. A failed one signs the user out only when the stored token
 * has expired; otherwise it goes on with the old token. The session is then saved, real-time
 * messaging and notifications are set up, and the dashboard opens its target screen.
 */
package app.ui.listener

import app.chat.ui.NotificationHelper
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.UserLoginRefreshResponse
import com.auth0.android.jwt.JWT
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardLoginCallback(private val activity: DashboardActivity): Callback<UserLoginRefreshResponse> {

    override fun onResponse(call: Call<UserLoginRefreshResponse>, response: Response<UserLoginRefreshResponse>) {
        // Set before any branch, so every response turns token refresh back on, including one that
        // signs out.
        activity.tokenRefreshEnabled = true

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
        }

        activity.saveUser(state)
        activity.connectRtm()
        NotificationHelper.setup(activity)

        // A pending public channel takes precedence: the channel list, the pending alert and alert
        // loading are all skipped.
        if (activity.publicChannel != null) {
            activity.joinPublicChannel()
            return
        }

        activity.supportFragmentManager.beginTransaction().replace(R.id.dashboard_fragment_container, ChannelListFragment()).commitAllowingStateLoss()

        if (activity.pendingAlert != null) {
            activity.openChannelFromAlert(activity.pendingAlert!!)
        }

        activity.loadUserAlerts()
    }

    override fun onFailure(call: Call<UserLoginRefreshResponse>, t: Throwable) {
        activity.signOut(false)
    }
}
