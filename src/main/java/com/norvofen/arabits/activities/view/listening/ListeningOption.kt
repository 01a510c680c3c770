/*
 * Listening card data; isConsumed and isPlaying sit outside equals and copy.
 */
package com.norvofen.arabits.activities.view.listening

data class ListeningOption(
    val id: String,
    val mainText: String,
    val subText: String? = "",
    val mp3URL: String,
) {
    var isConsumed = false
    var isPlaying = false
}
