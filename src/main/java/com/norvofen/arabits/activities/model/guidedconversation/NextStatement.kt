/*
 * A statement body, its reply options, and the option id it answers.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class NextStatement(
val body: Body,
val options: List<Options>,
val inReplyToOptionId: Int
)
