package com.caltemex.app.testing

import com.caltemex.stub.Store
import com.caltemex.stub.StubServer
import org.junit.rules.ExternalResource

/**
 * A fresh stub school server per test: a new store from stubs/seed.json on an ephemeral
 * 127.0.0.1 port, with `caltemex.api.baseUrl` pointing the app at it while the test runs.
 */
class StubServerRule : ExternalResource() {
    lateinit var store: Store
        private set
    lateinit var server: StubServer
        private set
    val url: String get() = server.url

    override fun before() {
        store = Store()
        server = StubServer.create(store)
        server.start()
        System.setProperty("caltemex.api.baseUrl", server.url)
    }

    override fun after() {
        server.stop()
        System.clearProperty("caltemex.api.baseUrl")
    }
}
