/*
 * Converts guided-conversation responses into GuidedConversationItem rows and answers yes-or-no
 * questions about which parts a response holds. The right mapper builds a row from the next
 * statement's body, with audio and avatar image assets. The left mapper builds a row from a given
 * option once a prediction exists, and carries the predicted segments. Each mapper returns null
 * when its source part is absent. The predicates let callers check a response before mapping it.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import com.norvofen.arabits.activities.model.ActivityAsset
import com.norvofen.arabits.activities.model.AssetType
import com.norvofen.arabits.activities.model.guidedconversation.Avatars
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationItem
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import com.norvofen.arabits.activities.model.guidedconversation.Options

/**
 * mapper functions for converting the original model to model for use in the UI
 */

fun GuidedConversationResponse.conversationRightMapper(avatars: Avatars? = null): GuidedConversationItem? {
    var guidedConversationItem: GuidedConversationItem? = null
    if (nextStatement?.body != null) {
        val arabicText = nextStatement?.body?.text_ar
        val englishText = nextStatement.body.text_en
        val audioUrl = nextStatement.body.audioUri
        // An imageUri on the passed avatars wins; otherwise the response's own avatars, when
        // present, must hold an entry at index 0.
        val thumbnailUri = avatars?.imageUri ?: this.avatars?.get(0)?.imageUri.toString()
        val list = mutableListOf<ActivityAsset>().apply {
            // Audio is added before the image here, and the left mapper uses the reverse order.
            this.add(ActivityAsset(url = audioUrl, assetType = AssetType.Audio))
            thumbnailUri?.let { ActivityAsset(it, assetType = AssetType.Image) }?.let { this.add(it) }
        }
        guidedConversationItem = GuidedConversationItem(
            alignment = "right",
            arabicText = arabicText.orEmpty(),
            englishText = englishText,
            assets = list,
        )
    }
    return guidedConversationItem
}

fun GuidedConversationResponse.conversationLeftMapper(
    avatars: Avatars,
    option: Options,
): GuidedConversationItem? {
   var guidedConversationItem: GuidedConversationItem? = null
    if (predicted != null) {
        // The left row carries no Arabic text. Its English text and audio come from the passed
        // option, and its segments come from the prediction.
        val arabicText = ""
        val englishText = option.text_en
        val audioUrl = option.audioUri
        val thumbnailUri = avatars.imageUri
        val list = mutableListOf<ActivityAsset>().apply {
            thumbnailUri?.let { ActivityAsset(it, assetType = AssetType.Image) }?.let { this.add(it) }
            this.add(ActivityAsset(url = audioUrl, assetType = AssetType.Audio))
        }
        guidedConversationItem = GuidedConversationItem(
            alignment = "left",
            arabicText = arabicText,
            englishText = englishText,
            assets = list,
            segments = predicted?.segments)
    }
    return guidedConversationItem
}

fun GuidedConversationResponse.hasPredicted() = predicted != null
fun GuidedConversationResponse.hasNextStatement() = nextStatement != null
fun GuidedConversationResponse.hasBody() = nextStatement?.body != null
fun GuidedConversationResponse.hasOptions() = nextStatement?.options != null
fun GuidedConversationResponse.hasAvatar() = avatars != null
/**
 * A null predicted or a null text yields false.
 */
fun GuidedConversationResponse.isPredictedTextEmpty() = predicted?.text == ""

// The status is read but does not affect the outcome; any result counts as final.
fun GuidedConversationResponse.isFinalStatement(): Boolean {
    if (hasResult()) {
        result?.status
        return true
    }
    return false
}

fun GuidedConversationResponse.hasResult() = result != null
fun GuidedConversationResponse.getPredicted() = predicted
