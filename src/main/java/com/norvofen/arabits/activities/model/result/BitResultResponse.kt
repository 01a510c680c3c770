/*
 * Wraps a single BitProgressResponse in a response property.
 */
package com.norvofen.arabits.activities.model.result

data class BitResultResponse(
    val response: BitProgressResponse
)
