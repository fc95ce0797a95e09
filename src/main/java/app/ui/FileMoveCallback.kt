package app.ui

import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.response.MetaResponse
import app.callback.DestinationListener
import app.chat.ui.snack

/**
 * Copies file.path to the entered folder joined with the file name. For example, destination "/docs" and
 * name "a.pdf" give "/docs/a.pdf".
 */
internal class FileMoveCallback(private val filesFragment: FilesFragment, private val file: ASFile) : DestinationListener {
    override fun onDestinationChosen(destination: String) {
        this@FileMoveCallback.filesFragment.showLoader()
        ASNetwork.copyFile(file.path!!, "$destination/${file.name}", object : retrofit2.Callback<MetaResponse> {
            override fun onResponse(call: retrofit2.Call<MetaResponse>, response: retrofit2.Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                    return
                }

                // Both outcomes reload the folder at the top of breadcrumbs, so the listing is
                // refreshed even after a failure.
                val path = this@FileMoveCallback.filesFragment.filesAdapter.breadcrumbs.peek().path
                this@FileMoveCallback.filesFragment.loadFiles(path!!)
            }

            override fun onFailure(call: retrofit2.Call<MetaResponse>, throwable: Throwable) {
                filesFragment.activity?.snack(filesFragment.getString(R.string.move_file_error))
                val path = this@FileMoveCallback.filesFragment.filesAdapter.breadcrumbs.peek().path
                this@FileMoveCallback.filesFragment.loadFiles(path!!)
            }
        })
    }
}
