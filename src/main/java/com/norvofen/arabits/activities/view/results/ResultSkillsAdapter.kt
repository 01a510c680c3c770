/*
 * Lists skill results with a ListAdapter that diffs new lists on a background thread. The layout
 * ID passed in sets which row layout is inflated, so the same adapter can serve differently styled
 * screens.
 */
package com.norvofen.arabits.activities.view.results

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.activities.model.result.Skill

class ResultSkillsAdapter(private val layoutID: Int) :
    ListAdapter<Skill, ResultSkillViewHolder>(ResultSkillsDiffCallback()) {
    override fun onBindViewHolder(holder: ResultSkillViewHolder, position: Int) {
        getItem(position).let { item ->
            with(holder) {
                bind(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultSkillViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutID, parent, false)
        return ResultSkillViewHolder(view)

    }

    class ResultSkillsDiffCallback : DiffUtil.ItemCallback<Skill>() {
        override fun areItemsTheSame(oldItem: Skill, newItem: Skill): Boolean {
            // Rows are matched by skillCode, so when a new list arrives the rows are tracked by
            // code and not by position.
            return oldItem.skillCode == newItem.skillCode
        }

        override fun areContentsTheSame(oldItem: Skill, newItem: Skill): Boolean {
            return oldItem.skillCode == newItem.skillCode && oldItem.skillCode == newItem.skillCode
        }
    }
}
