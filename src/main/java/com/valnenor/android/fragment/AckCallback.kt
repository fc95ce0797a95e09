/*
 * Ignores the result of an alert-acknowledge request: success and failure both do nothing, so
 * errors go unreported.
 */
package com.valnenor.android.fragment

import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AckCallback : Callback<MetaResponse> {
    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
    }
}
