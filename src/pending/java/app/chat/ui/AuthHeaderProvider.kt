package app.chat.ui

import android.content.Context
import c.i.a.u
import com.valnenor.android.network.model.User

class AuthHeaderProvider(private val context: Context): c.e.a.j.k.h {
    override fun a(): MutableMap<String, String> {
        val bearer = "Bearer " +
                ((context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                    ?.getString("USER_PREF", "") ?: "")
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        val jsonParser = u(u.a())
                        val user = jsonParser.a(User::class.java).b(it)
                        // A stored user that parses to null or has no token throws. Only a blank
                        // or missing preference gives "Bearer " with nothing after it.
                        user?.token ?: throw NullPointerException()
                    } ?: "")

        return mutableMapOf("Authorization" to bearer, "User-Agent" to "Android")
    }
}
