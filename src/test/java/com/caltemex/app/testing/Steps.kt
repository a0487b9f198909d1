package com.caltemex.app.testing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.caltemex.app.MainActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * The app under test. Its screens' coroutines run on the main thread, as on a phone: on the rule's
 * own dispatcher they went on on the network thread after a reply, and a frame drawn there raced
 * the test's. A delay waits in real time, as Robolectric's main clock stands still.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule(MainActivity::class.java, MainThread)

/** Dispatches as Dispatchers.Main does, but is no Delay: a delay runs on the real clock. */
private object MainThread : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Main.dispatch(context, block)
}

/**
 * Waits until some node shows [text] (substring), as the app's calls to the stub server return. A
 * text field's own input does not count, so a typed text is found only once the app shows it.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = true) and !hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits until the stub server's store shows [done], letting the app's main thread run meanwhile. */
fun ComposeTestRule.waitForStore(done: () -> Boolean) = waitUntil(10_000) { waitForIdle(); done() }

/** Scrolls the screen's lazy list to a node showing [text] (substring) once it has loaded. */
fun ComposeTestRule.scrollToText(text: String) = waitUntil(10_000) {
    runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

/** Signs in through the app's own login screen. */
fun ComposeTestRule.signIn(username: String, password: String = "Pass1234") {
    waitUntil(10_000) { onAllNodes(androidx.compose.ui.test.hasTestTag("login_username")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("login_username").performTextInput(username)
    onNodeWithTag("login_password").performTextInput(password)
    onNodeWithTag("login_submit").performClick()
}
