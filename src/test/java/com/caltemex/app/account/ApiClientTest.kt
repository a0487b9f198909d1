/*
 * Exercises ApiClient directly against the stub server inside runBlocking, and SessionStore on its
 * own. Each ApiResult variant is reached: Http with a status and message for refused requests,
 * Unauthorized before any token is adopted, Ok with the decoded value, and Network for a
 * connection nobody accepts. A token returned by login does nothing until adoptToken is called,
 * and every test here makes that step explicit.
 */
package com.caltemex.app.account

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.core.SessionStore
import com.caltemex.app.core.net.ApiClient
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.testing.StubServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @get:Rule val server = StubServerRule()

    @Test fun signInChecksThePasswordAndTheTokenOpensTheSession() = runBlocking {
        val api = ApiClient(server.url)
        val wrong = api.login("teacher1", "nope")
        assertTrue(wrong is ApiResult.Http)
        assertEquals("نام کاربری یا رمز عبور نادرست است.", (wrong as ApiResult.Http).message)

        // Login alone does not sign the client in: with no token adopted yet, the session call is
        // Unauthorized.
        assertEquals(ApiResult.Unauthorized, api.session())
        val ok = api.login("teacher1", "Pass1234") as ApiResult.Ok
        api.adoptToken(ok.value.token)
        val session = api.session() as ApiResult.Ok
        assertEquals("teacher", session.value.user.role)
    }

    @Test fun writesCarryTheCsrfTokenAndErrorBodiesGiveTheirMessage() = runBlocking {
        val api = ApiClient(server.url)
        api.adoptToken((api.login("teacher1", "Pass1234") as ApiResult.Ok).value.token)
        // A refused write answers with the server's own detail, not a generic text.
        val refused = api.changePassword("wrong-current", "NewPass99") as ApiResult.Http
        assertEquals(400, refused.status)
        assertTrue(refused.message.isNotBlank() && !refused.message.startsWith("درخواست نامعتبر"))
        // The change is only accepted with the right current password, and afterwards the new
        // password signs in.
        assertTrue(api.changePassword("Pass1234", "NewPass99").isOk)
        assertTrue(api.login("teacher1", "NewPass99").isOk)
    }

    @Test fun aRefusedConnectionIsANetworkError() = runBlocking {
        // Port 0 asks the system for a free port; closing the socket at once leaves nothing
        // listening there, so the connect is refused.
        val port = ServerSocket(0).use { it.localPort }
        val r = ApiClient("http://127.0.0.1:$port").login("teacher1", "Pass1234")
        assertTrue(r is ApiResult.Network)
        assertTrue((r as ApiResult.Network).message.startsWith("خطای شبکه"))
    }

    @Test fun theSessionStoreSurvivesANewStore() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        SessionStore(context).apply {
            token = "t1"; role = "parent"; schoolId = 3; modules = setOf("grades"); selectedStudentId = 7
        }
        // A second instance on the same context must read every value back from storage, not from
        // the first object's memory.
        val again = SessionStore(context)
        assertTrue(again.hasSession)
        assertEquals(listOf("parent", 3, setOf("grades"), 7), listOf(again.role, again.schoolId, again.modules, again.selectedStudentId))
        // Clearing through one instance removes the stored values, so a third instance starts with
        // no session.
        again.clear()
        assertTrue(!SessionStore(context).hasSession)
    }
}
