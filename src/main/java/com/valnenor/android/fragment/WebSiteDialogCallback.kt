/*
 * Handles the text entered in a link dialog for EditWikiFragment. It turns the text into a URL,
 * checks it, and inserts a markdown link at the editor's cursor.
 */
package com.valnenor.android.fragment

import android.webkit.URLUtil

import app.chat.ui.toast

import com.afollestad.materialdialogs.MaterialDialog

import c.c.a.a.Utils

import com.valnenor.android.R

import kotlinx.android.synthetic.main.fragment_wiki_edit.*

class WebSiteDialogCallback(
        private val dialog: MaterialDialog,
        private val fragment: EditWikiFragment
): (MaterialDialog, CharSequence) -> Unit {
    override fun invoke(inputDialog: MaterialDialog, text: CharSequence) {
        var url = text.toString()
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            url = "https://$text"
        }

        // On an invalid URL only a toast is shown, and the dialog stays open.
        if (!URLUtil.isValidUrl(url)) {
            dialog.context.toast(fragment.getString(R.string.link_error))
            return
        }

        val cursorPosition = fragment.wiki_edit_text.selectionStart
        val textBeforeCursor = Utils.getTextString(fragment.wiki_edit_text, "wiki_edit_text").substring(0, cursorPosition)
        val textAfterCursor = Utils.getTextString(fragment.wiki_edit_text, "wiki_edit_text").substring(cursorPosition)

        val linkLabel = fragment.getString(R.string.link_label)
        val newText = "[$linkLabel]($url)"
        // The link is followed by a space before the rest of the text.
        fragment.wiki_edit_text.setText("$textBeforeCursor$newText $textAfterCursor")
        Utils.placeCursorAfter(newText, textBeforeCursor.length, fragment.wiki_edit_text)

        dialog.dismiss()
    }

}
