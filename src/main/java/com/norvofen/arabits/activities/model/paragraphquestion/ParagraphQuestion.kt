package com.norvofen.arabits.activities.model.paragraphquestion

import com.squareup.moshi.Json

data class ParagraphQuestion(
    @field:Json(name = "paragraph") val paragraph: String
)
