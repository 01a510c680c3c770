/*
 * Moshi maps a response body holding a single flag under the JSON key valid.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class AccessCodeValidResponse(
        @Json(name = "valid")
        var valid: Boolean
)
