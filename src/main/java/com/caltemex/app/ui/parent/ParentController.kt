/*
 * Loads and caches what a parent sees about their children, the school's messages, account
 * activation and the Bale bot, with each section held as observable Compose state. Screens call
 * bootstrap once and then call the load methods as sections open. Each load launches a coroutine
 * on the shared scope, calls one app.api function and maps its four ApiResult cases onto that
 * section's data, error text and flags. Per-child sections read selectedChildId when called, and
 * selectChild wipes their data and loaded flags so the next load fetches for the new child.
 * Message and activation submissions report through onDone callbacks and then force a reload of
 * the list they changed.
 */
package com.caltemex.app.ui.parent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.ActivationOptions
import com.caltemex.app.core.model.AttendanceRow
import com.caltemex.app.core.model.BaleStatus
import com.caltemex.app.core.model.Child
import com.caltemex.app.core.model.ChildSummary
import com.caltemex.app.core.model.DisciplineRow
import com.caltemex.app.core.model.ExamRow
import com.caltemex.app.core.model.FinanceResponse
import com.caltemex.app.core.model.GradeRow
import com.caltemex.app.core.model.HomeworkRow
import com.caltemex.app.core.model.MessageRecipient
import com.caltemex.app.core.model.MessageRow
import com.caltemex.app.core.model.NotificationRow
import com.caltemex.app.core.model.ScheduleRow
import com.caltemex.app.core.model.SmsOutboxRow
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.activationOptions
import com.caltemex.app.core.net.baleInvoice
import com.caltemex.app.core.net.baleLink
import com.caltemex.app.core.net.baleStatus
import com.caltemex.app.core.net.childAttendance
import com.caltemex.app.core.net.childDiscipline
import com.caltemex.app.core.net.childExams
import com.caltemex.app.core.net.childFinance
import com.caltemex.app.core.net.childGrades
import com.caltemex.app.core.net.childHomework
import com.caltemex.app.core.net.childSchedule
import com.caltemex.app.core.net.childSummary
import com.caltemex.app.core.net.children
import com.caltemex.app.core.net.markNotificationRead
import com.caltemex.app.core.net.messageRecipients
import com.caltemex.app.core.net.parentMessages
import com.caltemex.app.core.net.parentNotifications
import com.caltemex.app.core.net.replyParentMessage
import com.caltemex.app.core.net.sendParentMessage
import com.caltemex.app.core.net.smsOutbox
import com.caltemex.app.core.net.submitActivation
import com.caltemex.app.core.net.uploadMessageAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the Compose state behind the parent screens and launches every request on the given scope.
 * Most sections keep a data value, a loading flag and an error text, and many also keep a loaded
 * flag. The setters are private, so screens only change state through these methods.
 */
class ParentController(val app: SchoolApp, private val scope: CoroutineScope) {

    /**
     * Starts empty and is replaced as a whole on each successful loadChildren; a failed load keeps
     * the previous list.
     */
    var children by mutableStateOf<List<Child>>(emptyList()); private set
    /**
     * Seeded from the session, which selectChild and loadChildren also write back to. Values of 0
     * or below mean no child is selected: the per-child loads return early and the message calls
     * send a null student id.
     */
    var selectedChildId by mutableStateOf(app.session.selectedStudentId); private set
    /**
     * Starts true because bootstrap fetches the children at once, so the first frame shows loading
     * rather than an empty list.
     */
    var childrenLoading by mutableStateOf(true); private set
    var childrenError by mutableStateOf<String?>(null); private set

    /**
     * Refetched on every loadSummary call and reset to null by selectChild; a failed fetch leaves
     * the last value in place.
     */
    var summary by mutableStateOf<ChildSummary?>(null); private set
    var summaryLoading by mutableStateOf(false); private set
    var summaryError by mutableStateOf<String?>(null); private set

    var grades by mutableStateOf<List<GradeRow>>(emptyList()); private set
    var gradesLoading by mutableStateOf(false); private set
    var gradesError by mutableStateOf<String?>(null); private set
    /**
     * Each loaded flag marks that its list belongs to the current selectedChildId. selectChild
     * resets the per-child flags to false, and while a flag is true the matching load method makes
     * no request unless forced.
     */
    var gradesLoaded by mutableStateOf(false); private set

