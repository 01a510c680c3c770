/*
 * Binds a topic's practice to a list row: name, info, tinted background, thumbnail, status icons
 * and progress bar. Clicking the container hands the whole topic to the listener. The practice
 * status picks which icon is shown and whether the progress bar appears; only rows that are not
 * locked build a ProgressBarHelper from completed, total and in-progress bits.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.util.ProgressBarHelper
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.setThumbnail
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Topic

class PracticeTopicViewHolder(itemView: View) : TopicListViewHolder(itemView) {

    private val itemActivityTxtNameEn: TextView = itemView.findViewById(R.id.itemActivityTxtNameEn)
    private val itemActivityTxtInfo: TextView = itemView.findViewById(R.id.itemActivityTxtInfo)
    private val itemActivityContainer: ConstraintLayout = itemView.findViewById(R.id.itemActivityContainer)
    private val itemActivityIvThumbnail: ImageView = itemView.findViewById(R.id.itemActivityIvThumbnail)
    private val itemActivityIvComplete: ImageView = itemView.findViewById(R.id.itemActivityIvComplete)
    private val itemActivityIvLock: ImageView = itemView.findViewById(R.id.itemActivityIvLock)
    private val progressBarContainer: LinearLayout = itemView.findViewById(R.id.itemActivityProgressBarLL)

    fun bind(topic: Topic, listener: (Topic) -> Unit) {
        // Only a topic with a practice is bound; the topic's test is never read here.
        topic.practice?.apply {
            itemActivityTxtNameEn.text = name
            itemActivityTxtInfo.text = info
            // colorCode must be a string Color.parseColor accepts, such as "#RRGGBB", or the call
            // throws IllegalArgumentException.
            itemActivityContainer.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorCode))
            itemActivityContainer.setOnClickListener { listener(topic) }
            thumbnailUrl.setThumbnail(itemActivityIvThumbnail)
            // Only the completed branch passes false for the complete icon, and only the locked
            // branch passes false for the lock icon.
            when (status) {
                Test.STATUS_COMPLETED -> {
                    itemActivityIvComplete.invisible(false)
                    itemActivityIvLock.invisible(true)
                }
                Test.STATUS_NOT_STARTED,
                Test.STATUS_IN_PROGRESS,
                Test.STATUS_FAILED -> {
                    itemActivityIvComplete.invisible(true)
                    itemActivityIvLock.invisible(true)
                }
                Test.STATUS_LOCKED -> {
                    itemActivityIvComplete.invisible(true)
                    itemActivityIvLock.invisible(false)
                }
            }
            if (status == Test.STATUS_LOCKED) {
                progressBarContainer.show(false)
            } else {
                progressBarContainer.show(true)
                // A new ProgressBarHelper is created on each bind and draws from the same practice
                // fields.
                ProgressBarHelper(progressBarContainer).updateProgress(
                    completedQuestions = completedBits,
                    totalQuestions = totalBits,
                    isInProgress = bitInProgress
                )
            }
        }
    }
}
