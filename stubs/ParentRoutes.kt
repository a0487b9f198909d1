// Stand-in for the school server (not the real one): a parent's children, their summary, grades and
// attendance, messages with attachments and replies, the parents' subscription and the Bale bot.
package com.caltemex.stub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64

/*
 * Tables this file writes or reads beside the seeded ones:
 * - grades: student_id, course_id, period, score, comment, status ('published' | 'pending'), updated_at
 *   (parents see only published ones)
 * - attendance: student_id, date, period, status, note, class_id, school_id (written by teachers)
 * - messages: school_id, parent_id, student_id, thread_id, sender_user_id, sender_role, recipient_user_id,
 *   subject, body, direction ('outbound' from the parent, 'inbound' to it), status, created_at
 * - message_attachments: user_id, message_id (null until sent), filename, mime, size_bytes, content_base64
 * - activation_requests: user_id, parent_id, school_id, plan_id, status (pending|approved|rejected), request_code,
 *   reference, date, time, card_last_four, payer_name, note, receipt_name, receipt_mime, receipt_size, created_at
 * - subscriptions: parent_id, user_id, plan_id, starts_at, expires_at (written by a super_admin's approval)
 * - bale_links, bale_invoices: what the Bale bot would send; nothing here marks a subscription paid.
 */

private const val BALE_BOT = "school_parents_bot"
private const val MAX_ATTACHMENT = 10 * 1024 * 1024

/** Reads a stored date or date-time; a date alone counts from its midnight. */
private fun parseTime(value: String?): LocalDateTime? = value?.trim()?.let {
    runCatching { LocalDateTime.parse(it) }.getOrNull() ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay() }.getOrNull()
}

/** The subscription of a parent account that runs now, if any. */
private fun runningSubscription(store: Store, userId: Int): Row? {
    val user = store.byId("users", userId) ?: return null
    val parentIds = (store.where("memberships", "user_id" to userId).mapNotNull { it.int("linked_parent_id") } +
        listOfNotNull(user.int("linked_parent_id"))).toSet()
    val at = LocalDateTime.now()
    return store.rows("subscriptions").filter { it.int("user_id") == userId || it.int("parent_id") in parentIds }
        .filter { (parseTime(it.str("starts_at"))?.let { s -> !s.isAfter(at) } ?: true) && parseTime(it.str("expires_at"))?.isAfter(at) == true }
        .maxByOrNull { it.str("expires_at").orEmpty() }
}

/** The parents' purchase check: true only while a subscription row of this account runs. */
fun parentAccessActive(store: Store, userId: Int): Boolean = runningSubscription(store, userId) != null

