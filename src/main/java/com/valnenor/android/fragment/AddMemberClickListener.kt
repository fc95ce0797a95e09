/*
 * On click, opens a titled text-input dialog whose entered value is passed to
 * AddMemberInputCallback for the host fragment.
 */
package com.valnenor.android.fragment

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R

internal class AddMemberClickListener(val fragment: MessagesFragment): View.OnClickListener {
    override fun onClick(v: View) {
        // The `!!` throws if the fragment has no context at click time.
        MaterialDialog(fragment.context!!).show {
            input(hintRes = R.string.add_member_hint, callback = AddMemberInputCallback(fragment))
            title(R.string.add_member_title)
            message(R.string.add_member_label)
        }
    }
}
