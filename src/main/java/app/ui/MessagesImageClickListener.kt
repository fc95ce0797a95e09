/*
 * Opens the system image picker for the messages screen once three checks pass: no unexecuted
 * uploadCall, an empty upload queue, and storage permission granted. Each failed check shows a
 * message or asks for permission, then returns, so the picker starts only when all three pass.
 */
package app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.MessagesFragment
import app.chat.ui.requestStoragePermission
import app.chat.ui.snack
import app.chat.ui.toast
import app.shared.AppState

internal class MessagesImageClickListener(private val messagesFragment: MessagesFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A pending uploadCall that has not run yet, or any queued upload, blocks a new pick. The
        // user sees a snackbar or toast and nothing else runs.
        if (messagesFragment.uploadCall != null && !messagesFragment.uploadCall?.isExecuted()!!) {
            messagesFragment.activity?.snack(messagesFragment.getString(R.string.upload_pending_error))
            return
        }

        if (AppState.uploadQueue.isNotEmpty()) {
            messagesFragment.context?.toast(messagesFragment.getString(R.string.ongoing_transfers_error))
            return
        }

        // Without write storage permission, the permission is requested and the click ends without
        // opening the picker.
        if (ContextCompat.checkSelfPermission(messagesFragment.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(messagesFragment.requireActivity())
            return
        }

        val intent = Intent(Intent.ACTION_PICK)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "image/*"
        // MessagesFileClickListener uses the same FILE_PICKER_REQUEST_CODE, so image and file
        // picks can't be told apart by request code.
        messagesFragment.startActivityForResult(intent, DashboardActivity.FILE_PICKER_REQUEST_CODE)
    }
}
