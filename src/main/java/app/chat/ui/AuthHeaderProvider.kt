/*
 * Builds Glide request headers from the stored user: it reads the JSON saved under "USER_PREF" in
 * the app's private preferences, parses it with Moshi and sends its token as a Bearer
 * Authorization header, with a fixed User-Agent.
 */
package app.chat.ui

import android.content.Context
import com.squareup.moshi.Moshi
import com.valnenor.android.network.model.User

class AuthHeaderProvider(private val context: Context): com.bumptech.glide.load.model.Headers {
    override fun getHeaders(): MutableMap<String, String> {
        val bearer = "Bearer " +
                ((context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                    ?.getString("USER_PREF", "") ?: "")
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        val jsonParser = Moshi.Builder().build()
                        val user = jsonParser.adapter(User::class.java).fromJson(it)
                        // A parsed user with no token throws here, while a missing or blank
                        // preference yields just "Bearer " with nothing after it.
                        user?.token ?: throw NullPointerException()
                    } ?: "")

        return mutableMapOf("Authorization" to bearer, "User-Agent" to "Android")
    }
}
