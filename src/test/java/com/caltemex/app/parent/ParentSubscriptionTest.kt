/*
 * Provides two helpers that the role tests share, and runs the subscription flow of a parent who
 * is still locked out. approvePendingActivations works on the app's own ApiClient and the
 * process-wide cookie jar, saving and restoring its session token so that an admin call leaves the
 * UI's session in place. pickFile answers the activity's pending file-picker request through
 * Robolectric. The tests open the subscription screen from the locked dashboard and fill the
 * receipt form field by field. They check the status text together with the stub's
 * activation_requests and invoice rows. Approval happens outside the UI, so the screen only shows
 * it after it fetches the status again.
 */
package com.caltemex.app.parent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.MainActivity
import com.caltemex.app.core.net.ApiClient
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.Http
import com.caltemex.app.core.net.adminActivationRequests
import com.caltemex.app.core.net.adminDecideActivation
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A super_admin approves every pending activation request through the app's own ApiClient. */
fun approvePendingActivations(url: String) = runBlocking {
    val keep = Http.cookieJar.sessionToken // the app's session: every ApiClient shares this jar
    val admin = ApiClient(url)
    // The cast to Ok fails loudly if the admin sign-in is refused.
    admin.adoptToken((admin.login("superadmin", "Pass1234") as ApiResult.Ok).value.token)
    val requests = (admin.adminActivationRequests(0) as ApiResult.Ok).value.requests
    // Only pending requests are decided and each decision must succeed; rows already decided are
    // left alone.
    requests.filter { it.status == "pending" }.forEach { assertTrue(admin.adminDecideActivation(it.id, "active").isOk) }
    // The admin login replaced the jar's token, so restoring it keeps the app signed in as its own
    // user.
    admin.cookieJar.sessionToken = keep
}

/** Answers the device's file picker, which the last click opened, with a small file. */
fun AndroidComposeTestRule<*, MainActivity>.pickFile(name: String) {
    // The name becomes the temp file's suffix, so its extension survives; the body is 64 bytes
    // counting up from 0.
    val file = File.createTempFile("pick", name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
    val shadow = shadowOf(activity)
    // This is the latest startActivityForResult of the activity, and it must be a GET_CONTENT
    // request, or the click never opened the picker.
    val request = shadow.nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    // The result goes back to the same intent carrying a file URI, as a picker would return one.
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

@RunWith(AndroidJUnit4::class)
class ParentSubscriptionTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun openSubscription() {
        compose.signIn("parent1")
        compose.waitForText("اشتراک والدین فعال نیست")
        compose.onNodeWithText("درخواست فعال‌سازی اشتراک").performClick()
        compose.waitForText("اشتراک سالانه")
    }

    /**
     * The form runs longer than the screen, so each field is scrolled into view before typing.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun sendReceipt() {
        // Requiring a click action limits the match to the selectable plan and skips other text
        // with the same label.
        compose.onNode(hasText("اشتراک سالانه") and hasClickAction()).performScrollTo().performClick()
        type("شمارهٔ پیگیری", "778899")
        type("تاریخ واریز", "1403/08/20")
        type("ساعت واریز", "10:30")
        // The card digits are typed as Persian numerals, and the row checked below holds ASCII
        // 4321, so the app converts them before sending.
        type("چهار رقم آخر کارت", "۴۳۲۱")
        type("نام واریزکننده", "محمد رضایی")
        compose.onNodeWithText("پیوست تصویر رسید").performScrollTo().performClick()
        compose.pickFile("receipt.jpg")
        // Waiting for the confirmation makes sure the chosen file is in place before submitting.
        compose.waitForText("رسید انتخاب شد")
        compose.onNodeWithText("ارسال درخواست").performScrollTo().performClick()
    }

    @Test fun aLockedParentSendsAReceiptAndOnlyTheApprovalOpensTheTabs() {
        openSubscription()
        sendReceipt()
        compose.waitForText("در انتظار بررسی")
        // single requires that exactly one request was created.
        val request = server.store.rows("activation_requests").single()
        assertEquals("4321", request["card_last_four"])
        assertEquals("pending", request["status"])

        // Bale: a link that opens the bot and an invoice, both only recorded; neither pays.
        compose.onNodeWithText("اتصال به بله").performScrollTo().performClick()
        compose.waitForText("لینک اتصال ساخته شد")
        // The next started activity carries the connect link; only its prefix is checked.
        assertTrue(shadowOf(compose.activity).nextStartedActivity.dataString!!.startsWith("https://ble.ir/"))
        compose.onNodeWithText("پرداخت با بله").performScrollTo().performClick()
        compose.waitForText("در بله ارسال شد")
        assertEquals(1, server.store.rows("bale_invoices").size)
        compose.onNodeWithContentDescription("بازگشت").performClick()
        compose.waitForText("اشتراک والدین فعال نیست")

        // Approval happens behind the screen's back, through the API.
        approvePendingActivations(server.url)
        compose.onNodeWithText("درخواست فعال‌سازی اشتراک").performClick()
        // Reopening the screen fetches the status again and shows it as approved.
        compose.waitForText("تأیید شده")
        // Sent again while active, the receipt makes no new request.
        sendReceipt()
        compose.waitForText("اشتراک شما هم‌اکنون فعال است.")
        assertEquals(1, server.store.rows("activation_requests").size)
        compose.onNodeWithContentDescription("بازگشت").performClick()
        // Going back now reaches the unlocked dashboard instead of the locked notice.
        compose.waitForText("دسترسی سریع")
    }

    @Test fun aReceiptWithAnEmptyFieldIsRefused() {
        openSubscription()
        // The three-month plan is chosen and only the tracking number is filled in.
        compose.onNodeWithText("اشتراک سه‌ماهه").performClick()
        type("شمارهٔ پیگیری", "778899")
        compose.onNodeWithText("ارسال درخواست").performScrollTo().performClick()
        compose.waitForText("همهٔ خانه‌های رسید را پر کنید.")
        // No row exists, so the empty fields were refused before any request was sent.
        assertTrue(server.store.rows("activation_requests").isEmpty())
    }
}
