/*
 * Retrofit callback for MetaResponse calls whose success and failure handlers both do nothing.
 */
package app.chat.ui

import com.valnenor.android.network.response.MetaResponse
import retrofit2.Response

class MetaResponseCallback : retrofit2.Callback<MetaResponse> {
    override fun onFailure(call: retrofit2.Call<MetaResponse>, t: Throwable) {}
    override fun onResponse(call: retrofit2.Call<MetaResponse>, response: Response<MetaResponse>) {}
}
