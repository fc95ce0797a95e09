package app.chat.ui

import com.valnenor.android.network.response.MetaResponse
import j0.x

class MetaResponseCallback : j0.d<MetaResponse> {
    /**
     * Both outcomes are ignored, so failures pass silently.
     */
    override fun b(call: j0.b<MetaResponse>, t: Throwable) {}
    override fun a(call: j0.b<MetaResponse>, response: x<MetaResponse>) {}
}
