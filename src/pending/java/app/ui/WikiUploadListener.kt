package app.ui

import android.widget.EditText
import com.valnenor.android.R
import app.callback.DialogCallback
import app.chat.ui.showSnackbar

class WikiUploadListener(private val promptSaveLambda: PromptSaveLambda): DialogCallback {
    override fun onDialogResult(result: Boolean) {
        if (result) {
            promptSaveLambda.fragment.savedText = promptSaveLambda.fragment.requireView()
                .findViewById<EditText>(R.id.wiki_edit_text).text.toString().trim()
            promptSaveLambda.action.invoke()
        } else {
            promptSaveLambda.fragment.activity?.showSnackbar(promptSaveLambda.fragment.getString(R.string.upload_error))
        }
    }
}
