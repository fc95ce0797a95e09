/*
 * Account settings screen: it fills a notification spinner plus name and phone fields from
 * AppState.user, and attaches AccountSettingsSaveListener to the save button. The server calls
 * form a chain. UserInfoCallback, saveNotifPref and changePassword each either start the next step
 * or close the screen with a back press. saveNotifPref goes on to changePassword only when the
 * old-password field is non-empty. Each failure branch reads the server's meta.error text, falls
 * back to a string resource, then hides the loader and shows a snack. After each successful step,
 * saveUserToPrefs writes the updated AppState.user to shared preferences.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import app.chat.ui.snack
import app.shared.AppState
import com.squareup.moshi.Moshi
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.MetaResponse
import kotlinx.android.synthetic.main.fragment_account_settings.view.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountSettingsFragment: Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen slides in from the bottom edge when it enters.
        enterTransition = Slide(Gravity.BOTTOM)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_settings, container, false)
    }

    override fun onDestroyView() {
        (activity as DashboardActivity).setupDrawer()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Spinner positions 0, 1 and 2 (none, mention, all) are the values sent to the server and
        // kept in notifConfig.
        val spinnerArray = listOf(
            getString(R.string.account_settings_notif_none),
            getString(R.string.account_settings_notif_mention),
            getString(R.string.account_settings_notif_all)
        )
        val spinnerAdapter = ArrayAdapter(
            context!!,
            R.layout.spinner_default_item,
            spinnerArray
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_default_dropdown_item)
        requireView().fragment_account_settings_notification_spinner.adapter = spinnerAdapter
        // A user with no notifConfig sees position 2 (all) selected.
        requireView().fragment_account_settings_notification_spinner.setSelection(AppState.user.notifConfig ?: 2)

        requireView().fragment_account_settings_name.setText(AppState.user.name)
        requireView().fragment_account_settings_phone.setText(AppState.user.phone)

        requireView().fragment_account_settings_save_button.setOnClickListener(AccountSettingsSaveListener(this))
    }

    fun saveNotifPref() {
        // The spinner position itself, 0 to 2, is sent as the preference value.
        ASNetwork.updateNotifPref(requireView().fragment_account_settings_notification_spinner.selectedItemPosition, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                // The response can arrive after the fragment is detached, and requireView would
                // then throw, so the callback stops here.
                if (!isAdded) return
                if (response.isSuccessful) {
                    (AppState.user).notifConfig = requireView().fragment_account_settings_notification_spinner.selectedItemPosition

                    // The new preference is in AppState.user before it is persisted, so the stored
                    // JSON includes it.
                    saveUserToPrefs(this@AccountSettingsFragment)

                    // Typing an old password is what asks for a password change. With the field
                    // empty, the flow ends here by leaving the screen.
                    if (requireView().fragment_account_settings_password_old.length() > 0) {
                        changePassword()
                    } else {
                        activity?.onBackPressed()
                    }
                } else {
                    var error = getString(R.string.account_settings_notif_error)
                    // For an error body like {"meta":{"error":"Bad value"}} the snack shows "Bad
                    // value". A missing body, non-JSON text or missing keys throw, and the caught
                    // exception leaves the default message.
                    try {
                        error = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (e: Exception) {
                    }
                    // Errors go through onFailure so that hiding the loader and showing the snack
                    // happen in one place.
                    onFailure(call, Throwable(error))
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                if (!isAdded) return
                requireView().fragment_account_settings_loader.visibility = View.GONE
                activity?.let {
                    // A failure with no message falls back to the generic notification error text.
                    it.snack(t.message ?: getString(R.string.account_settings_notif_error))
                }
            }
        })
    }

    fun changePassword() {
        // A user with no id is sent as 0. Both password fields are sent as plain text.
        ASNetwork.updatePassword((AppState.user).id ?: 0, requireView().fragment_account_settings_password_old.text.toString(), requireView().fragment_account_settings_password_new.text.toString(), object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!isAdded) return
                if (response.isSuccessful) {
                    (AppState.user).password = requireView().fragment_account_settings_password_new.text.toString()

                    // The new password is already in AppState.user, so the stored JSON carries it.
                    saveUserToPrefs(this@AccountSettingsFragment)

                    activity?.onBackPressed()
                } else {
                    var error = getString(R.string.account_settings_password_error)
                    try {
                        // Same meta.error lookup as for notifications; any parse failure keeps the
                        // password error text.
                        error = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (e: Exception) {
                    }
                    onFailure(call, Throwable(error))
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                if (!isAdded) return
                requireView().fragment_account_settings_loader.visibility = View.GONE
                activity?.let {
                    it.snack(t.message ?: getString(R.string.account_settings_password_error))
                }
            }
        })
    }

    companion object {
        // Stores the current user as JSON in the app's shared preferences, only for a user kept
        // there (one who chose to stay signed in)
        fun saveUserToPrefs(fragment: AccountSettingsFragment) {
            // The Moshi adapter serializes the whole User object, including the fields copied in
            // by UserInfoCallback.
            val gson = Moshi.Builder().build().adapter(User::class.java)
            val json = gson.toJson(AppState.user)

            fragment.activity?.let {
                val prefs = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)
                // Because let is inline, this return leaves saveUserToPrefs entirely, so no entry
                // is ever created here.
                if (!prefs.contains("USER_PREF")) return
                val editor = prefs?.edit()

                editor?.putString("USER_PREF", json)
                // apply writes to disk in the background and does not report failures.
                editor?.apply()
            }
        }
    }
}