fun registerParentRoutes(server: StubServer, store: Store) {
    fun parentId(call: Call): Int {
        call.requireRole("parent")
        return call.linkedId("linked_parent_id") ?: call.error(404, "پروندهٔ ولی یافت نشد.")
    }

    /** The parent's messages sit behind the same purchase check as the children's data. */
    fun paidParent(call: Call): Int {
        val pid = parentId(call)
        if (!parentAccessActive(store, call.user.int("id")!!)) call.error(403, "اشتراک والدین فعال نیست.")
        return pid
    }

    fun childJson(s: Row): Map<String, Any?> {
        return mapOf(
            "id" to s.int("id"), "first_name" to s.str("first_name"), "last_name" to s.str("last_name"), "full_name" to fullName(s),
            "grade" to s.str("grade"), "class_id" to s.int("class_id"),
            "class_name" to store.byId("classes", s.int("class_id"))?.str("name"), "student_code" to s.str("student_code"),
        )
    }

    /** The path's student when it is this parent's child in the active school, and only while the subscription runs. */
    fun paidChild(call: Call): Row {
        val child = store.first("students", "id" to call.paramInt("id"), "parent_id" to parentId(call), "school_id" to call.requireSchool())
            ?: call.error(404, "دانش‌آموز یافت نشد.")
        if (!parentAccessActive(store, call.user.int("id")!!)) call.error(403, "اشتراک والدین فعال نیست.")
        return child
    }

    fun grades(child: Row) = store.where("grades", "student_id" to child.int("id"), "status" to "published")
        .sortedWith(compareBy({ it.str("period") }, { it.int("course_id") }))
        .map {
            mapOf("course_id" to it.int("course_id"), "period" to it.str("period"), "score" to it["score"], "comment" to it.str("comment"),
                "course_name" to store.byId("courses", it.int("course_id"))?.str("name"), "updated_at" to it.str("updated_at"))
        }

    fun attendance(child: Row) = store.where("attendance", "student_id" to child.int("id"))
        .sortedWith(compareByDescending<Row> { it.str("date") }.thenBy { it.str("period") })
        .map { mapOf("date" to it.str("date"), "period" to it.str("period"), "status" to it.str("status"), "note" to it.str("note")) }

    fun isLate(status: String?) = status?.trim()?.lowercase() in setOf("late", "تأخیر", "تاخیر")

    // The children are listed even while locked: the lock panel names them; their data stays behind the check.
    server.route("GET", "/api/mobile/parent/children") { call ->
        val children = store.where("students", "parent_id" to parentId(call), "school_id" to call.requireSchool()).map(::childJson)
        call.ok(mapOf("children" to children, "count" to children.size))
    }

    server.route("GET", "/api/mobile/parent/children/{id}/summary") { call ->
        val child = paidChild(call)
        val g = grades(child)
        val a = attendance(child)
        val scores = g.mapNotNull { (it["score"] as? Number)?.toDouble() }
        val delays = a.filter { isLate(it["status"] as String?) }
        call.ok(mapOf(
            "student" to childJson(child),
            "grades" to g.sortedByDescending { it["updated_at"] as String? }.take(5),
            "attendance" to a.take(5),
            "delays" to delays.map { mapOf("delay_date" to it["date"], "delay_time" to it["period"], "note" to it["note"]) },
            "metrics" to mapOf(
                "grade_count" to g.size,
                "average" to (if (scores.isEmpty()) null else Math.round(scores.average() * 100) / 100.0),
                "attendance_count" to a.size,
                "present_count" to a.count { (it["status"] as String?)?.trim()?.lowercase() in setOf("present", "حاضر") },
                "delay_count" to delays.size,
            ),
        ))
    }

    server.route("GET", "/api/mobile/parent/children/{id}/grades") { call -> call.ok(grades(paidChild(call))) }

    server.route("GET", "/api/mobile/parent/children/{id}/attendance") { call -> call.ok(attendance(paidChild(call))) }

    fun personName(userId: Int?): String? = store.byId("users", userId)?.str("display_name")

    /** Who a parent may write to about a child: the class's teachers and homeroom teacher, and the school's managers. */
    fun recipients(call: Call, studentId: Int?): List<Map<String, Any?>> {
        val school = call.requireSchool()
        val out = linkedMapOf<Int, Map<String, Any?>>()
        val child = studentId?.let { store.first("students", "id" to it, "parent_id" to paidParent(call), "school_id" to school) }
        if (child != null) {
            val cls = store.byId("classes", child.int("class_id"))
            fun addTeacher(teacherId: Int?, detail: String) {
                val userId = store.byId("teachers", teacherId)?.int("user_id") ?: return
                val prev = out[userId]?.get("detail") as String?
                out[userId] = mapOf("user_id" to userId, "name" to personName(userId), "role" to "teacher",
                    "detail" to listOfNotNull(prev, detail).joinToString("، "))
            }
            addTeacher(cls?.int("teacher_id"), "معلم راهنمای ${cls?.str("name").orEmpty()}")
            store.where("courses", "class_id" to child.int("class_id")).forEach { addTeacher(it.int("teacher_id"), it.str("name").orEmpty()) }
        }
        store.where("memberships", "school_id" to school, "active" to 1)
            .filter { it.str("role") in setOf("principal", "vice_principal", "school_admin", "manager") }
            .forEach { m ->
                val userId = m.int("user_id")!!
                out.getOrPut(userId) { mapOf("user_id" to userId, "name" to personName(userId), "role" to m.str("role"), "detail" to "") }
            }
        return out.values.toList()
    }

    server.route("GET", "/api/mobile/parent/messages/recipients") { call ->
        paidParent(call)
        call.ok(recipients(call, call.query("student_id")?.toIntOrNull()))
    }

    server.route("GET", "/api/mobile/parent/messages") { call ->
        val pid = paidParent(call)
        call.ok(store.where("messages", "parent_id" to pid, "school_id" to call.requireSchool())
            .sortedWith(compareByDescending<Row> { it.str("created_at") }.thenByDescending { it.int("id") }) // newest first
            .map { m ->
                m.filterKeys { it != "parent_id" } + mapOf(
                    "recipient_name" to personName(m.int("recipient_user_id")),
                    "attachments" to store.where("message_attachments", "message_id" to m.int("id"))
                        .map { it.filterKeys { k -> k != "content_base64" && k != "user_id" } },
                )
            })
    }

    server.route("POST", "/api/mobile/parent/messages") { call ->
        val pid = paidParent(call)
        val school = call.requireSchool()
        val body = call.bodyString("body")?.trim().orEmpty()
        if (body.isEmpty()) call.error(400, "متن پیام را بنویسید.")
        val studentId = call.bodyInt("student_id")
        if (studentId != null && store.first("students", "id" to studentId, "parent_id" to pid, "school_id" to school) == null) {
            call.error(404, "دانش‌آموز یافت نشد.")
        }
        val recipientId = call.bodyInt("recipient_user_id")
        if (recipientId != null && recipients(call, studentId).none { it["user_id"] == recipientId }) {
            call.error(400, "گیرندهٔ انتخاب‌شده مجاز نیست.")
        }
        val attachment = call.bodyInt("attachment_id")?.let {
            store.first("message_attachments", "id" to it, "user_id" to call.user.int("id"), "message_id" to null)
                ?: call.error(400, "پیوست یافت نشد.")
        }
        val row = store.insert("messages", mapOf(
            "school_id" to school, "parent_id" to pid, "student_id" to studentId, "thread_id" to null,
            "sender_user_id" to call.user.int("id"), "sender_role" to "parent", "recipient_user_id" to recipientId,
            "subject" to call.bodyString("subject")?.trim()?.ifEmpty { null }, "body" to body,
            "direction" to "outbound", "status" to "sent", "created_at" to now(),
        ))
        attachment?.set("message_id", row.int("id"))
        call.ok(mapOf("ok" to true, "id" to row.int("id")))
    }

    server.route("POST", "/api/mobile/parent/messages/{id}/reply") { call ->
        val pid = paidParent(call)
        val original = store.first("messages", "id" to call.paramInt("id"), "parent_id" to pid) ?: call.error(404, "پیام یافت نشد.")
        if (original.str("direction") == "outbound") call.error(400, "فقط به پیام‌های مدرسه می‌توان پاسخ داد.")
        val body = call.bodyString("body")?.trim().orEmpty()
        if (body.isEmpty()) call.error(400, "متن پاسخ را بنویسید.")
        original["status"] = "replied"
        val row = store.insert("messages", mapOf(
            "school_id" to original.int("school_id"), "parent_id" to pid, "student_id" to original.int("student_id"),
            "thread_id" to (original.int("thread_id") ?: original.int("id")), "sender_user_id" to call.user.int("id"),
            "sender_role" to "parent", "recipient_user_id" to original.int("sender_user_id"),
            "subject" to "پاسخ: ${original.str("subject").orEmpty()}", "body" to body,
            "direction" to "outbound", "status" to "sent", "created_at" to now(),
        ))
        call.ok(mapOf("ok" to true, "id" to row.int("id")))
    }

    // The path is the one the app's upload names (the server's web API).
    server.route("POST", "/api/web/parent/messages/attachments") { call ->
        paidParent(call)
        val file = call.files["file"] ?: call.error(400, "فایلی ارسال نشد.")
        if (file.bytes.isEmpty()) call.error(400, "فایل خالی است.")
        if (file.bytes.size > MAX_ATTACHMENT) call.error(413, "حجم پیوست باید کمتر از ۱۰ مگابایت باشد.")
        val row = store.insert("message_attachments", mapOf(
            "user_id" to call.user.int("id"), "message_id" to null, "filename" to file.filename, "mime" to file.contentType,
            "size_bytes" to file.bytes.size, "content_base64" to Base64.getEncoder().encodeToString(file.bytes),
        ))
        call.ok(mapOf("ok" to true, "id" to row.int("id"), "filename" to file.filename, "mime" to file.contentType, "size_bytes" to file.bytes.size))
    }

    server.route("GET", "/api/mobile/activation/options") { call ->
        call.requireRole("parent")
        val user = call.user
        val userId = user.int("id")!!
        val plans = store.where("activation_plans", "active" to 1)
        val bank = store.rows("bank_accounts").firstOrNull { it["central"] == true || it.int("central") == 1 }
        val requests = store.where("activation_requests", "user_id" to userId).sortedByDescending { it.int("id") }
        val running = runningSubscription(store, userId)
        val defaultPlan = plans.firstOrNull()
        call.ok(mapOf(
            "central_bank_account" to bank?.let {
                listOfNotNull(it.str("bank_name"), it.str("account_holder"), it.str("card_number")?.let { c -> "کارت $c" },
                    it.str("sheba")?.let { s -> "شبا $s" }).joinToString(" · ")
            }.orEmpty(),
            "plans" to plans.map { it.filterKeys { k -> k != "active" } },
            "requests" to requests.map {
                mapOf("id" to it.int("id"), "request_code" to it.str("request_code"), "status" to it.str("status"),
                    "plan_title" to store.byId("activation_plans", it.int("plan_id"))?.str("title"), "created_at" to it.str("created_at"))
            },
            "subscription_active" to (running != null),
            "active_until" to running?.str("expires_at"),
            "account_activated" to (user.int("account_activated") ?: 1),
            "pending_request" to requests.any { it.str("status") == "pending" },
            "scenario" to "parent_subscription",
            "scenario_label" to "دسترسی ولی با اشتراک فعال باز می‌شود؛ رسید واریز را ثبت کنید تا مدیریت مرکزی آن را تأیید کند.",
            "school_active" to (store.byId("schools", call.schoolId)?.int("active") == 1),
            "parent_amount_toman" to (defaultPlan?.get("amount_toman") ?: 0),
            "duration_days" to (defaultPlan?.int("duration_days") ?: 0),
            "access_granted" to (running != null),
        ))
    }

    // The receipt is only recorded: a super_admin's approval (the admin endpoints) starts the subscription.
    server.route("POST", "/api/mobile/activation/submit") { call ->
        val parent = parentId(call)
        val user = call.user
        val f = call.fields
        val plan = store.first("activation_plans", "id" to f["plan_id"]?.toIntOrNull(), "active" to 1) ?: call.error(400, "طرح اشتراک معتبر نیست.")
        val required = listOf("transaction_reference", "transaction_date", "transaction_time", "card_last_four", "payer_name")
        if (required.any { f[it].isNullOrBlank() }) call.error(400, "همهٔ خانه‌های رسید را پر کنید.")
        if (!Regex("\\d{4}").matches(f["card_last_four"]!!.trim())) call.error(400, "چهار رقم آخر کارت را درست وارد کنید.")
        val receipt = call.files["receipt"]?.takeIf { it.bytes.isNotEmpty() } ?: call.error(400, "تصویر رسید را پیوست کنید.")
        if (parentAccessActive(store, user.int("id")!!)) {
            call.ok(mapOf("already_activated" to true, "status" to "approved"))
            return@route
        }
        val code = "ACT-%05d".format(store.rows("activation_requests").size + 1)
        store.insert("activation_requests", mapOf(
            "user_id" to user.int("id"), "parent_id" to parent, "school_id" to call.schoolId, "plan_id" to plan.int("id"),
            "status" to "pending", "request_code" to code, "reference" to f["transaction_reference"]!!.trim(),
            "date" to f["transaction_date"]!!.trim(), "time" to f["transaction_time"]!!.trim(),
            "card_last_four" to f["card_last_four"]!!.trim(), "payer_name" to f["payer_name"]!!.trim(), "note" to f["note"].orEmpty(),
            "receipt_name" to receipt.filename, "receipt_mime" to receipt.contentType, "receipt_size" to receipt.bytes.size,
            "created_at" to now(),
        ))
        user["activation_requested_at"] = now()
        call.ok(mapOf("request_code" to code, "status" to "pending", "already_activated" to false))
    }

    // The Bale bot is an outside service: the stub records what it would send and never links a chat or marks anything paid.
    server.route("GET", "/api/mobile/parent/bale/status") { call ->
        parentId(call)
        call.ok(mapOf("ok" to true, "enabled" to true, "linked" to false, "bot_username" to BALE_BOT))
    }

    server.route("POST", "/api/mobile/parent/bale/link") { call ->
        parentId(call)
        val token = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        val link = "https://ble.ir/$BALE_BOT?start=$token"
        val expires = LocalDateTime.now().plusMinutes(30).truncatedTo(ChronoUnit.SECONDS).toString()
        store.insert("bale_links", mapOf("user_id" to call.user.int("id"), "token" to token, "link" to link, "expires_at" to expires, "created_at" to now()))
        call.ok(mapOf("ok" to true, "link" to link, "deep_link" to "bale://bot?name=$BALE_BOT&start=$token", "expires_at" to expires))
    }

    server.route("POST", "/api/mobile/parent/bale/invoice") { call ->
        parentId(call)
        val plan = store.first("activation_plans", "id" to call.bodyInt("plan_id"), "active" to 1) ?: call.error(400, "طرح اشتراک معتبر نیست.")
        store.insert("bale_invoices", mapOf(
            "user_id" to call.user.int("id"), "plan_id" to plan.int("id"), "amount_toman" to plan["amount_toman"],
            "title" to plan.str("title"), "status" to "sent", "created_at" to now(),
        ))
        call.ok(mapOf("ok" to true, "message" to "فاکتور «${plan.str("title")}» در بله ارسال شد؛ پس از پرداخت، رسید را ثبت کنید.",
            "amount_toman" to plan["amount_toman"], "plan_title" to plan.str("title")))
    }
}
