package com.norvofen.arabits.activities.view.newrerrange

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import java.util.UUID

/**
 * Holds one drop target per blank space and reports the words in the filled spaces, in position
 * order, each time a drop lands or an option is placed.
 */
class ArrangeSpacesAdapter(
    private val noOfBlankSpaces: Int,
    private val spacesStateUpdatedListener : (List<String>) -> Unit
) : RecyclerView.Adapter<BlankSpaceHolder>() {

    /**
     * Holders in position order; a rebound holder is moved to its new position, so each space is
     * listed once.
     */
    private val bindedHolders = mutableListOf<BlankSpaceHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlankSpaceHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_arrange_spaces_words,
            parent,
            false
        )

        return BlankSpaceHolder(rowView)
    }

    override fun onBindViewHolder(holder: BlankSpaceHolder, position: Int) {

        // Each bind gives the container a fresh random tag, so the tag differs on every rebind
        // even for the same position.
        val tag = UUID.randomUUID().toString()
        holder.container.tag = tag
        Log.d("Parent Tag", "PARENT TAG: ${holder.container.tag}")
        holder.bind{ updateState() }

        bindedHolders.remove(holder)
        bindedHolders.add(minOf(position, bindedHolders.size), holder)
    }

    private fun updateState() {
        // Empty spaces are skipped, so the list can be shorter than noOfBlankSpaces; a first child
        // that is not a TextView reports as a single space.
        val shownBlockWords = bindedHolders.filter {
            it.container.childCount > 0
        }.map {
           val option = it.container.getChildAt(0)
            if (option is TextView) {
                option.text.toString()
            } else {
              " "
            }
        }
        spacesStateUpdatedListener(shownBlockWords)
    }

    override fun getItemCount(): Int {
        return noOfBlankSpaces
    }

    /**
     * The index is into bindedHolders, which follows the positions bound so far, and an index past
     * the bound holders throws. No state update is sent after removal.
     */
    fun removeChild(index : Int) {
       bindedHolders[index].removeChildFromThisSpace()
    }

    fun setChild(option : QuestionOption) {
        // Fills the first empty space in position order; if every space is occupied the option is
        // dropped and no update is sent.
        bindedHolders.firstOrNull {
            it.container.childCount == 0
        }?.let {
            it.setOptionToThisSpace(option)
            updateState()
        }
    }

}
