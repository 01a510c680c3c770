/*
 * Mutable holder whose fields each start as an empty string or null until assigned.
 */
package com.norvofen.arabits.activities.model.guidedconversation

import java.io.File

data class NextSession(
    var nextPath: String = "",
    var statementId: String = "",
    var optionId: String = "",
    var audioFile: File? = null,
    var finishUrl: String = ""
)
