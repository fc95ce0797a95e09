package com.valnenor.android.fragment

import app.ui.MoveActionBottomSheetFragment

class MoveActionPopulateListCallback(private val sheet: MoveActionBottomSheetFragment):
        Function1<Long, Unit> {
    override fun invoke(tasklistId: Long) {
        // The sheet closes before the chosen tasklist id is reported.
        sheet.dismiss()
        sheet.callback.onIdRangeUpdated(sheet.actionId, tasklistId)
    }
}
