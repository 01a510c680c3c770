/*
 * Plays a conversation line by line: each item is revealed, marked as playing and scrolled to, and
 * then its audio is played, with the audio's completion callback moving on to the next item.
 * startConversationAutoPlay hides every item and sets the index to -1, and playNext then steps
 * forward until the index passes the end, at which point onCompletion turns off autoPlay and
 * unlocks scrolling. After that, a tap on a row replays only that item. The item list, the index
 * and both flags are state shared across these calls, and a null recyclerView skips all view setup
 * and scrolling.
 */
package com.norvofen.arabits.activities.view.conversation

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.squareup.picasso.Callback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConversationDisplayHelper(
    private val recyclerView: RecyclerView?,
    val imageErrorCallback: Callback,
    private val soundsUtil: QuestionSoundsUtil,
    val listener: ConversationListener? = null
) {
    var autoPlay = true
    /**
     * Read by the layout manager's canScrollVertically, so while this is true the user cannot
     * scroll the list.
     */
    var scrollLockOn = true

    private val conversation = mutableListOf<ConversationItem>()
    val adapter: ConversationAdapter

    /**
     * -1 before the first playNext; equal to the list size once the run has gone past the end.
     */
    private var index: Int = 0

    interface ConversationListener {
        fun onConversationStarted()
        fun onConversationFinished()
    }

    init {
        adapter = ConversationAdapter(imageErrorCallback, { onPlaySelected(it) })
        recyclerView?.layoutManager = object : LinearLayoutManager(recyclerView?.context, VERTICAL, false) {
            override fun canScrollVertically(): Boolean = !scrollLockOn
        }
        (recyclerView?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        recyclerView?.adapter = adapter

        recyclerView?.setHasFixedSize(true)
    }

    fun setConversation(list: List<ConversationItem>) {
        conversation.clear()
        conversation.addAll(list)
        submit()
    }

    fun startConversationAutoPlay() {
        listener?.onConversationStarted()
        conversation.forEach { it.shouldShow = false }
        autoPlay = true
        scrollLockOn = true
        // Starting at -1 makes the first playNext increment it to 0.
        index = -1
        onStart()
        playNext()
    }

    private fun playNext() {
        // After completion autoPlay is false, so a manual replay that finishes does not go on to
        // the next item.
        if (autoPlay) {
            index++
            playCurrentItem()
        }
    }

    private fun onPlaySelected(position: Int) {
        // Ignored during auto-play. onConversationFinished is reported right away, not when the
        // replayed audio ends.
        if (!autoPlay) {
            index = position
            playCurrentItem()
            listener?.onConversationFinished()
        }
    }

    private fun playCurrentItem() {
        // For example, with 3 items, index 3 fails this check and ends the run.
        if (index < conversation.size) {
            getActiveConversationItem().apply {
                shouldShow = true
                playItem(this)
            }

            updateActiveConversation(index)
        } else {
            ended()
        }
    }

    private fun playItem(currentDialog: ConversationItem) {
        // With no audio the next item is started at once, and nothing is played for this one.
        if (!currentDialog.assets.hasAudio()) {
            playNext()
            return
        }

        val audio: String = currentDialog.assets.audioURL
        val text: String = currentDialog.arabicText

        soundsUtil.playAudio(audio, text) {
            audioPlayFinished()
        }
    }

    private fun audioPlayFinished() {
        resetCurrentItemToIdle()
        playNext()
    }

    private fun resetCurrentItemToIdle() {
        conversation[index].isPlaying = false
        adapter.notifyDataSetChanged()
    }

    private fun ended() {
        onCompletion()
    }

    private fun getActiveConversationItem() =
        conversation[index]

    private fun updateActiveConversation(index: Int) {
        autoScrollTo(index)
        updateCurrentlyPlayingItemView(index)
    }

    private fun autoScrollTo(index: Int) {
        if (autoPlay) {
            // Unlock scrolling only while the auto-scroll runs
            scrollLockOn = false
            recyclerView?.smoothScrollToPosition(index)
            // The lock is restored after 300 ms from a new scope on the IO dispatcher, while
            // manual mode leaves the lock untouched.
            CoroutineScope(Dispatchers.IO).launch {
                delay(300)
                scrollLockOn = true
            }
        } else {
            recyclerView?.smoothScrollToPosition(index)
        }
    }

    private fun updateCurrentlyPlayingItemView(index: Int) {
        // At most one item is flagged as playing, and the -1 passed by onCompletion clears every
        // flag.
        conversation.forEachIndexed { i, item -> item.isPlaying = i == index }
        adapter.notifyDataSetChanged()
    }

    private fun onStart() {
        listener?.onConversationStarted()
    }

    private fun onCompletion() {
        autoPlay = false
        scrollLockOn = false
        updateCurrentlyPlayingItemView(-1)
        listener?.onConversationFinished()
    }

    private fun submit() {
        adapter.submitList(conversation)
    }

    fun onDestroy() {
        // Audio is stopped before the list is emptied.
        soundsUtil.stopAudio()
        conversation.clear()
    }
}
