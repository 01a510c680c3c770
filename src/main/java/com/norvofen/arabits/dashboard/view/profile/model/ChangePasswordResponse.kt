package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * Maps the "ok" field; when absent it stays false and the screen stays open.
 */
data class ChangePasswordResponse(
    @Json(name = "ok")
    val ok: Boolean = false
)
