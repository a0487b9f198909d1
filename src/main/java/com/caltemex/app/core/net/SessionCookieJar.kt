package com.caltemex.app.core.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Holds the opaque `caltemex_session` value in memory and injects it as a cookie on every
 * request and accepts no cookies from the server.
 */
class SessionCookieJar : CookieJar {
    /**
     * Volatile so a token set after login is seen by OkHttp's request threads.
     */
    @Volatile
    var sessionToken: String? = null

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // With no token, no cookie is sent and the request goes out without a session.
        val token = sessionToken ?: return emptyList()
        val cookie = Cookie.Builder()
            .name("caltemex_session")
            .value(token)
            .domain(url.host)
            .path("/")
            .httpOnly()
            .apply { if (url.isHttps) secure() }
            .build()
        return listOf(cookie)
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Intentionally empty: cookies sent by the server are never stored.
    }
}
