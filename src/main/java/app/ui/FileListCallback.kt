/*
 * Retrofit callback that adds a page of files to the destination picker's adapter. A failed HTTP
 * status is routed to onFailure, which shows a snackbar. A positive total appends the files and
 * one entry 109 for each of them, replacing a trailing entry 102. A zero total removes every entry
 * 102 and adds entry 110.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.FileDestinationSelectionFragment
import com.valnenor.android.network.response.FileListResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FileListCallback(val fragment: FileDestinationSelectionFragment): Callback<FileListResponse> {
    override fun onResponse(call: Call<FileListResponse>, response: Response<FileListResponse>) {
        // Non-successful status codes reuse the network-failure path, so both cases show the same
        // error message.
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        val fileCount = response.body()?.total!!
        if (fileCount > 0) {
            val files = response.body()?.files!!
            fragment.filesAdapter.files.addAll(files)
            val adapterEntries = fragment.filesAdapter.entries
            // Only the last entry is checked, so a 102 earlier in the list is kept.
            if (adapterEntries[adapterEntries.size - 1] == 102) {
                fragment.filesAdapter.entries.removeAt(fragment.filesAdapter.entries.size - 1)
            }
            for (i in files) {
                fragment.filesAdapter.entries.add(109)
            }
            // Refreshes files.size positions starting at headerCount; for example, headerCount 1
            // and 5 files refresh positions 1 to 5.
            fragment.filesAdapter.notifyItemRangeChanged(fragment.filesAdapter.headerCount, files.size)
        } else {
            fragment.filesAdapter.entries.removeAll { it == 102 }
            fragment.filesAdapter.entries.add(110)
            fragment.filesAdapter.notifyDataSetChanged()
        }
    }

    override fun onFailure(call: Call<FileListResponse>, t: Throwable) {
        // No message appears when the fragment is no longer attached to an activity.
        fragment.activity?.let { it.snack(fragment.getString(R.string.file_list_error)) }
    }
}
