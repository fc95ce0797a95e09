/*
 * Validates the account settings form on click and then picks one save path: a profile update
 * through ASNetwork when name or phone differ from AppState.user, a notification preference save,
 * a password change, or simply leaving the screen. Every value is read again from the fragment's
 * view on each click, so the view must exist, since requireView throws otherwise. Each failed
 * check shows a snack message and blocks every save path.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import app.shared.AppState
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork

class AccountSettingsSaveListener(private val fragment: AccountSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        var isAllInputValid = true
        // Password checks run only when the old password field is non-empty; then new and confirm
        // must both be non-empty and equal as strings, so "abc" against "abd" fails at the
        // else-if.
        if (fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_old).text.length > 0) {
            if (fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_new).text.length == 0 || fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_confirm).text.length == 0) {
                isAllInputValid = false
                fragment.activity?.snack(fragment.getString(R.string.account_settings_password_validation_error))
            } else if (fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_new).text.toString() != fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_confirm).text.toString()) {
                isAllInputValid = false
                fragment.activity?.snack(fragment.getString(R.string.account_settings_password_validation_error))
            }
        }
        // The name is only checked when the password fields are valid
        if (isAllInputValid && fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_name).text.length == 0) {
            isAllInputValid = false
            fragment.activity?.snack(fragment.getString(R.string.account_settings_name_validation_error))
        }
        if (isAllInputValid) {
            AppState.analytics?.logEvent("edit_profile", null)
            // The loader becomes visible before the branch is chosen, including the branch that
            // only goes back.
            fragment.requireView().findViewById<View>(R.id.fragment_account_settings_loader).visibility = View.VISIBLE
            // A null name or phone in AppState.user compares as an empty string, so an empty phone
            // field against a null phone counts as unchanged.
            if (fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_name).text.toString() != (AppState.user.name?:"") ||
                    fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_phone).text.toString() != (AppState.user.phone?:"")) {

                // When name or phone changed, this click calls only updateUserProfile, with
                // UserInfoCallback wrapping the fragment; the notification and password saves are
                // not triggered from here.
                ASNetwork.updateUserProfile(fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_name).text.toString(),
                        fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_phone).text.toString(), UserInfoCallback(fragment))
            } else if(AppState.user.notifConfig != null && AppState.user.notifConfig == fragment.requireView().findViewById<Spinner>(R.id.fragment_account_settings_notification_spinner).selectedItemPosition) {

                // Notification preference unchanged: only the password may still need saving
                if(fragment.requireView().findViewById<EditText>(R.id.fragment_account_settings_password_old).text.length > 0) {

                    fragment.changePassword()
                } else {
                    // Nothing differs and no old password was typed, so the screen just closes.
                    fragment.activity?.onBackPressed()
                }
            } else {
                // Reached when notifConfig is null or differs from the spinner position; a null
                // notifConfig always lands here.
                fragment.saveNotifPref()
            }
        }
    }
}
