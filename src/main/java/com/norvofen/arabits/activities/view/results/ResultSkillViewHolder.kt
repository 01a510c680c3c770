/*
 * Binds one skill row by showing the capitalised skill name and the score over the total.
 */
package com.norvofen.arabits.activities.view.results

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.result.Skill

class ResultSkillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    private val rowResultSkillsItemTvActivity: TextView = itemView.findViewById(R.id.rowResultSkillsItemTvActivity)
    private val rowResultSkillsItemTvResult: TextView = itemView.findViewById(R.id.rowResultSkillsItemTvResult)

    fun bind(skill: Skill){
        rowResultSkillsItemTvActivity.text = skill.skillName.capitalize()
        // For example, a score of 3 out of 5 shows as "3/5".
        rowResultSkillsItemTvResult.text = "${skill.score}/${skill.total}"
    }
}
