/*
 * Builds a new SimpleDialog on each call, with fixed English title, message and button texts and
 * empty callbacks.
 */
package com.norvofen.arabits.dashboard.utils

import android.content.Context
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog

object AssessmentAvailableDialog {
    fun get(context: Context): SimpleDialog{
        return  SimpleDialog(context,{},{}, "Assessment Available", "Assessment is available now","Ok", "Cancel")
    }
}
