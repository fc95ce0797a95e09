/*
 * Retrofit callback for deleting a file. After both success and failure it reloads the listing of
 * the file's parent folder in FilesFragment; on failure it first shows an error snackbar.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteFileCallback(val fragment: FilesFragment, val file: ASFile):
    Callback<MetaResponse> {

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        // file.parent must be non-null both here and in onFailure, or the reload throws.
        fragment.loadFiles(file.parent!!)
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        val activity = fragment.activity
        if (activity != null) {
            val error = fragment.getString(R.string.delete_file_error)
            activity.snack(error)
        }
        fragment.loadFiles(file.parent!!)
    }
}
