/*
 * Binds a left-aligned conversation row whose text view also acts as a drop target for answer
 * options. bind picks a filled or empty look from the row's isSelected flag, and only the empty
 * look registers the drag listener. On a drop, the listener reads the dragged QuestionOption from
 * the clip data, shows its text, and passes it to dragOptionToBlank. That method records the
 * option in the caller's map under the view's tag, writes it into the matching row of data, and
 * reports the old and new option through the callback. The caller owns the map and the data list,
 * and both are changed in place here.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.util.TypedValue
import android.view.DragEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.conversationpractice.ConversationPracticeMapper
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.base.utils.popBackDown
import com.norvofen.arabits.base.utils.popUp
import com.norvofen.arabits.base.utils.setThumbnail

class LeftAlignedHolder(rowView: View) : ConversationPracticeViewHolder(rowView) {

    val itemConversationPracticeFragmentTv: TextView =
        rowView.findViewById(R.id.itemConversationPracticeFragmentTv)

    val itemLeftAlignedAvatarIV: ImageView =
        rowView.findViewById(R.id.itemLeftAlignedAvatarIV)

    /**
     * Both branches set the text and avatar. A row that already holds an answer gets no new drag
     * listener here, while an empty row becomes a drop target. data and map are passed through so
     * a drop can update them.
     */
    fun bind(
        data: List<ConversationPracticeMapper>,
        conversationPracticeMapper: ConversationPracticeMapper,
        onDragCListener: (opt: QuestionOption?, newOption: QuestionOption) -> Unit,
        map: HashMap<String, QuestionOption>
    ) {
        if (conversationPracticeMapper.isSelected) {
            itemConversationPracticeFragmentTv.background =
                itemConversationPracticeFragmentTv.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_used)
            itemConversationPracticeFragmentTv.text = conversationPracticeMapper.value
            setThumbnail(conversationPracticeMapper.url, itemLeftAlignedAvatarIV)
        } else {
            itemConversationPracticeFragmentTv.text = conversationPracticeMapper.value
            itemConversationPracticeFragmentTv.background =
                itemConversationPracticeFragmentTv.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_unused)
            // Clears any touch listener left on this view, so the empty slot only reacts to drags.
            itemConversationPracticeFragmentTv.setOnTouchListener(null)
            setThumbnail(conversationPracticeMapper.url, itemLeftAlignedAvatarIV)
            setDragReceiver(
                itemConversationPracticeFragmentTv,
                R.drawable.activity_dnd_placeholder_bg_unused,
                R.drawable.activity_dnd_placeholder_bg_used,
                data,
                map,
                onDragCListener
            )
        }
    }

    private fun setDragReceiver(
        textView: TextView,
        unpopulatedBackground: Int,
        populatedBackground: Int,
        data: List<ConversationPracticeMapper>,
        map: HashMap<String, QuestionOption>,
        onDraggedToReceiver: ((opt: QuestionOption?, newOption: QuestionOption) -> Unit)? = null
    ) {
        textView.setOnDragListener(object : View.OnDragListener {
            // Returning true for every action, including ACTION_DRAG_STARTED, tells Android that
            // this view accepts the drag and keeps receiving its later events.
            override fun onDrag(view: View, event: DragEvent): Boolean {

                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        view.background =
                            textView.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_highlighted)
                        popUp(view)
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        // The view's tag must hold the row index as text; it is used both as the
                        // map key and, parsed with toInt, as the index into data.
                        val pos = view.tag.toString()
                        // On exit the background goes back to filled or empty, depending on
                        // whether the map already holds an option for this slot.
                        if (map[pos] != null) {
                            view.background = textView.context.getDrawable(populatedBackground)
                        } else {
                            view.background = textView.context.getDrawable(unpopulatedBackground)
                        }
                        popBackDown(view)
                    }
                    DragEvent.ACTION_DROP -> {
                        // The dragged item must carry an intent with a serializable QuestionOption
                        // under "option"; any other payload makes this cast throw.
                        val item = event.clipData.getItemAt(0)
                        val option =
                            item.intent.getSerializableExtra("option") as QuestionOption
                        textView.text = option.text
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)

                        val pos: String = view.tag.toString()
                        val opt: QuestionOption? = map[pos]
                        // data is cast to ArrayList so its rows can be indexed and changed; a list
                        // of any other class makes this cast throw.
                        dragOptionToBlank(
                            data as ArrayList<ConversationPracticeMapper>,
                            opt,
                            map,
                            pos,
                            option,
                            onDraggedToReceiver
                        )
                        view.background = textView.context.getDrawable(populatedBackground)
                        popBackDown(view)
                    }
                }
                return true
            }
        })
    }

    /**
     * Puts the dropped option into slot pos. After this call the row reads as selected, so its
     * next bind takes the filled branch.
     */
    private fun dragOptionToBlank(
        data: ArrayList<ConversationPracticeMapper>,
        opt: QuestionOption?,
        map: HashMap<String, QuestionOption>,
        pos: String,
        option: QuestionOption,
        onDraggedToReceiver: ((opt: QuestionOption?, newOption: QuestionOption) -> Unit)?
    ) {
        // Example: a drop on tag "3" with an empty slot stores map["3"] = option, sets
        // data[3].value to the option's text and reports (null, option). If option A already held
        // slot "3" and B is dropped, the callback gets (A, B). A null option text is stored as an
        // empty string.
        if (opt == null) {
            map[pos] = option
            option.blankId = pos
            data[pos.toInt()].value = option.text.orEmpty()
            data[pos.toInt()].isSelected = true
            onDraggedToReceiver?.invoke(null, option)
        } else {
            map.remove(pos)
            map[pos] = option
            option.blankId = pos
            data[pos.toInt()].value = option.text.orEmpty()
            data[pos.toInt()].isSelected = true
            onDraggedToReceiver?.invoke(opt, option)
        }
    }
}
