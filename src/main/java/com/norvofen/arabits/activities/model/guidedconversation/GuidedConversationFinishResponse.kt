/*
 * Two integer ids plus a nullable Result, null by default.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class GuidedConversationFinishResponse(
    val _id: Int,
    val sessionId: Int,
    val result: Result? = null
)
