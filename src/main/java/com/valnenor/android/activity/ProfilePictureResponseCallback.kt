package com.valnenor.android.activity

import android.widget.ImageView

import app.chat.ui.snack
import app.shared.AppState

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.MetaResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * After a successful profile picture upload, reloads the drawer picture. Errors show meta.error or
 * a fixed message.
 */
class ProfilePictureResponseCallback(
    val activity: DashboardActivity
) : Callback<MetaResponse> {
    override fun onResponse(
        call: Call<MetaResponse>,
        response: Response<MetaResponse>
    ) {
        if (!response.isSuccessful) {

            val error = try {
                JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (t: Exception) {
                activity.getString(R.string.edit_picture_error)
            }

            onFailure(call, Throwable(error))
            return
        }

        // The URL is the same as before the upload, so Glide would show the old picture again: from
        // the drawer's finished request, or its disk and memory caches. All three are cleared first.
        val url = ASNetwork.baseUrl + "user.image.get?user_id=${
            AppState.user.id
        }&image_class=medium"
        val glideUrl = GlideUrl(url, AuthHeadersProvider)

        // Glide requires clearDiskCache off the main thread. Loading into the view must return to
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            //Run on background thread
            Glide.get(activity).clearDiskCache()

            withContext(Dispatchers.Main) {
                //Run on UI thread
                // Glide takes no load for a dashboard destroyed meanwhile
                if (activity.isDestroyed) return@withContext
                Glide.with(activity).clear(activity.findViewById<ImageView>(R.id.drawer_profile_picture))
                Glide.get(activity).clearMemory()
                Glide.with(activity)
                    .load(glideUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_profile)
                    .into(activity.findViewById<ImageView>(R.id.drawer_profile_picture))
            }
        }
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        activity.snack(t.message ?: activity.getString(R.string.edit_picture_error))
    }
}
