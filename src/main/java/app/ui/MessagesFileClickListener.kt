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

/**
 * Checks run in a fixed order: a pending uploadCall that has not run yet, then a non-empty upload
 * queue, then storage permission. The first one that fails shows its message and returns without
 * opening the picker.
 */
internal class MessagesFileClickListener(private val messagesFragment: MessagesFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (messagesFragment.uploadCall != null && !messagesFragment.uploadCall?.isExecuted()!!) {
            messagesFragment.activity?.snack(messagesFragment.getString(R.string.upload_pending_error))
            return
        }

        if (AppState.uploadQueue.isNotEmpty()) {
            messagesFragment.context?.toast(messagesFragment.getString(R.string.ongoing_transfers_error))
            return
        }

        // Without WRITE_EXTERNAL_STORAGE the permission is requested and nothing opens, so the
        // user has to tap again once it is granted.
        if (ContextCompat.checkSelfPermission(messagesFragment.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(messagesFragment.requireActivity())
            return
        }

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "*/*"
        messagesFragment.startActivityForResult(intent, DashboardActivity.FILE_PICKER_REQUEST_CODE)
    }
}
