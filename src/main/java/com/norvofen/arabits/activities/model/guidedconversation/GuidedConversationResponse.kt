/*
 * Carries a session's id, an _id and two URIs, all required.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class GuidedConversationResponse(
val _id: Int,
val sessionId: Int,
val submitRecordingUri: String,
val finishSessionUri: String,
val nextStatement: NextStatement?= null ,
val predicted: Predicted? = null,
val avatars: List<Avatars>? = null,
val result: Result? = null
)
