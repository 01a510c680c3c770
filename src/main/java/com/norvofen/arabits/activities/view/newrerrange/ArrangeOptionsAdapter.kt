package com.norvofen.arabits.activities.view.newrerrange

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import java.util.UUID

class ArrangeOptionsAdapter(
    private val data: List<QuestionOption>,
    private val onClickedListener: (Int, QuestionOption, View) -> Unit
) :
    RecyclerView.Adapter<ArrangeOptionsAdapter.RearrangeOptionsHolder>() {

    /**
     * A holder is appended on every bind, so after rebinds or recycling, holders[index] may not be
     * the holder now showing that position.
     */
    private val holders = ArrayList<RearrangeOptionsHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RearrangeOptionsHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_arrange_spaces_words_options, parent, false)
        return RearrangeOptionsHolder(view)
    }

    override fun onBindViewHolder(holder: RearrangeOptionsHolder, position: Int) {
        holder.bind(position, data[position], onClickedListener)
        holders.add(holder)
    }

    /**
     * index is the adapter position captured at bind time and is used as an index into holders.
     */
    fun removeChild(index : Int){
        holders[index].removeChildFromThisSpace()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class RearrangeOptionsHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val container: FrameLayout = view.findViewById(R.id.itemArrangeFragmentHolder)

        fun bind(
            position: Int,
            option: QuestionOption,
            onClickedListener: (Int, QuestionOption, View) -> Unit
        ) {
            // A fresh random tag on each bind, so the same option gets a different tag after a
            // rebind.
            val id = UUID.randomUUID().toString()
            container.background = null
            container.tag = id

            val textView = container.setOption(option)
            textView.setOnClickListener { onClickedListener(position, option, container) }

            textView.parent.requestLayout()
        }

        /**
         * Leaves the slot in place with the unused background so the other options keep their
         * positions.
         */
        fun removeChildFromThisSpace(){
            container.background = container.context.getDrawable(
                R.drawable.activity_dnd_holder_bg_unused
            )
            container.removeAllViews()
        }
    }
}
