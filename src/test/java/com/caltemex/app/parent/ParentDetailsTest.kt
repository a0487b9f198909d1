/*
 * Checks a paid parent's detail screens through Compose against the stub server. A parent has to
 * be activated first, so each test runs the purchase flow through ApiClient before the UI signs
 * in: parent1 sends a receipt and the super-admin approves it. Screens are opened from the more
 * tab and left with the back button, and results are checked on screen and, for notification reads
 * and password changes, in the stub store as well.
 */
package com.caltemex.app.parent

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.core.net.ApiClient
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.adminActivationRequests
import com.caltemex.app.core.net.adminDecideActivation
import com.caltemex.app.core.net.submitActivation
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import com.caltemex.stub.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParentDetailsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /** Logs [username] in on [api]; the session token is what every later call sends. */
    private suspend fun ApiClient.signedIn(username: String, password: String = "Pass1234"): ApiClient = apply {
        // A login that is not Ok fails the cast; apply returns the same client, so calls can
        // chain.
        adoptToken((login(username, password) as ApiResult.Ok).value.token)
    }

    /** The product's own purchase flow: parent1 sends a receipt, the super_admin approves it. */
    private fun activateParent1() = runBlocking {
        val api = ApiClient(server.url).signedIn("parent1")
        assertTrue(api.submitActivation(
            planId = 1, reference = "TRX-77", date = "1403/09/01", time = "10:30", cardLastFour = "1234",
            payerName = "محمد رضایی", note = "", receiptName = "receipt.png", receiptBytes = byteArrayOf(1, 2, 3),
            receiptMime = "image/png",
        ).isOk)
        // The same client takes on the super-admin's token to decide the request.
        api.signedIn("superadmin")
        // single fails unless exactly one request is pending, the one just submitted.
        val request = (api.adminActivationRequests(1) as ApiResult.Ok).value.requests.single { it.status == "pending" }
        assertTrue(api.adminDecideActivation(request.id, "active").isOk)
        // The client leaves signed out once the approval is done.
        api.forgetToken()
    }

    private fun openFromMore(title: String) {
        compose.onNodeWithText("بیشتر").performClick()
        // The entry may lie below the visible part of the more tab, hence the scroll before the
        // click.
        compose.onNodeWithText(title).performScrollTo().performClick()
    }

    private fun back() = compose.onNodeWithContentDescription("بازگشت").performClick()

    private fun signInPaidParent() {
        activateParent1()
        compose.signIn("parent1")
        // The child's name shows that the parent's home has loaded with a child selected.
        compose.waitForText("علی رضایی")
    }

    @Test fun detailsShowTheSelectedChildsScheduleHomeworkExamsDisciplineAndFinance() {
        signInPaidParent()
        openFromMore("برنامهٔ هفتگی")
        compose.waitForText("ریاضی هفتم")
        compose.waitForText("حسین کریمی")
        back(); openFromMore("تکالیف")
        compose.waitForText("تمرین‌های فصل دوم")
        back(); openFromMore("آزمون‌ها")
        compose.waitForText("آزمون میان‌نوبت ریاضی")
        back(); openFromMore("انضباط")
        compose.waitForText("تأخیر در ورود")
        back(); openFromMore("شهریه و پرداخت")
        // 15,000,000 due, 13,000,000 paid: the service fee is part-paid and 2,000,000 is left.
        compose.waitForText("۲,۰۰۰,۰۰۰ تومان")
        compose.waitForText("پرداخت ناقص")
    }

    @Test fun aTappedNotificationIsMarkedReadAndTheSmsLogLists() {
        signInPaidParent()
        openFromMore("اعلان‌ها")
        compose.waitForText("جلسهٔ اولیا و مربیان")
        // The unread badge is present before the tap and gone after it.
        compose.onNodeWithText("جدید").assertExists()
        compose.onNodeWithText("جلسهٔ اولیا و مربیان").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("جدید").fetchSemanticsNodes().isEmpty() }
        // user_id is compared as text through str, and read must be stored as true.
        assertEquals(true, server.store.rows("notifications").single { it.str("user_id") == "4" }["read"])
        back(); openFromMore("پیامک‌های دریافتی")
        compose.waitForText("امروز در کلاس حاضر نبود")
    }

    @Test fun profileAndPasswordChange() {
        signInPaidParent()
        openFromMore("حساب کاربری")
        compose.waitForText("محمد رضایی")
        compose.waitForText("زهرا رضایی")
        back(); openFromMore("تغییر رمز عبور")
        listOf("رمز فعلی" to "Pass1234", "رمز تازه" to "NewPass99", "تکرار رمز تازه" to "NewPass99").forEach { (label, value) ->
            compose.onNodeWithText(label).performTextInput(value)
        }
        compose.onNodeWithText("ذخیرهٔ رمز تازه").performClick()
        compose.waitForText("رمز عبور با موفقیت تغییر کرد.")
        // A fresh client signing in with the new password shows that the change reached the
        // server.
        assertTrue(runBlocking { ApiClient(server.url).login("parent1", "NewPass99") }.isOk)
    }

    @Test fun passwordRulesAndServerRefusalKeepTheOldPassword() {
        signInPaidParent()
        openFromMore("تغییر رمز عبور")
        fun attempt(current: String, fresh: String, repeat: String, message: String) {
            listOf("رمز فعلی" to current, "رمز تازه" to fresh, "تکرار رمز تازه" to repeat).forEach { (label, value) ->
                compose.onNodeWithText(label).performTextClearance(); compose.onNodeWithText(label).performTextInput(value)
            }
            compose.onNodeWithText("ذخیرهٔ رمز تازه").performClick()
            compose.waitForText(message)
        }
        // The first two attempts are refused on the client, for length and for the repeat not
        // matching; the third reaches the server, which refuses the wrong current password.
        attempt("Pass1234", "abc12", "abc12", "رمز تازه باید حداقل ۶ نویسه باشد.")
        attempt("Pass1234", "abcdef", "abcdeg", "رمز تازه و تکرار آن یکسان نیست.")
        attempt("wrong-one", "abcdef1", "abcdef1", "رمز عبور فعلی نادرست است.")
        // After all three refusals the stored password is still the original one.
        assertEquals("Pass1234", server.store.rows("users").single { it.str("username") == "parent1" }.str("password"))
    }
}
