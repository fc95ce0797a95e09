package app.adapter

import com.valnenor.android.network.response.MetaResponse
import j0.b
import j0.d
import j0.x

/**
 * Neither a response nor a failure changes any state here.
 */
class MetaResponseCallback: d<MetaResponse>
{
    override fun b(call: b<MetaResponse>, t: Throwable) {
    }

    override fun a(call: b<MetaResponse>, response: x<MetaResponse>) {
    }
}
