/*
 * A failed Result holding a numeric code, an editable message and an optional Bundle; its get()
 * returns null.
 */
package com.norvofen.arabits.base.network

import android.os.Bundle

data class ErrorResult<out T>(val errorCode: Int, var errorMessage: String, var bundle: Bundle? = null) : Result<T>()
