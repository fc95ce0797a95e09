/*
 * Checks that JSON from three sources ends up in the expected model fields: a REST channel-history
 * reply, a parsed websocket frame, and a user saved to preferences. The websocket payload and the
 * saved user are decoded again with a plain Moshi instance so that their fields can be compared.
 */
package com.valnenor.android.network

import com.squareup.moshi.Moshi
import com.valnenor.android.AppTestBase
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.ChannelHistoryResponse
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.WSPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import stubs.server.Seed

@RunWith(RobolectricTestRunner::class)
class JsonMappingTest : AppTestBase() {
    private val moshi = Moshi.Builder().build()

    @Test
    fun restReplyLandsInModelFields() {
        val user = saveSignedInUser("ann@team.example", "secret1")
        // Without the signed-in user's token the history call would not be authorised.
        ASNetwork.addTokenInterceptor(user.token!!)
        var reply: ChannelHistoryResponse? = null
        ASNetwork.channelHistory(Seed.GENERAL, 50, 0, "", object : Callback<ChannelHistoryResponse> {
            override fun onResponse(call: Call<ChannelHistoryResponse>, response: Response<ChannelHistoryResponse>) { reply = response.body() }
            // A failed call rethrows its error instead of leaving `reply` null until the wait
            // gives up.
            override fun onFailure(call: Call<ChannelHistoryResponse>, t: Throwable) = throw t
        })
        waitUntil { reply != null }
        val message = reply!!.messages!!.first()
        assertEquals(true, reply!!.meta!!.ok)
        assertNotNull(message.userId)
        assertNotNull(message.author)
        assertTrue(message.createdOnTs!! > 0)
        assertEquals(Seed.GENERAL, message.channelId)
    }

    @Test
    fun websocketFrameLandsInPayloadFields() {
        // The frame uses snake_case keys; the payload is decoded again from the LiveData value
        // below.
        ASWebSocket.parseMessage("""{"event":"channel.updateReadStatus","meta":{"api":"x"},
            "payload":{"channel_id":4,"user_id":2,"read_watermark_id":9,"unread_count":3,"total_unread_count":7}}""")
        waitUntil { ASWebSocket.wsLiveData.value?.event == "channel.updateReadStatus" }
        val payload = moshi.adapter(WSPayload::class.java).fromJsonValue(ASWebSocket.wsLiveData.value!!.payload)!!
        // Each snake_case key should map to its field, so the fields, joined in order, read "4 2 9
        // 3 7".
        assertEquals("4 2 9 3 7", listOf(payload.channelId, payload.userId, payload.watermark,
            payload.channelUnreadCount, payload.totalUnreadCount).joinToString(" "))
    }

    @Test
    fun savedUserSurvivesPrefs() {
        val user = saveSignedInUser("ben@team.example", "secret2")
        // Preferences are cleared so that USER_PREF holds only what `saveUser` writes next.
        prefs.edit().clear().commit()
        user.unreadMessages = 5
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        activity.saveUser(user)
        val saved = moshi.adapter(User::class.java).fromJson(prefs.getString("USER_PREF", "")!!)!!
        // unreadMessages was changed after sign-in, so the saved copy must carry 5.
        assertEquals(listOf(user.id, user.name, user.email, user.token, 5), listOf(saved.id, saved.name, saved.email, saved.token, saved.unreadMessages))
    }
}
