/*
 * Exercises the student role through the profile form that guards the first sign-in, the
 * activation gate and the tabs behind that gate. The gate stays up until the linked parent has an
 * approved subscription that has not expired. Payment is set up through the app's own ApiClient,
 * first as parent1 and then as super_admin, and the UI's token is swapped back afterwards so the
 * compose session is not taken over. Tests either seed stub rows before signing in or read rows
 * afterwards. They compare numbers the screen shows in Persian digits with the stored values.
 */
package com.caltemex.app.student

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.adminActivationRequests
import com.caltemex.app.core.net.adminDecideActivation
import com.caltemex.app.core.net.submitActivation
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import com.caltemex.stub.int
import com.caltemex.stub.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDateTime

@RunWith(AndroidJUnit4::class)
class StudentJobsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app get() = compose.activity.application as SchoolApp
    /**
     * The gate's text is shared by the three tests that expect the student to be held there.
     */
    private val gate = "حساب شما هنوز فعال نشده است"

    /**
     * The product's own purchase flow on the app's client: parent1 sends a receipt, the super_admin
     * approves it; the signed-in account's token (if any) is put back afterwards.
     */
    private fun approveParent1() = runBlocking {
        // The client borrowed here is the one the UI uses, so its current token is saved first and
        // restored at the end.
        val api = app.api
        val own = app.session.token
        suspend fun signedIn(user: String) = api.adoptToken((api.login(user, "Pass1234") as ApiResult.Ok).value.token)
        signedIn("parent1")
        // The receipt must be accepted, so that exactly one pending request exists for the admin
        // to decide.
        assertTrue(api.submitActivation(1, "TRX-9", "1403/09/01", "10:30", "1234", "محمد رضایی", "", "r.png", byteArrayOf(1), "image/png").isOk)
        signedIn("superadmin")
        // single with the pending filter fails the test unless exactly one pending request exists,
        // rather than deciding some other one.
        val request = (api.adminActivationRequests(1) as ApiResult.Ok).value.requests.single { it.status == "pending" }
        assertTrue(api.adminDecideActivation(request.id, "active").isOk)
        // With no prior session the token is forgotten, so the UI does not end up signed in as
        // super_admin.
        if (own != null) api.adoptToken(own) else api.forgetToken()
    }

    private fun signInPaidStudent1() {
        // Approval runs before the UI sign-in, so the shell goes straight past the gate.
        approveParent1()
        compose.signIn("student1")
        compose.waitForText("معدل")
    }

    @Test fun profileGateRefusesAShortFormThenSavesAndTheShellGoesOn() {
        compose.signIn("student2")
        compose.waitForText("تکمیل فرم ثبت‌نام")
        compose.onNodeWithText("نام و نام خانوادگی ولی *").performTextInput("مح")
        compose.onNodeWithText("شماره تلفن همراه ولی *").performTextInput("0912 345")
        compose.onNodeWithText("ذخیره و ورود به سامانه").performScrollTo().performClick()
        // A two-letter name and a partial number are both refused, and nothing is saved.
        compose.waitForText("نام ولی و شماره تلفن همراه معتبر الزامی است.")
        compose.onNodeWithText("نام و نام خانوادگی ولی *").performTextReplacement("محمد رضایی")
        compose.onNodeWithText("شماره تلفن همراه ولی *").performTextReplacement("0912 555 6677")
        compose.onNodeWithText("ذخیره و ورود به سامانه").performScrollTo().performClick()
        // The saved profile lets the shell go on to the next check: the unpaid parents' gate.
        compose.waitForText(gate)
        // The !! fails the test if the row is missing; the stored phone keeps its spaces exactly
        // as typed.
        val row = server.store.byId("students", 2)!!
        assertEquals(1, row.int("profile_completed"))
        assertEquals("0912 555 6677", row.str("parent_phone"))
    }

    @Test fun activationGateShowsTheAccountAndItsRecheckOpensTheTabsOnceTheParentIsApproved() {
        compose.signIn("student1")
        compose.waitForText(gate)
        // The gate shows the linked parent's account.
        compose.waitForText("محمد رضایی")
        // Approval happens while the gate is showing, and the screen does not notice it until the
        // recheck.
        approveParent1()
        compose.onNodeWithText("بررسی مجدد وضعیت فعال‌سازی").performScrollTo().performClick()
        // The title stands above the gate too; the overview's tiles show only past it.
        compose.waitForText("معدل")
        // The gate text is gone, not merely scrolled away.
        compose.onNodeWithText(gate).assertDoesNotExist()
    }

    @Test fun anExpiredSubscriptionKeepsTheGate() {
        approveParent1()
        // Every subscription is moved to yesterday, so the fresh approval counts as expired.
        server.store.rows("subscriptions").forEach { it["expires_at"] = LocalDateTime.now().minusDays(1).toString() }
        compose.signIn("student1")
        compose.waitForText(gate)
    }

    @Test fun overviewAveragesScoredPublishedGradesAndCountsPresenceHomeworkAndNotifications() {
        // A published grade without a score counts as a grade but stays out of the average; the
        // seeded pending 12 stays out of both: (18.5 + 16) / 2.
        server.store.insert("grades", mapOf("school_id" to 1, "student_id" to 1, "course_id" to 2, "class_id" to 1,
            "period" to "آبان", "score" to null, "status" to "published", "updated_at" to "2024-11-28T10:00:00"))
        signInPaidStudent1()
        // The average is (18.5 + 16) / 2, which is 17.25, written in Persian digits.
        compose.waitForText("۱۷.۲۵")
        // Three grades are counted: the two scored published ones plus the unscored one added
        // above.
        compose.onNodeWithText("۳").assertExists()
        // One present day (the late and absent ones add nothing) and one homework of the class.
        compose.onAllNodesWithText("۱").assertCountEquals(2)
        // The notification's title appears on the overview.
        compose.onNodeWithText("اردوی علمی پایهٔ هفتم").assertExists()
    }

    @Test fun gradesAreGroupedByPeriodWithOnlyPublishedOnes() {
        signInPaidStudent1()
        compose.onNodeWithText("نمرات").performClick()
        compose.waitForText("مهر")
        compose.onNodeWithText("پیشرفت خوب در کسرها").assertExists()
        compose.onNodeWithText("۱۸.۵").assertExists()
        // A period with nothing published must leave no heading.
        compose.onNodeWithText("آبان").assertDoesNotExist()
    }

    @Test fun scheduleIsGroupedByDay() {
        signInPaidStudent1()
        compose.onNodeWithText("برنامه").performClick()
        // It waits for one day's heading to load, then checks another day and a course together
        // with its teacher.
        compose.waitForText("یکشنبه")
        compose.onNodeWithText("شنبه").assertExists()
        compose.onNodeWithText("فارسی هفتم").assertExists()
        compose.onNodeWithText("نرگس جعفری").assertExists()
    }

    @Test fun moreShowsSubscriptionAndAccountAndSignsOut() {
        signInPaidStudent1()
        compose.onNodeWithText("بیشتر").performClick()
        compose.waitForText("اشتراک فعال")
        compose.onNodeWithText("اشتراک سه‌ماهه").performScrollTo().assertExists()
        compose.onNodeWithText("student1").performScrollTo().assertExists()
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.waitForText("ورود به سامانهٔ مدرسه")
        // Sign-out clears the stored session, not just the screen.
        assertFalse(app.session.hasSession)
    }
}
