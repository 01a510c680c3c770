/*
 * Supplies a fixed, offline BitQuestionsResponse built from an embedded JSON text. getMock decodes
 * that text through MoshiUtils and returns the result, so callers get the same shape of data the
 * network layer would decode, without making a request.
 */
package com.norvofen.arabits.activities.network

import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.base.utils.MoshiUtils

/**
 * A single shared instance whose only mutable-free state is the JSON text; getMock is its only
 * public member.
 */
object MockActivitiesResponse {

    /**
     * Wraps one MCQ question under data.questions, with four options of which only the first has
     * is_correct set to true. Each option carries one mp3 asset, and the question carries one mp3
     * and one png, all given as paths without a host. Key spellings such as is_correct, q_id, _id
     * and __v must match what BitQuestionsResponse's decoding expects, so change them only
     * together with that model.
     */
    private val json = "{\n" +
            "    \"ticketId\": \"LkNcAiXmfIW1Zgkym7ji\",\n" +
            "    \"data\": {\n" +
            "        \"activityId\": \"5e2958351c9d44001d094566\",\n" +
            "        \"lessonId\": \"XnxtWfx\",\n" +
            "        \"courseId\": \"foundation\",\n" +
            "        \"status\": \"started\",\n" +
            "        \"questions\": [\n" +
            "            {\n" +
            "                \"options\": [\n" +
            "                    {\n" +
            "                        \"id\": \"tH6dl\",\n" +
            "                        \"value\": \"نسر\",\n" +
            "                        \"is_correct\": true,\n" +
            "                        \"assets\": [\n" +
            "                            {\n" +
            "                                \"url\": \"/audio/snake\",\n" +
            "                                \"type\": \"mp3\"\n" +
            "                            }\n" +
            "                        ]\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"id\": \"IcFgd\",\n" +
            "                        \"value\": \"بطيخ\",\n" +
            "                        \"is_correct\": false,\n" +
            "                        \"assets\": [\n" +
            "                            {\n" +
            "                                \"url\": \"/audio/alligator\",\n" +
            "                                \"type\": \"mp3\"\n" +
            "                            }\n" +
            "                        ]\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"id\": \"v2x39\",\n" +
            "                        \"value\": \"توت\",\n" +
            "                        \"is_correct\": false,\n" +
            "                        \"assets\": [\n" +
            "                            {\n" +
            "                                \"url\": \"/audio/watermelon\",\n" +
            "                                \"type\": \"mp3\"\n" +
            "                            }\n" +
            "                        ]\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"id\": \"wtNNn\",\n" +
            "                        \"value\": \"ثعبان\",\n" +
            "                        \"is_correct\": false,\n" +
            "                        \"assets\": [\n" +
            "                            {\n" +
            "                                \"url\": \"/audio/blueberry\",\n" +
            "                                \"type\": \"mp3\"\n" +
            "                            }\n" +
            "                        ]\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"_id\": \"5e2d32c8103aec01a94d0ae6\",\n" +
            "                \"q_id\": \"8\",\n" +
            "                \"question\": {\n" +
            "                    \"value\": \"Select the word in Arabic for :\",\n" +
            "                    \"assets\": [\n" +
            "                        {\n" +
            "                            \"url\": \"/audio/watermelon\",\n" +
            "                            \"type\": \"mp3\"\n" +
            "                        },\n" +
            "                        {\n" +
            "                            \"url\": \"/thumbnails/watermelon\",\n" +
            "                            \"type\": \"png\"\n" +
            "                        }\n" +
            "                    ]\n" +
            "                },\n" +
            "                \"type\": \"MCQ\",\n" +
            "                \"__v\": 0\n" +
            "            }\n" +
            "        ]\n" +
            "    }\n" +
            "}"

    /**
     * Decodes json afresh on every call, so each caller gets a separately parsed object. If
     * deserializeObject returns null, the !! throws a NullPointerException, so a caller never
     * receives null from this method.
     */
    fun getMock(): BitQuestionsResponse {
        return MoshiUtils().deserializeObject(BitQuestionsResponse::class.java, json)!!
    }


}
