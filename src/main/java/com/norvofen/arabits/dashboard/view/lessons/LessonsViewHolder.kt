/*
 * Binds one lesson row of a RecyclerView: bind fills the two labels, sends row clicks to the given
 * callback, toggles the premium badge, picks the round icon from the lesson status and sets the
 * connector links from the row's position. Views are found once per holder, so each bind has to
 * reset every view it touches.
 */
package com.norvofen.arabits.dashboard.view.lessons

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.getDp
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.Lesson

class LessonsViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val textTV = itemView.findViewById<TextView>(R.id.lessonItemTextView)
    private val subtextTV = itemView.findViewById<TextView>(R.id.lessonItemSubTextView)
    private val container = itemView.findViewById<View>(R.id.itemLessonContainer)
    private val topLink = itemView.findViewById<View>(R.id.lessonItemTopLink)
    private val bottomLink = itemView.findViewById<View>(R.id.lessonItemBottomLink)

    private val roundIcon = itemView.findViewById<ImageView>(R.id.lessonItemRoundIcon)
    private val medalIcon = itemView.findViewById<ImageView>(R.id.lessonItemRoundMedal)
    private val premium = itemView.findViewById<TextView>(R.id.lessonItemRoundPremium)

    fun bind(lesson: Lesson, relativePosition: LessonAdapter.RelativePosition, listener: (Lesson) -> Unit, showUnlinkedRows: Boolean) {
        textTV.text = lesson.subText
        subtextTV.text = lesson.name

        // A new listener replaces the old one, so a recycled holder reports the lesson it now
        // shows.
        container.setOnClickListener {
            listener(lesson)
        }

        // The false branch is needed because a holder recycled from a premium row would otherwise
        // keep its badge.
        if (lesson.isPremium) show()
        else show(false)

        setIcon(lesson)

        setLinks(relativePosition, showUnlinkedRows)
    }

    /**
     * The medal icon and the premium label always change together through the shared show utility.
     */
    private fun show(show: Boolean = true) {
        show(medalIcon, show)
        show(premium, show)
    }

    private fun setLinks(relativePosition: LessonAdapter.RelativePosition, showUnlinkedRows: Boolean) {
        // When unlinked rows are requested, both links get invisible(true) whatever the position.
        if (showUnlinkedRows) {
            invisible(topLink, showUnlinkedRows)
            invisible(bottomLink, showUnlinkedRows)
        } else {
            // Each branch sets both links so nothing carries over from a recycled row: Top passes
            // true for the top link only, Bottom for the bottom link only, Only for both, and any
            // other position passes false for both.
            when (relativePosition) {
                LessonAdapter.RelativePosition.Top -> {
                    invisible(topLink, true)
                    invisible(bottomLink, false)
                }
                LessonAdapter.RelativePosition.Bottom -> {
                    invisible(bottomLink, true)
                    invisible(topLink, false)
                }
                LessonAdapter.RelativePosition.Only -> {
                    invisible(topLink, true)
                    invisible(bottomLink, true)
                }
                else -> {
                    invisible(topLink, false)
                    invisible(bottomLink, false)
                }
            }
        }
    }

    private fun setIcon(lesson: Lesson) {
        // Locked and not-started lessons get 10 dp of padding and all others 3 dp, so a completed
        // lesson shows the passed icon with 3 dp of padding on a green circle.
        val iconPadding = getDrawableIconPadding(lesson.status)
        roundIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        roundIcon.setImageResource(getDrawableIcon(lesson))

        roundIcon.setBackgroundResource(
            getDrawableIconBackground(lesson.status)
        )
    }

    // Lesson status codes: 0 locked, 1 not started, 2 in progress, 8 review only, 9 failed, 10 passed
    private fun getDrawableIcon(lesson: Lesson) = when (lesson.status) {
        // Any status without a branch here, not started included, falls back to the not-started
        // icon.
        Lesson.STATUS_FAILED -> R.drawable.ic_lesson_failed

        Lesson.STATUS_COMPLETED -> R.drawable.ic_lesson_passed
        Lesson.STATUS_IN_PROGRESS -> R.drawable.ic_lesson_in_progress

        Lesson.STATUS_LOCKED -> R.drawable.ic_key

        Lesson.STATUS_ALL_FAILED -> R.drawable.ic_purple_fail
        else -> R.drawable.ic_lesson_not_started
    }

    private fun getDrawableIconPadding(status: Int) = when (status) {
        Lesson.STATUS_LOCKED -> getDp(10)
        Lesson.STATUS_NOT_STARTED -> getDp(10)

        else -> getDp(3)
    }

    /**
     * Only failed and completed lessons get a coloured circle, and every other status,
     * STATUS_ALL_FAILED included, uses grey.
     */
    private fun getDrawableIconBackground(status: Int) = when (status) {
        Lesson.STATUS_FAILED -> R.drawable.ic_lesson_progress_red_bg_circle
        Lesson.STATUS_COMPLETED -> R.drawable.ic_lesson_progress_green_bg_circle
        else -> R.drawable.ic_lesson_progress_grey_bg_circle
    }
}
