/*
 * Drives the parent's screens end to end against a stub server and checks both what each screen
 * shows and which rows the server kept. Each test first makes parent1 a paid account: it sends an
 * activation receipt through an ApiClient, has every pending request approved, then signs in
 * through the UI and opens one tab. One test instead drives a ParentController on HeldSteps, whose
 * queued coroutine steps let a reply arrive after the child has changed. The server rule has order
 * 0, so it wraps the compose rule and the stub is up before the activity starts.
 */
package com.caltemex.app.parent

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.net.ApiClient
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.submitActivation
import com.caltemex.app.testing.HeldSteps
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.scrollToText
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import com.caltemex.app.ui.parent.ParentController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParentJobsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Read through the activity on each access, because the compose rule creates a new one for
     * every test; its session is what the chip test checks.
     */
    private val app get() = compose.activity.application as SchoolApp

    /** parent1 pays the way the product asks: a receipt sent, then a super_admin's approval. */
    private fun paidParent(): ApiClient = runBlocking {
        val api = ApiClient(server.url)
        // The login result is cast to Ok, so a refused sign-in fails here with a cast error
        // instead of running on unauthenticated.
        api.adoptToken((api.login("parent1", "Pass1234") as ApiResult.Ok).value.token)
        // The call must succeed before approval, or there is no pending request for the approval
        // step to find.
        val sent = api.submitActivation(2, "556677", "1403/08/20", "10:30", "1234", "محمد رضایی", "", "r.jpg", byteArrayOf(1, 2), "image/jpeg")
        assertTrue(sent.isOk)
        // The super_admin sign-in happens on another client, and the shared cookie jar's token is
        // put back afterwards.
        approvePendingActivations(server.url)
        api
    }

    private fun signedInPaid() {
        // Only the server-side approval is kept; the API client's token is forgotten before the UI
        // signs in on its own.
        paidParent().forgetToken()
        compose.signIn("parent1")
        // Waiting for the quick-access heading keeps the later steps from running against the
        // sign-in screen.
        compose.waitForText("دسترسی سریع")
    }

    /**
     * onLast depends on the bar's entry being the last node with that text, so a screen that shows
     * the label further down would take the click instead.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label).onLast().performClick() // the navigation bar

    @Test fun dashboardShowsTheChildSummaryAndItsTilesOpenTheDetails() {
        signedInPaid()
        compose.waitForText("کد ۱۴۰۳۰۷۱")
        compose.waitForText("۱ از ۳") // present of all attendance rows of student1
        compose.onNodeWithText("اشتراک").performScrollTo().performClick()
        compose.waitForText("وضعیت اشتراک")
    }

    @Test fun theChildChipSwitchesTheChildAndReloadsItsData() {
        signedInPaid()
        compose.waitForText("۱ از ۳")
        compose.onNodeWithText("زهرا رضایی").performClick()
        // The counts drop to one of one because the second child has a single attendance row.
        compose.waitForText("۱ از ۱")
        // The session itself holds the new id, so the switch reached shared state and not only the
        // screen.
        assertEquals(2, app.session.selectedStudentId)
        tab("نمرات")
        compose.waitForText("ریاضی نهم")
    }

    /** The parent switches child while the grades of the one left behind are still on their way. */
    @Test fun lateGradesOfTheChildLeftBehindAreDropped() {
        signedInPaid()
        compose.waitForText("کد ۱۴۰۳۰۷۱")
        val held = HeldSteps(server.store)
        // Nothing this controller launches runs until held.run is called, so the test decides the
        // order of every reply.
        val c = ParentController(app, held.scope)
        // One run starts the grades load; the next queued step is its reply, which is taken but
        // not run.
        c.loadGrades(); held.run()
        val lateGrades = held.next()
        c.selectChild(2); repeat(2) { held.run() } // the new child's summary
        // The stale reply runs last, after the second child's summary has already landed.
        held.run(lateGrades)
        // Grades stay empty instead of showing the first child's courses, because the late reply
        // was dropped.
        assertEquals(emptyList<String?>(), c.grades.map { it.courseName })
        // A fresh load takes two steps, its launch and its reply, and yields only the second
        // child's course.
        c.loadGrades(); repeat(2) { held.run() }
        assertEquals(listOf("ریاضی نهم"), c.grades.map { it.courseName })
    }

    @Test fun gradesShowOnlyThePublishedOnes() {
        signedInPaid()
        tab("نمرات")
        compose.waitForText("فارسی هفتم")
        compose.waitForText("پیشرفت خوب در کسرها")
        // A substring match finds the pending-approval label anywhere on the tab, so any pending
        // grade that leaks through fails the test.
        assertTrue(compose.onAllNodesWithText("در انتظار تأیید مدیر", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun attendanceListsTheRowsTeachersSavedWithTheirCounts() {
        signedInPaid()
        tab("حضور")
        compose.waitForText("ده دقیقه تأخیر")
        assertEquals(3, compose.onAllNodesWithText("۱").fetchSemanticsNodes().size) // present, absent, late
    }

    @Test fun messagesReplyAndComposeWithRecipientAndAttachment() {
        signedInPaid()
        tab("پیام‌ها")
        compose.waitForText("جلسهٔ اولیا")
        compose.onNodeWithText("پاسخ").performClick()
        compose.onNodeWithText("متن پیام").performTextInput("حتماً شرکت می‌کنم.")
        compose.onNodeWithText("ارسال").performClick()
        // The reply shows up in the thread once it is sent.
        compose.waitForText("حتماً شرکت می‌کنم.")

        // The second half composes a new message with a recipient picked from the list and a file
        // attached.
        compose.onNodeWithText("پیام تازه به مدرسه").performClick()
        compose.onNodeWithText("انتخاب گیرنده از فهرست").performClick()
        compose.waitForText("معلم راهنمای هفتم الف")
        compose.onNodeWithText("حسین کریمی").performClick()
        compose.onNodeWithText("موضوع").performTextInput("غیبت")
        compose.onNodeWithText("متن پیام").performTextInput("علی فردا نمی‌آید.")
        compose.onNodeWithText("📎 افزودن پیوست").performScrollTo().performClick()
        // pickFile answers the picker that the attach click opened.
        compose.pickFile("note.pdf")
        // Sending waits for the upload's answer, after which the dialog offers to drop the file.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("حذف پیوست").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ارسال").performClick()
        // The list keeps its place on the older message, so the new one may sit above it.
        compose.scrollToText("علی فردا نمی‌آید.")
        compose.waitForText("گیرنده: حسین کریمی")
        compose.waitForText("پیوست:")
        // The last messages row is the one just sent; recipient 3 is the teacher picked, and the
        // single attachment row must point at this message's id.
        val sent = server.store.rows("messages").last()
        assertEquals(3, sent["recipient_user_id"])
        assertEquals(sent["id"], server.store.rows("message_attachments").single()["message_id"])
    }
}
