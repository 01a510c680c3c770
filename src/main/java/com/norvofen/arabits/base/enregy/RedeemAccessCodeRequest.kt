/*
 * Request body for redeeming an access code, serialised by Moshi as accessCode.
 */
package com.norvofen.arabits.base.enregy

import com.squareup.moshi.Json

data class RedeemAccessCodeRequest(@Json(name = "accessCode")var accessCode: String)
