package com.td.common.view

import android.app.Activity
import android.app.AlertDialog
import com.td.pack.R

/**
 * Lists the feedback reasons; choosing one closes the dialog and passes its index to the callback:
 * 0 not playing, 1 sound problems, 2 misleading, 3 fraud.
 */
class FeedbackDialog {

    fun show(activity: Activity, onSubmit: (reason: Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.td_feedback_title)
            .setItems(R.array.td_feedback_reasons) { _, which -> onSubmit(which) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
