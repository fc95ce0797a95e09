package com.valnenor.android.fragment

import app.ui.MoveToActionBottomSheetFragment

class MoveToActionPopulateListCallback(private val sheet: MoveToActionBottomSheetFragment):
        Function1<Long, Unit> {
    override fun invoke(actionId: Long) {
        // The sheet closes before its action id is reported with the chosen one.
        sheet.dismiss()
        sheet.callback.onMoveSubtask(sheet.actionId, actionId)
    }
}
