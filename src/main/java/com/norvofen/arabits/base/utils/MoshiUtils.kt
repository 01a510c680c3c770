/*
 * Wraps the shared Kotlin-aware Moshi instance to turn objects into JSON strings and back. The
 * reified overloads take the class from the type argument instead of an explicit Class.
 */
package com.norvofen.arabits.base.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.text.ParseException

/**
 * Reads the @Json names of Kotlin constructor parameters; shared with the Retrofit converters.
 */
val kotlinMoshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

class MoshiUtils {

   private val moshi: Moshi = kotlinMoshi

   fun <T : Any> serializeObject(cls: Class<T>, obj: T): String {
      val adapter = moshi.adapter(cls)
      return adapter.toJson(obj)
   }

   // Returns null when the JSON is the literal null; malformed JSON throws from Moshi.
   @Throws(ParseException::class, IOException::class)
   fun <T> deserializeObject(cls: Class<T>, data: String): T? {
      val adapter = moshi.adapter(cls)
      return adapter.fromJson(data)
   }

   inline fun <reified T : Any> serializeObject(obj: T): String = serializeObject(T::class.java, obj)

   inline fun <reified T : Any> deserializeObject(data: String): T? = deserializeObject(T::class.java, data)
}
