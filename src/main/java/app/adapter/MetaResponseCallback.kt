/*
 * Accepts success and failure events for a meta response call, and both handlers take no action on
 * what they receive.
 */
package app.adapter

import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MetaResponseCallback: Callback<MetaResponse>
{
    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
    }

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
    }
}
