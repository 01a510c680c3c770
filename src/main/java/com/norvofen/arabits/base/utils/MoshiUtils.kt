package com.norvofen.arabits.base.utils

import com.squareup.moshi.Moshi
import java.io.IOException
import java.text.ParseException

class MoshiUtils {

   private val moshi: Moshi = Moshi.Builder().build()

   /**
    * A new adapter is looked up per call; Moshi caches adapters per type.
    */
   fun <T : Any> serializeObject(cls: Class<T>, obj: T): String {
      val adapter = moshi.adapter(cls)
      return adapter.toJson(obj)
   }

   @Throws(ParseException::class, IOException::class)
   fun <T> deserializeObject(cls: Class<T>, data: String): T? {
      val adapter = moshi.adapter(cls)
      // Returns null when the JSON is the literal null; malformed JSON throws.
      return adapter.fromJson(data)
   }
}
