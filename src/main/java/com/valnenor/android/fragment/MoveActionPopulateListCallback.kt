package com.valnenor.android.fragment

import app.ui.MoveActionBottomSheet

class MoveActionPopulateListCallback(private val sheet: MoveActionBottomSheet):
        Function1<Long, Unit> {
    override fun invoke(channelId: Long) {
        // The sheet closes before the chosen channel id is reported.
        sheet.dismiss()
        sheet.actionListener.onActionMovedToChannel(sheet.actionId, channelId)
    }
}
