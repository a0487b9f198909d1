// Stand-in for the school server (not the real one): a teacher's endpoints (classes, courses,
// students, attendance, monthly grades, homework, discipline, schedule) and any account's notifications.
package com.caltemex.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import java.time.LocalDate
import java.time.format.DateTimeParseException

private val ATTENDANCE_STATUSES = setOf("present", "absent", "late")

fun registerTeacherRoutes(server: StubServer, store: Store) {
    /** The signed-in teacher's row id in the active school. */
    fun teacherId(call: Call): Int {
        call.requireRole("teacher", "counselor")
        return call.linkedId("linked_teacher_id") ?: call.error(403, "حساب شما به پروندهٔ دبیری وصل نیست.")
    }

    /** Courses the teacher gives in a class: as the course's teacher or through an assignment for that class. */
    fun teacherCourses(tid: Int, classId: Int?): List<Row> = store.where("courses").filter { c ->
        (c.int("class_id") == classId && c.int("teacher_id") == tid) ||
            store.first("teacher_assignments", "teacher_id" to tid, "class_id" to classId, "course_id" to c.int("id")) != null
    }

    /** Classes the teacher gives a course in or is the homeroom teacher of, in the active school. */
    fun teacherClasses(call: Call): List<Row> {
        val tid = teacherId(call)
        return store.where("classes", "school_id" to call.requireSchool())
            .filter { it.int("teacher_id") == tid || teacherCourses(tid, it.int("id")).isNotEmpty() }
    }

    /** Another teacher's class, or another school's, is 404 as if it did not exist. */
    fun ownClass(call: Call, classId: Int?): Row =
        teacherClasses(call).firstOrNull { it.int("id") == classId } ?: call.error(404, "کلاس یافت نشد.")

    fun ownCourse(call: Call, cls: Row, courseId: Int?): Row =
        teacherCourses(teacherId(call), cls.int("id")).firstOrNull { it.int("id") == courseId } ?: call.error(404, "درس یافت نشد.")

    fun classStudents(cls: Row) = store.where("students", "class_id" to cls.int("id"), "school_id" to cls.int("school_id"))
        .filter { it.int("active") != 0 }

    fun studentIn(call: Call, students: List<Row>, id: Int?): Row =
        students.firstOrNull { it.int("id") == id } ?: call.error(400, "دانش‌آموز $id در این کلاس نیست.")

    fun bodyRows(call: Call, key: String): List<JsonObject> =
        (call.body[key] as? JsonArray)?.map { it as? JsonObject ?: call.error(400, "ردیف نامعتبر است.") }
            ?: call.error(400, "فهرست $key موجود نیست.")

    fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    server.route("GET", "/api/mobile/teacher/classes") { call ->
        call.ok(teacherClasses(call).map { c ->
            mapOf(
                "id" to c.int("id"), "name" to c.str("name"), "grade" to c.str("grade"), "class_code" to c.str("class_code"),
                "room" to c.str("room"), "student_count" to classStudents(c).size,
                "homeroom" to fullName(store.byId("teachers", c.int("teacher_id"))),
                "grade_level" to c.int("grade_level"), "notes" to c.str("notes"),
            )
        })
    }

    server.route("GET", "/api/mobile/teacher/classes/{id}/courses") { call ->
        val cls = ownClass(call, call.paramInt("id"))
        call.ok(teacherCourses(teacherId(call), cls.int("id")).map { c ->
            mapOf(
                "id" to c.int("id"), "name" to c.str("name"), "course_code" to c.str("course_code"),
                "class_name" to cls.str("name"), "grade_level" to c.str("grade"), "unit_count" to c.int("units"),
                "activities" to c.str("activities"), "competencies" to c.str("competencies"),
            )
        })
    }

    server.route("GET", "/api/mobile/teacher/classes/{id}/students") { call ->
        val cls = ownClass(call, call.paramInt("id"))
        call.ok(classStudents(cls).sortedBy { it.str("last_name") }.map {
            mapOf("id" to it.int("id"), "full_name" to fullName(it), "student_code" to it.str("student_code"))
        })
    }

    server.route("GET", "/api/mobile/teacher/classes/{id}/discipline") { call ->
        val ids = classStudents(ownClass(call, call.paramInt("id"))).map { it.int("id") }
        call.ok(store.rows("discipline").filter { it.int("student_id") in ids }.sortedByDescending { it.str("event_date") })
    }

    server.route("GET", "/api/mobile/teacher/schedule") { call ->
        val tid = teacherId(call)
        val rows = store.where("schedule", "school_id" to call.requireSchool()).filter {
            (it.int("teacher_id") ?: store.byId("courses", it.int("course_id"))?.int("teacher_id")) == tid
        }
        call.ok(mapOf("schedule" to rows.map { row ->
            val cls = store.byId("classes", row.int("class_id"))
            mapOf(
                "id" to row.int("id"), "day" to row.str("day"), "period" to row.str("period"), "room" to row.str("room"),
                "class_id" to row.int("class_id"), "class_name" to cls?.str("name"), "grade" to cls?.str("grade"),
                "course_name" to store.byId("courses", row.int("course_id"))?.str("name"),
            )
        }))
    }

    server.route("GET", "/api/mobile/teacher/homework") { call ->
        val cls = ownClass(call, call.query("class_id")?.toIntOrNull())
        val course = ownCourse(call, cls, call.query("course_id")?.toIntOrNull())
        call.ok(store.where("homework", "class_id" to cls.int("id"), "course_id" to course.int("id"))
            .sortedByDescending { it.str("created_at") }.map {
                mapOf("id" to it.int("id"), "title" to it.str("title"), "description" to it.str("description"),
                    "course_name" to course.str("name"), "due_date" to it.str("due_date"), "created_at" to it.str("created_at"))
            })
    }

    // A new homework reaches the class (the students' homework lists read the table) and each
    // student with an account gets a notification.
    server.route("POST", "/api/mobile/teacher/homework") { call ->
        val cls = ownClass(call, call.bodyInt("class_id"))
        val course = ownCourse(call, cls, call.bodyInt("course_id"))
        val title = call.bodyString("title")?.trim().orEmpty().ifEmpty { call.error(400, "عنوان تکلیف را وارد کنید.") }
        val due = call.bodyString("due_date").orEmpty()
        try { LocalDate.parse(due) } catch (e: DateTimeParseException) { call.error(400, "مهلت تحویل نامعتبر است.") }
        val row = store.insert("homework", mapOf(
            "school_id" to cls.int("school_id"), "class_id" to cls.int("id"), "course_id" to course.int("id"),
            "teacher_id" to teacherId(call), "title" to title, "description" to call.bodyString("description").orEmpty(),
            "due_date" to due, "created_at" to now(),
        ))
        classStudents(cls).mapNotNull { it.int("user_id") }.forEach { uid ->
            store.insert("notifications", mapOf("user_id" to uid, "title" to "تکلیف جدید: $title",
                "body" to "${course.str("name")} · مهلت $due", "read" to false, "created_at" to now()))
        }
        call.ok(mapOf("ok" to true, "id" to row.int("id")))
    }

    // One row per student, date and period: saving again replaces the earlier mark. A new absence
    // queues an SMS to the parent (the gateway is outside; the outbox only records it).
    server.route("POST", "/api/mobile/teacher/attendance") { call ->
        val cls = ownClass(call, call.bodyInt("class_id"))
        val date = call.bodyString("date").orEmpty()
        try { LocalDate.parse(date) } catch (e: DateTimeParseException) { call.error(400, "تاریخ نامعتبر است.") }
        val period = call.bodyString("period")?.trim().orEmpty().ifEmpty { call.error(400, "زنگ را انتخاب کنید.") }
        val students = classStudents(cls)
        val records = bodyRows(call, "records").map { r ->
            val student = studentIn(call, students, (r["student_id"] as? JsonPrimitive)?.intOrNull)
            val status = r.text("status").orEmpty()
            if (status !in ATTENDANCE_STATUSES) call.error(400, "وضعیت حضور «$status» نامعتبر است.")
            student to status
        }
        for ((student, status) in records) {
            val old = store.first("attendance", "student_id" to student.int("id"), "date" to date, "period" to period)
            val row = old ?: store.insert("attendance", mapOf("school_id" to cls.int("school_id"), "class_id" to cls.int("id"),
                "student_id" to student.int("id"), "date" to date, "period" to period, "note" to null))
            val wasAbsent = old?.str("status") == "absent"
            row["status"] = status
            row["class_id"] = cls.int("id")
            val parent = store.byId("parents", student.int("parent_id"))
            if (status == "absent" && !wasAbsent && !parent?.str("phone").isNullOrBlank()) {
                store.insert("sms_outbox", mapOf("school_id" to cls.int("school_id"), "user_id" to parent!!.int("user_id"),
                    "parent_id" to parent.int("id"), "phone" to parent.str("phone"),
                    "text" to "فرزند شما ${fullName(student)} در تاریخ $date (زنگ $period) در کلاس حاضر نبود.",
                    "status" to "queued", "created_at" to now()))
            }
        }
        call.ok(mapOf("ok" to true, "saved" to records.size))
    }

    // Scores wait for the manager's approval (status pending); published grades are left as they
    // are, so what students and parents see changes only on approval.
    server.route("POST", "/api/mobile/teacher/grades") { call ->
        val cls = ownClass(call, call.bodyInt("class_id"))
        val course = ownCourse(call, cls, call.bodyInt("course_id"))
        val period = call.bodyString("period")?.trim().orEmpty().ifEmpty { call.error(400, "دوره را انتخاب کنید.") }
        val students = classStudents(cls)
        val scores = bodyRows(call, "scores").mapNotNull { r ->
            val student = studentIn(call, students, (r["student_id"] as? JsonPrimitive)?.intOrNull)
            val score = (r["score"] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            if (score < 0 || score > 20) call.error(400, "نمره باید عددی بین ۰ تا ۲۰ باشد.")
            Triple(student, score, r.text("comment"))
        }
        if (scores.isEmpty()) call.error(400, "حداقل یک نمره وارد کنید.")
        for ((student, score, comment) in scores) {
            val row = store.first("grades", "student_id" to student.int("id"), "course_id" to course.int("id"),
                "period" to period, "status" to "pending")
                ?: store.insert("grades", mapOf("school_id" to cls.int("school_id"), "student_id" to student.int("id"),
                    "course_id" to course.int("id"), "class_id" to cls.int("id"), "period" to period, "status" to "pending"))
            row["score"] = score
            row["comment"] = comment?.ifBlank { null }
            row["teacher_id"] = teacherId(call)
            row["updated_at"] = now()
        }
        call.ok(mapOf("ok" to true, "saved" to scores.size, "status" to "pending"))
    }

    server.route("GET", "/api/mobile/account/notifications") { call ->
        call.ok(store.where("notifications", "user_id" to call.user.int("id")).sortedByDescending { it.str("created_at") }.map {
            val read = it["read"] == true || it.int("read") == 1
            mapOf("id" to it.int("id"), "title" to it.str("title"), "body" to it.str("body"), "created_at" to it.str("created_at"),
                "read_at" to (if (read) it.str("read_at") ?: it.str("created_at") else null), "status" to if (read) "read" else "unread")
        })
    }

    server.route("POST", "/api/mobile/account/notifications/{id}/read") { call ->
        val row = store.first("notifications", "id" to call.paramInt("id"), "user_id" to call.user.int("id"))
            ?: call.error(404, "اعلان یافت نشد.")
        row["read"] = true
        row["read_at"] = now()
        call.ok(mapOf("ok" to true))
    }
}
