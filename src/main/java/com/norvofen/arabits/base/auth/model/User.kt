/*
 * Maps a user JSON object through Moshi. Only id and key are non-null strings, and the profile
 * fields may be null. tier is a free string matching UserTier's type, and disabledFeatures is an
 * optional list of strings.
 */
package com.norvofen.arabits.base.auth.model

import com.squareup.moshi.Json

data class User(
    @Json(name= "id")
    val id: String,
    @Json(name = "name")
    var name: String?,
    @Json(name= "schoolname")
    val schoolName: String?,
    @Json(name= "avatar")
    val avatar: String?,
    @Json(name = "grade")
    var grade: String?,
    @Json(name = "role")
    val role: String?,
    @Json(name = "email")
    var email: String?,
    @Json(name = "tier")
    var tier: String?,
    @Json(name= "key")
    val key: String,
    @Json(name= "disabledFeatures")
    var disabledFeatures: List<String>?
)
