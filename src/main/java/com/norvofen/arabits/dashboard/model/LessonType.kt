/*
 * Lists the three lesson kinds, each read from the same-named JSON string.
 */
package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json

enum class LessonType {
    @Json(name = "Learn") Learn,
    @Json(name = "Assessment") Assessment,
    @Json(name = "Revision") Revision
}
