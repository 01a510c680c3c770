/*
 * Maps an activity type to the drawable resource id used as its list item background, with several
 * types sharing one colour.
 */
package com.norvofen.arabits.dashboard.view.activity

import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.activity.ActivityType

object ActivityBackgrounds {
    fun get(type: ActivityType?): Int {
        return when (type) {
            // A null type, or any type not named in a branch, falls through to the blue
            // background.
            ActivityType.Understand,
            ActivityType.Writing,
            ActivityType.Order -> R.drawable.activity_list_bg_purple
            ActivityType.Learn -> R.drawable.activity_list_bg_red
            ActivityType.MCQ,
            ActivityType.Conversation -> R.drawable.activity_list_bg_green
            ActivityType.Pronunciation,
            ActivityType.Paragraph,
            ActivityType.Compare -> R.drawable.activity_list_bg_pink
            ActivityType.ListenPronounce,
            ActivityType.Cards -> R.drawable.activity_list_bg_dark_blue
            else -> R.drawable.activity_list_bg_blue
        }
    }
}
