/*
 * Lists a lesson's topics behind a description row. The view type, chosen from whether the item is
 * null and from the topic's kind, picks one of three layouts, and binding hands each topic row the
 * selection action.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.activity.Topic

/**
 * Row 0 (null) is the lesson description; test and revision topics use the test row, the others
 * the practice row.
 */
class TopicsAdapter(
    private val lessonDescription: String,
    private val activitySelectedAction: (Topic) -> Unit
) : ListAdapter<Topic?, TopicListViewHolder>(TopicDiff) {

    /**
     * A null item at any position gets the description row; for example, a revision topic gets the
     * test row.
     */
    override fun getItemViewType(position: Int): Int {
        val topic = getItem(position) ?: return TYPE_DESCRIPTION
        return if (topic.isTest() || topic.isRevision()) TYPE_TEST else TYPE_PRACTICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicListViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DESCRIPTION -> DescriptionViewHolder(inflater.inflate(R.layout.item_topic_description, parent, false))
            TYPE_TEST -> TestViewHolder(inflater.inflate(R.layout.item_topic_test, parent, false))
            else -> PracticeTopicViewHolder(inflater.inflate(R.layout.item_topic_practice, parent, false))
        }
    }

    /**
     * A null topic bound to a test or practice holder is skipped, leaving that row as it was last
     * bound.
     */
    override fun onBindViewHolder(holder: TopicListViewHolder, position: Int) {
        val topic = getItem(position)
        when (holder) {
            is DescriptionViewHolder -> holder.bind(lessonDescription)
            is TestViewHolder -> topic?.let { holder.bind(it, activitySelectedAction) }
            is PracticeTopicViewHolder -> topic?.let { holder.bind(it, activitySelectedAction) }
        }
    }

    private object TopicDiff : DiffUtil.ItemCallback<Topic?>() {
        override fun areItemsTheSame(oldItem: Topic, newItem: Topic) = oldItem.id == newItem.id
        /**
         * parentLessonType is compared as well, so a change there on its own rebinds the row.
         */
        override fun areContentsTheSame(oldItem: Topic, newItem: Topic) =
            oldItem == newItem && oldItem.parentLessonType == newItem.parentLessonType
    }

    /**
     * Distinct view-type values. The else branch in onCreateViewHolder makes any other value a
     * practice row.
     */
    private companion object {
        const val TYPE_DESCRIPTION = 0
        const val TYPE_PRACTICE = 1
        const val TYPE_TEST = 2
    }
}
