package com.valnenor.android.fragment

import app.ui.MoveActionBottomSheet

class MoveActionPopulateListCallback(private val sheet: MoveActionBottomSheet):
        Function1<Long, Unit> {
    override fun invoke(tasklistId: Long) {
        // The sheet closes before the chosen tasklist id is reported.
        sheet.dismiss()
        sheet.actionListener.onActionMovedToChannel(sheet.actionId, tasklistId)
    }
}
