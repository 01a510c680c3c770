/*
 * Lists the activity kinds the app recognises, each tied by a Moshi @Json name to the string that
 * appears in the JSON. Being Serializable, a constant can be passed wherever Java serialization is
 * used.
 */
package com.norvofen.arabits.dashboard.model.activity

import com.squareup.moshi.Json

import java.io.Serializable

enum class ActivityType: Serializable {
    @Json(name = "ListenAll")
    ListenAll,
    @Json(name = "Listen")
    Listen,
    /**
     * The JSON string is Write but the constant is Writing, so renaming the constant does not
     * change what is decoded, and the annotation must be edited to match the server.
     */
    @Json(name = "Write")
    Writing,
    @Json(name = "MCQ")
    MCQ,
    @Json(name = "Pronunciation")
    Pronunciation,
    @Json(name = "PronunciationQuestion")
    PronunciationQuestion,
    @Json(name = "Learn")
    Learn,
    @Json(name = "Rearrange")
    Rearrange,
    @Json(name = "ListenPronounce")
    ListenPronounce,
    @Json(name = "Dragdrop4x1")
    Dragdrop4x1,
    @Json(name = "Dragdrop4x4")
    Dragdrop4x4,
    @Json(name = "Cards")
    Cards,
    @Json(name = "RearrangeWords")
    RearrangeWords,
    @Json(name = "RearrangeLetters")
    RearrangeLetters,
    @Json(name = "FillInTheBlanks")
    FillInTheBlanks,
    @Json(name = "Compare")
    Compare,
    @Json(name = "Understand")
    Understand,
    @Json(name = "Paragraph")
    Paragraph,
    @Json(name = "ParagraphQuestion")
    ParagraphQuestion,
    @Json(name = "Conversation")
    Conversation,
    @Json(name = "ConversationQuestion")
    ConversationQuestion,
    @Json(name = "Memorize")
    Memorize,
    @Json(name = "Order")
    Order,
    @Json(name = "GuidedConversation")
    GuidedConversation,
    /**
     * Serves as the constructor default for Practice.activityType.
     */
    @Json(name = "")
    Unknown,
}
