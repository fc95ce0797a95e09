/*
 * Handles the server's reply to a sign-up request for one user name, acting only while the
 * fragment is still attached. A successful reply opens a modal dialog with the server's message
 * and a field for the verification code, which is sent to ASNetwork.verifyUser along with this
 * callback. An error reply is turned into a message and passed to onFailure, so both kinds of
 * failure end the same way: the loader is hidden and a snackbar is shown.
 */
package com.valnenor.android.fragment

import android.view.View
import app.chat.ui.snack
import app.ui.CreateUserCallback
import app.ui.SignUpFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.UserCreateResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.json.JSONException
import org.json.JSONObject

class UserCreateResponseCallback constructor(
    val fragment: SignUpFragment, private val userName: String
) : Callback<UserCreateResponse> {

    override fun onResponse(call: Call<UserCreateResponse>, response: Response<UserCreateResponse>) {
        // The reply can arrive after the fragment is detached, and then the later
        // fragment.context!! and requireView() would throw.
        if (!fragment.isAdded) return
        if (!response.isSuccessful()) {
            try {
                val errorJson = JSONObject(response.errorBody()?.string())
                // Expects an error body shaped like {"meta":{"error":"..."}} and reuses onFailure
                // so the server's text is shown in the snackbar.
                onFailure(call, Throwable(errorJson.getJSONObject("meta").getString("error")))
            } catch (ex: JSONException) {
                // A body that is not JSON, or has no meta.error, falls back to the generic
                // create-user failure text.
                onFailure(call, Throwable(fragment.getString(R.string.create_user_fail)))
            }
            return
        }

        val dialogMessage = response.body()?.meta?.message.toString()
        MaterialDialog(fragment.context!!, ModalDialog).show {
            title(R.string.sign_up_label)
            message(text = dialogMessage)
            negativeButton(R.string.close_label) { fragment.activity?.onBackPressed() }
            positiveButton(R.string.verify_code_action)
            // The input listener fires when the positive button is pressed, and the typed code is
            // trimmed before it is sent.
            input(hintRes = R.string.verify_code_hint) { _, text ->
                val callback = CreateUserCallback(this@UserCreateResponseCallback)
                ASNetwork.verifyUser(userName, text.toString().trim(), callback)
            }
        }
    }

    override fun onFailure(call: Call<UserCreateResponse>, t: Throwable) {
        if (!fragment.isAdded) return
        // The loader is hidden here, so it is hidden on network errors and on server-reported
        // errors alike.
        fragment.requireView().findViewById<View>(R.id.fragment_sign_up_loader).visibility = View.GONE
        fragment.activity?.snack(t.message ?: fragment.getString(R.string.create_user_fail))
    }
}
