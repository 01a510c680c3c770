/*
 * Binds a right-aligned conversation row by showing the mapper's value and loading its thumbnail
 * into the avatar. Unlike the left-aligned row, it sets no drag or touch handling, so these rows
 * are display only.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.conversationpractice.ConversationPracticeMapper
import com.norvofen.arabits.base.utils.setThumbnail

class RightAlignedHolder(rowView: View) : ConversationPracticeViewHolder(rowView) {

    private val itemRightAlignedAvatarIV: ImageView =
        rowView.findViewById(R.id.itemRightAlignedAvatarIV)

    private val itemConversationPracticeFragmentTv: TextView =
        rowView.findViewById(R.id.itemConversationPracticeFragmentTv)

    fun bind(conversationPracticeMapper: ConversationPracticeMapper) {
        itemConversationPracticeFragmentTv.text = conversationPracticeMapper.value
        setThumbnail(conversationPracticeMapper.url, itemRightAlignedAvatarIV)
    }
}
