/*
 * Integer codes for token-refresh outcomes (logout, error, valid), plus one shared string label.
 */
package com.norvofen.arabits.base.network

object TokenCodes {
   const val REFRESH_LOGOUT = 405
   const val REFRESH_ERROR = 505
   const val TOKEN_VALID = 205
   const val label = "RefreshCode"
}
