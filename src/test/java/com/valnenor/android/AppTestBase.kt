package com.valnenor.android

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.adapter.ChannelsAdapter
import org.robolectric.Robolectric
import stubs.server.Seed
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.shared.AppState
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.WSFrame
import com.squareup.moshi.Moshi
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Host
import stubs.server.StubServer
import java.time.Duration

/** Test host: a fresh server stand-in per test (servers stay up, so no websocket of an earlier test fails). */
@Suppress("UNCHECKED_CAST")
abstract class AppTestBase {
    lateinit var server: StubServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    @Before
    fun startHost() {
        server = StubServer()
        ASNetwork.baseUrl = server.start()
        ASNetwork.okHttpClient = OkHttpClient()
        Host.prepare()
        // app state lives in statics, which outlive a Robolectric test
        AppState::class.java.getDeclaredField("user").set(null, null)
        AppState.messagesByChannel.clear()
        AppState.openChannelId = 0L
        // activities of earlier tests are never destroyed: their websocket observers and last frame go
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        (observers.get(ASWebSocket.wsLiveData) as Iterable<Map.Entry<Observer<in WSFrame>, *>>).map { it.key }
            .forEach { ASWebSocket.wsLiveData.removeObserver(it) }
        ASWebSocket.wsLiveData.value = WSFrame("init", null, null)
        AppState.pendingFiles.clear(); AppState.uploadQueue.clear(); AppState.pendingCount = 0; AppState.syncing = false
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Lets the app's calls still on their way finish, so their answers don't reach the next test. */
    @After
    fun settle() {
        runCatching { waitUntil(5000) { ASNetwork.okHttpClient.dispatcher().runningCallsCount() == 0 } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and its clock) until [condition] holds, as the device would while the network answers. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Runs [block]; a thread that dies meanwhile fails the test, as it ends the app on a device (the host only prints it). */
    fun noThreadDies(block: () -> Unit) {
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // a coroutine that failed on the main thread ends on its own thread a moment later
        try { block(); Thread.sleep(300) } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        crashes.firstOrNull()?.let { throw AssertionError("a thread died", it) }
    }

    /** Signs [email] in, launches the dashboard and taps a channel's row, as a user does; returns the intent it starts. */
    fun channelIntentFromList(channelId: Long, email: String = "ann@team.example"): Intent {
        saveSignedInUser(email, Seed.PASSWORDS[email]!!)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        var row: View? = null
        waitUntil {
            val list = dashboard.findViewById<RecyclerView>(R.id.channel_recyclerview)
            val index = (list?.adapter as? ChannelsAdapter)?.filteredChannels?.indexOfFirst { it.id == channelId } ?: -1
            if (index >= 0) list.scrollToPosition(index)
            row = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            row != null && ASWebSocket.isWSInitialized()
        }
        row!!.performClick()
        return shadowOf(dashboard).nextStartedActivity
    }

    /** Logs in on the server stand-in and keeps the user in prefs, as LoginFragment's "remember me" does. */
    fun saveSignedInUser(email: String, password: String): User {
        val body = FormBody.Builder().add("user", email).add("password", password).add("remember_me", "true").build()
        val json = OkHttpClient().newCall(Request.Builder().url(server.apiBase + "user.login").post(body).build())
            .execute().body()!!.string()
        val reply = JSONObject(json)
        val adapter = Moshi.Builder().build().adapter(User::class.java)
        val user = adapter.fromJson(reply.getJSONObject("user").toString())!!
        user.token = reply.getString("token")
        prefs.edit().putString("USER_PREF", adapter.toJson(user)).commit()
        return user
    }
}
