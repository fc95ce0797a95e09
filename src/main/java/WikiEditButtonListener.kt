/*
 * Reacts to a tap on one editor toolbar button, whose role is fixed by the index given at
 * construction. The markup buttons change the fragment's edit text in place through insert, which
 * works from the current cursor. The image button hides the keyboard, then adds a file picker on
 * the back stack over the editor, with the editing fragment as its callback. The link button shows
 * a popup below itself, and each of its two rows gets a WikiMenuClickListener holding that same
 * popup. Index values outside 0 to 7 do nothing.
 */
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import com.valnenor.android.R
import com.valnenor.android.fragment.EditWikiFragment
import com.valnenor.android.fragment.WikiFilesFragment
import kotlinx.android.synthetic.main.fragment_wiki_edit.*
import unnamed.WikiMenuClickListener

/**
 * Wiki editor toolbar: 0 bold, 1 italic, 2 list, 3 h1, 4 h2, 5 h3 insert their markdown at the
 * cursor; 6 picks an image from the wiki files; 7 shows the link popup (website or wiki page).
 */
class WikiEditButtonListener(private val index: Int, private val fragment: EditWikiFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> insert("**", "**")
            1 -> insert("*", "*")
            // The closing text is empty, so the cursor lands right after the marker, and the
            // leading newline puts the marker on a fresh line.
            2 -> insert("\n- ", "")
            3 -> insert("\n# ", "")
            4 -> insert("\n## ", "")
            5 -> insert("\n### ", "")
            6 -> {
                // This cast fails if the fragment has no activity.
                val inputMethodManager = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(fragment.wiki_edit_text.windowToken, 0)
                val filesFragment = WikiFilesFragment().apply {
                    arguments = Bundle().apply {
                        putString("ROOT_UPLOAD_PATH_EXTRA", fragment.wikiRoot)
                        putString("CHANNEL_NAME_EXTRA", fragment.channelName + " " + fragment.getString(R.string.wiki_header))
                        putInt("WIKI_FILTER_EXTRA", 3)
                    }
                    callback = fragment
                }
                (fragment.activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(R.id.overlay_fragment_container, filesFragment)
                    .addToBackStack(WikiFilesFragment::class.java.name)
                    .commit()
            }
            7 -> {
                val popupView = LayoutInflater.from(v.context).inflate(R.layout.wiki_link_popup, null)
                val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                popupView.findViewById<LinearLayout>(R.id.wiki_link_popup_website).setOnClickListener(WikiMenuClickListener(0, fragment, popup))
                popupView.findViewById<LinearLayout>(R.id.wiki_link_popup_page).setOnClickListener(WikiMenuClickListener(1, fragment, popup))
                popup.showAsDropDown(v)
            }
        }
    }

    // The cursor ends up between the opening and closing markup.
    private fun insert(opening: String, closing: String) {
        // When a range is selected, the markup goes in at its start and the selected text is not
        // wrapped.
        val cursorPosition = fragment.wiki_edit_text.selectionStart
        fragment.wiki_edit_text.text.insert(cursorPosition, opening + closing)
        // For bold at position 10, "****" is inserted and the cursor moves to 12.
        fragment.wiki_edit_text.setSelection(cursorPosition + opening.length)
    }
}
