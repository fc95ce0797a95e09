/*
 * Closes the subtask move sheet, then reports the chosen new parent id to its listener, if one is
 * set.
 */
package com.valnenor.android.fragment

import app.ui.MoveSubtaskBottomSheetFragment

class MoveToActionPopulateListCallback(private val sheet: MoveSubtaskBottomSheetFragment):
        Function1<Long, Unit> {
    override fun invoke(newParentId: Long) {
        sheet.dismiss()
        sheet.listener?.onSubtaskMoved(sheet.actionId, newParentId)
    }
}
