/*
 * Predicted text split into segments, where only wavFile is a var and can be reassigned.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Predicted(
val text: String,
val segments: List<Segments>,
var wavFile: String
)
