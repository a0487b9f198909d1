package com.caltemex.app

import android.app.Application
import com.caltemex.app.core.AuthManager
import com.caltemex.app.core.SessionStore
import com.caltemex.app.core.net.ApiClient

class SchoolApp : Application() {
    lateinit var session: SessionStore
        private set

    /**
     * Built at first use, so the server address setting (the system property
     * `caltemex.api.baseUrl`, else BuildConfig.API_BASE_URL) is read when the app first talks to it.
     */
    val api: ApiClient by lazy {
        ApiClient(System.getProperty("caltemex.api.baseUrl")?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE_URL)
    }

    lateinit var auth: AuthManager
        private set

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        auth = AuthManager({ api }, session)
    }
}
