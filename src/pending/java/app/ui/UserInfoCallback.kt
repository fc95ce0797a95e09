package app.ui

import android.view.View
import app.chat.showSnackbar
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.response.UserInfoResponse
import kotlinx.android.synthetic.main.fragment_account_settings.view.*
import org.json.JSONObject

class UserInfoCallback(
    private val accountFragment: AccountSettingsFragment
): j0.d<UserInfoResponse> {

    override fun a(call: j0.b<UserInfoResponse>, response: j0.x<UserInfoResponse>) {
        if (response.a()) {
            val user = response.b?.user!!
            user.token = AppState.user.token
            user.unreadMessages = AppState.user.unreadMessages
            user.isGoogleAuth = AppState.user.isGoogleAuth
            AppState.user = user
            AccountSettingsFragment.saveUserToPrefs(accountFragment)

            val currentNotifOption = (accountFragment.requireView().fragment_account_settings_notification_spinner).selectedItemPosition
            if ((AppState.user.notifConfig == null && currentNotifOption < 2) || AppState.user.notifConfig != currentNotifOption) {
                accountFragment.saveNotifPref()
            } else {
                accountFragment.activity?.onBackPressed()
            }
        } else {
            var error = accountFragment.getString(R.string.account_settings_profile_error)
            try {
                error = JSONObject(response.c?.string()).getJSONObject("meta").getString("error")
            } catch (e: Exception) {
            }
            b(call, Throwable(error))
        }
    }

    override fun b(call: j0.b<UserInfoResponse>, t: Throwable) {
        (accountFragment.requireView().fragment_account_settings_loader).visibility = View.GONE
        accountFragment.activity?.let {
            showSnackbar(it, t.message ?: accountFragment.getString(R.string.account_settings_profile_error))
        }
    }
}
