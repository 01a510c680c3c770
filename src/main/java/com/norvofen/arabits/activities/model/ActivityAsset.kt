/*
 * Moshi-mapped, serializable asset reference pairing a mutable url with its file-format type.
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json
import java.io.Serializable

data class ActivityAsset(
    @Json(name = "url")
    var url: String,
    @Json(name = "type")
    val assetType: AssetType
) : Serializable
