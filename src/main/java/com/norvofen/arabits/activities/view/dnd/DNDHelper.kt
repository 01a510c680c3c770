/*
 * Builds a four-slot drag-and-drop matching question in which the view hierarchy itself holds the
 * answer state. Option views, either images loaded with Picasso or subtext labels, go into four
 * holders in shuffled order, while four placeholders take the option texts and option ids in the
 * original order. A touch on an option view starts a platform drag, and every holder and
 * placeholder reacts to drag events by changing its background. On a drop the dragged view moves
 * into the target, and any view already there is swapped back to the dragged view's old parent.
 * getAnswersList later reads which option tag sits in each placeholder, and resetViews returns
 * each view to its holder.
 */
package com.norvofen.arabits.activities.view.dnd

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.model.hasText
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.view.getDraggableImageView
import com.norvofen.arabits.activities.view.getDraggableTextView
import com.norvofen.arabits.base.utils.getColorByID
import com.norvofen.arabits.base.utils.getDp
import com.norvofen.arabits.base.utils.getFont
import com.norvofen.arabits.base.utils.log
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.popBackDown
import com.norvofen.arabits.base.utils.popUp
import com.norvofen.arabits.base.utils.image.RoundedCornersTransform
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * imageErrorCallback is handed to every Picasso load, and onDragged runs once after each completed
 * drop on any holder or placeholder.
 */
