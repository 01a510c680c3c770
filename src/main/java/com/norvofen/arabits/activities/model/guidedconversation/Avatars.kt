/*
 * Plain holder of an avatar's name, position, image URI and type strings.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Avatars(
    val name: String,
    val position: String,
    val imageUri: String,
    val type: String
)
