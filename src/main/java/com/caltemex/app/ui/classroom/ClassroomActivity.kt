package com.caltemex.app.ui.classroom

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.caltemex.app.BuildConfig
import com.caltemex.app.SchoolApp

/**
 * Video-class host.
 *
 * Camera/mic permission is granted at the Android OS level and exposed to
 * the page through the AndroidClassroom interface. Screen frames are
 * captured natively by ScreenShareService and pushed into the page with
 * evaluateJavascript.
 */
class ClassroomActivity : ComponentActivity() {

    private var webView: WebView? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /** Media permission requests waiting for the OS dialog to finish. */
    private val pendingPermissions = ArrayDeque<PermissionRequest>()
    private var mediaRequestInFlight = false
    /** Whether a native screen share is running. */
    private var screenSharing = false
    private var mediaPermissionsAsked = false

    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileCallback ?: return@registerForActivityResult
        fileCallback = null
        // A canceled or empty pick reports null, and the callback is always invoked once so the
        // page can open the chooser again.
        val uris = if (result.resultCode != RESULT_OK || result.data == null) null
        else {
            val clip = result.data!!.clipData
            // A multi-select result arrives in clipData; a single pick comes only in data.
            if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
            else result.data!!.data?.let { arrayOf(it) }
        }
        cb.onReceiveValue(uris)
    }

    /**
     * Camera/Mic — one grouped OS dialog for both. On the result every
     * waiting page request is granted, or denied when the OS refused a
     * resource it needs.
     */
    private val mediaPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        mediaRequestInFlight = false
        while (pendingPermissions.isNotEmpty()) {
            val req = pendingPermissions.removeFirst()
            // A request is denied as a whole when any resource it asks for lacks its OS
            // permission. Resources other than camera and mic never block it.
            val osBlocked = req.resources.any { r ->
                when (r) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        !hasPermission(Manifest.permission.CAMERA)
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        !hasPermission(Manifest.permission.RECORD_AUDIO)
                    else -> false
                }
            }
            try {
                // The request may already be canceled or settled, so a throw here is swallowed and
                // the rest of the queue still drains.
                if (osBlocked) req.deny() else req.grant(req.resources)
            } catch (_: Exception) { /* request already settled */ }
        }
    }

    /** MediaProjection consent screen. */
    private val screenCapture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            try {
                val intent = Intent(this, ScreenShareService::class.java).apply {
                    action = ScreenShareService.ACTION_START
                    // resultCode is always RESULT_OK here; the service receives it with the
                    // consent data.
                    putExtra("screen_code", result.resultCode)
                    putExtra("screen_data", data)
                }
                ContextCompat.startForegroundService(this, intent)
                // Set only after the service start returns. On failure the page is told the share
                // stopped.
                screenSharing = true
            } catch (_: Exception) {
                notifyScreenStopped()
            }
        } else {
            // User declined the system screen-capture dialog.
            notifyScreenStopped()
        }
    }

    companion object {
        private const val EXTRA_PATH = "classroom_path"
        private const val EXTRA_TOKEN = "classroom_token"

        fun open(context: android.content.Context, token: String?, path: String = "/classroom") {
            context.startActivity(
                Intent(context, ClassroomActivity::class.java)
                    .putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_TOKEN, token)
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = (intent.getStringExtra(EXTRA_PATH)?.takeIf { it.isNotBlank() } ?: "/classroom")
        val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        // Trimming the slash keeps "$baseUrl$path" at a single slash when path starts with "/".
        // The portal is the app's server, so tests and local runs point it at the same address.
        val baseUrl = (application as SchoolApp).api.baseUrl.trimEnd('/')
        val portalHost = Uri.parse(baseUrl).host ?: "portal.example"
        val requested = if (path.startsWith("http")) path else "$baseUrl$path"
        // A full address off the portal's domain falls back to the default classroom page.
        val url = if (isPortalUrl(requested, portalHost)) requested else "$baseUrl/classroom"

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // With a null or blank token no session cookie is set, and the page loads without one.
        if (token.isNotBlank()) {
            // Session cookie for both the base URL and its host.
            // httponly keeps page scripts from reading the token; secure limits it to https
            // requests, so it is left off only when the configured portal itself is plain http.
            // The host entry keeps the portal's scheme: an https twin would replace the http one.
            val secure = if (baseUrl.startsWith("https")) " secure;" else ""
            val cookie = "caltemex_session=$token; path=/;$secure httponly"
            cookieManager.setCookie(baseUrl, cookie)
            cookieManager.setCookie("${Uri.parse(baseUrl).scheme}://$portalHost", cookie)
        }
        // Flushing before the first loadUrl makes the cookie present on the initial request.
        cookieManager.flush()

        webView = WebView(this)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        setContentView(webView!!, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Content must never hide under a phone's status/nav bar or the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(webView!!) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding takes the larger of nav bar and keyboard so they don't stack: nav 48
            // px, keyboard 300 px gives 300 px.
            view.setPadding(
                bars.left, bars.top, bars.right,
                maxOf(bars.bottom, ime.bottom)
            )
            insets
        }

        with(webView!!.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Remote audio and video can start playing without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = userAgentString + " MadreseYar-Android/${BuildConfig.VERSION_NAME}"
        }

        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val needed = mutableListOf<String>()
                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        needed.add(Manifest.permission.CAMERA)
                    if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        needed.add(Manifest.permission.RECORD_AUDIO)
                    val missing = needed.filterNot { hasPermission(it) }
                    if (missing.isEmpty()) {
                        try { request.grant(request.resources) } catch (_: Exception) {}
                    } else {
                        // AWAIT the OS result — never grant an android.permission
                        // that isn't actually granted. Queue, ask once, then
                        // settle with whatever came back.
                        pendingPermissions.addLast(request)
                        ensureMediaPermissions()
                    }
                }
            }

            // Dropping a canceled request keeps the result callback from granting or denying it
            // later.
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                if (request != null) pendingPermissions.remove(request)
            }

            // ── Page alerts/confirms/prompts as native dialogs ──────────
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                // Returning false lets WebView show its own default dialog.
                if (message == null || result == null) return false
                AlertDialog.Builder(this@ClassroomActivity)
                    .setMessage(message)
                    .setPositiveButton("تأیید") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // Returning true means this dialog must settle result; the cancel listener covers
                // dismissal by back or outside tap.
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                if (message == null || result == null) return false
                AlertDialog.Builder(this@ClassroomActivity)
                    .setMessage(message)
                    .setPositiveButton("تأیید") { _, _ -> result.confirm() }
                    .setNegativeButton("انصراف") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: android.webkit.JsPromptResult?): Boolean {
                if (message == null || result == null) return false
                val input = android.widget.EditText(this@ClassroomActivity).apply {
                    setText(defaultValue ?: "")
                }
                AlertDialog.Builder(this@ClassroomActivity)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton("تأیید") { _, _ -> result.confirm(input.text.toString()) }
                    .setNegativeButton("انصراف") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onShowFileChooser(
                view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                // A chooser still waiting gets null first, so its page-side promise does not hang.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                return try {
                    filePicker.launch(params!!.createIntent())
                    true
                } catch (_: Exception) { fileCallback = null; false }
            }
        }

        // The page sees this bridge as window.AndroidClassroom.
        webView!!.addJavascriptInterface(ClassroomBridge(), "AndroidClassroom")

        // Stay inside the portal's domain and its subdomains. Any other link
        // is handed to the device browser.
        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                val target = request?.url ?: return false
                val host = target.host.orEmpty()
                // Portal links stay in the WebView. Every other host, and a link with none (tel:,
                // mailto:), is handed to an external app, and the load is consumed even when no app
                // opens it.
                if (host == portalHost || host.endsWith(".$portalHost")) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, target))
                } catch (_: Exception) {}
                return true
            }
        }

        // The timestamp makes each launch URL unique. "/classroom?id=5" gets
        // "&v=<version>-<millis>" appended.
        val sep = if (url.contains("?")) "&" else "?"
        webView!!.loadUrl("$url${sep}v=${BuildConfig.VERSION_NAME}-${System.currentTimeMillis()}")
    }

    private fun notifyScreenStopped() {
        screenSharing = false
        // Posting runs the script on the UI thread even when the service calls stopSink from
        // another thread.
        webView?.post {
            webView?.evaluateJavascript("window.__vcScreenStop&&window.__vcScreenStop()", null)
        }
    }

    private fun hasPermission(perm: String) =
        ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    /** True when [candidate] is a web address on the portal's domain or one of its subdomains. */
    private fun isPortalUrl(candidate: String, portalHost: String): Boolean {
        // Any backslash rejects the candidate before parsing, so the host check never depends on
        // how a backslash is read.
        if (candidate.contains('\\')) return false
        val parsed = Uri.parse(candidate)
        val scheme = parsed.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = parsed.host?.lowercase() ?: return false
        val allowed = portalHost.lowercase()
        // The leading dot keeps look-alike hosts out: "evilportal.example" fails while
        // "live.portal.example" passes.
        return host == allowed || host.endsWith(".$allowed")
    }

    /**
     * Ask the OS for camera and mic in a single grouped dialog. When both
     * are already granted, settle every queued request right away.
     */
    private fun ensureMediaPermissions() {
        // Only one OS dialog runs at a time. Requests queued meanwhile are settled by the
        // mediaPermissions result, which drains the whole queue.
        if (mediaRequestInFlight) return
        val needed = mutableListOf<String>()
        if (!hasPermission(Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA)
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO)
        if (needed.isEmpty()) {
            // Already granted — settle anything that was waiting.
            while (pendingPermissions.isNotEmpty()) {
                val req = pendingPermissions.removeFirst()
                try { req.grant(req.resources) } catch (_: Exception) {}
            }
            return
        }
        mediaRequestInFlight = true
        // Marks the proactive ask as done, so the first onResume does not launch a second dialog.
        mediaPermissionsAsked = true
        try { mediaPermissions.launch(needed.toTypedArray()) }
        catch (_: Exception) { mediaRequestInFlight = false }
    }

    /** Push one captured frame into the page. */
    private fun pushFrame(dataUrl: String) {
        val wv = webView ?: return
        wv.post {
            wv.evaluateJavascript(
                "window.__vcScreenFrame&&window.__vcScreenFrame('" + dataUrl + "')", null
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Sinks are reattached on every resume because onPause clears frameSink.
        ScreenShareService.frameSink = { frame -> pushFrame(frame) }
        ScreenShareService.stopSink = { notifyScreenStopped() }
        // Asks once per activity instance, before the page requests anything; later asks come from
        // page requests or the bridge.
        if (!mediaPermissionsAsked) {
            mediaPermissionsAsked = true
            ensureMediaPermissions()
        }
        // Nudge the page to retry media access after returning.
        webView?.postDelayed({
            webView?.evaluateJavascript(
                "window.__vcRetryMedia&&window.__vcRetryMedia()", null
            )
        }, 700)
    }

    override fun onPause() {
        // Stop pushing frames while hidden; the service itself keeps running.
        ScreenShareService.frameSink = null
        super.onPause()
    }

    @Deprecated("Back navigation inside the classroom")
    override fun onBackPressed() {
        // Back walks the page history first and leaves the activity only at its start.
        if (webView?.canGoBack() == true) webView?.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Sinks are cleared before stopping, so service callbacks never reach a destroyed WebView.
        ScreenShareService.frameSink = null
        ScreenShareService.stopSink = null
        // Leaving the classroom ends any native share.
        if (screenSharing) ScreenShareService.stop(this)
        // Loading a blank page first unloads the classroom page before the WebView is destroyed.
        webView?.apply { loadUrl("about:blank"); destroy() }
        webView = null
        super.onDestroy()
    }

    /** Exposed to the page as window.AndroidClassroom. */
    inner class ClassroomBridge {
        @Suppress("unused")
        @JavascriptInterface
        fun isAndroidApp() = true

        /** Native screen share is always offered on this host. */
        @JavascriptInterface
        fun canShareScreen() = true

        /** True only when BOTH camera and mic are OS-granted. */
        @JavascriptInterface
        fun hasMediaPermission() =
            ContextCompat.checkSelfPermission(this@ClassroomActivity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this@ClassroomActivity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

        /** Ask the OS for camera+mic (the system dialog). */
        @JavascriptInterface
        fun requestMediaPermissions() {
            runOnUiThread { ensureMediaPermissions() }
        }

        /** Open the app's settings page (for a blocked OS permission). */
        @JavascriptInterface
        fun openAppSettings() {
            runOnUiThread {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {}
            }
        }

        /** Kick native screen capture. */
        @JavascriptInterface
        fun startScreenShare() {
            runOnUiThread {
                // A second start while sharing is ignored, so no second consent screen opens.
                if (screenSharing) return@runOnUiThread
                try {
                    val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    screenCapture.launch(mgr.createScreenCaptureIntent())
                } catch (e: Exception) {
                    notifyScreenStopped()
                }
            }
        }

        /** Stop native capture. */
        @JavascriptInterface
        fun stopScreenShare() {
            runOnUiThread {
                // The flag is cleared at once, so a new share can start without waiting for the
                // service to report back.
                screenSharing = false
                ScreenShareService.stop(this@ClassroomActivity)
            }
        }
    }
}
