/*
 * Binds one course group of the search results: a header with the group's name and a nested
 * vertical list of its lessons, shown through LessonAdapter in search mode. The views are looked
 * up once per holder, and bind is run for each position. All nested lists use the RecycledViewPool
 * passed in by the caller.
 */
package com.norvofen.arabits.dashboard.search.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.getCourseModel
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.view.lessons.LessonAdapter

class GlobalSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val searchViewType: Boolean = true
    private val itemGlobalSearchTxtLabel = itemView.findViewById<TextView>(R.id.itemGlobalSearchTxtLabel)
    private val itemGlobalSearchRecyclerView = itemView.findViewById<RecyclerView>(R.id.itemGlobalSearchRecyclerView)

    fun bind(
        globalLessonSearchResult: GlobalLessonSearchResult,
        listener: (Lesson) -> Unit,
        viewPool: RecyclerView.RecycledViewPool
    ) {
        // Only an empty list hides the header; null lessons give null here, so the header stays
        // visible.
        if (globalLessonSearchResult.lessons?.size == 0) {
            showHeader(false)
        } else {
            showHeader()
            itemGlobalSearchTxtLabel.text = globalLessonSearchResult.getDefaultName().capitalize()
        }

        with(itemGlobalSearchRecyclerView) {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // A new adapter is made on each bind. Its click handler stamps this group's course
            // onto the lesson before calling the listener.
            val lessonAdapter = LessonAdapter(searchViewType) {
                it.course = globalLessonSearchResult.getCourseModel()
                listener(it)
            }
            adapter = lessonAdapter
            // Sharing the pool lets lesson rows be reused across different groups' nested lists.
            this.setRecycledViewPool(viewPool)
            lessonAdapter.submitList(null)
            lessonAdapter.submitList(globalLessonSearchResult.lessons)
        }

    }

    private fun showHeader(show: Boolean = true) {
        itemGlobalSearchTxtLabel.show(show)
    }


}
