package com.valnenor.android.network

import com.squareup.moshi.Moshi
import com.valnenor.android.network.model.Channel
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonMappingTest {
    private val moshi = Moshi.Builder().build()

    @Test
    fun channelFromServerJson() {
        val json = """{"id":7,"channel_name":"general","channel_status":2,"unread_count":3,
            "last_active_on_ts":20,"created_on_ts":10,"channel_roots":[{"type":"wiki","location":"/wiki/7"}]}"""
        val channel = moshi.adapter(Channel::class.java).fromJson(json)!!
        assertEquals("general", channel.name)
        assertEquals(2, channel.status)
        assertEquals(3, channel.unreadCount)
        assertEquals("/wiki/7", channel.channelRoots!![0].location)
    }
}
