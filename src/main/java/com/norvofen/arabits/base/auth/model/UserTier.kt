/*
 * Tier names as string constants, the same type as User.tier.
 */
package com.norvofen.arabits.base.auth.model

object UserTier {
    const val guest = "guest"
    const val paid = "paid"
}
