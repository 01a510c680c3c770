/*
 * One text piece with its color string and integer correctness value.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Segments(
val text: String,
val color: String,
val correctness: Int
)
