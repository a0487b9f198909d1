/*
 * Runs the principal and super-admin shells through Compose against the stub server, then reads
 * the stub's store to confirm that each action wrote the expected rows. Small helpers find nodes
 * by text together with a click or text action, wait up to ten seconds for them, scroll them into
 * view where they can, and choose entries from dropdown menus. Some tests seed the store before
 * the shell opens, and the PDF test builds real files with PDFBox and feeds them back through a
 * faked picker result. Lists that reload while another load is running are handled by retrying the
 * action until the screen agrees.
 */
package com.caltemex.app.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.scrollToText
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForStore
import com.caltemex.app.testing.waitForText
import com.caltemex.stub.int
import com.caltemex.stub.parentAccessActive
import com.caltemex.stub.str
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class AdminJobsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app get() = compose.activity.application as SchoolApp
    /**
     * The stub server's data, which tests both seed and read back directly.
     */
    private val store get() = server.store

    private fun clickable(text: String, index: Int = 0): SemanticsNodeInteraction {
        // Waits until more than index matches exist, so the index below is valid; index 3, for
        // example, needs at least four matching nodes.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size > index }
        return compose.onAllNodes(hasText(text) and hasClickAction())[index]
    }

    private fun click(text: String, index: Int = 0) {
        val node = clickable(text, index)
        // Nodes of a dialog have no scrolling parent.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * hasSetTextAction keeps this to editable fields, so a plain label with the same text is never
     * matched.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Opens a picker showing [current] and chooses [option] in its menu, the last window opened. */
    private fun pick(picker: String, option: String, current: String = "انتخاب کنید") {
        // A picker's button reads "label: current value", so the default finds a picker on which
        // nothing has been chosen yet.
        click("$picker: $current")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(option) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The last match is taken because the open menu is the newest window, so an equal text
        // elsewhere on the screen is skipped.
        compose.onAllNodes(hasText(option) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun openShell(username: String, tab: String? = null) {
        compose.signIn(username)
        // The dashboard tab text appearing shows that the shell has loaded before any tab is
        // clicked.
        compose.waitForText("داشبورد")
        tab?.let { clickable(it).performClick() }
    }

    /**
     * A substring match, so any node that merely contains the text counts as still shown.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /** Repeats [action] until [done]: the users list drops a reload asked for while another one runs. */
    private fun retry(done: () -> Boolean, action: () -> Unit) {
        // Up to 20 rounds, each waiting at most half a second; runCatching turns a timed-out wait
        // into another round, and the final assert fails the test if the screen never agrees.
        repeat(20) {
            if (done()) return
            action()
            runCatching { compose.waitUntil(500) { done() } }
        }
        assertTrue(done())
    }

    @Test fun dashboardShowsTheSchoolsTotals() {
        // Seeds an absence dated today, so the dashboard's count for today reads one.
        store.insert("attendance", mapOf("school_id" to 1, "class_id" to 1, "student_id" to 1, "date" to java.time.LocalDate.now().toString(), "period" to "1", "status" to "absent"))
        openShell("principal1")
        compose.waitForText("FRH-101")
        compose.waitForText("حضور امروز")
        // Five students, three classes, one absence today, four grade records averaging 16.56.
        listOf("۵", "۳", "۱", "۴", "۱۶.۵۶").forEach { compose.waitForText(it) }
        // The principal's dashboard does not carry the super-admin's school list heading.
        assertTrue(gone("مدارس سامانه"))
    }

    @Test fun studentsAreSearchedCreatedWithTheirFamilyAndAssigned() {
        openShell("principal1", "دانش‌آموزان")
        // All five fixture students are listed before the search narrows them to one.
        compose.waitForText("مجموع: ۵")
        field("جستجوی نام، کد یا کد ملی…").performTextInput("سارا")
        compose.waitForText("مجموع: ۱")
        assertTrue(gone("پارسا نوری"))

        click("دانش‌آموز جدید")
        field("نام").performTextInput("نیما")
        field("نام خانوادگی").performTextInput("کاظمی")
        click("ثبت دانش‌آموز")
        // The first submit without the parent's mobile is refused on screen; the names stay in the
        // form, so only the phone and class are added before submitting again.
        compose.waitForText("شمارهٔ همراه ولی برای ساخت حساب خانواده لازم است.")
        field("همراه ولی (نام کاربری خانواده)").performTextInput("09350001122")
        // On a new student the class picker starts with no class selected.
        pick("کلاس", "هشتم ب", current = "بدون کلاس")
        click("ثبت دانش‌آموز")
        compose.waitForText("دانش‌آموز «نیما کاظمی» ثبت شد")
        val student = store.first("students", "first_name" to "نیما")!!
        val family = store.first("users", "username" to "09350001122")!!
        assertEquals(3, student.int("class_id"))
        // The student is linked to the parents row found by the same phone that became the
        // family's username.
        assertEquals(store.first("parents", "phone" to "09350001122")!!.int("id"), student.int("parent_id"))
        assertEquals("parent", family.str("role"))
        // A new family is unpaid like every other.
        assertFalse(parentAccessActive(store, family.int("id")!!))

        // Assigning with no class chosen is refused by the controller before any request.
        compose.scrollToText("سارا محمدی")
        click("کلاس")
        click("اتصال")
        compose.waitForText("کلاس و دست‌کم یک دانش‌آموز را انتخاب کنید.")
        pick("کلاس", "هشتم ب")
        click("اتصال")
        // Polls the store until student 4 carries class 3, the same class the new student was
        // given above.
        compose.waitForStore { store.byId("students", 4)!!.int("class_id") == 3 }
    }

    /** One page of worksheet text in Helvetica, the layout documented in stubs/WorksheetPdf.kt. */
    private fun worksheet(name: String, vararg lines: String): File {
        // The cache directory belongs to the app under test, so the file URI handed back below is
        // readable by it.
        val file = File(app.cacheDir, name)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { s ->
                s.beginText(); s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 11f); s.setLeading(16f)
                // PDF coordinates start at the bottom-left; a default PDPage is US Letter, 792
                // points tall, so 740 puts the first row near the top.
                s.newLineAtOffset(40f, 740f)
                lines.forEach { s.showText(it); s.newLine() }
                s.endText()
            }
            doc.save(file)
        }
        return file
    }

    private fun pickPdf(file: File) {
        click("ورود از کاربرگ PDF")
        // The result is delivered on the UI thread, where the activity's result callback runs.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            // Answers the picker intent the activity just launched with RESULT_OK and the file's
            // URI, as a document picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun worksheetPdfIsPreviewedThenCommitted() {
        openShell("principal1", "دانش‌آموزان")
        compose.waitForText("مجموع: ۵")
        // A file whose every row is invalid is refused at the preview, with its errors shown.
        pickPdf(worksheet("bad.pdf", "Class: 8C", "1 | Reza | Ahmadi | 12345 | | |"))
        compose.waitForText("در این فایل دانش‌آموز معتبری پیدا نشد.")
        // The only row has a five-digit national code, so it fails the ten-digit rule, nothing is
        // valid and no commit button is offered.
        compose.waitForText("ردیف 1: کد ملی باید ۱۰ رقم باشد.")
        assertTrue(gone("ثبت نهایی کاربرگ"))

        pickPdf(worksheet("class8c.pdf", "School: Farhang", "Class: 8C", "Grade: 8", "Year: 1403-1404", "Teacher: Karimi",
            "# | First | Last | National code | Code | Father | Parent phone",
            "1 | Reza | Ahmadi | 0011223344 | 1403099 | Hasan | 09121234567",
            "2 | Ali | Rezaei | 0045678903 | 1403071 | Mohammad |",
            "3 | | Karimi | 0099887766 | | |"))
        // Row 3 lacks a first name, leaving two valid rows: one matches an existing student by
        // national code (student 1, checked below) and is an update, the other is new.
        compose.waitForText("کل ۳ · معتبر ۲ · جدید ۱ · به‌روزرسانی ۱")
        compose.waitForText("ردیف 3: نام یا نام خانوادگی خالی است.")
        // The preview writes nothing: the school still has its five students until the commit.
        assertEquals(5, store.where("students", "school_id" to 1).size)
        click("ثبت نهایی کاربرگ")
        // Only the first row has a parent phone, so one account is created.
        compose.waitForText("ثبت انجام شد: 1 دانش‌آموز جدید، 1 به‌روزرسانی و 1 حساب کاربری ساخته شد.")
        // The commit creates the class named in the worksheet's header line.
        val cls = store.first("classes", "school_id" to 1, "name" to "8C")!!
        assertEquals(cls.int("id"), store.first("students", "national_code" to "0011223344")!!.int("class_id"))
        assertEquals("Ali", store.byId("students", 1)!!.str("first_name"))
        assertEquals("parent", store.first("users", "username" to "09121234567")!!.str("role"))
    }

    @Test fun usersAreFilteredCreatedDeactivatedAndDeleted() {
        openShell("principal1", "کاربران")
        compose.waitForText("مریم احمدی")
        clickable("دبیران").performClick()
        compose.waitForText("مجموع: ۱")
        assertTrue(gone("مریم احمدی"))

        compose.onNodeWithContentDescription("کاربر جدید").performClick()
        field("نام کاربری (انگلیسی)").performTextInput("counsel1")
        field("گذرواژه (حداقل ۶)").performTextInput("secret12")
        clickable("مشاور").performClick()
        clickable("ایجاد").performClick()
        compose.waitForText("حساب کاربری «counsel1» ساخته شد.")
        // The new account also gets a membership in the principal's school 1.
        assertNotNull(store.first("memberships", "user_id" to store.first("users", "username" to "counsel1")?.int("id"), "school_id" to 1))

        retry({ !gone("مریم احمدی") }) { clickable("همه").performClick() }
        // Text replacement overwrites the whole field, so repeating it in the retry does no harm.
        retry({ gone("مریم احمدی") }) { field("جستجوی نام یا کاربری…").performTextReplacement("teacher1") }
        compose.waitForText("مجموع: ۱")
        clickable("غیرفعال‌سازی").performClick()
        // User 3 is teacher1; deactivation sets its active flag to 0.
        compose.waitForStore { store.byId("users", 3)!!.int("active") == 0 }
        // Only waits for the activate button to take the deactivate button's place, confirming
        // that the row refreshed.
        clickable("فعال‌سازی")
        compose.onNodeWithContentDescription("حذف").performClick()
        // teacher1 still works in school 2: only the membership of this school goes.
        compose.waitForStore { store.first("memberships", "user_id" to 3, "school_id" to 1) == null }
        assertTrue(store.byId("users", 3) != null)
        compose.waitForText("مجموع: ۰")
    }

    @Test fun classesAndStaffAreCreatedAndLinked() {
        openShell("principal1", "کلاس‌ها")
        compose.waitForText("نرگس جعفری")
        click("کلاس جدید")
        field("نام کلاس (مثلاً ۷۰۱)").performTextInput("هشتم ج")
        click("ساخت کلاس")
        compose.waitForText("کلاس «هشتم ج» ساخته شد.")
        val newClass = store.first("classes", "name" to "هشتم ج")!!.int("id")!!

        // Class order: هفتم الف, نهم الف, هشتم ب, هشتم ج.
        click("دبیر", 3)
        // Saving before a teacher is picked is refused on the client with a prompt.
        click("ذخیره")
        compose.waitForText("یک دبیر انتخاب کنید.")
        pick("دبیر", "نرگس جعفری")
        click("ذخیره")
        compose.waitForText("دبیر کلاس ثبت شد.")
        // Teacher id 3 is the one picked from the menu.
        assertEquals(3, store.byId("classes", newClass)!!.int("teacher_id"))

        click("دانش‌آموزان", 3)
        // Confirming with no student ticked is refused; the first toggleable row is then ticked
        // and the connect button counts one person.
        click("انتخاب کنید")
        compose.waitForText("دست‌کم یک دانش‌آموز را انتخاب کنید.")
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable())[0].performClick()
        click("اتصال ۱ نفر")
        compose.waitForText("دانش‌آموزان انتخاب‌شده به کلاس متصل شدند.")
        assertEquals(newClass, store.byId("students", 1)!!.int("class_id"))

        click("دبیر جدید")
        field("نام").performTextInput("لیلا")
        field("نام خانوادگی").performTextInput("امینی")
        field("کد ملی (نام کاربری دبیر)").performTextInput("0011002200")
        field("همراه (رمز اولیه)").performTextInput("09121110000")
        click("ثبت دبیر")
        compose.waitForText("لیلا امینی")
        // The mobile becomes the stored password of an account whose username is the national
        // code, which the sign-in below relies on.
        assertEquals("09121110000", store.first("users", "username" to "0011002200")!!.str("password"))

        // Staff order: حسین کریمی, نرگس جعفری, لیلا امینی. The course's own class is هشتم ب.
        click("اتصال درس", 2)
        click("اتصال")
        // Connecting with neither class nor course chosen is refused before the two pickers are
        // used.
        compose.waitForText("کلاس و درس را انتخاب کنید.")
        pick("کلاس", "هشتم ج")
        pick("درس", "فارسی هشتم · پایه هشتم")
        click("اتصال")
        val newTeacher = store.first("teachers", "first_name" to "لیلا")!!.int("id")
        compose.waitForText("درس و کلاس به دبیر متصل شد.")
        // The assignment row ties the new teacher to the new class and the picked course.
        assertNotNull(store.first("teacher_assignments", "teacher_id" to newTeacher, "class_id" to newClass, "course_id" to 5))

        // The new teacher gets the class that was chosen, with its course and students.
        compose.waitUntil(10_000) { gone("درس و کلاس به دبیر متصل شد.") } // the snackbar covers the tabs
        clickable("بیشتر").performClick()
        click("خروج از حساب")
        // The new teacher signs in with the national code and the mobile entered above.
        compose.signIn("0011002200", "09121110000")
        compose.waitForText("کلاس‌های من")
        compose.waitForText("هشتم ج")
        compose.waitForText("فارسی هشتم")
        compose.scrollToText("علی رضایی")
        // Only the assigned class is shown; the course's own class does not appear for this
        // teacher.
        assertTrue(gone("هشتم ب"))
    }

    @Test fun superAdminCreatesEditsSchoolsAndResetsTheirAdmin() {
        openShell("superadmin")
        compose.waitForText("مدارس سامانه")
        compose.waitForText("دبیرستان پسرانه علامه طباطبایی")
        clickable("مدارس").performClick()
        // One fixture school has no active principal.
        compose.waitForText("بدون مدیر فعال: ۱")

        compose.onNodeWithContentDescription("مدرسه جدید").performClick()
        // Saving the empty form is refused on the client.
        click("ذخیره مدرسه و ساخت مدیر")
        compose.waitForText("نام مدرسه را وارد کنید.")
        field("نام مدرسه").performTextInput("دبستان نمونه")
        field("کد مدرسه").performTextInput("NMN-1")
        click("ذخیره مدرسه و ساخت مدیر")
        // The admin username comes from the code: "NMN-1" is lowercased, loses its hyphen and gets
        // the principal_ prefix, giving principal_nmn1.
        compose.waitForText("نام کاربری: principal_nmn1")
        val principal = store.first("users", "username" to "principal_nmn1")!!
        // The temporary password on screen is the one the store holds for that user.
        compose.waitForText("رمز موقت: ${principal.str("password")}")
        assertEquals(store.first("schools", "code" to "NMN-1")!!.int("id"), principal.int("school_id"))
        click("باشه")

        // The search leaves this school alone in the list, so the first edit button belongs to it.
        field("جستجو در مدارس").performTextInput("NMN")
        click("ویرایش مدرسه")
        field("نام مدرسه").performTextReplacement("دبستان نمونهٔ شهر")
        click("ذخیره")
        compose.waitForText("مشخصات مدرسه به‌روزرسانی شد.")
        assertEquals("دبستان نمونهٔ شهر", store.first("schools", "code" to "NMN-1")!!.str("name"))

        field("جستجو در مدارس").performTextReplacement("FRH")
        click("تنظیم رمز مدیر")
        compose.waitForText("نام کاربری: principal1")
        // User 2 is principal1; the reset replaces its fixture password with a new temporary one.
        val reset = store.byId("users", 2)!!.str("password")!!
        assertNotEquals("Pass1234", reset)
        compose.waitForText("رمز موقت: $reset")
    }

    @Test fun superAdminApprovesOrRejectsParentsActivationRequests() {
        // Two receipts as the parent's submit endpoint stores them.
        listOf(1 to "REF-111", 2 to "REF-222").forEach { (plan, ref) ->
            store.insert("activation_requests", mapOf("user_id" to 4, "parent_id" to 1, "school_id" to 1, "plan_id" to plan,
                "status" to "pending", "reference" to ref, "date" to "1403/08/10", "time" to "10:20", "card_last_four" to "1234",
                "created_at" to "2024-11-0${plan}T10:00:00"))
        }
        openShell("superadmin", "بیشتر")
        compose.waitForText("REF-111")
        assertFalse(parentAccessActive(store, 4))
        // The newest request (the yearly plan) is listed first.
        click("تأیید و فعال‌سازی", 0)
        compose.waitForText("فعال شد")
        val sub = store.first("subscriptions", "parent_id" to 1)!!
        assertEquals(2, sub.int("plan_id"))
        // Plan 2 runs 365 days from today; only the date part, the first ten characters, is
        // compared.
        assertEquals(java.time.LocalDate.now().plusDays(365).toString(), sub.str("expires_at")!!.take(10))
        assertTrue(parentAccessActive(store, 4))

        // The snackbar covers the buttons at the bottom until it goes.
        compose.waitUntil(10_000) { gone("درخواست تأیید و حساب فعال شد.") }
        // After approval the remaining pending request, REF-111, is the first with a reject
        // button.
        click("رد درخواست", 0)
        compose.waitForText("رد شده")
        assertEquals("rejected", store.first("activation_requests", "reference" to "REF-111")!!.str("status"))
        // Rejection creates no subscription: only the one from the approval exists.
        assertEquals(1, store.rows("subscriptions").size)

        click("خروج از حساب")
        // The username field's test tag shows that the login screen is back.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("login_username")).fetchSemanticsNodes().isNotEmpty() }
    }
}
