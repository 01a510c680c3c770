/*
 * Fills an answer-review dialog with one row per question option and, once the dialog is shown,
 * adds an image or subtext view into each row's slot. prepareAnswerDialog inflates the rows, tags
 * each slot with its option id and stores the options. onShow then finds each slot by that tag and
 * fills it, so prepareAnswerDialog must run first. Images are loaded with Picasso only after
 * layout, when the target view has a real size.
 */
package com.norvofen.arabits.activities.view.dnd

import android.app.Activity
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.norvofen.arabits.activities.view.getDraggableAnswerTextView
import com.norvofen.arabits.activities.view.getDraggableImageView
import com.norvofen.arabits.base.utils.getDp
import com.norvofen.arabits.base.utils.image.RoundedCornersTransform
import com.squareup.picasso.Picasso

class DNDAnswerReviewDialog(context: Activity, soundUtils: QuestionSoundsUtil)
    : BaseAnswerReviewDialog(context, R.layout.dialog_dnd_answered_content_holder, soundUtils) {

    /**
     * The options are kept from prepareAnswerDialog until onShow, and each prepare call appends to
     * this list rather than replacing it.
     */
    private val options = ArrayList<QuestionOption>()

    override fun prepareAnswerDialog(question: Question,
                                     onNextPressed: () -> Unit) {

        options.addAll(question.options)
        setNextBtnListener(onNextPressed)

        for (option in question.options) {
            // The layout is inflated without a parent, and addView below attaches it, so rows
            // appear in option order.
            val contentView = context.layoutInflater.inflate(R.layout.dialog_dnd_answered_content, null)
            val answerContainer = sheetView.findViewById<LinearLayout>(R.id.dndAnswerLLContainer)
            val draggableOption = contentView.findViewById<RelativeLayout>(R.id.dnd4x4AnswerDialogDraggableOption)
            // This tag is the key that onShow uses with findViewWithTag. If two options share an
            // id, both resolve to the first matching view.
            draggableOption.tag = option.id
            answerContainer.addView(contentView)

            val answerTextView = contentView.findViewById<TextView>(R.id.dnd4x4AnswerDialogDraggableOptionAnswerTV)
            answerTextView.text = option.text
        }
    }

    override fun onShow() {
        for (option in options) {
            val container = sheetView.findViewWithTag<RelativeLayout>(option.id)
            setContent(option, container)
        }
    }

    private fun setContent(option: QuestionOption, container: RelativeLayout) {
        // An image takes precedence over subtext, and an option with neither adds nothing to its
        // slot.
        val content = when {
            option.hasImage() -> {
                val imgView = getDraggableImageView(context)
                // The image view carries the option id too, matching the tag of its container.
                imgView.tag = option.id
                loadImage(option.imageURL, imgView)
                imgView
            }

            option.hasSubtext() -> {
                val textView = getDraggableAnswerTextView(context)
                textView.text = option.subtext
                textView
            }

            else -> null
        }

        content?.let {
            container.addView(it)
        }
    }

    private fun loadImage(imageURL: String, imageView: ImageView) {
        // The load waits for the first layout because width and height are 0 before then, and
        // resize needs the measured size.
        imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed at once so the image loads only once, not on every later
                // layout pass.
                imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val imgRadius = getDp(10)
                // The image is scaled and center-cropped to exactly fill the measured box, and
                // then its corners are rounded with the radius computed above.
                Picasso.get()
                        .load(imageURL)
                        .resize(imageView.width, imageView.height)
                        .centerCrop()
                        .transform(RoundedCornersTransform(imgRadius, 1))
                        .into(imageView)
            }
        })
    }
}
