// Stand-in for the school server (not the real one): a parent's detail endpoints (schedule, homework,
// exams, discipline, finance, notifications) and the SMS log of any account.
package com.caltemex.stub

/** Persian week order, Saturday first; a day outside it sorts last. */
private val WEEK = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

fun registerParentDetailRoutes(server: StubServer, store: Store) {
    fun courseName(row: Row): String? = row.str("course_name") ?: store.byId("courses", row.int("course_id"))?.str("name")

    server.route("GET", "/api/mobile/parent/children/{id}/schedule") { call ->
        val child = ownChild(call, store)
        call.ok(store.where("schedule", "class_id" to child.int("class_id"))
            .sortedWith(compareBy({ WEEK.indexOf(it.str("day")).let { i -> if (i < 0) WEEK.size else i } }, { it.str("period") }))
            .map { row ->
                val teacher = store.byId("teachers", row.int("teacher_id") ?: store.byId("courses", row.int("course_id"))?.int("teacher_id"))
                mapOf(
                    "day" to row.str("day"),
                    "period" to (row.str("period") ?: row.str("time")),
                    "room" to row.str("room"),
                    "course_name" to courseName(row),
                    "teacher_name" to fullName(teacher),
                )
            })
    }

    server.route("GET", "/api/mobile/parent/children/{id}/homework") { call ->
        val child = ownChild(call, store)
        call.ok(store.where("homework", "class_id" to child.int("class_id")).sortedByDescending { it.str("due_date") }.map {
            mapOf("id" to it.int("id"), "title" to it.str("title"), "description" to it.str("description"),
                "course_name" to courseName(it), "due_date" to it.str("due_date"), "created_at" to it.str("created_at"))
        })
    }

    server.route("GET", "/api/mobile/parent/children/{id}/exams") { call ->
        val child = ownChild(call, store)
        call.ok(store.where("exams", "class_id" to child.int("class_id")).sortedBy { it.str("exam_date") }.map {
            mapOf("id" to it.int("id"), "title" to it.str("title"), "course_name" to courseName(it),
                "exam_type" to it.str("exam_type"), "exam_date" to it.str("exam_date"), "description" to it.str("description"))
        })
    }

    server.route("GET", "/api/mobile/parent/children/{id}/discipline") { call ->
        val child = ownChild(call, store)
        call.ok(store.where("discipline", "student_id" to child.int("id")).sortedByDescending { it.str("event_date") })
    }

    // The balance is what the fees ask minus what was paid; each fee's status follows its payments.
    server.route("GET", "/api/mobile/parent/children/{id}/finance") { call ->
        val child = ownChild(call, store)
        val payments = store.where("payments", "student_id" to child.int("id"))
        val fees = store.where("fees", "student_id" to child.int("id")).map { fee ->
            val amount = (fee["amount"] as? Number)?.toDouble() ?: 0.0
            val paid = payments.filter { it.int("fee_id") == fee.int("id") }.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 }
            fee + mapOf("paid_amount" to paid, "status" to when {
                paid >= amount -> "paid"
                paid > 0 -> "partial"
                else -> "unpaid"
            })
        }
        val due = fees.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 }
        call.ok(mapOf("fees" to fees, "payments" to payments, "balance" to due - payments.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 }))
    }

    server.route("GET", "/api/mobile/parent/notifications") { call ->
        call.requireRole("parent")
        call.ok(store.where("notifications", "user_id" to call.user.int("id")).sortedByDescending { it.str("created_at") }.map {
            val read = it.int("read") == 1
            mapOf("id" to it.int("id"), "title" to it.str("title"), "body" to it.str("body"), "created_at" to it.str("created_at"),
                "read_at" to (if (read) it.str("read_at") ?: it.str("created_at") else null), "status" to if (read) "read" else "unread")
        })
    }

    server.route("POST", "/api/mobile/parent/notifications/{id}/read") { call ->
        call.requireRole("parent")
        val row = store.first("notifications", "id" to call.paramInt("id"), "user_id" to call.user.int("id"))
            ?: call.error(404, "اعلان یافت نشد.")
        row["read"] = true
        row["read_at"] = now()
        call.ok(mapOf("ok" to true))
    }

    // The SMS gateway is outside: this only lists what was recorded for the caller's account or phone.
    server.route("GET", "/api/mobile/sms/outbox") { call ->
        val user = call.user
        val parentId = call.linkedId("linked_parent_id")
        call.ok(store.rows("sms_outbox").filter { sms ->
            sms.int("user_id") == user.int("id") || (parentId != null && sms.int("parent_id") == parentId) ||
                (!user.str("phone").isNullOrBlank() && sms.str("phone") == user.str("phone"))
        }.sortedByDescending { it.str("created_at") }.map {
            mapOf("id" to it.int("id"), "phone" to it.str("phone"), "message" to (it.str("text") ?: it.str("message")),
                "status" to it.str("status"), "created_at" to it.str("created_at"))
        })
    }
}

/**
 * The path's student when it is a child of the signed-in parent in the active school: anyone
 * else's child is 404, so a parent cannot tell other students apart. A parent whose subscription
 * is not active gets 403, as the app locks these screens then.
 */
private fun ownChild(call: Call, store: Store): Row {
    call.requireRole("parent")
    val parentId = call.linkedId("linked_parent_id") ?: call.error(404, "دانش‌آموز یافت نشد.")
    val child = store.first("students", "id" to call.paramInt("id"), "parent_id" to parentId, "school_id" to call.requireSchool())
        ?: call.error(404, "دانش‌آموز یافت نشد.")
    if (!parentAccessActive(store, call.user.int("id")!!)) call.error(403, "اشتراک والدین فعال نیست.")
    return child
}
