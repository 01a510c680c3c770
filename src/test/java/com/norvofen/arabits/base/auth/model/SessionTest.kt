/*
 * Checks Session.isValid: it needs non-blank access and refresh tokens and an expiry set by
 * calculateExpiry that lies in the future.
 */
package com.norvofen.arabits.base.auth.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
    private fun session(access: String = "a", refresh: String = "r", expiresIn: Long = 3600) =
        Session(access, expiresIn, Session.TokenType.Bearer, refresh, User("1", null, null, null, null, null, null, null, "key", null))

    @Test
    fun validOnlyWithBothTokensAndAFutureExpiry() {
        val parsed = session()
        assertFalse("a parsed session has no expiry yet", parsed.isValid())
        parsed.calculateExpiry()
        assertTrue(parsed.isValid())
        // A refresh token of only a space counts as missing.
        assertFalse(session(refresh = " ").apply { calculateExpiry() }.isValid())
        // A negative expiresIn puts the computed expiry in the past.
        assertFalse(session(expiresIn = -1).apply { calculateExpiry() }.isValid())
    }
}
