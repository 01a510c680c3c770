package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * JSON names are the file extensions, so an unlisted type fails to parse.
 */
enum class AssetType : Serializable {
    /**
     * MP3 File
     */
    @Json(name = "mp3")
    Audio,

    /**
     * PNG File
     */
    @Json(name = "png")
    Image,

    /**
     * GIF File
     */
    @Json(name = "gif")
    GIF,

    /**
     * JSON File
     */
    @Json(name = "json")
    JSON
}
