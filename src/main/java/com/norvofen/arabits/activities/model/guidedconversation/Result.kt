/*
 * Holds a single integer status, compared by value as a data class.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Result(
val status: Int
)
