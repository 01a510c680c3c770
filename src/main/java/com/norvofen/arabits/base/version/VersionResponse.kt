/*
 * Holds the version-check reply, where Moshi maps the JSON strings "no", "mandatory" and
 * "optional" to update actions.
 */
package com.norvofen.arabits.base.version

import com.squareup.moshi.Json

data class VersionResponse(
    @Json(name = "update") val update: UpdateAction,
    @Json(name = "url") val url: String
) {
    enum class UpdateAction {
        @Json(name = "no") NONE,
        @Json(name = "mandatory") MANDATORY,
        @Json(name = "optional") OPTIONAL
    }
}
