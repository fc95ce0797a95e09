package app.ui

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.components.SelectableEditText
import com.valnenor.android.fragment.MessagesFragment
import app.chat.ui.FileUtils
import app.callback.InputListener

class MessagesMediaCallback(
        private val fragment: MessagesFragment
): InputListener {
    override fun onCursorMoved(position: Int) {
        // place cursor at the end of the range containing the index
        for (range in fragment.textRanges) {
            // A range matches when startPos < position <= endPos. For example, range 4..9 matches 5
            // through 9 but not 4.
            if (range.startPos >= position || position > range.endPos)
                continue

            fragment.activity?.findViewById<SelectableEditText>(R.id.input_text)?.let {
                it.setSelection(range.endPos)
            }

            // only the first matching range is used
            break
        }
    }

    override fun onImagePicked(uri: Uri) {
        // An empty label and no MIME types are given. Only the URI is used to build files.
        val clip = ClipData(
                ClipDescription("", arrayOf()),
                ClipData.Item(uri)
        )

        // A new pick replaces the earlier selection instead of adding to it.
        fragment.selectedFiles.clear()
        fragment.selectedFiles.addAll(FileUtils.getFilesFromClip(fragment.context!!, clip))
        fragment.refreshSelectedFiles()
    }

    override fun onInputFocusChanged(focused: Boolean) {
        // A null activity skips the call. Any other activity type makes the cast throw.
        val activity = fragment.activity as ChannelActivity?
        activity?.setInputFilesVisible(focused)
    }
}