    var attendance by mutableStateOf<List<AttendanceRow>>(emptyList()); private set
    var attendanceLoading by mutableStateOf(false); private set
    var attendanceError by mutableStateOf<String?>(null); private set
    var attendanceLoaded by mutableStateOf(false); private set

    var schedule by mutableStateOf<List<ScheduleRow>>(emptyList()); private set
    var scheduleLoading by mutableStateOf(false); private set
    var scheduleError by mutableStateOf<String?>(null); private set
    var scheduleLoaded by mutableStateOf(false); private set

    var homework by mutableStateOf<List<HomeworkRow>>(emptyList()); private set
    var homeworkLoading by mutableStateOf(false); private set
    var homeworkError by mutableStateOf<String?>(null); private set
    var homeworkLoaded by mutableStateOf(false); private set

    var exams by mutableStateOf<List<ExamRow>>(emptyList()); private set
    var examsLoading by mutableStateOf(false); private set
    var examsError by mutableStateOf<String?>(null); private set
    var examsLoaded by mutableStateOf(false); private set

    var discipline by mutableStateOf<List<DisciplineRow>>(emptyList()); private set
    var disciplineLoading by mutableStateOf(false); private set
    var disciplineError by mutableStateOf<String?>(null); private set
    var disciplineLoaded by mutableStateOf(false); private set

    /**
     * A single object rather than a list, so selectChild resets it to null instead of to an empty
     * list.
     */
    var finance by mutableStateOf<FinanceResponse?>(null); private set
    var financeLoading by mutableStateOf(false); private set
    var financeError by mutableStateOf<String?>(null); private set
    var financeLoaded by mutableStateOf(false); private set

    /**
     * Not tied to a child, so selectChild leaves notifications, messages, recipients and the SMS
     * outbox untouched.
     */
    var notifications by mutableStateOf<List<NotificationRow>>(emptyList()); private set
    var notificationsLoading by mutableStateOf(false); private set
    var notificationsError by mutableStateOf<String?>(null); private set

    // Direct messaging with the school
    var messages by mutableStateOf<List<MessageRow>>(emptyList()); private set
    /**
     * Messages have no loaded flag; loadMessages treats a non-empty list as already loaded.
     */
    var messagesLoading by mutableStateOf(false); private set
    var messagesError by mutableStateOf<String?>(null); private set

    /**
     * Null until the first successful loadActivation; accessGranted is derived from it.
     */
    var activation by mutableStateOf<ActivationOptions?>(null); private set
    var activationLoading by mutableStateOf(false); private set
    var activationError by mutableStateOf<String?>(null); private set
    var activationLoaded by mutableStateOf(false); private set

    // Bale bot — link the parent chat + pay an invoice through Bale
    var baleStatus by mutableStateOf<BaleStatus?>(null); private set
    /**
     * Shared by requestBaleLink and payWithBale; baleMessage holds the outcome text of whichever
     * call finished last.
     */
    var baleBusy by mutableStateOf(false); private set
    var baleMessage by mutableStateOf<String?>(null); private set

    // SMS outbox log + message recipient options
    var recipients by mutableStateOf<List<MessageRecipient>>(emptyList()); private set
    var recipientsLoading by mutableStateOf(false); private set
    var recipientsError by mutableStateOf<String?>(null); private set
    /**
     * Unlike recipients, the outbox uses a loaded flag, so an empty log is not fetched again on
     * each call.
     */
    var smsOutbox by mutableStateOf<List<SmsOutboxRow>>(emptyList()); private set
    var smsOutboxLoading by mutableStateOf(false); private set
    var smsOutboxError by mutableStateOf<String?>(null); private set
    var smsOutboxLoaded by mutableStateOf(false); private set

    // Password change
    var passwordBusy by mutableStateOf(false); private set
    /**
     * Holds the success text or the error text from the last changePassword, and is cleared when a
     * new attempt starts.
     */
    var passwordMessage by mutableStateOf<String?>(null); private set

