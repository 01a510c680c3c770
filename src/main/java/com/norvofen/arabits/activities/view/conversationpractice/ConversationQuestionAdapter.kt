/*
 * Renders the conversation rows, picking a right- or left-aligned layout from each row's type. The
 * layout resource ID doubles as the view type, so one value drives inflation, holder choice and
 * binding. Left-aligned rows receive the whole list, the replacement callback and a shared map;
 * right-aligned rows get only their own data.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.conversationpractice.ConversationPracticeMapper

class ConversationQuestionAdapter(
    private val data: List<ConversationPracticeMapper>,
    private val replaceDragCListener: (oldOption: QuestionOption?, newOption: QuestionOption) -> Unit
) :
    RecyclerView.Adapter<ConversationPracticeViewHolder>() {

    /**
     * One map per adapter, handed to every left-aligned bind, so those holders share its entries.
     */
    private var map = HashMap<String, QuestionOption>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConversationPracticeViewHolder {
        // viewType is a layout ID from getItemViewType, so it is inflated directly; the else
        // branch treats any other ID as left-aligned.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_conversation_practice_left_aligned -> LeftAlignedHolder(view)
            R.layout.item_conversation_practice_right_aligned -> RightAlignedHolder(view)

            else -> LeftAlignedHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val record = data[position]
        // A row whose type is null throws here.
        return when (record.type!!) {
            ConversationPracticeMapper.Type.RightAligned -> R.layout.item_conversation_practice_right_aligned
            ConversationPracticeMapper.Type.LeftAligned -> R.layout.item_conversation_practice_left_aligned
        }
    }

    override fun onBindViewHolder(holder: ConversationPracticeViewHolder, position: Int) {
        // This local shadows the list, so below this.data is the whole list and data is the single
        // row.
        val data = data[position]
        when (holder.itemViewType) {
            R.layout.item_conversation_practice_left_aligned -> {
                val leftAlignedHolder = holder as LeftAlignedHolder
                leftAlignedHolder.itemConversationPracticeFragmentTv.tag = position
                leftAlignedHolder.bind(this.data, data, replaceDragCListener, map)
            }
            R.layout.item_conversation_practice_right_aligned -> {
                val rightAlignedHolder = holder as RightAlignedHolder
                rightAlignedHolder.bind(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
