// Stand-in for the school server (not the real one): the admin family's endpoints and the super_admin's
// central ones (schools, parents' activation requests), on the shared store.
package com.caltemex.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

private val ADMINS = arrayOf("super_admin", "admin", "manager", "principal", "vice_principal", "school_admin")
/** Roles that count as a school's administrators (its "admin account"). */
private val SCHOOL_ADMINS = setOf("principal", "school_admin", "manager", "admin")
private val NEW_USER_ROLES = setOf("teacher", "vice_principal", "principal", "counselor", "finance", "parent", "student", "school_admin", "manager")
private val random = SecureRandom()

/** A temporary password: ten letters and digits, without the look-alikes 0/O and 1/l. */
private fun temporaryPassword(): String {
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
    return (1..10).map { chars[random.nextInt(chars.length)] }.joinToString("")
}

/**
 * The session's school for an admin-family caller. A request naming another school (school_id)
 * is refused, so a screen left open after a school switch cannot write into the new school.
 */
private fun Call.adminSchool(): Int {
    requireRole(*ADMINS)
    val sid = requireSchool()
    val asked = query("school_id")?.toIntOrNull() ?: bodyInt("school_id")
    if (asked != null && asked != sid) error(403, "این درخواست برای مدرسهٔ دیگری است؛ صفحه را دوباره باز کنید.")
    return sid
}

