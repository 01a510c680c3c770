/*
 * Lets option labels be dragged between FrameLayout drop holders that sit under a shared
 * ConstraintLayout. setOption inflates a TextView for a QuestionOption and stores the option as
 * JSON in its tag. setDragListener starts a drag on long press, carrying the option and the source
 * holder's tag in an Intent. The receiver's drop handler reads that Intent, finds the source
 * holder by tag, and either empties it or swaps in the displaced option. It then adds the dropped
 * option and calls back.
 */
package com.norvofen.arabits.activities.view.newrerrange

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.base.utils.MoshiUtils
import com.norvofen.arabits.base.utils.popBackDown
import com.norvofen.arabits.base.utils.popUp

/**
 * Drawable of an empty holder, put back when a drag leaves it.
 */
val unpopulatedBackground = R.drawable.activity_dnd_holder_bg_unused

fun FrameLayout.setDragReceiver(onOptionDropped: (QuestionOption) -> Unit) {
    // Returning true for every event keeps this holder receiving later events of a drag, including
    // ENTERED, EXITED and DROP.
    setOnDragListener{ v, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_ENTERED -> {
                v.background = context.getDrawable(R.drawable.activity_dnd_placeholder_bg_highlighted)
                v.popUp()
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                v.background = context.getDrawable(unpopulatedBackground)
                v.popBackDown()
            }

            DragEvent.ACTION_DROP -> {
                // Read before any view is removed or added; only child 0 is ever inspected as the
                // holder's current option.
                val holderHasAlreadyChild = childCount > 0
                // Only the first clip item is read; it carries the Intent built by
                // setDragListener, with its "option" and "parentTag" extras.
                val item: ClipData.Item = event.clipData.getItemAt(0)
                val option  = (item.intent.getSerializableExtra("option") as QuestionOption)
                val previousParentTag = item.intent?.getStringExtra("parentTag")

                if (holderHasAlreadyChild) {
                    val existingTextView = getChildAt(0)
                    // Dropping an option onto a holder that already shows the same text skips the
                    // swap; the holder's copy is removed, so setOption leaves one.
                    if (option.text != (existingTextView as TextView).text) {
                        swapWithExistingTextView(previousParentTag, existingTextView)
                    } else {
                        removeView(existingTextView)
                    }
                } else {
                    // Empty target: the source holder is cleared, so the option moves rather than
                    // appearing twice.
                    val previousParent = findPreviousParent(previousParentTag ?: "")
                    previousParent?.removeAllViews()
                }
                // Clears the highlight set on ENTERED.
                v.background = null
                v.popBackDown()
                setOption(option)
                // Called after the new TextView has been added.
                onOptionDropped(option)
            }
        }

        true
    }
}

/**
 * Does nothing unless both the source tag and the current child are known. The source holder is
 * emptied of the dragged option first. If it is not found, the old option is removed but not put
 * back anywhere.
 */
fun FrameLayout.swapWithExistingTextView(previousParentTag: String?, existingTextView: View?) {
    if (previousParentTag != null && existingTextView != null) {
        val previousParent = findPreviousParent(previousParentTag)
        previousParent?.removeAllViews()

        // swap the existing text view with the previous parent one
        val currentParent = existingTextView.parent as FrameLayout
        currentParent.removeView(existingTextView)

        val deserializedOption = (existingTextView.tag.toString()).deserializeOption()
        // put the swapped text view in its previous parent
        deserializedOption?.let {
            previousParent?.setOption(it)
        }
    }
}

/**
 * The holder must be nested somewhere below a ConstraintLayout. The tag search covers that
 * layout's whole subtree, so the source holder need not be a direct sibling.
 */
fun FrameLayout.findPreviousParent(previousParentTag: String): FrameLayout? {
    // walk up to the enclosing ConstraintLayout that holds all the drop holders
    var realParent = parent
    while (realParent !is ConstraintLayout) {
        realParent = realParent.parent
    }
    return (realParent as ConstraintLayout).findViewWithTag(previousParentTag)
}

fun View.setDragListener(parentTag: String, option: QuestionOption) {
    setOnLongClickListener(null)

    // The drop side reads these extras back, with the option fetched via getSerializableExtra.
    setOnLongClickListener { v ->
        val intent = Intent().apply {
            putExtras(bundleOf("parentTag" to parentTag, "option" to option))
        }
        val item = ClipData.Item(intent)
        // The clip label is the source holder's tag, and the MIME type is plain text.
        val data = ClipData(parentTag, arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), item)
        val shadowBuilder = View.DragShadowBuilder(this)

        // startDragAndDrop exists from API 24 (N); older devices use startDrag. In both branches
        // the dragged view is passed as local state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startDragAndDrop(
                data,
                shadowBuilder,
                this,
                0
            )
        } else {
            startDrag(
                data,
                shadowBuilder,
                this,
                0
            )
        }

        // The long click is reported as not consumed.
        false
    }
}

/**
 * Appends a view without removing existing children, so callers empty the holder first, as the
 * drop handler does.
 */
fun FrameLayout.setOption(option: QuestionOption): TextView {
    val draggableTextView = getDraggableTextView(context, option)
    background = null
    addView(draggableTextView)
    requestLayout()

    return draggableTextView
}

fun getDraggableTextView(
    context: Context,
    option: QuestionOption
): TextView = LayoutInflater.from(context)
    .inflate(R.layout.item_fill_in_the_blanks, null)
    .findViewById<TextView>(R.id.itemFillInTheBlankFragmentTv)
    .apply {
        text = option.text
        // JSON of the option, which swapWithExistingTextView turns back into a QuestionOption to
        // restore a displaced option.
        tag = option.serializeOption()
        elevation = 2f
    }

/**
 * A new MoshiUtils is created on each call.
 */
fun QuestionOption.serializeOption(): String =
    MoshiUtils().serializeObject(QuestionOption::class.java, this)

/**
 * A null result makes the swap skip re-adding the displaced option.
 */
fun String.deserializeOption(): QuestionOption? =
    MoshiUtils().deserializeObject(QuestionOption::class.java, this)
