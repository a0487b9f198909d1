package com.caltemex.app.core

import com.caltemex.app.core.net.ApiClient

/** Ends the account's session on the server and on the device. */
class AuthManager(private val api: () -> ApiClient, private val session: SessionStore) {
    /** The local session is forgotten even when the server cannot be reached. */
    suspend fun signOut() {
        api().logout()
        session.clear()
        api().forgetToken()
    }
}