    /**
     * Falls back to the first child when the stored id is not in the list, and is null only when
     * children is empty. Example: ids [3, 4] with selectedChildId 9 give the child with id 3.
     */
    val selectedChild: Child? get() = children.firstOrNull { it.id == selectedChildId } ?: children.firstOrNull()
    /**
     * A null session name and a blank one both become a dash.
     */
    val schoolName: String get() = app.session.schoolName.orEmpty().ifBlank { "—" }
    /**
     * Access counts as granted until activation options arrive, and a blank scenario also grants
     * it; only a non-blank scenario defers to the server's accessGranted. Example: scenario ""
     * with accessGranted false still yields true.
     */
    val accessGranted: Boolean get() = activation?.let { it.scenario.isBlank() || it.accessGranted } ?: true
    /**
     * Stays false after a failed activation load, since only an Ok reply sets activationLoaded.
     */
    val accessChecked: Boolean get() = activationLoaded

    /**
     * The three requests run concurrently on the scope, so they can finish in any order; only the
     * children request goes on to trigger loadSummary.
     */
    fun bootstrap() {
        loadActivation()
        scope.launch { loadChildren() }
        loadNotifications()
    }

    fun selectChild(id: Int) {
        // Selecting the child that is already selected keeps every cached section.
        if (id == selectedChildId) return
        selectedChildId = id
        // Written back to the session, which also seeds selectedChildId when a controller is
        // created.
        app.session.selectedStudentId = id
        summary = null
        // With the flags cleared, the next call to each load method fetches again without force.
        // Only the summary is fetched here; the other sections wait until their screens call their
        // load methods. Error texts and loading flags are not reset.
        gradesLoaded = false; attendanceLoaded = false; scheduleLoaded = false
        homeworkLoaded = false; examsLoaded = false; disciplineLoaded = false
        financeLoaded = false
        grades = emptyList(); attendance = emptyList(); schedule = emptyList()
        homework = emptyList(); exams = emptyList(); discipline = emptyList(); finance = null
        loadSummary()
    }

    /**
     * Runs inside a coroutine started by bootstrap or retryChildren. childrenLoading is cleared
     * separately in each branch, not once after the when.
     */
    private suspend fun loadChildren() {
        childrenLoading = true; childrenError = null
        when (val r = app.api.children()) {
            is ApiResult.Ok -> {
                children = r.value
                // Keeps the stored selection while it is still among the children. Otherwise the
                // first child, or 0 for an empty list, becomes the selection and is saved to the
                // session. Example: stored 7 and ids [3, 4] select 3.
                if (children.none { it.id == selectedChildId }) {
                    selectedChildId = children.firstOrNull()?.id ?: 0
                    app.session.selectedStudentId = selectedChildId
                }
                childrenLoading = false
                // With no children the id is 0, so no summary is requested.
                if (selectedChildId > 0) loadSummary()
            }
            is ApiResult.Http -> { childrenError = r.message; childrenLoading = false }
            is ApiResult.Network -> { childrenError = r.message; childrenLoading = false }
            // Every Unauthorized branch in this class, and the password message, uses this same
            // fixed text.
            ApiResult.Unauthorized -> { childrenError = "نشست منقضی شده است."; childrenLoading = false }
        }
    }

    /**
     * Returns the Job so the caller can wait for the retry or cancel it.
     */
    fun retryChildren(): Job = scope.launch { loadChildren() }

    fun loadSummary() {
        // The id is captured before launching, and the reply is compared against it to detect that
        // the selected child changed meanwhile.
        val id = selectedChildId.takeIf { it > 0 } ?: return
        scope.launch {
            // There is no loaded flag here, so each call fetches the summary again.
            summaryLoading = true; summaryError = null
            when (val r = app.api.childSummary(id)) {
                // A reply for a child who is no longer selected is dropped.
                is ApiResult.Ok -> if (id == selectedChildId) summary = r.value
                is ApiResult.Http -> summaryError = r.message
                is ApiResult.Network -> summaryError = r.message
                ApiResult.Unauthorized -> summaryError = "نشست منقضی شده است."
            }
            // Cleared after every branch, including an Ok reply that was dropped as stale.
            summaryLoading = false
        }
    }

