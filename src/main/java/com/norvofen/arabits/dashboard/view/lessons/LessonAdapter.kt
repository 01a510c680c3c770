/*
 * Lists lessons, passing each row its place in the list, the selection callback and
 * showUnlinkedRows. Updates are diffed by id and then by equals.
 */
package com.norvofen.arabits.dashboard.view.lessons

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.Lesson

/**
 * Lesson rows joined by links; with showUnlinkedRows (search lists) the rows stand alone.
 */
class LessonAdapter(
    private val showUnlinkedRows: Boolean = false,
    private val onLessonSelected: (Lesson) -> Unit
) : ListAdapter<Lesson, LessonsViewHolder>(LessonDiff) {

    /**
     * Where a row sits in the list; it is handed to each row's bind.
     */
    enum class RelativePosition { Top, Middle, Bottom, Only }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LessonsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_lesson, parent, false))

    override fun onBindViewHolder(holder: LessonsViewHolder, position: Int) {
        holder.bind(getItem(position), getRelativePosition(position), onLessonSelected, showUnlinkedRows)
    }

    /**
     * Uses the current list size. With three lessons the rows are Top, Middle and Bottom, and a
     * single lesson is Only rather than both Top and Bottom.
     */
    private fun getRelativePosition(position: Int) = when {
        itemCount == 1 -> RelativePosition.Only
        position == 0 -> RelativePosition.Top
        position == itemCount - 1 -> RelativePosition.Bottom
        else -> RelativePosition.Middle
    }

    private object LessonDiff : DiffUtil.ItemCallback<Lesson>() {
        override fun areItemsTheSame(oldItem: Lesson, newItem: Lesson) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Lesson, newItem: Lesson) = oldItem == newItem
    }
}
