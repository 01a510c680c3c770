/*
 * Keeps three one-time message flags as booleans in the preferences store held by Prefs. Each flag
 * reads false until its setter writes true. Nothing here sets a flag back to false, so each
 * message counts as shown for good once set.
 */
package com.norvofen.arabits.dashboard.utils

import com.norvofen.arabits.base.local.Prefs

class PromptRevisionCheckUtil(prefs: Prefs) {
    /**
     * Uses the inner preferences store directly, with no Prefs helpers.
     */
    private val prefs = prefs.prefs

    private val revisionMessageShownKey = "REVISION_AVAILABLE_MESSAGE_SHOWN";
    fun isRevisionAvailableMessageShownAlready() =
            prefs.getBoolean(revisionMessageShownKey, false)

    fun messageShown() {
        // apply() updates the value in memory at once, so the next read returns true even if the
        // disk write is still pending.
        prefs.edit().putBoolean(revisionMessageShownKey, true).apply()
    }

    private val revisionCompleteMessageShownKey = "PLEASE_TAKE_FINAL_ASSESSMENT_MESSAGE_SHOWN";
    fun isRevisionCompleteMessageShownAlready() =
            prefs.getBoolean(revisionCompleteMessageShownKey, false)

    fun revisionCompleteMessageShown() {
        prefs.edit().putBoolean(revisionCompleteMessageShownKey, true).apply()
    }

    private val lastRevisionMessageShownKey = "PLEASE_REVISE_MESSAGE_SHOWN";
    fun isFinalRevisionMessageShownAlready() =
            prefs.getBoolean(lastRevisionMessageShownKey, false)

    fun finalRevisionMessageShown() {
        prefs.edit().putBoolean(lastRevisionMessageShownKey, true).apply()
    }


}