    /**
     * The loaded flag is set only on Ok, and only while the child is still the selected one. After
     * a failure, the next call retries even without force. The previous list stays visible next to
     * the error text, because failures do not clear it. The loading flag is cleared on every
     * branch.
     */
    fun loadGrades(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (gradesLoaded && !force) return
        scope.launch {
            gradesLoading = true; gradesError = null
            when (val r = app.api.childGrades(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { grades = r.value; gradesLoaded = true }
                is ApiResult.Http -> gradesError = r.message
                is ApiResult.Network -> gradesError = r.message
                ApiResult.Unauthorized -> gradesError = "نشست منقضی شده است."
            }
            gradesLoading = false
        }
    }

    /**
     * Same flow as loadGrades, applied to attendance rows; the flows for schedule, homework, exams
     * and discipline below follow it too.
     */
    fun loadAttendance(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (attendanceLoaded && !force) return
        scope.launch {
            attendanceLoading = true; attendanceError = null
            when (val r = app.api.childAttendance(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { attendance = r.value; attendanceLoaded = true }
                is ApiResult.Http -> attendanceError = r.message
                is ApiResult.Network -> attendanceError = r.message
                ApiResult.Unauthorized -> attendanceError = "نشست منقضی شده است."
            }
            attendanceLoading = false
        }
    }

    fun loadSchedule(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (scheduleLoaded && !force) return
        scope.launch {
            scheduleLoading = true; scheduleError = null
            when (val r = app.api.childSchedule(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { schedule = r.value; scheduleLoaded = true }
                is ApiResult.Http -> scheduleError = r.message
                is ApiResult.Network -> scheduleError = r.message
                ApiResult.Unauthorized -> scheduleError = "نشست منقضی شده است."
            }
            scheduleLoading = false
        }
    }

    fun loadHomework(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (homeworkLoaded && !force) return
        scope.launch {
            homeworkLoading = true; homeworkError = null
            when (val r = app.api.childHomework(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { homework = r.value; homeworkLoaded = true }
                is ApiResult.Http -> homeworkError = r.message
                is ApiResult.Network -> homeworkError = r.message
                ApiResult.Unauthorized -> homeworkError = "نشست منقضی شده است."
            }
            homeworkLoading = false
        }
    }

    fun loadExams(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (examsLoaded && !force) return
        scope.launch {
            examsLoading = true; examsError = null
            when (val r = app.api.childExams(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { exams = r.value; examsLoaded = true }
                is ApiResult.Http -> examsError = r.message
                is ApiResult.Network -> examsError = r.message
                ApiResult.Unauthorized -> examsError = "نشست منقضی شده است."
            }
            examsLoading = false
        }
    }

    fun loadDiscipline(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (disciplineLoaded && !force) return
        scope.launch {
            disciplineLoading = true; disciplineError = null
            when (val r = app.api.childDiscipline(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { discipline = r.value; disciplineLoaded = true }
                is ApiResult.Http -> disciplineError = r.message
                is ApiResult.Network -> disciplineError = r.message
                ApiResult.Unauthorized -> disciplineError = "نشست منقضی شده است."
            }
            disciplineLoading = false
        }
    }

    /**
     * Same flow as loadGrades, except that the Ok value is a single FinanceResponse rather than a
     * list.
     */
    fun loadFinance(force: Boolean = false) {
        val id = selectedChildId.takeIf { it > 0 } ?: return
        if (financeLoaded && !force) return
        scope.launch {
            financeLoading = true; financeError = null
            when (val r = app.api.childFinance(id)) {
                is ApiResult.Ok -> if (id == selectedChildId) { finance = r.value; financeLoaded = true }
                is ApiResult.Http -> financeError = r.message
                is ApiResult.Network -> financeError = r.message
                ApiResult.Unauthorized -> financeError = "نشست منقضی شده است."
            }
            financeLoading = false
        }
    }

    /**
     * Not per child and without a loaded flag, so every call, including the one from bootstrap,
     * fetches the full list again.
     */
    fun loadNotifications() {
        scope.launch {
            notificationsLoading = true; notificationsError = null
            when (val r = app.api.parentNotifications()) {
                is ApiResult.Ok -> notifications = r.value
                is ApiResult.Http -> notificationsError = r.message
                is ApiResult.Network -> notificationsError = r.message
                ApiResult.Unauthorized -> notificationsError = "نشست منقضی شده است."
            }
            notificationsLoading = false
        }
    }

    fun markRead(id: Int) {
        scope.launch {
            // A failed call is ignored: the row stays unread and no error text is set.
            if (app.api.markNotificationRead(id) is ApiResult.Ok) {
                // Updates the row locally instead of reloading: status becomes "read" and readAt
                // becomes the literal text "now" rather than a time from the server.
                notifications = notifications.map { if (it.id == id) it.copy(status = "read", readAt = "now") else it }
            }
        }
    }

    fun loadMessages(force: Boolean = false) {
        // An empty list counts as not loaded, so while there are no messages every call without
        // force fetches again.
        if (messages.isNotEmpty() && !force) return
        scope.launch {
            messagesLoading = true; messagesError = null
            when (val r = app.api.parentMessages()) {
                is ApiResult.Ok -> messages = r.value
                is ApiResult.Http -> messagesError = r.message
                is ApiResult.Network -> messagesError = r.message
                ApiResult.Unauthorized -> messagesError = "نشست منقضی شده است."
            }
            messagesLoading = false
        }
    }

    /** The selected child is sent as the student id only when one is selected. */
    fun sendMessage(
        subject: String,
        body: String,
        recipientUserId: Int? = null,
        attachmentId: Int? = null,
        onDone: (ok: Boolean, error: String?) -> Unit,
    ) {
        scope.launch {
            val studentId = selectedChildId.takeIf { it > 0 }
            when (val r = app.api.sendParentMessage(
                studentId, subject, body, recipientUserId, attachmentId,
            )) {
                is ApiResult.Ok -> { onDone(true, null); loadMessages(force = true) }
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
        }
    }

    fun loadRecipients(force: Boolean = false) {
        // Uses the same emptiness check as loadMessages. Recipients are fetched for the child
        // selected at that moment and stay as they are after selectChild unless the call is
        // forced.
        if (recipients.isNotEmpty() && !force) return
        scope.launch {
            recipientsLoading = true; recipientsError = null
            val studentId = selectedChildId.takeIf { it > 0 }
            when (val r = app.api.messageRecipients(studentId)) {
                is ApiResult.Ok -> recipients = r.value
                is ApiResult.Http -> recipientsError = r.message
                is ApiResult.Network -> recipientsError = r.message
                ApiResult.Unauthorized -> recipientsError = "نشست منقضی شده است."
            }
            recipientsLoading = false
        }
    }

    /** Uploads a message attachment; onDone gets its id (null if not positive) or an error. */
    fun uploadAttachment(
        bytes: ByteArray,
        filename: String,
        mime: String,
        onDone: (attachmentId: Int?, error: String?) -> Unit,
    ) {
        scope.launch {
            // The api takes filename before bytes, which differs from this method's parameter
            // order.
            when (val r = app.api.uploadMessageAttachment(filename, bytes, mime)) {
                is ApiResult.Ok -> onDone(r.value.id.takeIf { it > 0 }, null)
                is ApiResult.Http -> onDone(null, r.message)
                is ApiResult.Network -> onDone(null, r.message)
                ApiResult.Unauthorized -> onDone(null, "نشست منقضی شده است.")
            }
        }
    }

    fun loadSmsOutbox(force: Boolean = false) {
        // The outbox is account-wide, so selectChild does not reset its loaded flag.
        if (smsOutboxLoaded && !force) return
        scope.launch {
            smsOutboxLoading = true; smsOutboxError = null
            when (val r = app.api.smsOutbox()) {
                is ApiResult.Ok -> { smsOutbox = r.value; smsOutboxLoaded = true }
                is ApiResult.Http -> smsOutboxError = r.message
                is ApiResult.Network -> smsOutboxError = r.message
                ApiResult.Unauthorized -> smsOutboxError = "نشست منقضی شده است."
            }
            smsOutboxLoading = false
        }
    }

    fun changePassword(oldPassword: String, newPassword: String, onDone: (ok: Boolean, error: String?) -> Unit) {
        scope.launch {
            // passwordBusy covers the whole request, and the old message is cleared so that
            // earlier text disappears while the new attempt runs.
            passwordBusy = true; passwordMessage = null
            when (val r = app.api.changePassword(oldPassword, newPassword)) {
                is ApiResult.Ok -> { passwordMessage = "رمز عبور با موفقیت تغییر کرد."; onDone(true, null) }
                is ApiResult.Http -> { passwordMessage = r.message; onDone(false, r.message) }
                is ApiResult.Network -> { passwordMessage = r.message; onDone(false, r.message) }
                // passes onDone the text just stored, so the callback and the screen state show
                // the same message.
                ApiResult.Unauthorized -> { passwordMessage = "نشست منقضی شده است."; onDone(false, passwordMessage) }
            }
            passwordBusy = false
        }
    }

    /**
     * Same flow as sendMessage: callers get the outcome through onDone, and a success forces a
     * reload of the message list.
     */
    fun replyMessage(messageId: Int, body: String, onDone: (ok: Boolean, error: String?) -> Unit) {
        scope.launch {
            when (val r = app.api.replyParentMessage(messageId, body)) {
                is ApiResult.Ok -> { onDone(true, null); loadMessages(force = true) }
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
        }
    }

    fun loadActivation(force: Boolean = false) {
        // A failed reload keeps the previous activation value and leaves activationLoaded
        // unchanged, so accessGranted keeps using the older options.
        if (activationLoaded && !force) return
        scope.launch {
            activationLoading = true; activationError = null
            when (val r = app.api.activationOptions()) {
                is ApiResult.Ok -> { activation = r.value; activationLoaded = true }
                is ApiResult.Http -> activationError = r.message
                is ApiResult.Network -> activationError = r.message
                ApiResult.Unauthorized -> activationError = "نشست منقضی شده است."
            }
            activationLoading = false
        }
    }

    fun submitActivation(
        planId: Int,
        reference: String,
        date: String,
        time: String,
        lastFour: String,
        payerName: String,
        note: String,
        receipt: ByteArray,
        receiptName: String,
        receiptMime: String,
        onDone: (ok: Boolean, requestCode: String?) -> Unit,
    ) {
        scope.launch {
            // receiptName is passed before receipt here, which is the reverse of this method's
            // parameter order.
            when (val r = app.api.submitActivation(
                planId, reference, date, time, lastFour,
                payerName, note, receiptName, receipt, receiptMime,
            )) {
                is ApiResult.Ok -> { onDone(true, r.value.requestCode); loadActivation(force = true) }
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
        }
    }

    // ---- Bale bot ----

    fun loadBaleStatus() {
        scope.launch {
            // Any non-Ok result, including a network error, replaces the previous status with
            // null. This call has no loading flag and no error state.
            baleStatus = when (val r = app.api.baleStatus()) {
                is ApiResult.Ok -> r.value
                else -> null
            }
        }
    }

    /** Requests a Bale link and hands it to onLink so the UI can open Bale. */
    fun requestBaleLink(onLink: (String) -> Unit) {
        scope.launch {
            baleBusy = true; baleMessage = null
            when (val r = app.api.baleLink()) {
                is ApiResult.Ok -> {
                    // The text is stored before onLink runs, so it is already in state when the UI
                    // hands off to Bale.
                    baleMessage = "لینک اتصال ساخته شد. ربات در بله باز می\u200cشود؛ دکمه\u0654 شروع را بزنید."
                    onLink(r.value.link)
                }
                is ApiResult.Http -> baleMessage = r.message
                is ApiResult.Network -> baleMessage = r.message
                ApiResult.Unauthorized -> baleMessage = "نشست منقضی شده است."
            }
            baleBusy = false
        }
    }

    fun payWithBale(planId: Int) {
        scope.launch {
            baleBusy = true; baleMessage = null
            when (val r = app.api.baleInvoice(planId)) {
                is ApiResult.Ok -> baleMessage = r.value.message ?: "فاکتور پرداخت در بله ارسال شد."
                is ApiResult.Http -> baleMessage = r.message
                is ApiResult.Network -> baleMessage = r.message
                ApiResult.Unauthorized -> baleMessage = "نشست منقضی شده است."
            }
            baleBusy = false
        }
    }
}
