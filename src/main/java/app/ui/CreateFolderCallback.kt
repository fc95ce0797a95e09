package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Folder-creation callback. Either outcome reloads the folder on top of the adapter's path stack,
 * so that stack must not be empty.
 */
class CreateFolderCallback(private val fragment: FilesFragment) : Callback<MetaResponse> {
    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        fragment.activity?.let {
            val message = fragment.getString(R.string.create_folder_error)
            it.snack(message)
        }
        with(fragment) {
            loadFiles(filesAdapter.breadcrumbs.peek().path!!)
        }
    }

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            // A non-2xx reply takes the failure path, so the user sees the error and the listing
            // still reloads.
            onFailure(call, Throwable())
            return
        }
        with(fragment) {
            loadFiles(filesAdapter.breadcrumbs.peek().path!!)
        }
    }

}
