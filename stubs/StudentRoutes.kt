// Stand-in for the school server (not the real one): a student's own view (published grades,
// attendance, the class's schedule and homework, notifications), the parents' subscription that
// unlocks it, and the student's registration form.
package com.caltemex.stub

import java.time.LocalDateTime

/*
 * Columns this file reads or writes on the students table beside the seeded ones: profile_completed
 * (0 = the form must be filled; a row without it predates the form and counts as complete),
 * parent_name, parent_phone, landline_phone, address, emergency_phone (national_id and birth_date
 * land in national_code and birth_date).
 */

private val STUDENT_WEEK = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

fun registerStudentRoutes(server: StubServer, store: Store) {
    /** The signed-in student's row in the active school. */
    fun student(call: Call): Row {
        call.requireRole("student")
        val sid = call.linkedId("linked_student_id")
        return store.first("students", "id" to sid, "school_id" to call.requireSchool())
            ?: call.error(404, "پروندهٔ دانش‌آموز یافت نشد.")
    }

    /** The parent account whose purchase unlocks the student, if the student has one. */
    fun parentAccount(s: Row): Row? = store.byId("users", store.byId("parents", s.int("parent_id"))?.int("user_id"))

    fun activated(s: Row): Boolean = parentAccount(s)?.let { parentAccessActive(store, it.int("id")!!) } == true

    fun studentJson(s: Row): Map<String, Any?> = mapOf(
        "id" to s.int("id"), "first_name" to s.str("first_name"), "last_name" to s.str("last_name"),
        "full_name" to fullName(s),
        "grade" to s.str("grade"), "class_id" to s.int("class_id"),
        "class_name" to store.byId("classes", s.int("class_id"))?.str("name"), "student_code" to s.str("student_code"),
    )

    fun courseName(row: Row): String? = store.byId("courses", row.int("course_id"))?.str("name")

    // The student's data stays behind the parents' purchase check, as the children's data does for the parent.
    server.route("GET", "/api/mobile/student/overview") { call ->
        val s = student(call)
        if (!activated(s)) call.error(403, "حساب شما هنوز فعال نشده است.")
        val classId = s.int("class_id")
        call.ok(mapOf(
            "student" to studentJson(s),
            "grades" to store.where("grades", "student_id" to s.int("id"), "status" to "published")
                .sortedWith(compareBy({ it.str("updated_at") }, { it.int("course_id") })).map {
                    mapOf("course_id" to it.int("course_id"), "period" to it.str("period"), "score" to it["score"],
                        "comment" to it.str("comment"), "course_name" to courseName(it), "updated_at" to it.str("updated_at"))
                },
            "attendance" to store.where("attendance", "student_id" to s.int("id")).sortedByDescending { it.str("date") }.map {
                mapOf("date" to it.str("date"), "period" to it.str("period"), "status" to it.str("status"), "note" to it.str("note"))
            },
            "schedule" to store.where("schedule", "class_id" to classId)
                .sortedWith(compareBy({ STUDENT_WEEK.indexOf(it.str("day")).let { i -> if (i < 0) STUDENT_WEEK.size else i } }, { it.str("period") }))
                .map { row ->
                    val teacher = store.byId("teachers", row.int("teacher_id") ?: store.byId("courses", row.int("course_id"))?.int("teacher_id"))
                    mapOf("day" to row.str("day"), "period" to row.str("period"), "room" to row.str("room"), "course_name" to courseName(row),
                        "teacher_name" to fullName(teacher))
                },
            "homework" to store.where("homework", "class_id" to classId).sortedByDescending { it.str("due_date") }.map {
                mapOf("id" to it.int("id"), "title" to it.str("title"), "description" to it.str("description"),
                    "course_name" to courseName(it), "due_date" to it.str("due_date"), "created_at" to it.str("created_at"))
            },
            "notifications" to store.where("notifications", "user_id" to call.user.int("id")).sortedByDescending { it.str("created_at") }.map {
                mapOf("id" to it.int("id"), "title" to it.str("title"), "body" to it.str("body"), "created_at" to it.str("created_at"),
                    "read_at" to it.str("read_at"))
            },
        ))
    }

    server.route("GET", "/api/mobile/student/subscription") { call ->
        val s = student(call)
        val parent = parentAccount(s)
        val active = activated(s)
        val now = LocalDateTime.now()
        // The running subscription row, for its plan and dates; the rule itself is parentAccessActive's.
        val running = if (!active) null else store.where("subscriptions", "parent_id" to s.int("parent_id"))
            .filter { it.str("expires_at")?.let { e -> runCatching { LocalDateTime.parse(e) }.getOrNull()?.isAfter(now) } == true }
            .maxByOrNull { it.str("expires_at").orEmpty() }
        val plan = store.byId("activation_plans", running?.int("plan_id"))
        val pending = parent != null && store.rows("activation_requests")
            .any { it.int("user_id") == parent.int("id") && it.str("status") == "pending" }
        val school = store.byId("schools", s.int("school_id"))
        call.ok(mapOf(
            "ok" to true, "activated" to active, "student" to studentJson(s),
            "parent" to parent?.let { mapOf("id" to it.int("id"), "username" to it.str("username"), "role" to it.str("role"),
                "display_name" to it.str("display_name"), "phone" to it.str("phone")) },
            "subscription" to running?.let { mapOf("id" to it.int("id"), "plan_title" to plan?.str("title"), "status" to "active",
                "starts_at" to it.str("starts_at"), "expires_at" to it.str("expires_at"), "duration_days" to plan?.int("duration_days")) },
            "school" to school?.let { mapOf("id" to it.int("id"), "name" to it.str("name"), "code" to it.str("code"),
                "academic_year" to it.str("academic_year"), "active" to it.int("active")) },
            // A blank message lets the app show its own instructions.
            "message" to if (!active && pending) "درخواست فعال‌سازی ولی شما ثبت شده و در انتظار تأیید مدیر سامانه است." else "",
        ))
    }

    fun profileJson(s: Row): Map<String, Any?> = mapOf(
        "student_id" to s.int("id"), "parent_name" to s.str("parent_name"), "parent_phone" to s.str("parent_phone"),
        "national_id" to s.str("national_code"), "birth_date" to s.str("birth_date"), "landline_phone" to s.str("landline_phone"),
        "address" to s.str("address"), "emergency_phone" to s.str("emergency_phone"),
        "profile_completed" to (s.int("profile_completed") ?: 1),
    )

    server.route("GET", "/api/mobile/student/profile") { call ->
        call.ok(mapOf("ok" to true, "profile" to profileJson(student(call))))
    }

    // The form is complete once the parent's name and mobile are there; the other fields are kept as sent.
    server.route("POST", "/api/mobile/student/profile") { call ->
        val s = student(call)
        val name = call.bodyString("parent_name")?.trim().orEmpty()
        val phone = call.bodyString("parent_phone")?.trim().orEmpty()
        if (name.length < 3 || phone.count(Char::isDigit) < 10) call.error(400, "نام ولی و شماره تلفن همراه معتبر الزامی است.")
        s["parent_name"] = name
        s["parent_phone"] = phone
        for (key in listOf("landline_phone", "address", "emergency_phone", "birth_date")) {
            call.bodyString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { s[key] = it }
        }
        call.bodyString("national_id")?.trim()?.takeIf { it.isNotEmpty() }?.let { s["national_code"] = it }
        s["profile_completed"] = 1
        s["profile_updated_at"] = now()
        call.ok(mapOf("ok" to true, "profile" to profileJson(s)))
    }
}
