/*
 * A reply option whose constructor fields all default to empty strings.
 */
package com.norvofen.arabits.activities.model.guidedconversation

data class Options(
val _id: String="",
val text_ar: String="",
val text_en: String="",
val audioUri: String="")
{
    /**
     * Body properties are left out of equals, hashCode and copy, so a copy starts both flags at
     * false.
     */
    var shouldShow:Boolean= false
    var isPlaying:Boolean =false
}
