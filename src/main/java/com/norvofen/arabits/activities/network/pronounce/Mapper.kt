/*
 * Converts one value of type F into a value of type T.
 */
package com.norvofen.arabits.activities.network.pronounce

interface Mapper<F, T> {

    fun map(from: F): T
}
