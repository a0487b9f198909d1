/*
 * Follows a teacher from the school picker through the more tab to the classroom card, then checks
 * the ClassroomActivity that card starts. Robolectric records the started intent instead of
 * running it, so the test builds the activity from that intent itself. The built activity must
 * load the portal's classroom page, give the WebView the session token as a cookie for the server
 * URL and register the JavaScript bridge.
 */
package com.caltemex.app.classroom

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import com.caltemex.app.ui.classroom.ClassroomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ClassroomJobTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test fun theClassroomCardOpensThePortalWithTheSessionCookie() {
        compose.signIn("teacher1")
        // teacher1 belongs to more than one school, so the picker comes first.
        compose.waitForText("انتخاب مدرسه")
        compose.onNodeWithText("مجتمع آموزشی فرهنگ").performClick()
        compose.waitForText("کلاس‌های من")
        compose.onNodeWithText("بیشتر").performClick()
        compose.waitForText("ورود به کلاس مجازی")
        compose.onNodeWithText("ورود به کلاس مجازی").performScrollTo().performClick()

        val app = compose.activity.application as SchoolApp
        // The intent the card started is read from the activity's shadow, where Robolectric keeps
        // it.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(ClassroomActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ClassroomActivity::class.java, intent).setup().get()
        // The WebView is the first child of the activity's content root.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Only the prefix is checked: the page is the classroom path followed by a v query
        // parameter.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("${server.url}/classroom?v="))
        // The cookie holds exactly the current session token under that name, so the portal sees
        // the signed-in user.
        assertEquals("caltemex_session=${app.session.token}", CookieManager.getInstance().getCookie(server.url))
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidClassroom"))
    }
}
