/*
 * Handles fresh user data for the account settings screen and starts the save chain. On success
 * the server's user replaces AppState.user, but token, unreadMessages and isGoogleAuth are copied
 * over from the current user. The result is then persisted through saveUserToPrefs. Next comes the
 * first pending step: saveNotifPref if the spinner differs from the stored setting, otherwise
 * changePassword if an old password was typed, otherwise leaving the screen. Error responses show
 * the server's meta.error text or the profile error string.
 */
package app.ui

import android.view.View
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.response.UserInfoResponse
import kotlinx.android.synthetic.main.fragment_account_settings.view.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInfoCallback(
    private val accountFragment: AccountSettingsFragment
): Callback<UserInfoResponse> {

    override fun onResponse(call: Call<UserInfoResponse>, response: Response<UserInfoResponse>) {
        if (response.isSuccessful) {
            // A successful response with no body or no user throws a NullPointerException here.
            val user = response.body()?.user!!
            user.token = AppState.user.token
            user.unreadMessages = AppState.user.unreadMessages
            user.isGoogleAuth = AppState.user.isGoogleAuth
            AppState.user = user
            // Saving happens before the isAdded check, so the new data is stored even when the
            // screen has already closed.
            AccountSettingsFragment.saveUserToPrefs(accountFragment)
            if (!accountFragment.isAdded) return

            val currentNotifOption = (accountFragment.requireView().fragment_account_settings_notification_spinner).selectedItemPosition
            // Example: stored 1 and spinner 1 means no notification call. Stored 1 and spinner 2
            // calls saveNotifPref. A null stored value never equals a position, so it always calls
            // saveNotifPref.
            if ((AppState.user.notifConfig == null && currentNotifOption < 2) || AppState.user.notifConfig != currentNotifOption) {
                accountFragment.saveNotifPref()
            } else if (accountFragment.requireView().fragment_account_settings_password_old.length() > 0) {
                accountFragment.changePassword()
            } else {
                accountFragment.activity?.onBackPressed()
            }
        } else {
            if (!accountFragment.isAdded) return
            var error = accountFragment.getString(R.string.account_settings_profile_error)
            try {
                // A missing or malformed error body throws inside the try and keeps the profile
                // error text.
                error = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (e: Exception) {
            }
            onFailure(call, Throwable(error))
        }
    }

    override fun onFailure(call: Call<UserInfoResponse>, t: Throwable) {
        // The guard comes first because requireView throws once the fragment is detached.
        if (!accountFragment.isAdded) return
        (accountFragment.requireView().fragment_account_settings_loader).visibility = View.GONE
        accountFragment.activity?.let {
            it.snack(t.message ?: accountFragment.getString(R.string.account_settings_profile_error))
        }
    }
}