fun registerAdminRoutes(server: StubServer, store: Store) {
    fun log(schoolId: Int?, action: String, entity: String, entityId: Int?) {
        store.insert("audit_log", mapOf("school_id" to schoolId, "created_at" to now(), "action" to action, "entity" to entity, "entity_id" to entityId))
    }
    fun schoolRow(id: Int, call: Call): Row = store.first("schools", "id" to id) ?: call.error(404, "مدرسه یافت نشد.")
    fun inSchool(table: String, id: Int?, sid: Int, call: Call, missing: String): Row =
        store.byId(table, id)?.takeIf { it.int("school_id") == sid } ?: call.error(404, missing)
    fun members(sid: Int): List<Row> = store.where("memberships", "school_id" to sid)
    fun studentsOf(sid: Int) = store.where("students", "school_id" to sid)
    fun teachersOf(sid: Int) = store.where("teachers", "school_id" to sid)
    fun usernameTaken(name: String) = store.rows("users").any { it.str("username").equals(name, ignoreCase = true) }
    fun newAccount(sid: Int, username: String, password: String, role: String, displayName: String, phone: String?, nationalId: String?, link: Pair<String, Int?>? = null): Row {
        val user = store.insert("users", mapOf(
            "username" to username, "password" to password, "role" to role, "display_name" to displayName,
            "phone" to phone, "national_id" to nationalId, "school_id" to sid, "active" to 1,
            // A new family account starts unpaid like every parent; the others need no activation.
            "account_activated" to if (role == "parent") 0 else 1,
            "linked_teacher_id" to null, "linked_parent_id" to null, "linked_student_id" to null, "created_at" to now(),
        ))
        val membership = mutableMapOf<String, Any?>("user_id" to user.int("id"), "school_id" to sid, "role" to role,
            "linked_teacher_id" to null, "linked_parent_id" to null, "linked_student_id" to null, "active" to 1)
        link?.let { (column, id) -> user[column] = id; membership[column] = id }
        store.insert("memberships", membership)
        return user
    }
    /** The school's parent with this phone, or a new parent row with its family account. */
    fun familyOf(sid: Int, phone: String, name: String, call: Call): Pair<Row, Boolean> {
        store.first("parents", "school_id" to sid, "phone" to phone)?.let { return it to false }
        if (usernameTaken(phone)) call.error(409, "نام کاربری $phone برای حساب دیگری ثبت شده است.")
        val parts = name.trim().split(' ', limit = 2)
        val parent = store.insert("parents", mapOf("school_id" to sid, "user_id" to null, "first_name" to parts.getOrNull(0).orEmpty(),
            "last_name" to parts.getOrNull(1).orEmpty(), "relation" to null, "phone" to phone, "national_code" to null))
        // The family signs in with the parent's phone as username and first password.
        val user = newAccount(sid, phone, phone, "parent", name.ifBlank { "ولی" }, phone, null, "linked_parent_id" to parent.int("id"))
        parent["user_id"] = user.int("id")
        return parent to true
    }

    // ── dashboard ─────────────────────────────────────────────────────────
    server.route("GET", "/api/mobile/admin/dashboard") { call ->
        call.requireRole(*ADMINS)
        val pending = store.where("activation_requests", "status" to "pending")
        // The super_admin sees the whole system, with or without a school chosen.
        if (call.role == "super_admin") {
            val schools = store.rows("schools")
            call.ok(mapOf(
                "ok" to true, "scope" to "central", "role" to call.role,
                "totals" to mapOf(
                    "schools" to schools.size, "active_schools" to schools.count { it.int("active") != 0 },
                    "users" to store.rows("users").size, "students" to store.rows("students").size,
                    "teachers" to store.rows("teachers").size, "parents" to store.rows("parents").size,
                    "classes" to store.rows("classes").size, "pending_activations" to pending.size,
                ),
                "schools" to schools.map { mapOf("id" to it.int("id"), "name" to it.str("name"), "code" to it.str("code"), "academic_year" to it.str("academic_year"), "active" to it.int("active")) },
                "recent_activity" to store.rows("audit_log").takeLast(10).reversed(),
            ))
            return@route
        }
        val sid = call.adminSchool()
        val school = schoolRow(sid, call)
        val studentIds = studentsOf(sid).mapNotNull { it.int("id") }.toSet()
        val today = LocalDate.now().toString()
        val attendance = store.rows("attendance").filter { it.int("student_id") in studentIds && it.str("date")?.take(10) == today }
        val grades = store.rows("grades").filter { it.int("student_id") in studentIds }
            .mapNotNull { (it["score"] as? Number)?.toDouble() }
        val parentIds = store.where("parents", "school_id" to sid).mapNotNull { it.int("id") }.toSet()
        call.ok(mapOf(
            "ok" to true, "scope" to "school", "role" to call.role,
            "school" to mapOf("id" to sid, "name" to school.str("name"), "code" to school.str("code"), "academic_year" to school.str("academic_year"), "active" to school.int("active")),
            "totals" to mapOf(
                "students" to studentIds.size,
                "active_students" to studentsOf(sid).count { it.int("active") != 0 },
                "teachers" to teachersOf(sid).size,
                // Staff are the school's members other than families and students.
                "staff" to members(sid).count { it.int("active") != 0 && it.str("role") !in setOf("parent", "student") },
                "classes" to store.where("classes", "school_id" to sid).size,
                "courses" to store.where("courses", "school_id" to sid).size,
                "parents" to parentIds.size,
                "users" to members(sid).size,
                "open_discipline" to store.rows("discipline").count { it.int("student_id") in studentIds && it.str("status") !in setOf("closed", "resolved", "بسته‌شده") },
                "pending_activations" to pending.count { parentOfRequest(store, it)?.int("school_id") == sid },
            ),
            "attendance_today" to mapOf(
                "total" to attendance.size,
                "present" to attendance.count { it.str("status") == "present" },
                "absent" to attendance.count { it.str("status") == "absent" },
                "late" to attendance.count { it.str("status") == "late" },
            ),
            "grades" to mapOf("records" to grades.size, "average" to if (grades.isEmpty()) 0.0 else grades.average()),
            "recent_activity" to store.rows("audit_log").filter { it.int("school_id") == sid }.takeLast(10).reversed(),
        ))
    }

    // ── students ──────────────────────────────────────────────────────────
    fun studentJson(s: Row): Map<String, Any?> {
        val cls = store.byId("classes", s.int("class_id"))
        return mapOf("id" to s.int("id"), "full_name" to fullName(s), "student_code" to s.str("student_code"),
            "national_code" to s.str("national_code"), "grade" to s.str("grade"), "class_id" to s.int("class_id"),
            "class_name" to cls?.str("name"), "status" to if (s.int("active") == 0) "inactive" else "active")
    }

    server.route("GET", "/api/mobile/admin/students") { call ->
        val sid = call.adminSchool()
        val classId = call.query("class_id")?.toIntOrNull() ?: 0
        val q = call.query("q")?.trim().orEmpty()
        val matches = studentsOf(sid).filter { s ->
            (classId <= 0 || s.int("class_id") == classId) &&
                (q.isEmpty() || listOf(fullName(s), s.str("student_code"), s.str("national_code")).any { it?.contains(q, ignoreCase = true) == true })
        }
        val offset = call.query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        call.ok(mapOf("ok" to true, "total" to matches.size, "students" to matches.drop(offset).take(limit).map(::studentJson)))
    }

    server.route("POST", "/api/mobile/admin/students") { call ->
        val sid = call.adminSchool()
        val first = call.bodyString("first_name")?.trim().orEmpty()
        val last = call.bodyString("last_name")?.trim().orEmpty()
        val phone = call.bodyString("parent_phone")?.trim().orEmpty()
        if (first.isEmpty() || last.isEmpty()) call.error(400, "نام و نام خانوادگی دانش‌آموز الزامی است.")
        if (!Regex("09\\d{9}").matches(phone)) call.error(400, "شمارهٔ همراه ولی باید ۱۱ رقم و با ۰۹ باشد.")
        val national = call.bodyString("national_code")?.trim().orEmpty()
        if (national.isNotEmpty() && studentsOf(sid).any { it.str("national_code") == national }) call.error(409, "دانش‌آموزی با این کد ملی ثبت شده است.")
        val classId = call.bodyInt("class_id")?.takeIf { it > 0 }
        val cls = classId?.let { inSchool("classes", it, sid, call, "کلاس یافت نشد.") }
        val (parent, _) = familyOf(sid, phone, call.bodyString("parent_name").orEmpty(), call)
        val student = store.insert("students", mapOf(
            "school_id" to sid, "user_id" to null, "first_name" to first, "last_name" to last, "father_name" to null,
            "student_code" to call.bodyString("student_code")?.trim(), "national_code" to national.ifEmpty { null },
            "gender" to if (call.bodyString("gender") == "دختر") "female" else "male",
            "grade" to (call.bodyString("grade")?.trim()?.ifEmpty { null } ?: cls?.str("grade")),
            "class_id" to classId, "parent_id" to parent.int("id"), "birth_date" to null, "phone" to null, "active" to 1,
        ))
        log(sid, "create", "student", student.int("id"))
        call.ok(mapOf("ok" to true, "student_id" to student.int("id"), "parent_username" to phone))
    }

    fun worksheet(call: Call, sid: Int, commit: Boolean) {
        val file = call.files["file"] ?: call.error(400, "فایل کاربرگ ارسال نشده است.")
        val sheet = try { WorksheetPdf.read(file.bytes) } catch (e: IllegalArgumentException) { call.error(400, e.message ?: "") }
        val existing = studentsOf(sid).associateBy { it.str("national_code") }
        val creates = sheet.students.count { it.nationalCode !in existing }
        if (!commit) {
            call.ok(mapOf("ok" to true, "header" to sheet.header, "source_count" to sheet.sourceCount, "valid_count" to sheet.students.size,
                "create_count" to creates, "update_count" to sheet.students.size - creates, "errors" to sheet.errors))
            return
        }
        if (sheet.students.isEmpty()) call.error(400, "در این فایل دانش‌آموز معتبری پیدا نشد.")
        val className = sheet.header["class_name"].orEmpty()
        val grade = sheet.header["grade"]
        // The worksheet's class is created when the school has none by that name.
        val cls = if (className.isEmpty()) null else store.first("classes", "school_id" to sid, "name" to className)
            ?: store.insert("classes", mapOf("school_id" to sid, "name" to className, "grade" to grade, "class_code" to null,
                "room" to null, "teacher_id" to null, "academic_year" to sheet.header["academic_year"]))
        var accounts = 0
        for (s in sheet.students) {
            val parentId = if (s.parentPhone.isEmpty()) null else familyOf(sid, s.parentPhone, s.fatherName, call).let { (p, made) -> if (made) accounts++; p.int("id") }
            val row = existing[s.nationalCode] ?: store.insert("students", mapOf("school_id" to sid, "user_id" to null, "national_code" to s.nationalCode,
                "gender" to null, "birth_date" to null, "phone" to null, "active" to 1, "parent_id" to null))
            row["first_name"] = s.firstName; row["last_name"] = s.lastName
            s.studentCode.ifEmpty { null }?.let { row["student_code"] = it }
            s.fatherName.ifEmpty { null }?.let { row["father_name"] = it }
            parentId?.let { row["parent_id"] = it }
            cls?.let { row["class_id"] = it.int("id"); row["grade"] = grade ?: it.str("grade") }
        }
        log(sid, "import", "worksheet", cls?.int("id"))
        call.ok(mapOf("ok" to true, "created" to creates, "updated" to sheet.students.size - creates, "accounts" to accounts))
    }
    server.route("POST", "/api/mobile/admin/students/worksheet-pdf/preview") { call -> worksheet(call, call.adminSchool(), commit = false) }
    server.route("POST", "/api/mobile/admin/students/worksheet-pdf/commit") { call -> worksheet(call, call.adminSchool(), commit = true) }

    // ── users ─────────────────────────────────────────────────────────────
    server.route("GET", "/api/mobile/admin/users") { call ->
        val sid = call.adminSchool()
        val roles = call.query("role")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val q = call.query("q")?.trim().orEmpty()
        val rows = members(sid).mapNotNull { m -> store.byId("users", m.int("user_id"))?.let { m to it } }
            .filter { (m, u) ->
                (roles.isEmpty() || m.str("role") in roles) &&
                    (q.isEmpty() || listOf(u.str("username"), u.str("display_name"), u.str("phone")).any { it?.contains(q, ignoreCase = true) == true })
            }
        val offset = call.query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        call.ok(mapOf("ok" to true, "total" to rows.size, "users" to rows.drop(offset).take(limit).map { (m, u) ->
            mapOf("id" to u.int("id"), "username" to u.str("username"), "role" to m.str("role"), "display_name" to u.str("display_name"),
                "phone" to u.str("phone"), "national_id" to u.str("national_id"),
                "active" to if (u.int("active") == 0 || m.int("active") == 0) 0 else 1,
                "account_activated" to u.int("account_activated"), "linked_teacher_id" to m.int("linked_teacher_id"),
                "linked_parent_id" to m.int("linked_parent_id"), "linked_student_id" to m.int("linked_student_id"), "created_at" to u.str("created_at"))
        }))
    }

    server.route("POST", "/api/mobile/admin/users") { call ->
        val sid = call.adminSchool()
        val username = call.bodyString("username")?.trim().orEmpty()
        val password = call.bodyString("password").orEmpty()
        val role = call.bodyString("role").orEmpty()
        if (username.isEmpty()) call.error(400, "نام کاربری الزامی است.")
        if (password.length < 6) call.error(400, "گذرواژه باید دست‌کم ۶ نویسه باشد.")
        if (role !in NEW_USER_ROLES) call.error(400, "نقش نامعتبر است.")
        if (usernameTaken(username)) call.error(409, "این نام کاربری قبلاً ثبت شده است.")
        val linkedId = call.bodyInt("linked_id")?.takeIf { it > 0 }
        val link = when (role) {
            "teacher" -> "linked_teacher_id" to "teachers"
            "parent" -> "linked_parent_id" to "parents"
            "student" -> "linked_student_id" to "students"
            else -> null
        }
        if (link != null && linkedId != null) inSchool(link.second, linkedId, sid, call, "ردیف مرتبط در این مدرسه یافت نشد.")
        val user = newAccount(sid, username, password, role, call.bodyString("display_name")?.trim()?.ifEmpty { null } ?: username,
            call.bodyString("phone")?.trim()?.ifEmpty { null }, call.bodyString("national_id")?.trim()?.ifEmpty { null },
            link?.let { it.first to linkedId })
        log(sid, "create", "user", user.int("id"))
        call.ok(mapOf("ok" to true, "user_id" to user.int("id")))
    }

    fun schoolUser(call: Call, sid: Int): Pair<Row, Row> {
        val id = call.paramInt("id")
        val m = store.first("memberships", "user_id" to id, "school_id" to sid) ?: call.error(404, "کاربر در این مدرسه یافت نشد.")
        if (id == call.user.int("id")) call.error(400, "حساب خودتان را از این بخش نمی‌توانید تغییر دهید.")
        return m to store.byId("users", id)!!
    }

    server.route("PUT", "/api/mobile/admin/users/{id}") { call ->
        val sid = call.adminSchool()
        val (m, user) = schoolUser(call, sid)
        val active = call.bodyInt("active") ?: call.error(400, "وضعیت حساب مشخص نیست.")
        m["active"] = if (active == 0) 0 else 1
        user["active"] = m["active"]
        // A deactivated account is signed out everywhere at once.
        if (active == 0) server.endSessionsOf(user.int("id")!!)
        log(sid, if (active == 0) "deactivate" else "activate", "user", user.int("id"))
        call.ok(mapOf("ok" to true))
    }

    server.route("DELETE", "/api/mobile/admin/users/{id}") { call ->
        val sid = call.adminSchool()
        val (m, user) = schoolUser(call, sid)
        store.delete("memberships", m.int("id")!!)
        // An account that belongs to no other school is removed with its sessions.
        if (store.where("memberships", "user_id" to user.int("id")).isEmpty()) {
            store.delete("users", user.int("id")!!)
            server.endSessionsOf(user.int("id")!!)
        } else if (user.int("school_id") == sid) {
            user["school_id"] = store.first("memberships", "user_id" to user.int("id"))?.int("school_id")
        }
        log(sid, "delete", "user", user.int("id"))
        call.ok(mapOf("ok" to true))
    }

    // ── classes, staff, courses ───────────────────────────────────────────
    server.route("GET", "/api/mobile/admin/classes") { call ->
        val sid = call.adminSchool()
        call.ok(mapOf("ok" to true, "classes" to store.where("classes", "school_id" to sid).map { c ->
            mapOf("id" to c.int("id"), "name" to c.str("name"), "grade" to c.str("grade"), "class_code" to c.str("class_code"),
                "student_count" to store.where("students", "class_id" to c.int("id")).size)
        }))
    }

    server.route("POST", "/api/mobile/admin/classes") { call ->
        val sid = call.adminSchool()
        val name = call.bodyString("name")?.trim().orEmpty()
        if (name.isEmpty()) call.error(400, "نام کلاس الزامی است.")
        if (store.first("classes", "school_id" to sid, "name" to name) != null) call.error(409, "کلاسی با این نام وجود دارد.")
        val teacherId = call.bodyInt("teacher_id")?.takeIf { it > 0 }
        teacherId?.let { inSchool("teachers", it, sid, call, "دبیر یافت نشد.") }
        val cls = store.insert("classes", mapOf("school_id" to sid, "name" to name, "grade" to call.bodyString("grade")?.trim()?.ifEmpty { null },
            "class_code" to call.bodyString("class_code")?.trim()?.ifEmpty { null }, "room" to call.bodyString("room")?.trim()?.ifEmpty { null },
            "capacity" to call.bodyInt("capacity")?.takeIf { it > 0 }, "teacher_id" to teacherId,
            "academic_year" to store.byId("schools", sid)?.str("academic_year")))
        log(sid, "create", "class", cls.int("id"))
        call.ok(mapOf("ok" to true, "class_id" to cls.int("id")))
    }

    server.route("POST", "/api/mobile/admin/classes/{id}/students") { call ->
        val sid = call.adminSchool()
        val cls = inSchool("classes", call.paramInt("id"), sid, call, "کلاس یافت نشد.")
        val ids = (call.body["student_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.orEmpty()
        if (ids.isEmpty()) call.error(400, "دست‌کم یک دانش‌آموز را انتخاب کنید.")
        val rows = ids.map { inSchool("students", it, sid, call, "دانش‌آموز یافت نشد.") }
        rows.forEach { it["class_id"] = cls.int("id"); cls.str("grade")?.let { g -> it["grade"] = g } }
        log(sid, "assign", "class", cls.int("id"))
        call.ok(mapOf("ok" to true, "assigned" to rows.size))
    }

    server.route("POST", "/api/mobile/admin/classes/{id}/teacher") { call ->
        val sid = call.adminSchool()
        val cls = inSchool("classes", call.paramInt("id"), sid, call, "کلاس یافت نشد.")
        val teacher = inSchool("teachers", call.bodyInt("teacher_id"), sid, call, "دبیر یافت نشد.")
        cls["teacher_id"] = teacher.int("id")
        log(sid, "update", "class", cls.int("id"))
        call.ok(mapOf("ok" to true))
    }

    server.route("GET", "/api/mobile/admin/staff") { call ->
        val sid = call.adminSchool()
        call.ok(mapOf("ok" to true, "staff" to teachersOf(sid).map { t ->
            mapOf("id" to t.int("id"), "full_name" to fullName(t), "subject" to t.str("subject"), "phone" to t.str("phone"),
                "assignment_count" to store.where("teacher_assignments", "teacher_id" to t.int("id")).size)
        }))
    }

    server.route("POST", "/api/mobile/admin/staff") { call ->
        val sid = call.adminSchool()
        val first = call.bodyString("first_name")?.trim().orEmpty()
        val last = call.bodyString("last_name")?.trim().orEmpty()
        val national = call.bodyString("national_code")?.trim().orEmpty()
        val phone = call.bodyString("phone")?.trim().orEmpty()
        if (first.isEmpty() || last.isEmpty()) call.error(400, "نام و نام خانوادگی الزامی است.")
        if (national.isEmpty() || phone.length < 10) call.error(400, "کد ملی و شمارهٔ همراه برای ساخت حساب ورود دبیر لازم است.")
        if (teachersOf(sid).any { it.str("national_code") == national }) call.error(409, "دبیری با این کد ملی ثبت شده است.")
        if (usernameTaken(national)) call.error(409, "نام کاربری $national برای حساب دیگری ثبت شده است.")
        val teacher = store.insert("teachers", mapOf("school_id" to sid, "user_id" to null, "first_name" to first, "last_name" to last,
            "subject" to call.bodyString("subject")?.trim()?.ifEmpty { null }, "phone" to phone, "national_code" to national, "active" to 1))
        // The teacher signs in with the national code; the phone is the first password.
        val user = newAccount(sid, national, phone, "teacher", "$first $last", phone, national, "linked_teacher_id" to teacher.int("id"))
        teacher["user_id"] = user.int("id")
        log(sid, "create", "teacher", teacher.int("id"))
        call.ok(mapOf("ok" to true, "teacher_id" to teacher.int("id"), "username" to national))
    }

    server.route("POST", "/api/mobile/admin/staff/{id}/courses") { call ->
        val sid = call.adminSchool()
        val teacher = inSchool("teachers", call.paramInt("id"), sid, call, "دبیر یافت نشد.")
        val cls = inSchool("classes", call.bodyInt("class_id"), sid, call, "کلاس یافت نشد.")
        val course = inSchool("courses", call.bodyInt("course_id"), sid, call, "درس یافت نشد.")
        if (store.first("teacher_assignments", "teacher_id" to teacher.int("id"), "class_id" to cls.int("id"), "course_id" to course.int("id")) != null) {
            call.error(409, "این درس و کلاس پیش‌تر به این دبیر داده شده است.")
        }
        val row = store.insert("teacher_assignments", mapOf("school_id" to sid, "teacher_id" to teacher.int("id"), "class_id" to cls.int("id"), "course_id" to course.int("id")))
        log(sid, "assign", "teacher", teacher.int("id"))
        call.ok(mapOf("ok" to true, "assignment_id" to row.int("id")))
    }

    server.route("GET", "/api/mobile/admin/courses") { call ->
        val sid = call.adminSchool()
        call.ok(mapOf("ok" to true, "courses" to store.where("courses", "school_id" to sid).map {
            mapOf("id" to it.int("id"), "name" to it.str("name"), "grade" to it.str("grade"), "course_code" to it.str("course_code"))
        }))
    }

    // ── parents' activation requests (the super_admin decides) ────────────
    server.route("GET", "/api/mobile/admin/activation-requests") { call ->
        call.requireRole("super_admin")
        call.ok(mapOf("ok" to true, "requests" to store.rows("activation_requests").sortedByDescending { it.str("created_at") }.map { r ->
            val parent = parentOfRequest(store, r)
            val account = store.byId("users", r.int("user_id") ?: parent?.int("user_id"))
            val plan = store.byId("activation_plans", r.int("plan_id"))
            val child = parent?.let { p -> store.first("students", "parent_id" to p.int("id")) }
            mapOf(
                "id" to r.int("id"), "request_code" to (r.str("request_code") ?: "ACT-${r.int("id")}"),
                "school_id" to (r.int("school_id") ?: parent?.int("school_id")),
                "school_name" to store.byId("schools", r.int("school_id") ?: parent?.int("school_id"))?.str("name"),
                "parent_name" to (fullName(parent)?.ifEmpty { null } ?: account?.str("display_name")),
                "parent_username" to account?.str("username"), "phone" to (parent?.str("phone") ?: account?.str("phone")),
                "plan_title" to plan?.str("title"), "duration_days" to plan?.int("duration_days"),
                "amount_toman" to (plan?.get("amount_toman") ?: plan?.get("price")),
                "transaction_date" to (r.str("transaction_date") ?: r.str("date")),
                "transaction_time" to (r.str("transaction_time") ?: r.str("time")),
                "transaction_reference" to (r.str("transaction_reference") ?: r.str("reference")),
                "card_last_four" to r.str("card_last_four"),
                // The app names an approved request "active".
                "status" to if (r.str("status") == "approved") "active" else r.str("status"),
                "created_at" to r.str("created_at"), "student_name" to child?.let(::fullName),
                "student_class_name" to store.byId("classes", child?.int("class_id"))?.str("name"),
            )
        }))
    }

    server.route("POST", "/api/mobile/admin/activation-requests/{id}/decision") { call ->
        call.requireRole("super_admin")
        val request = store.byId("activation_requests", call.paramInt("id")) ?: call.error(404, "درخواست یافت نشد.")
        if (request.str("status") != "pending") call.error(409, "این درخواست پیش‌تر بررسی شده است.")
        val approve = when (call.bodyString("status")) {
            "active", "approved" -> true
            "rejected" -> false
            else -> call.error(400, "وضعیت تصمیم نامعتبر است.")
        }
        request["status"] = if (approve) "approved" else "rejected"
        request["decided_at"] = now()
        if (approve) {
            val plan = store.byId("activation_plans", request.int("plan_id")) ?: call.error(404, "دورهٔ اشتراک یافت نشد.")
            val parent = parentOfRequest(store, request) ?: call.error(404, "ولیِ این درخواست یافت نشد.")
            // A renewal starts where the running subscription ends, so no paid day is lost.
            val start = store.where("subscriptions", "parent_id" to parent.int("id"))
                .mapNotNull { it.str("expires_at")?.let(LocalDateTime::parse) }.maxOrNull()
                ?.takeIf { it.isAfter(LocalDateTime.now()) } ?: LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
            val userId = request.int("user_id") ?: parent.int("user_id")
            store.insert("subscriptions", mapOf("parent_id" to parent.int("id"), "user_id" to userId, "plan_id" to plan.int("id"),
                "request_id" to request.int("id"), "starts_at" to start.toString(),
                "expires_at" to start.plusDays((plan.int("duration_days") ?: 0).toLong()).toString()))
            store.byId("users", userId)?.set("account_activated", 1)
        }
        log(parentOfRequest(store, request)?.int("school_id"), if (approve) "approve" else "reject", "activation_request", request.int("id"))
        call.ok(mapOf("ok" to true))
    }

    // ── central schools (super_admin) ─────────────────────────────────────
    fun schoolAdmins(sid: Int): List<Row> = members(sid).filter { it.str("role") in SCHOOL_ADMINS }
        .mapNotNull { m -> store.byId("users", m.int("user_id"))?.let { u -> u to m } }
        .map { (u, m) -> mutableMapOf("id" to u.int("id"), "username" to u.str("username"), "display_name" to u.str("display_name"),
            "active" to if (u.int("active") == 0 || m.int("active") == 0) 0 else 1) }

    server.route("GET", "/api/mobile/central/schools") { call ->
        call.requireRole("super_admin")
        val schools = store.rows("schools").map { s ->
            val sid = s.int("id")!!
            val users = members(sid).mapNotNull { m -> store.byId("users", m.int("user_id"))?.let { m to it } }
            val admins = schoolAdmins(sid)
            mapOf("id" to sid, "name" to s.str("name"), "code" to s.str("code"), "academic_year" to s.str("academic_year"), "phone" to s.str("phone"),
                "students" to studentsOf(sid).size, "users" to users.size,
                "active_users" to users.count { (m, u) -> m.int("active") != 0 && u.int("active") != 0 },
                "teachers" to teachersOf(sid).size, "parents" to store.where("parents", "school_id" to sid).size,
                "active_admins" to admins.count { it.int("active") != 0 }, "admins" to admins,
                "access_status" to if (s.int("active") == 0) "inactive" else "active")
        }
        call.ok(mapOf("ok" to true, "schools" to schools, "totals" to mapOf(
            "schools" to schools.size, "schools_needing_admin" to schools.count { it["active_admins"] == 0 },
            "students" to schools.sumOf { it["students"] as Int }, "users" to schools.sumOf { it["users"] as Int },
            "active_users" to schools.sumOf { it["active_users"] as Int }, "teachers" to schools.sumOf { it["teachers"] as Int },
            "parents" to schools.sumOf { it["parents"] as Int },
        )))
    }

    server.route("POST", "/api/mobile/central/schools") { call ->
        call.requireRole("super_admin")
        val name = call.bodyString("name")?.trim().orEmpty()
        val code = call.bodyString("code")?.trim().orEmpty()
        if (name.isEmpty() || code.isEmpty()) call.error(400, "نام و کد مدرسه الزامی است.")
        if (store.rows("schools").any { it.str("code").equals(code, ignoreCase = true) }) call.error(409, "مدرسه‌ای با این کد ثبت شده است.")
        val given = call.bodyString("admin_password")?.takeIf { it.isNotBlank() }
        if (given != null && given.length < 8) call.error(400, "رمز دستی باید دست‌کم ۸ نویسه باشد.")
        val school = store.insert("schools", mapOf("name" to name, "code" to code, "city" to null, "address" to null,
            "phone" to call.bodyString("phone")?.trim()?.ifEmpty { null }, "academic_year" to call.bodyString("academic_year")?.trim()?.ifEmpty { null },
            "active" to 1, "modules" to listOf("grades", "attendance", "schedule", "homework", "exams", "discipline", "messages", "notifications"),
            "created_at" to now()))
        val sid = school.int("id")!!
        val base = "principal_" + code.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "$sid" }
        val username = generateSequence(base) { it + "1" }.first { !usernameTaken(it) }
        val password = given ?: temporaryPassword()
        newAccount(sid, username, password, "principal", "مدیر $name", null, null)
        log(sid, "create", "school", sid)
        call.ok(mapOf("ok" to true, "school_id" to sid, "principal_username" to username, "temporary_password" to password))
    }

    server.route("PUT", "/api/mobile/central/schools/{id}") { call ->
        call.requireRole("super_admin")
        val school = schoolRow(call.paramInt("id"), call)
        val name = call.bodyString("name")?.trim().orEmpty()
        val code = call.bodyString("code")?.trim().orEmpty()
        if (name.isEmpty() || code.isEmpty()) call.error(400, "نام و کد مدرسه الزامی است.")
        if (store.rows("schools").any { it !== school && it.str("code").equals(code, ignoreCase = true) }) call.error(409, "مدرسه‌ای با این کد ثبت شده است.")
        school["name"] = name; school["code"] = code
        school["academic_year"] = call.bodyString("academic_year")?.trim()?.ifEmpty { null }
        school["phone"] = call.bodyString("phone")?.trim()?.ifEmpty { null }
        log(school.int("id"), "update", "school", school.int("id"))
        call.ok(mapOf("ok" to true))
    }

    server.route("POST", "/api/mobile/central/schools/{id}/reset-admin") { call ->
        call.requireRole("super_admin")
        val sid = schoolRow(call.paramInt("id"), call).int("id")!!
        val admin = schoolAdmins(sid).firstOrNull()?.let { store.byId("users", it.int("id")) } ?: call.error(404, "این مدرسه حساب مدیری ندارد.")
        val password = temporaryPassword()
        admin["password"] = password
        server.endSessionsOf(admin.int("id")!!)
        log(sid, "reset_password", "user", admin.int("id"))
        call.ok(mapOf("ok" to true, "username" to admin.str("username"), "temporary_password" to password))
    }
}

/** The parents row behind an activation request (stored by parent id or by the parent's account). */
private fun parentOfRequest(store: Store, request: Row): Row? =
    store.byId("parents", request.int("parent_id")) ?: request.int("user_id")?.let { uid ->
        store.first("parents", "user_id" to uid)
            ?: store.byId("parents", store.byId("users", uid)?.int("linked_parent_id"))
    }
