/*
 * Removes the given chip from the new-channel chip group and drops its text from the owner's
 * selected emails, so each chip label has to match the stored email exactly.
 */
package app.ui

import android.view.View
import com.valnenor.android.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class ChipRemoveListener(
        private val chip: Chip,
        private val owner: NewChannelFragment
): View.OnClickListener {

    override fun onClick(view: View?) {
        val chipGroup = owner.requireView().findViewById<ChipGroup>(R.id.fragment_new_channel_chipgroup)
        chipGroup.removeView(chip)
        owner.selectedEmails.remove(chip.text.toString())
    }

}
