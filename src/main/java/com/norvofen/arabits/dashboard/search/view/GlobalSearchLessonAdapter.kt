/*
 * Lists global lesson search results grouped by course. Each row is bound with its result, the
 * selection callback and one pool shared by all rows, and list updates go through ListAdapter's
 * diffing.
 */
package com.norvofen.arabits.dashboard.search.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson

/**
 * One row per course, each holding that course's lessons; the lesson rows share one view pool.
 */
class GlobalSearchLessonAdapter(
    private val onLessonSelected: (Lesson) -> Unit
) : ListAdapter<GlobalLessonSearchResult, GlobalSearchViewHolder>(ResultDiff) {

    /**
     * Made once per adapter and handed to every row, so the rows can reuse views from one another.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GlobalSearchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_global_search, parent, false))

    override fun onBindViewHolder(holder: GlobalSearchViewHolder, position: Int) {
        holder.bind(getItem(position), onLessonSelected, viewPool)
    }

    /**
     * Rows match by id and are rebound only when the results differ by equals.
     */
    private object ResultDiff : DiffUtil.ItemCallback<GlobalLessonSearchResult>() {
        override fun areItemsTheSame(oldItem: GlobalLessonSearchResult, newItem: GlobalLessonSearchResult) =
            oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: GlobalLessonSearchResult, newItem: GlobalLessonSearchResult) =
            oldItem == newItem
    }
}
