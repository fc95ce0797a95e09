/*
 * Handles a tap on a wiki editor popup menu entry by opening either a modal link input dialog or a
 * file picker laid over the editor, then closing the popup. The editor and popup arrive untyped
 * and are cast only when clicked, so a wrong type fails at that moment.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R
import com.valnenor.android.fragment.EditWikiFragment
import com.valnenor.android.fragment.WebSiteDialogCallback
import com.valnenor.android.fragment.WikiFilesFragment

/**
 * kind picks the action: 0 prompts for a website link, 1 opens the wiki file picker; any other value
 * throws NullPointerException on click.
 */
class WikiMenuClickListener(@JvmField val kind: Int, @JvmField val editWikiFragment: Any, @JvmField val popup: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        // 0: ask for a website link to insert, 1: open the wiki file picker
        when (kind) {
            0 -> {
                editWikiFragment as EditWikiFragment
                // The double-bang throws if the fragment is no longer attached to a context.
                var dialog = MaterialDialog(editWikiFragment.context!!, ModalDialog)
                // With auto-dismiss off, the dialog stays open after the positive button is
                // pressed; the dialog itself is handed to WebSiteDialogCallback along with the
                // editor.
                dialog = dialog.apply { dialog.noAutoDismiss() }
                dialog.input(hint = "https://www.website.example/", callback = WebSiteDialogCallback(dialog, editWikiFragment))
                dialog.title(R.string.website_label)
                dialog.positiveButton(R.string.add_label)
                dialog.show()
                (popup as PopupWindow).dismiss()
            }
            1 ->  {
                editWikiFragment as EditWikiFragment
                // If the fragment has no activity, the safe call yields null and the cast to a
                // non-null type fails.
                val inputMethodManager = editWikiFragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Closes the keyboard using the edit text's window token before the picker covers
                // the editor; requireView throws if the view is gone.
                inputMethodManager.hideSoftInputFromWindow(editWikiFragment.requireView().findViewById<EditText>(R.id.wiki_edit_text).windowToken, 0)
                val rootPath: String = editWikiFragment.wikiRoot
                val channelName: String = editWikiFragment.channelName + " " + editWikiFragment.getString(R.string.wiki_header)

                // The picker is added to the overlay container, not swapped in, and put on the
                // back stack, so Back removes it and reveals the editor.
                val fragment = WikiFilesFragment().apply {
                    this.arguments = Bundle().apply {
                        this.putString("ROOT_UPLOAD_PATH_EXTRA", rootPath)
                        this.putString("CHANNEL_NAME_EXTRA", channelName)
                        this.putInt("WIKI_FILTER_EXTRA", 2)
                    }
                    // Picks made in the file list are delivered to the editor fragment.
                    this.callback = editWikiFragment
                }
                (editWikiFragment.activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(R.id.overlay_fragment_container, fragment)
                    .addToBackStack(WikiFilesFragment::class.java.name)
                    .commit()
                (popup as PopupWindow).dismiss()

            }
            else -> throw NullPointerException()
        }
    }
}
