/*
 * Converts a value of type F to T, also given its position index.
 */
package com.norvofen.arabits.activities.network.pronounce

interface IndexedMapper<F, T> {

    fun map(index: Int, from: F): T
}
