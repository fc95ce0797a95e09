/*
 * Edits one wiki page as markdown: the page is downloaded from the server, compared with a draft
 * kept under the cache directory at the same relative path, and shown in an editable field. Edits
 * go back by writing that draft file and uploading it to the page's folder. savedText holds the
 * last text known to be on the server, and promptSave compares the editor against it to decide
 * whether to ask the user first. File and image picks come back through the WikiFilePickListener
 * methods, which splice markdown at the cursor. The editor stays disabled until loadFile finishes,
 * and onStop writes the draft only once it is enabled.
 */
package com.valnenor.android.fragment

import android.content.Context
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import app.callback.UploadCallback
import app.callback.WikiFilePickListener
import app.ui.WikiEditTextWatcher
import app.ui.WikiPreviewFragment
import app.upload.FileUploader
import app.chat.ui.snack

import c.c.a.a.Utils

import WikiEditButtonListener

import com.afollestad.materialdialogs.MaterialDialog
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork

import kotlinx.android.synthetic.main.fragment_wiki_edit.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File

class EditWikiFragment : Fragment(), WikiFilePickListener {

    /**
     * Page path relative to the wiki. It is the key handed to ASNetwork.downloadFile and also the
     * draft's path under cacheDir; it is empty when no argument was given.
     */
    private lateinit var path: String
    lateinit var wikiRoot: String
    lateinit var channelName: String
    /**
     * Last text known to match the server copy. It is set from the download and after each
     * successful upload, and promptSave treats any difference from the editor as unsaved.
     */
    var savedText: String = ""
    private var contentSaved: Boolean = true

    companion object {
        const val DEFAULT_FLAG = 0
    }

    /**
     * Switches the editor to another page. The editor is disabled and emptied with the loader
     * visible, so no stale text can be edited or drafted under the new path while loadFile runs.
     */
    override fun onPageChosen(filePath: String) {
        path = filePath
        // reset data
        wiki_edit_text.isEnabled = false
        wiki_edit_text.setText("")
        fragment_wiki_edit_loader.visibility = View.VISIBLE

        setupToolbar()
        loadFile()
    }

    override fun onImageChosen(filePath: String) {
        // selectionStart is the cursor offset. Both halves are cut from the same text, so
        // rejoining them around the tag loses nothing.
        val cursorPosition = wiki_edit_text.selectionStart
        val textBeforeCursor = Utils.getTextString(wiki_edit_text, "wiki_edit_text").substring(0, cursorPosition)
        val textAfterCursor = Utils.getTextString(wiki_edit_text, "wiki_edit_text").substring(cursorPosition)

        // Puts the image tag on its own lines at the cursor. With text "ab" and the cursor at 1,
        // the result is "a", a newline, "![image](p)", a newline, then "b".
        val newText = "$textBeforeCursor\n![image]($filePath)\n$textAfterCursor"
        wiki_edit_text.setText(newText)
        Utils.placeCursorAfter(filePath, textBeforeCursor.length + 11, wiki_edit_text)
    }

