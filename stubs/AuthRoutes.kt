// Stand-in for the school server (not the real one): sign-in, session, schools and password endpoints.
package com.caltemex.stub

import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

fun registerAuthRoutes(server: StubServer, store: Store) {
    // A wrong password is 400, not 401: the app reads 401 as an expired session.
    server.route("POST", "/api/mobile/auth/login", public = true) { call ->
        val username = call.bodyString("username")?.trim().orEmpty()
        val password = call.bodyString("password").orEmpty()
        if (username.isEmpty() || password.isEmpty()) call.error(400, "نام کاربری و رمز عبور را وارد کنید.")
        val user = store.rows("users").firstOrNull { it.str("username").equals(username, ignoreCase = true) }
        if (user == null || user.str("password") != password) call.error(400, "نام کاربری یا رمز عبور نادرست است.")
        if (user.int("active") == 0) call.error(403, "حساب کاربری شما غیرفعال است. با مدرسه تماس بگیرید.")
        val userId = user.int("id")!!
        val memberships = activeMemberships(store, userId)
        // The account's own school when it has a membership there, else its first membership.
        val schoolId = memberships.firstOrNull { it.int("school_id") == user.int("school_id") }?.int("school_id")
            ?: memberships.firstOrNull()?.int("school_id")
            ?: user.int("school_id")
        val session = server.createSession(userId, schoolId)
        val membership = memberships.firstOrNull { it.int("school_id") == schoolId }
        val activated = user.int("account_activated") ?: 1
        call.ok(mapOf(
            "token" to session.token,
            "username" to user.str("username"),
            "role" to roleIn(user, membership),
            "display_name" to user.str("display_name"),
            "school_id" to schoolId,
            "linked_student_id" to (membership?.int("linked_student_id") ?: user.int("linked_student_id")),
            "linked_parent_id" to (membership?.int("linked_parent_id") ?: user.int("linked_parent_id")),
            "linked_teacher_id" to (membership?.int("linked_teacher_id") ?: user.int("linked_teacher_id")),
            "account_activated" to activated,
            "activation_requested_at" to user["activation_requested_at"],
            "activation_required" to (activated == 0),
            "modules" to schoolModules(store, schoolId),
            "expires_at" to session.expiresAt.atOffset(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString(),
        ))
    }

    server.route("GET", "/api/mobile/auth/session") { call ->
        val user = call.user
        val school = store.byId("schools", call.schoolId)
        call.ok(mapOf(
            "authenticated" to true,
            "user" to mapOf(
                "id" to user.int("id"),
                "username" to user.str("username"),
                "role" to call.role,
                "display_name" to user.str("display_name"),
                "school_id" to call.schoolId,
                "school_name" to school?.str("name"),
                "modules" to schoolModules(store, call.schoolId),
            ),
            "csrf_token" to StubServer.csrfTokenFor(call.session!!.token),
        ))
    }

    server.route("POST", "/api/mobile/auth/logout") { call ->
        server.endSession(call.session!!.token)
        call.ok(mapOf("ok" to true))
    }

    server.route("GET", "/api/mobile/schools") { call ->
        call.ok(schoolList(store, call))
    }

    server.route("POST", "/api/mobile/schools/switch") { call ->
        val target = call.bodyInt("school_id") ?: call.error(400, "مدرسه را انتخاب کنید.")
        val school = store.byId("schools", target) ?: call.error(404, "مدرسه یافت نشد.")
        val member = activeMemberships(store, call.user.int("id")!!).any { it.int("school_id") == target }
        // The super_admin oversees every school, so it may enter one without a membership.
        if (!member && call.user.str("role") != "super_admin") call.error(403, "شما در این مدرسه عضویت ندارید.")
        if (school.int("active") == 0 && call.user.str("role") != "super_admin") call.error(403, "این مدرسه غیرفعال است.")
        call.session!!.schoolId = target
        call.ok(schoolList(store, call) + ("school_id" to target))
    }

    server.route("POST", "/api/mobile/account/password") { call ->
        val current = call.bodyString("current_password").orEmpty()
        val next = call.bodyString("new_password").orEmpty()
        val user = call.user
        if (user.str("password") != current) call.error(400, "رمز عبور فعلی نادرست است.")
        if (next.length < 6) call.error(400, "رمز عبور جدید باید دست‌کم ۶ نویسه باشد.")
        user["password"] = next
        // Other devices signed in with the old password are signed out; this one stays.
        server.endSessionsOf(user.int("id")!!, keep = call.session!!.token)
        call.ok(mapOf("ok" to true, "message" to "رمز عبور با موفقیت تغییر کرد."))
    }
}

/** The account's active memberships, ordered by school. */
fun activeMemberships(store: Store, userId: Int): List<Row> =
    store.where("memberships", "user_id" to userId).filter { it.int("active") != 0 }.sortedBy { it.int("school_id") }

private fun roleIn(user: Row, membership: Row?): String = membership?.str("role") ?: user.str("role").orEmpty()

@Suppress("UNCHECKED_CAST")
private fun schoolModules(store: Store, schoolId: Int?): List<String> =
    (store.byId("schools", schoolId)?.get("modules") as? List<String>).orEmpty()

private fun schoolList(store: Store, call: Call): Map<String, Any?> = mapOf(
    "ok" to true,
    "current_school_id" to (call.schoolId ?: 0),
    "schools" to activeMemberships(store, call.user.int("id")!!).mapNotNull { m ->
        val school = store.byId("schools", m.int("school_id")) ?: return@mapNotNull null
        mapOf(
            "school_id" to school.int("id"),
            "name" to school.str("name"),
            "role" to m.str("role"),
            "linked_teacher_id" to m.int("linked_teacher_id"),
            "linked_parent_id" to m.int("linked_parent_id"),
            "linked_student_id" to m.int("linked_student_id"),
        )
    },
)
