/*
 * Draws a segmented progress bar into the given LinearLayout. Each call clears the container and
 * rebuilds it: one cell per completed question in the filled colour, an optional half-filled cell
 * for the question in progress, then empty cells for the rest. Both colours depend on the activity
 * type.
 */
package com.norvofen.arabits.activities.util

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.activity.ActivityType

class ProgressBarHelper constructor(private val container: LinearLayout) {

    fun updateProgress(
        completedQuestions: Int,
        totalQuestions: Int,
        questionType: ActivityType? = null,
        isInProgress: Boolean = false,
    ) {
        logit("Container has ${container.childCount} views")
        // Rebuilding from scratch keeps repeated calls from stacking cells onto the previous bar.
        this.container.removeAllViews()
        logit("Container has ${container.childCount} views after removing")
        // With 5 total and 2 completed this is 3; if completed exceeds total the ranges below are
        // empty and no empty cells are drawn.
        val remaining = totalQuestions - completedQuestions
        val completeColorId = getFilledCellColorID(questionType)
        val inCompleteColorId = getEmptyCellColorID(questionType)
        (0 until completedQuestions).forEach { _ ->
            drawCell(completeColorId)
        }

        logit("Total Questions: $totalQuestions")
        logit("Current Questions Index: $completedQuestions")
        logit("Remaining for empty: $remaining")

        // The mixed cell takes the first remaining slot, so the empty loop starts at 1: 5 total, 2
        // completed, in progress draws 2 filled, 1 mixed and 2 empty. With remaining 0 the mixed
        // cell is still added.
        if (isInProgress) {
            drawMixedCell(completeColorId, inCompleteColorId)
            (1 until remaining).forEach { _ ->
                drawCell(inCompleteColorId)
            }
        } else {
            (0 until remaining).forEach { _ ->
                drawCell(inCompleteColorId)
            }
        }
    }

    private fun logit(msg: String) {
        Log.d("PROGRESSBAR", msg)
    }

    private fun drawCell(@ColorRes cellColorID: Int) {
        val view = View(container.context)
        // Every cell gets the same weight, so cells share the container's space equally; the
        // margins are raw pixels, leaving 6 px between neighbours.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        layoutParams.setMargins(3, 0, 3, 0)
        view.layoutParams = layoutParams
        view.setBackgroundResource(cellColorID)
        this.container.addView(view)
    }

    private fun drawMixedCell(@ColorRes fillCellColorID: Int, @ColorRes emptyCellColorID: Int) {
        // A nested layout holds two equal-weight halves, filled then empty, so the current
        // question looks half done. It uses the same weight and margins as a plain cell, so it
        // fills one slot.
        val linearLayout = LinearLayout(container.context)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        layoutParams.setMargins(3, 0, 3, 0)
        linearLayout.layoutParams = layoutParams

        val filledView = View(container.context)
        val filledParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        filledParams.setMargins(0, 0, 0, 0)
        filledView.layoutParams = filledParams
        filledView.setBackgroundResource(fillCellColorID)
        linearLayout.addView(filledView)

        val emptyView = View(container.context)
        val emptyParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        emptyParams.setMargins(0, 0, 0, 0)
        emptyView.layoutParams = emptyParams
        emptyView.setBackgroundResource(emptyCellColorID)
        linearLayout.addView(emptyView)

        this.container.addView(linearLayout)
    }

    @ColorRes
    private fun getEmptyCellColorID(questionType: ActivityType?): Int {
        // The seven listed types get whiteOverlay; null or any other type falls through to
        // grayOverlay.
        return when (questionType) {
            ActivityType.Listen -> R.color.whiteOverlay
            ActivityType.Writing -> R.color.whiteOverlay
            ActivityType.Pronunciation -> R.color.whiteOverlay
            ActivityType.Learn -> R.color.whiteOverlay
            ActivityType.Cards -> R.color.whiteOverlay
            ActivityType.ListenAll -> R.color.whiteOverlay
            ActivityType.ListenPronounce -> R.color.whiteOverlay
            else -> R.color.grayOverlay
        }
    }

    @ColorRes
    private fun getFilledCellColorID(questionType: ActivityType?): Int {
        // Only the three rearrange types get gray filled cells; every other type, null included,
        // gets white.
        return when (questionType) {
            ActivityType.Rearrange -> R.color.gray
            ActivityType.RearrangeLetters -> R.color.gray
            ActivityType.RearrangeWords -> R.color.gray
            else -> R.color.colorWhite
        }
    }
}
