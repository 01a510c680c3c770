/*
 * By default, builds an id from the first 20 UUID characters with the hyphens removed (17 remain)
 * plus the epoch milliseconds, e.g. 30 characters for a 13-digit count.
 */
package com.norvofen.arabits.base.utils

import java.util.UUID

data class Random(val randomString: String? =
   UUID.randomUUID().toString()
      .substring(0, 20)
      .replace("-", "")
      .plus(System.currentTimeMillis())
)
