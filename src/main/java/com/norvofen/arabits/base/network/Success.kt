/*
 * A successful Result whose get() returns the wrapped data, which may itself be null.
 */
package com.norvofen.arabits.base.network

data class Success<out T>(val data: T) : Result<T>() {
   override fun get() = data
}
