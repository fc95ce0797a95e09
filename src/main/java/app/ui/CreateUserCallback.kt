package app.ui

import android.view.View
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.UserCreateResponseCallback
import com.valnenor.android.network.response.MetaResponse
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateUserCallback(private val outerLambda: UserCreateResponseCallback) : Callback<MetaResponse> {

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        val fragment = outerLambda.fragment
        // Results for a detached fragment are dropped, so the loader and snackbar are touched only
        // while attached.
        if (!fragment.isAdded) {
            return
        }
        // The loader is looked up in the fragment's view. If it is absent, the hide is skipped.
        val loaderLayout = fragment.view?.findViewById<View>(R.id.fragment_sign_up_loader)
        loaderLayout?.visibility = View.GONE

        val context = fragment.activity ?: return
        val message = t.message ?: fragment.getString(R.string.create_user_fail)
        context.snack(message)

    }

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        val fragment = outerLambda.fragment
        if (!fragment.isAdded) return
        if (!response.isSuccessful) {
            // Show the server's meta.error text. Unparseable JSON falls back to the
            // create_user_fail string.
            try {
                val json = JSONObject(response.errorBody()?.string())
                val message = json.getJSONObject("meta").getString("error")
                onFailure(call, Throwable(message))
            } catch (ex: JSONException) {
                onFailure(call, Throwable(fragment.getString(R.string.create_user_fail)))
            }
            return
        }
        val loaderLayout = fragment.view?.findViewById<View>(R.id.fragment_sign_up_loader)
        loaderLayout?.visibility = View.GONE

        fragment.activity?.let {
            it.snack(fragment.getString(R.string.create_user_success))
        }

        // On success, leave the sign-up screen through back navigation after the snackbar.
        fragment.activity?.onBackPressed()
    }

}
