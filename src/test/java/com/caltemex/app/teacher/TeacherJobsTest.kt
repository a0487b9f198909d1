/*
 * Walks the teacher role through its shell: picking a school, viewing classes, taking attendance,
 * entering monthly grades and using the More tab. Each action is checked against the stub store.
 * One test drives TeacherController directly on HeldSteps, delivering a reply for a class after
 * the teacher has moved on, and requires that the reply be dropped. The default Locale is saved
 * when the instance is built and restored after each test, because the attendance test switches it
 * to Persian for its digits. openShell runs first in each test: it picks school 1 and waits for
 * the first course to be chosen.
 */
package com.caltemex.app.teacher

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.testing.HeldSteps
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.scrollToText
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForStore
import com.caltemex.app.testing.waitForText
import com.caltemex.app.ui.components.jalaliToGregorian
import com.caltemex.app.ui.components.todayJalali
import com.caltemex.app.ui.teacher.TeacherController
import com.caltemex.stub.int
import com.caltemex.stub.str
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TeacherJobsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app get() = compose.activity.application as SchoolApp
    private val store get() = server.store

    /** teacher1 works in two schools: school 1 is picked, and its classes load. */
    private fun openShell() {
        compose.signIn("teacher1")
        compose.waitForText("انتخاب مدرسه")
        compose.onNodeWithText("مجتمع آموزشی فرهنگ").performClick()
        compose.waitForText("هفتم الف")
        // The first course is chosen once the courses arrive; the More tab's homework needs it.
        compose.waitForText("ریاضی هفتم")
    }

    /**
     * JUnit builds a new instance for each test, so this captures the locale in effect before that
     * test.
     */
    private val locale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Labels also appear as plain text, so the match is limited to nodes that can be clicked.
     */
    private fun clickable(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /**
     * Fields are found by their label among the nodes that accept text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun classesShowTheirCoursesAndStudents() {
        openShell()
        // The first class's student list is scrolled until this student shows.
        compose.scrollToText("امیرحسین صادقی")
        compose.waitForText("ریاضی هفتم")
        // Another teacher's course in the same class is not the teacher's.
        assertTrue(compose.onAllNodes(hasText("فارسی هفتم", substring = true)).fetchSemanticsNodes().isEmpty())
        // The list goes back to its top so the other class can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        clickable("نهم الف").performClick()
        compose.scrollToText("سارا محمدی")
        compose.waitForText("ریاضی نهم")
    }

    @Test fun attendanceIsStoredForTheParentAndTheAbsenceTextedToThem() {
        // The teacher's phone speaks Persian, so its own digits are Persian ones.
        Locale.setDefault(Locale("fa", "IR"))
        // This third student has no entry made by the test, and its id from insert is expected to
        // be saved as present.
        val third = store.insert("students", mapOf("school_id" to 1, "class_id" to 1, "first_name" to "نیما",
            "last_name" to "کاظمی", "active" to 1)).int("id")
        openShell()
        clickable("حضور").performClick()
        compose.onNodeWithContentDescription("انتخاب تاریخ شمسی").performClick()
        // With the Persian locale, the picker's day 10 is labelled in Persian digits.
        clickable("۱۰").performClick()
        // The expected stored date is day 10 of today's Jalali month, converted to Gregorian and
        // turned into the string compared with the date column.
        val picked = todayJalali().let { jalaliToGregorian(it.year, it.month, 10).toString() }
        compose.scrollToText("امیرحسین صادقی")
        // Tags end in the student id, so student 1 is marked absent and student 3 late.
        compose.onNodeWithTag("att_absent_1").performClick()
        compose.onNodeWithTag("att_late_3").performClick()
        compose.scrollToText("ثبت حضور و غیاب")
        clickable("ثبت حضور و غیاب").performClick()
        // The count of three includes the student who was left untouched.
        compose.scrollToText("حضور و غیاب ۳ دانش‌آموز ثبت شد.")
        val saved = store.where("attendance", "period" to "1", "class_id" to 1, "date" to picked)
        // The untouched third student is stored as present by default.
        assertEquals(mapOf(1 to "absent", 3 to "late", third to "present"), saved.associate { it.int("student_id") to it.str("status") })
        // Exactly one queued text for parent 1 names the absent student.
        assertTrue(store.where("sms_outbox", "parent_id" to 1, "status" to "queued").single().str("text")!!.contains("علی رضایی"))
    }

    /** The teacher moves on while a reply for the class left behind is still on its way. */
    @Test fun aLateReplyForTheClassLeftBehindIsDropped() {
        openShell()
        val held = HeldSteps(store)
        // The controller's coroutines run only when a held step is run.
        val c = TeacherController(app, held.scope)
        c.selectClass(1); repeat(4) { held.run() } // its courses, then its students
        // One run launches the homework load; its reply is taken next and held back.
        c.loadHomework(); held.run()
        val lateHomework = held.next()
        // Switching to class 2 runs the launch and the reply for its courses.
        c.selectClass(2); repeat(2) { held.run() }
        held.run(lateHomework)
        // Homework keeps nothing from class 1, because the late reply was dropped.
        assertEquals(emptyList<String?>(), c.homework.map { it.title })
        // The two steps left from the switch, for class 2's students, run before the next round.
        repeat(2) { held.run() }

        // The same trick is used for courses: class 1's courses load is launched and its reply is
        // held.
        c.selectClass(1); held.run()
        val lateCourses = held.next()
        c.selectClass(2); repeat(2) { held.run() }
        // Class 1's courses arrive after class 2 has been selected.
        held.run(lateCourses)
        // Both the list and the selected course stay those of class 2.
        assertEquals(listOf("ریاضی نهم"), c.courses.map { it.name })
        assertEquals("ریاضی نهم", c.selectedCourse?.name)
    }

    @Test fun monthlyGradesAreRefusedOutsideZeroToTwentyAndOtherwiseWaitForTheManager() {
        openShell()
        clickable("ثبت نمره").performClick()
        compose.scrollToText("علی رضایی")
        // 25 is out of range, and it is typed in Persian digits.
        compose.onNodeWithTag("grade_score_0").performTextInput("۲۵")
        compose.scrollToText("ثبت و ارسال برای تأیید مدیر")
        clickable("ثبت و ارسال برای تأیید مدیر").performClick()
        compose.scrollToText("نمره باید عددی بین ۰ تا ۲۰ باشد.")
        compose.scrollToText("علی رضایی")
        // The score is replaced with ASCII 17.5, which lies inside 0 to 20.
        compose.onNodeWithTag("grade_score_0").performTextReplacement("17.5")
        compose.scrollToText("ثبت و ارسال برای تأیید مدیر")
        clickable("ثبت و ارسال برای تأیید مدیر").performClick()
        compose.scrollToText("برای تأیید مدیر ارسال شد.")
        // The new score sits in its own pending row for this period instead of overwriting the
        // published one.
        val pending = store.where("grades", "student_id" to 1, "course_id" to 1, "period" to "مهر", "status" to "pending").single()
        // A delta of 0 requires that the stored value is exactly 17.5.
        assertEquals(17.5, (pending["score"] as Number).toDouble(), 0.0)
        // The published grade the parent and student see is left as it was.
        assertEquals(18.5, (store.byId("grades", 1)!!["score"] as Number).toDouble(), 0.0)
    }

    @Test fun moreTabShowsTheTeachersListsAddsHomeworkAndMarksANotificationRead() {
        openShell()
        clickable("بیشتر").performClick()
        // The class and its course are listed together, joined by a dot.
        compose.waitForText("هفتم الف · ریاضی هفتم")
        compose.waitForText("تمرین‌های فصل دوم")
        compose.waitForText("تأخیر در ورود")
        compose.waitForText("برنامهٔ امتحانات نوبت اول")
        compose.waitForText("جلسهٔ شورای دبیران")
        compose.onNodeWithText("جلسهٔ شورای دبیران").performScrollTo().performClick()
        // waitForStore polls until notification 31 is stored as read, since the click saves it in
        // the background.
        compose.waitForStore { store.byId("notifications", 31)!!["read"] == true }

        compose.onNodeWithText("تکلیف جدید").performScrollTo().performClick()
        field("عنوان تکلیف").performTextInput("حل مسئله‌های کسر")
        clickable("ثبت").performClick()
        compose.waitForText("حل مسئله‌های کسر")
        // Exactly one homework row was stored, for class 1 and course 1.
        assertEquals(1, store.where("homework", "title" to "حل مسئله‌های کسر", "class_id" to 1, "course_id" to 1).size)
        // student1 (user 5) is in the class and is told of it.
        assertEquals(1, store.where("notifications", "user_id" to 5).count { it.str("title")!!.contains("حل مسئله‌های کسر") })

        // A wrong current password must be refused.
        field("رمز فعلی").performScrollTo().performTextInput("wrong-pass")
        field("رمز تازه").performTextInput("NewPass99")
        field("تکرار رمز تازه").performTextInput("NewPass99")
        compose.onNodeWithText("ذخیرهٔ رمز تازه").performScrollTo().performClick()
        compose.waitForText("رمز عبور فعلی نادرست است.")
        // User 3's stored password is unchanged.
        assertEquals("Pass1234", store.byId("users", 3)!!.str("password"))
    }
}
