/*
 * Tests the rules of ClassroomActivity on their own with Robolectric, without the stub server or
 * Compose: which addresses load, where followed links go, how file choosers and permission
 * requests are answered, and how screen sharing starts and stops. Each test goes through
 * ClassroomActivity.open from a throwaway activity and builds the activity from the intent that
 * call starts, so the same intent path as in the app is used. The page's side is played by calling
 * the WebView's clients and JavaScript interface directly, while system answers are supplied
 * through shadows.
 */
package com.caltemex.app.classroom

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.ui.classroom.ClassroomActivity
import com.caltemex.app.ui.classroom.ScreenShareService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The rules the classroom rests on: portal-only pages, chooser, media permissions, screen share. */
@RunWith(AndroidJUnit4::class)
class ClassroomRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<SchoolApp>()
    /**
     * The trailing slash is trimmed so "$base/classroom" has a single slash.
     */
    private val base get() = app.api.baseUrl.trimEnd('/')

    private fun open(path: String, token: String? = "t0k3n"): ClassroomActivity {
        // The throwaway host only exists to start the classroom activity with the given token and
        // path.
        ClassroomActivity.open(Robolectric.buildActivity(Activity::class.java).setup().get(), token, path)
        // The started intent is recorded on the application's shadow.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ClassroomActivity::class.java, intent).setup().get()
    }

    private fun webViewOf(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun offPortalAddressesFallBackAndOtherHostsGoToTheSystem() {
        val web = webViewOf(open("https://evil.example/classroom"))
        // A full address on another host is not loaded; the activity falls back to the portal's
        // classroom page.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("$base/classroom?v="))
        // A plain main-frame GET with a gesture, fed straight to the WebView client's override
        // check.
        fun follow(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // False leaves a portal address to the WebView itself.
        assertFalse(follow("$base/classroom/room/7"))
        // True stops the WebView loading a foreign host; the address goes out as an ACTION_VIEW
        // intent instead.
        assertTrue(follow("https://meet.other.example/x"))
        val external = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://meet.other.example/x", external.dataString)
    }

    @Test fun theFileChooserAnswersOnceWithThePickOrNull() {
        val activity = open("/classroom")
        val web = webViewOf(activity)
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val picked = Uri.parse("content://files/1")
        // Two rounds: one picks a file, the other is cancelled with no data.
        for (result in listOf(Intent().setData(picked), null)) {
            // Returning true means the client has taken the callback and must answer it exactly
            // once per round.
            assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answers += it }, params))
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        // Exactly two answers: neither round was answered twice or left unanswered.
        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
    }

    /**
     * Records whether the page's request was granted, and with which resources, or denied.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://portal")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test fun mediaIsGrantedToThePageOnlyAfterTheSystemAnswers() {
        val activity = open("/classroom")
        val chrome = shadowOf(webViewOf(activity)).webChromeClient!!
        val both = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        val mic = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(both)
        chrome.onPermissionRequest(mic)
        // The one system dialog (asked at the first resume) is still open: nothing is settled yet.
        val asked = shadowOf(activity).lastRequestedPermission
        // Both page requests wait on a single system dialog covering camera and microphone.
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toSet())
        assertNull(both.granted); assertFalse(both.denied); assertNull(mic.granted)

        // The user allows the mic and refuses the camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 and -1 are the PERMISSION_GRANTED and PERMISSION_DENIED codes; the grant on the
        // application shadow makes the permission check agree with this answer.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { if (it == Manifest.permission.RECORD_AUDIO) 0 else -1 }.toIntArray())
        // A request that needs the refused camera is denied as a whole, while the microphone-only
        // request gets just the microphone.
        assertTrue(both.denied)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), mic.granted)
    }

    @Test fun theScreenShareServiceStartsRunsAndStops() {
        val activity = open("/classroom")
        val web = webViewOf(activity)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidClassroom") as ClassroomActivity.ClassroomBridge
        // Called as the page's script would call it, which makes the activity ask for consent
        // through an activity result.
        bridge.startScreenShare()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())

        val start = shadowOf(app).nextStartedService
        assertEquals(ScreenShareService::class.java.name, start.component?.className)
        assertEquals(ScreenShareService.ACTION_START, start.action)
        // The consent result code travels to the service in the screen_code extra.
        assertEquals(Activity.RESULT_OK, start.getIntExtra("screen_code", 0))
        // The host hands over no real projection here, so the service goes to the foreground, finds
        // nothing to capture, tells the page and stops itself.
        val service = Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1).get()
        // A non-zero notification id shows the service did go to the foreground.
        assertNotEquals(0, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // Idling the main looper runs the call to the page that the service posted.
        shadowOf(Looper.getMainLooper()).idle()
        // The page's stop hook, called only if the page defined it.
        assertEquals("window.__vcScreenStop&&window.__vcScreenStop()", shadowOf(web).lastEvaluatedJavascript)

        bridge.stopScreenShare()
        // Stopping from the bridge stops the same service.
        assertEquals(ScreenShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
