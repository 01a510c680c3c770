/*
 * Holds an id, Arabic and English text, and an audio URI.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Body(
    val _id: String,
    val text_ar: String,
    val text_en: String,
    val audioUri: String
)
