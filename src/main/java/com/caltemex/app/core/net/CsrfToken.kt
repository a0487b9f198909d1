/*
 * Derives a CSRF token deterministically from the session token, so one session always yields the
 * same token and nothing is stored between calls.
 */
package com.caltemex.app.core.net

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * CSRF token: `HMAC-SHA256(key = sessionToken, data = "caltemex-csrf-v1")`, as lowercase hex.
 */
fun csrfTokenFor(sessionToken: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    // An empty session token throws IllegalArgumentException here, because SecretKeySpec rejects
    // empty keys.
    mac.init(SecretKeySpec(sessionToken.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val digest = mac.doFinal("caltemex-csrf-v1".toByteArray(Charsets.UTF_8))
    // Each byte becomes two hex digits, so the 32-byte digest becomes a 64-character string.
    return digest.joinToString("") { "%02x".format(it) }
}
