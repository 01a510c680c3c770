/*
 * Plays a list of conversation lines one after another in a RecyclerView, scrolling to each line
 * and highlighting the one whose audio is playing. setConversation fills the shared list and hands
 * it to the adapter. startConversation builds a cold flow over that list and collects it in the
 * coroutine held in job. Each collected item becomes the only row marked as playing; when the flow
 * ends, highlighting is cleared, nested scrolling is restored and the listener is told. onDestroy
 * cancels the collecting job and stops audio.
 */
package com.norvofen.arabits.activities.view.conversation

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.squareup.picasso.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

class ConversationDisplayHelperWithFlow(
    private val recyclerView: RecyclerView,
    val imageErrorCallback: Callback,
    private val soundsUtil: QuestionSoundsUtil,
    val listener: ConversationListener? = null
) {
    interface ConversationListener {
        fun onConversationStarted()
        fun onConversationFinished()
    }

    /**
     * The adapter is given this same list instance, and the flow and highlighting change its items
     * in place, so rows read isPlaying from these objects.
     */
    private var conversation = arrayListOf<ConversationItem>()
    val adapter = ConversationAdapter(imageErrorCallback) {

    }
    /**
     * Starts as a plain Job, so the first cancel in startObserving has nothing to stop.
     */
    private var job: Job = Job()
    /**
     * Set to true only when a run completes; nothing here sets it back to false.
     */
    var canBeInterrupted: Boolean = false
    private lateinit var conversationFlow: Flow<ConversationItem>

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    fun setConversation(list: List<ConversationItem>) {
        this.conversation.clear()
        this.conversation.addAll(list)
        submit()
    }

    fun startConversation() {
        // The flow is rebuilt on every start, so it reads whatever list setConversation stored
        // last.
        conversationFlow = getConversationFlow()
        recyclerView.isNestedScrollingEnabled = false
        startObserving()
        listener?.onConversationStarted()
    }

    private fun startObserving() {
        // Collection runs on IO, and every callback switches to Main, because the RecyclerView and
        // adapter are only touched from there. A previous run is cancelled first.
        job.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {
            // Items arrive at least 3000 ms apart, which is longer than the 300 ms debounce
            // window, so no item is dropped and collectIndexed's index matches the item's position
            // in the list.
            conversationFlow
                .debounce(300)
                .onStart {
                    withContext(Dispatchers.Main) {
                        onStart()
                    }
                }
                .onCompletion {
                    withContext(Dispatchers.Main) {
                        onCompletion()
                    }
                }
                .collectIndexed { index, value ->
                    withContext(Dispatchers.Main) {
                        updateActiveConversation(index, value)
                    }
                }
        }
    }

    internal fun updateActiveConversation(index: Int, value: ConversationItem) {
        recyclerView.smoothScrollToPosition(index)
        updateCurrentlyPlayingItem(index)
    }

    private fun updateCurrentlyPlayingItem(index: Int) {
        // The mapped result is discarded and the loop runs only to set isPlaying on the matching
        // row, so index -1 clears every row.
        conversation.mapIndexed { i, conversationItem ->
            conversationItem.isPlaying = i == index
            conversationItem
        }
        // Rows change in place rather than through a new list, so the whole adapter is redrawn.
        adapter.notifyDataSetChanged()
    }

    internal fun onStart() {
        listener?.onConversationStarted()
    }

    internal fun onCompletion() {
        canBeInterrupted = true
        updateCurrentlyPlayingItem(-1)
        // Turns back on the nested scrolling that startConversation switched off for the run.
        recyclerView.isNestedScrollingEnabled = true
        listener?.onConversationFinished()
    }

    private fun getConversationFlow(): Flow<ConversationItem> {
        return flow {
            for (item in conversation) {
                // Each item waits 3000 ms before its audio starts, so the first line of the
                // conversation is also delayed by that amount. A line without audio is only shown.
                delay(3000)
                if (item.assets.hasAudio()) soundsUtil.playAudio(item.assets.audioURL)
                item.isPlaying = true
                emit(item)
            }
        }
    }

    private fun submit() {
        adapter.submitList(conversation)
    }

    /**
     * Stops the conversation and its audio when the screen goes.
     */
    fun onDestroy() {
        // Cancelling first stops the flow loop from starting further audio after stopAudio runs.
        job.cancel()
        soundsUtil.stopAudio()
    }
}
