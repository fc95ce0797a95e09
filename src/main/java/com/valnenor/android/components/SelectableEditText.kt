/*
 * Text field that accepts PNG and GIF images committed by the keyboard and passes their URIs,
 * along with focus changes and cursor moves, to an InputListener. The listener must be assigned
 * before any image is committed, because that path uses it without a check. The focus and
 * selection callbacks test whether it is initialized and skip it otherwise, since EditText can
 * fire them before assignment.
 */
package com.valnenor.android.components

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import app.callback.InputListener

class SelectableEditText : EditText {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var listener: InputListener

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val ic: InputConnection = super.onCreateInputConnection(outAttrs)
        // Advertising these MIME types is what lets keyboards offer image content to this field.
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/png", "image/gif"))

        return InputConnectionCompat
                .createWrapper(
                        ic, outAttrs
                ) { inputContentInfo, flags, opts ->
                    val lacksPermission =
                            flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0
                    // Read access is requested only on API 25 and above, and only when the
                    // keyboard set the grant flag. If the request throws, false reports the
                    // content as not consumed.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1 && lacksPermission) {
                        try {
                            inputContentInfo.requestPermission()
                        } catch (e: Exception) {
                            return@createWrapper false // return false if failed
                        }
                    }
                    listener.onImagePicked(inputContentInfo.contentUri)
                    true  // return true if succeeded
                }
    }

    override fun onFocusChanged(
            focused: Boolean,
            direction: Int,
            previouslyFocusedRect: Rect?
    ) {
        // Without this guard, an early focus event would throw on the uninitialized lateinit
        // property.
        if (this::listener.isInitialized)
            listener.onInputFocusChanged(focused)
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    /**
     * Only the selection start is reported, as the cursor position.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        if (this::listener.isInitialized)
            listener.onCursorMoved(selStart)
    }
}
