/*
 * Supplies the white-themed results page by filling BaseResultFragment's hooks with fixed
 * drawable, color and string resources, and turns the next button into a dialog with two choices.
 * Revise finishes the host activity with RESULT_OK and a bare intent. Next goes through the base
 * class's returnToLessonsScreen, which adds the lessons extra before finishing.
 */
package com.norvofen.arabits.activities.view.results

import android.app.Activity
import android.content.Intent
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog

class ActivityAssessmentResultFragment : BaseResultFragment() {

    //region override methods from super class

    override fun getBackgroundID(): Int {
        return R.drawable.activity_container_bg_white
    }

    override fun getTextColor(): Int {
        return getColor(R.color.profilePageTextColorBlue)
    }

    override fun getResultsPageTitle(): String {
        return getString(R.string.message_your_test_results)
    }

    override fun getResultsPageTitleColor(): Int {
        return getColor(R.color.colorHeaderDarkBlue)
    }

    /**
     * Resolves a color resource through the attached context; when the fragment has no context it
     * returns black instead of throwing.
     */
    fun getColor(colorID: Int) :Int {
        context?.let {
            return ContextCompat.getColor(it, colorID)
        }
        return Color.BLACK
    }

    override fun getNextButtonImageRes(): Int {
        return R.drawable.ic_next_blue_circle
    }

    override fun onNextButtonPressed() {
        context?.let {
            val dialog = SimpleDialog(
                context = it,
                onOkClicked = ::onRevisePressed,
                onCancelClicked = ::returnToLessonsScreen,
                title = "What do you want to do?",
                message = "",
                okText = "Revise",
                cancelText = "Next",
                cancelable = false
            )
            dialog.show()
        }
    }

    /**
     * The student wants to revise and go through the questions of the exam
     */
    private fun onRevisePressed() {
        // No extra is put on this intent, so the caller gets RESULT_OK without the lessons or
        // practice-again flag that the base class's exits set.
        val resultIntent = Intent()
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    override fun getSkillsContainerLayoutID(): Int {
        return R.layout.item_result_skills
    }

    override fun shouldShowQuestionsHistory(): Boolean {
        return true
    }
    //endregion
}