    override fun onFileLinkChosen(filePath: String) {
        val cursorPosition = wiki_edit_text.selectionStart
        val textBeforeCursor = Utils.getTextString(wiki_edit_text, "wiki_edit_text").substring(0, cursorPosition)
        val textAfterCursor = Utils.getTextString(wiki_edit_text, "wiki_edit_text").substring(cursorPosition)

        val linkLabel = getString(R.string.link_label)
        // Unlike the image, the link follows a space on the same line and is followed by a
        // newline.
        val newText = "$textBeforeCursor [$linkLabel]($filePath)\n$textAfterCursor"
        wiki_edit_text.setText(newText)
        Utils.placeCursorAfter(filePath, textBeforeCursor.length + 5 + linkLabel.length, wiki_edit_text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.END)
        // Missing arguments fall back to empty strings, so path, wikiRoot and channelName are
        // always initialized before any view code reads them.
        path = arguments?.getString("FILE_PATH_EXTRA") ?: ""
        wikiRoot = arguments?.getString("WIKI_ROOT_EXTRA") ?: ""
        channelName = arguments?.getString("CHANNEL_NAME_EXTRA") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wiki_edit, container, false)
    }

    override fun onDestroyView() {
        // Hides the keyboard while the edit field's window token is still available, which is why
        // it runs before super.
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(wiki_edit_text.windowToken, 0)
        super.onDestroyView()
    }

    /**
     * Writing the draft on stop keeps unsaved edits when the screen is left by any route. An
     * editor still disabled has no text loaded, so it leaves the draft as it is.
     */
    override fun onStop() {
        if (wiki_edit_text.isEnabled) saveDraftLocally()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wiki_edit_preview_button.setOnClickListener {
            val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(wiki_edit_text.windowToken, 0)
            // Preview opens as an overlay on the back stack and is given the current unsaved text
            // rather than the server copy, so returning with back shows this editor unchanged.
            val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
            fragmentManager.beginTransaction()
                    .add(R.id.overlay_fragment_container, WikiPreviewFragment().apply {
                        arguments = Utils.createBundle("FILE_PATH_EXTRA", this@EditWikiFragment.path, "TEXT_EXTRA",
                                Utils.getTextString(this@EditWikiFragment.wiki_edit_text, "wiki_edit_text"))
                                .apply { putString("WIKI_ROOT_EXTRA", this@EditWikiFragment.wikiRoot) }
                    })
                    .addToBackStack(WikiPreviewFragment::class.java.name)
                    .commit()
        }

        // The picker opens only after any pending changes are resolved. This fragment is its
        // callback, so a chosen file comes back through the WikiFilePickListener methods.
        fragment_wiki_edit_fab.setOnClickListener {
            promptSave {
                val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(wiki_edit_text.windowToken, 0)
                val act = (activity as AppCompatActivity)
                act.supportFragmentManager.beginTransaction()
                        .add(R.id.overlay_fragment_container, WikiFilesFragment().apply {
                            arguments = Utils.createBundle("ROOT_UPLOAD_PATH_EXTRA", this@EditWikiFragment.wikiRoot,
                                    "CHANNEL_NAME_EXTRA",
                                    "${this@EditWikiFragment.channelName} ${this@EditWikiFragment.getString(R.string.wiki_header)}")
                                    .apply { putInt("WIKI_FILTER_EXTRA", 1) }
                            callback = this@EditWikiFragment
                        })
                        .addToBackStack(WikiFilesFragment::class.java.name)
                        .commit()
            }
        }

        with (fragment_wiki_edit_save) {
            setOnClickListener {
                // The draft is written first because the upload reads its source from that cache
                // file, not from the field.
                saveDraftLocally()
                activity?.snack(getString(R.string.save_wiki_progress, path.substringAfterLast("/", "")))
                // For path "docs/intro.md", the file read is cacheDir/docs/intro.md and
                // Utils.concat2 receives "docs" and "/" for the target folder. A path without a
                // slash gives an empty folder part.
                FileUploader.uploadFile(
                        File(this@EditWikiFragment.context?.cacheDir, path),
                        Utils.concat2(path.substringBeforeLast("/", ""), "/"),
                        null,
                        object: UploadCallback {
                            override fun onUploadFinished(success: Boolean) {
                                if (!success) {
                                    activity?.snack(getString(R.string.upload_error))
                                } else {
                                    // After a successful upload, the editor text becomes the saved
                                    // baseline, so promptSave stops asking. On failure savedText
                                    // stays as it was, and the change still counts as unsaved.
                                    savedText = Utils.getTextString(this@EditWikiFragment.wiki_edit_text,
                                            "this@EditWikiFragment.wiki_edit_text")
                                }
                            }
                        }
                )
            }
        }

        setupToolbar()
        loadFile()
    }

    private fun loadFile() {
        ASNetwork.downloadFile(path, object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // An unsuccessful response, a body whose declared length is zero, or a fragment no
                // longer attached is treated as a failure. A body of unknown length (-1) passes.
                if (!response.isSuccessful || (response.body() != null && response.body()!!.contentLength() == 0L) || !isAdded) {
                    onFailure(call, Throwable())
                    return
                }

                fragment_wiki_edit_loader.visibility = View.GONE
                // The body is read off the main thread, and the view is touched only once back on
                // Main.
                CoroutineScope(Dispatchers.IO).launch {
                    val text = response.body()?.string() ?: ""

                    withContext(Dispatchers.Main) {
                        // The screen may have been left while the body was read
                        if (view == null) return@withContext
                        wiki_edit_text.isEnabled = true

                        // The baseline is always the server text, even when a differing draft is
                        // shown, so such a draft counts as unsaved until it is uploaded.
                        savedText = text
                        val draft = File(context?.cacheDir, path)
                        if (draft.exists()) {
                            // A draft that differs from the server copy wins, and the save button
                            // is shown. A draft equal to the server copy is treated like no draft.
                            if (draft.readText() != text) {
                                wiki_edit_text.setText(draft.readText())
                                fragment_wiki_edit_save.show()
                                contentSaved = false
                                activity?.snack(getString(R.string.save_wiki_draft_load))
                            } else {
                                wiki_edit_text.setText(text)
                            }
                        } else {
                            wiki_edit_text.setText(text)
                        }

                        wiki_edit_text.requestFocus()
                        // The watcher is added after the text is set, so loading the page does not
                        // reach it.
                        wiki_edit_text.addTextChangedListener(WikiEditTextWatcher(this@EditWikiFragment))

                        // set button listeners
                        with (this@EditWikiFragment) {
                            // Formatting buttons are wired only after the text has loaded, each
                            // with its own index from 0 to 7.
                            wiki_edit_bold.setOnClickListener(WikiEditButtonListener(0, this))
                            wiki_edit_italic.setOnClickListener(WikiEditButtonListener(1, this))
                            wiki_edit_list.setOnClickListener(WikiEditButtonListener(2, this))
                            wiki_edit_h1.setOnClickListener(WikiEditButtonListener(3, this))
                            wiki_edit_h2.setOnClickListener(WikiEditButtonListener(4, this))
                            wiki_edit_h3.setOnClickListener(WikiEditButtonListener(5, this))
                            wiki_edit_image.setOnClickListener(WikiEditButtonListener(6, this))
                            wiki_edit_link.setOnClickListener(WikiEditButtonListener(7, this))
                        }
                    }
                }
            }

            // Every failure, including those routed here from onResponse, reports the error and
            // leaves the screen through the activity's back.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                activity?.snack(getString(R.string.download_file_error))
                activity?.onBackPressed()
            }

        })
    }

    /**
     * Runs callback once the editor text matches savedText, either at once or after the user's
     * choice in a dialog.
     */
    fun promptSave(callback: () -> Unit) {
        if (savedText == wiki_edit_text.text.toString()) {
            callback.invoke()
            return
        }

        MaterialDialog(context!!).show {
            title(text = getString(R.string.save_wiki_title, path.substringAfterLast("/", "")))
            message(R.string.save_wiki_text)
            // Save uploads the draft and runs callback only when the upload succeeds. On failure
            // the dialog is already gone and callback never runs.
            positiveButton(R.string.save_label) {
                saveDraftLocally()
                activity?.snack(getString(R.string.save_wiki_progress, path.substringAfterLast("/", "")))
                FileUploader.uploadFile(
                        File(this.context.cacheDir, path),
                        Utils.concat2(path.substringBeforeLast("/", ""), "/"),
                        null,
                        object: UploadCallback {
                            override fun onUploadFinished(success: Boolean) {
                                if (!success) {
                                    activity?.snack(getString(R.string.upload_error))
                                } else {
                                    savedText = Utils.getTextString(this@EditWikiFragment.wiki_edit_text,
                                            "this@EditWikiFragment.wiki_edit_text")
                                    callback.invoke()
                                }
                            }
                        }
                )
            }
            // Discard restores the baseline and writes it to the draft too, so the next load finds
            // a draft equal to the server text and ignores it.
            negativeButton(R.string.discard_label) {
                this@EditWikiFragment.wiki_edit_text.setText(savedText)
                saveDraftLocally()
                callback.invoke()
            }
            // Keeping only the draft leaves savedText untouched, so the next promptSave asks
            // again.
            neutralButton(R.string.save_wiki_draft) {
                saveDraftLocally()
                callback.invoke()
            }
        }
    }

    /**
     * Overwrites the draft with the whole editor text, creating missing parent folders and the
     * file first. If the file can't be created, a snack is shown and nothing is written.
     */
    private fun saveDraftLocally() {
        val file = File(context?.cacheDir, path)
        if (!file.exists()) {
            file.parentFile.mkdirs()
            if (!file.createNewFile()) {
                activity?.snack(getString(R.string.save_local_error))
                return
            }
        }

        file.writeText(wiki_edit_text.text.toString())
    }

    private fun setupToolbar() {
        // For path "docs/intro.md", the title is the edit label, a space, then "intro.md".
        wiki_edit_title.text = "${getString(R.string.edit_label)} ${path.substringAfterLast("/", "")}"
        wiki_edit_back_button.setOnClickListener {
            run { // the activity's back asks to save
                activity?.onBackPressed()
            }
        }
    }

}