class DNDHelper(
    question: Question,
    container: View,
    private val imageErrorCallback: Callback,
    private val onDragged: () -> Unit
) {
    /**
     * Made visible only when the question has text; otherwise it keeps whatever visibility the
     * layout gives it.
     */
    private val statementTV: TextView = container.findViewById(R.id.dndQuestionHolderStatementTV)

    private val holder1: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption1)
    private val holder2: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption2)
    private val holder3: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption3)
    private val holder4: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption4)

    private val placeholder1: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption1Placeholder)
    private val placeholder2: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption2Placeholder)
    private val placeholder3: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption3Placeholder)
    private val placeholder4: FrameLayout = container.findViewById(R.id.dnd4x4DraggableOption4Placeholder)

    private val placeholderLabel1: TextView =
        container.findViewById(R.id.dnd4x4DraggableOption1PlaceholderLabelTV)
    private val placeholderLabel2: TextView =
        container.findViewById(R.id.dnd4x4DraggableOption2PlaceholderLabelTV)
    private val placeholderLabel3: TextView =
        container.findViewById(R.id.dnd4x4DraggableOption3PlaceholderLabelTV)
    private val placeholderLabel4: TextView =
        container.findViewById(R.id.dnd4x4DraggableOption4PlaceholderLabelTV)

    private val context: Context = container.context

    private val options: List<QuestionOption> = question.options
    /**
     * These three lists are index-aligned with the layout, so slot i of each refers to the i-th
     * holder, placeholder or label.
     */
    private val holders = listOf(holder1, holder2, holder3, holder4)
    private val placeholders = listOf(placeholder1, placeholder2, placeholder3, placeholder4)
    private val placeholderLabels = listOf(placeholderLabel1, placeholderLabel2, placeholderLabel3, placeholderLabel4)

    /**
     * Filled in the shuffled order, so draggables[i] is the view first placed in holders[i];
     * resetViews depends on this pairing.
     */
    private val draggables = arrayListOf<View>()
    /**
     * Receives pairs of (option id, receiving view tag) after a drop; it is only passed to the
     * placeholder listeners.
     */
    private var onDraggedToReceiver: ((optionID: String, draggedToID: String) -> Unit)? = null

    /**
     * Fallback for the dropped view when the drag event's localState is null.
     */
    private var currentDragged: View? = null

    init {
        // Views are built and listeners attached before the statement text is filled in.
        initialize()

        if (question.hasText()) {
            populateStatement(question.text)
        }

        onDraggedToReceiver = { optionID, draggedToID ->
            log("${this::class.java.simpleName}", "OPTION ID: $optionID & DraggedToID: $draggedToID")
        }
    }

    private fun populateStatement(text: String) {
        val color = getColorByID(context, R.color.colorHeaderDarkBlue)

        statementTV.show(true)
        statementTV.text = text
        statementTV.setTextColor(color)
    }

    private fun initialize() {
        populateImages()
        populatePlaceholderLabels()
        setDragListeners()
        setDragReceivers()
    }

    private fun populatePlaceholderLabels() {
        // Placeholders are filled only when there are exactly four options, and in their given
        // order, so the labels line up with options[0..3] while the draggables are shuffled.
        if (options.size == 4) {
            options.forEachIndexed { i, option ->
                if (option.hasText()) {
                    // This tag is the expected option id for the slot, which getAnswersList
                    // compares against the tag of the dropped view.
                    placeholders[i].tag = option.id
                    placeholderLabels[i].text = option.text
                }
            }
        }
    }

    private fun populateImages() {
        if (options.size == 4) {
            // Shuffling means holder i usually shows a different option than placeholder i
            // expects.
            options.shuffled().forEachIndexed { i, option ->
                val view = when {
                    option.hasImage() -> {
                        val imageView = getDraggableImageView(context)
                        imageView.tag = option.id
                        imageView.loadImage(option.imageURL)
                        imageView
                    }

                    option.hasSubtext() -> {
                        val textView = getDraggableTextView(context)
                        textView.typeface = getFont(textView)
                        textView.text = option.subtext
                        textView
                    }

                    else -> return
                }

                // The option id tag identifies the view in the ClipData, in the drop callbacks and
                // in getAnswersList.
                view.tag = option.id

                draggables.add(view)
                holders[i].addView(view)
            }
        }
    }

    /**
     * Every image is sized to holder1's dimensions, not to the holder it is actually placed in.
     */
    private fun ImageView.loadImage(imageURL: String) {
        // Waits for the first layout so holder1 has a real size; before layout its width and height are
        // 0, which Picasso's resize would reject.
        holder1.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes each call load its image once, even though
                // global layout events keep firing.
                holder1.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val radius = getDp(10)

                Picasso.get()
                    .load(imageURL)
                    .resize(holder1.width, holder1.height)
                    .centerCrop()
                    .placeholder(R.drawable.dnd_progress)
                    .transform(RoundedCornersTransform(radius, 1))
                    .into(this@loadImage, imageErrorCallback)
            }
        })
    }

    private fun setDragListeners() {
        draggables.forEach { draggable ->
            setDragListener(draggable)
        }
    }

    private fun setDragReceivers() {
        // Holders are registered without a callback, so a drop back into a holder triggers only
        // onDragged.
        holders.forEach { holder ->
            setDragReceiver(
                holder,
                R.drawable.activity_dnd_holder_bg_unused,
                R.drawable.activity_dnd_holder_bg_used
            )
        }

        placeholders.forEach { placeholder ->
            setDragReceiver(
                placeholder,
                R.drawable.activity_dnd_placeholder_bg_unused,
                R.drawable.activity_dnd_placeholder_bg_used,
                onDraggedToReceiver
            )
        }
    }

    private fun setDragListener(draggable: View) {
        draggable.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // The view's tag serves as both the clip label and the plain-text item; the cast
                // holds because the tag is a String id.
                val data = ClipData(
                    draggable.tag.toString(),
                    arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                    ClipData.Item(draggable.tag as CharSequence)
                )

                val shadowBuilder = View.DragShadowBuilder(draggable)

                // Stored before the drag starts so the drop handler can still find the view if
                // localState comes back null.
                currentDragged = draggable

                // startDragAndDrop exists from API 24; older devices use startDrag. Both pass the
                // view as localState so that the drop target receives it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    draggable.startDragAndDrop(data, shadowBuilder, draggable, 0)
                } else {
                    draggable.startDrag(data, shadowBuilder, draggable, 0)
                }

                // Returning true consumes the touch, so the view handles no other touch or click
                // behavior.
                return true
            }
        })
    }

    private fun setDragReceiver(
        dropTarget: FrameLayout,
        unpopulatedBackground: Int,
        populatedBackground: Int,
        onDraggedToReceiver: ((optionID: String, draggedToID: String) -> Unit)? = null
    ) {
        dropTarget.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(receiver: View, event: DragEvent): Boolean {
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        // Any receiver under the drag gets the highlighted background, whether it
                        // is occupied or not.
                        receiver.background = dropTarget.context.getDrawable(
                            R.drawable.activity_dnd_placeholder_bg_highlighted
                        )

                        receiver.popUp()
                    }

                    DragEvent.ACTION_DRAG_EXITED -> {
                        val dropTargetLayout = receiver as FrameLayout

                        // On exit the background reflects occupancy: the used drawable if a view
                        // sits here, otherwise the unused one.
                        if (dropTargetLayout.childCount > 0) {
                            dropTargetLayout.background =
                                dropTarget.context.getDrawable(populatedBackground)
                        } else {
                            dropTargetLayout.background =
                                dropTarget.context.getDrawable(unpopulatedBackground)
                        }

                        dropTargetLayout.popBackDown()
                    }

                    // Every receiver that accepted the drag gets DRAG_ENDED, so this resets all
                    // highlighted backgrounds by occupancy once the drag finishes, including drags
                    // that ended outside any target.
                    DragEvent.ACTION_DRAG_ENDED -> {
                        val dropTargetLayout = receiver as FrameLayout

                        if (dropTargetLayout.childCount > 0) {
                            dropTargetLayout.background =
                                dropTarget.context.getDrawable(populatedBackground)
                        } else {
                            dropTargetLayout.background =
                                dropTarget.context.getDrawable(unpopulatedBackground)
                        }
                    }

                    DragEvent.ACTION_DROP -> {
                        // Prefers the view carried in the drag's localState and falls back to
                        // currentDragged.
                        val draggedView = event.localState as View? ?: currentDragged

                        if (draggedView != null) {
                            // The old parent is the holder or placeholder the view came from.
                            // Reading it before any view is moved is what lets a swap send the
                            // displaced view there.
                            val previousParent = draggedView.parent as ViewGroup
                            val dropTargetLayout = receiver as FrameLayout

                            // An occupied target hands its current view back to the dragged view's old parent
                            if (dropTargetLayout.childCount > 0) {
                                // Only child 0 is swapped out. For example, dropping A from
                                // holder2 onto a placeholder holding B moves B into holder2, then
                                // A into the placeholder. Dropping a view onto its own parent
                                // removes and re-adds it, so it ends where it began.
                                val existingView = dropTargetLayout.getChildAt(0)

                                dropTargetLayout.removeView(existingView)
                                previousParent.addView(existingView)

                                onDraggedToReceiver?.invoke(
                                    existingView.tag.toString(),
                                    previousParent.tag.toString()
                                )
                            }

                            previousParent.removeView(draggedView)
                            dropTargetLayout.addView(draggedView)

                            dropTargetLayout.background =
                                dropTarget.context.getDrawable(populatedBackground)

                            // Paired with the popUp run on DRAG_ENTERED.
                            dropTargetLayout.popBackDown()

                            onDraggedToReceiver?.invoke(
                                draggedView.tag.toString(),
                                dropTargetLayout.tag.toString()
                            )

                            onDragged()
                        }
                    }
                }

                // Returning true for every action, including DRAG_STARTED, keeps this view
                // subscribed to the remaining events of each drag.
                return true
            }
        })
    }

    fun resetViews() {
        holders.forEachIndexed { index, holder ->
            holder.removeAllViews()

            // The shuffled index pairing from populateImages puts each view back into the holder
            // it was first placed in.
            val draggedView = draggables[index]
            val previousParent = draggedView.parent as? FrameLayout

            if (previousParent != null) {
                // The view's current parent, usually a placeholder, is emptied first because
                // addView on a view that still has a parent throws IllegalStateException.
                if (previousParent.childCount > 0) {
                    previousParent.removeAllViews()
                }
            }

            holder.addView(draggedView)

            // Each holder gets the used background because it has just received its view back.
            holder.background = context.getDrawable(R.drawable.activity_dnd_holder_bg_used)
        }

        // Placeholders are emptied last and restored to the unused background, so no answers
        // remain.
        placeholders.forEach { placeholder ->
            placeholder.removeAllViews()
            placeholder.background =
                context.getDrawable(R.drawable.activity_dnd_placeholder_bg_unused)
        }
    }

    /**
     * Walks the placeholders in layout order and returns one option for each filled slot, so a
     * question with two filled slots yields a two-item list. Each returned option is mutated in
     * place.
     */
    fun getAnswersList(): List<QuestionOption> {
        val answers = arrayListOf<QuestionOption>()

        placeholders.forEach { placeholder ->
            if (placeholder.childCount > 0) {
                val placeholderID = placeholder.tag.toString()

                val child = placeholder.getChildAt(0)

                val draggedOptionID = child.tag.toString()

                val option = getOptionFromID(draggedOptionID)

                // A match means the placeholder's expected id equals the dropped view's id. For
                // example, a slot tagged "b" holding the view tagged "b" gives true, and one
                // holding "c" gives false.
                option.isMatchedCorrectly = placeholderID == option.id

                answers.add(option)
            }
        }

        return answers
    }

    /**
     * first throws NoSuchElementException if no option has this id.
     */
    private fun getOptionFromID(id: String) = options.first { option -> option.id == id }
}
