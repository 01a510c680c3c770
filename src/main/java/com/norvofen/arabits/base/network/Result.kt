/*
 * Sealed base for call outcomes; get() returns null unless a subclass overrides it, as Success
 * does.
 */
package com.norvofen.arabits.base.network

sealed class Result<out T> {
    open fun get(): T? = null
}
