/*
 * Moves a file on the server once a destination is picked, then refreshes the FilesFragment
 * listing. The loader is shown first. Success and failure both reload the folder at the top of the
 * breadcrumb stack, and a failure, including a non-success HTTP status, also shows an error snack.
 */
package app.ui

import app.callback.DestinationListener
import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.response.MetaResponse
import app.chat.ui.snack
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *  Callback for moving file.
 */
class MoveFileListener(private val fragment: FilesFragment, private val file: ASFile) : DestinationListener {

    /**
     * Create the API call to move the file to the new destination.
     *
     * @param destination string containing the new destination
     */
    override fun onDestinationChosen(destination: String) {
        this.fragment.showLoader()

        // The new path is the destination plus the file name: destination "/docs" and name "a.txt"
        // give "/docs/a.txt". A null file path throws before any request is made.
        ASNetwork.moveFile(this.file.path!!, "$destination/${this.file.name}", object : Callback<MetaResponse> {

            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                    return
                }

                // reload directory
                this@MoveFileListener.fragment.loadFiles(fragment.filesAdapter.breadcrumbs.peek().path!!)
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                this@MoveFileListener.fragment.activity?.let {
                    it.snack(this@MoveFileListener.fragment.getString(R.string.move_file_error))
                }
                // reload directory
                this@MoveFileListener.fragment.loadFiles(fragment.filesAdapter.breadcrumbs.peek().path!!)
            }
        })
    }

}
