/*
 * Binds a topic to a test row: a revision topic shows its practice's name, info and thumbnail, and
 * any other topic shows its test's. The background image is the click target and hands the topic
 * to the listener. The status icon is chosen from getStatus, which reads the practice status
 * before the test's.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.setThumbnail
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Topic

class TestViewHolder(itemView: View) : TopicListViewHolder(itemView) {

    private val itemTestIvFail: ImageView = itemView.findViewById(R.id.itemTestIvFail)
    private val backgroundContainer: ImageView = itemView.findViewById(R.id.itemTestIvBackground)
    private val itemActivityTxtNameEn: TextView = itemView.findViewById(R.id.itemTestTxtName)
    private val itemActivityTxtInfo: TextView = itemView.findViewById(R.id.itemTestTxtLabel)

    fun bind(topic: Topic, listener: (Topic) -> Unit) {
        // The if-else yields the chosen thumbnailUrl, so setThumbnail runs once on whichever
        // branch's value, which may be null.
        if (topic.isRevision()) {
            itemActivityTxtNameEn.text = topic.practice?.name
            itemActivityTxtInfo.text = topic.practice?.info
            topic.practice?.thumbnailUrl
        } else {
            itemActivityTxtNameEn.text = topic.test?.name
            itemActivityTxtInfo.text = topic.test?.info
            topic.test?.thumbnailUrl
        }.setThumbnail(backgroundContainer)
        backgroundContainer.setOnClickListener { listener(topic) }
        // Statuses 1 and 2 hide the icon; the others set its image and show it.
        when (topic.getStatus()) {
            Test.STATUS_LOCKED -> {
                itemTestIvFail.setImageResource(R.drawable.ic_lock)
                itemTestIvFail.show(true)
            }
            Test.STATUS_NOT_STARTED,
            Test.STATUS_IN_PROGRESS -> {
                itemTestIvFail.show(false)
            }
            Test.STATUS_COMPLETED -> {
                itemTestIvFail.setImageResource(R.drawable.ic_lesson_passed)
                itemTestIvFail.show(true)
            }
            Test.STATUS_ALL_FAILED -> {
                itemTestIvFail.setImageResource(R.drawable.ic_purple_fail)
                itemTestIvFail.show(true)
            }
            Test.STATUS_FAILED -> {
                itemTestIvFail.setImageResource(R.drawable.ic_lesson_failed)
                itemTestIvFail.show(true)
            }
        }
    }
}
