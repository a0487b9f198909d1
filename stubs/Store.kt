// Stand-in for the school server (not the real one): the in-memory data store behind the stub server.
package com.caltemex.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * One table row: column -> value (Int, Long, Double, String, Boolean, null, List, Map).
 * Numbers read from JSON come back as Int when they fit, else Long, else Double.
 */
typealias Row = MutableMap<String, Any?>

/**
 * In-memory tables seeded from stubs/seed.json (an object: table name -> array of rows).
 * The server dispatches one request at a time, so the tables need no locking.
 *
 * Seeded tables and their columns (role route files add their own tables; an unknown table reads as empty):
 * - schools: id, name, code, city, address, phone, academic_year, active (1/0), modules (list), created_at
 * - users: id, username, password (plain text, a stand-in), role, display_name, phone, national_id,
 *   school_id (default school, null for superadmin), active (1/0), account_activated (1/0),
 *   linked_teacher_id, linked_parent_id, linked_student_id, created_at
 * - memberships: id, user_id, school_id, role, linked_teacher_id, linked_parent_id, linked_student_id, active
 *   (an account's role and linked rows per school; the session's school picks one)
 * - classes: id, school_id, name, grade, class_code, level, room, teacher_id (homeroom), academic_year
 * - parents: id, school_id, user_id, first_name, last_name, relation, phone, national_code
 * - students: id, school_id, user_id, first_name, last_name, father_name, student_code, national_code,
 *   gender (male/female), grade, class_id, parent_id, birth_date, phone, active
 * - teachers: id, school_id, user_id, first_name, last_name, subject, phone, national_code, active
 *   (one row per school: teacher1 has row 1 in school 1 and row 2 in school 2)
 * - courses: id, school_id, class_id, teacher_id, name, course_code, grade, units
 * - teacher_assignments: id, school_id, teacher_id, class_id, course_id
 * - activation_plans: id, title, amount_toman, duration_days, description, active
 * - bank_accounts: id, school_id (null = central), central, bank_name, account_holder, card_number, sheba, account_number
 * No subscription is seeded: every parent starts unpaid.
 */
class Store(seedPath: String = "stubs/seed.json") {
    private val tables = mutableMapOf<String, MutableList<Row>>()

    init {
        val root = Json.parseToJsonElement(File(seedPath).readText()) as JsonObject
        for ((table, rows) in root) {
            tables[table] = (rows as JsonArray).map { row ->
                @Suppress("UNCHECKED_CAST")
                (fromJsonElement(row) as Map<String, Any?>).toMutableMap()
            }.toMutableList()
        }
    }

    /** The live rows of a table; a table nobody has written yet starts empty. */
    fun rows(table: String): MutableList<Row> = tables.getOrPut(table) { mutableListOf() }

    /** Adds a row with the next integer id of its table and returns it. */
    fun insert(table: String, row: Map<String, Any?>): Row = synchronized(this) {
        val list = rows(table)
        val nextId = (list.maxOfOrNull { (it["id"] as? Number)?.toInt() ?: 0 } ?: 0) + 1
        val stored: Row = row.toMutableMap()
        stored["id"] = nextId
        list.add(stored)
        stored
    }

    // Reads lock the store as the server's requests do, so a test may read it while a request runs.
    fun byId(table: String, id: Int?): Row? =
        if (id == null) null else synchronized(this) { rows(table).firstOrNull { it.int("id") == id } }

    /** Rows whose columns equal every given value (numbers compared as numbers). */
    fun where(table: String, vararg match: Pair<String, Any?>): List<Row> =
        synchronized(this) { rows(table).filter { row -> match.all { (k, v) -> sameValue(row[k], v) } } }

    fun first(table: String, vararg match: Pair<String, Any?>): Row? = where(table, *match).firstOrNull()

    fun delete(table: String, id: Int): Boolean = rows(table).removeIf { it.int("id") == id }

    private fun sameValue(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}

fun Map<String, Any?>.int(key: String): Int? = when (val v = this[key]) {
    is Number -> v.toInt()
    is String -> v.toIntOrNull()
    is Boolean -> if (v) 1 else 0
    else -> null
}

fun Map<String, Any?>.str(key: String): String? = this[key]?.toString()

/** "first last" of a person's row (student, teacher, parent), or null when there is no row. */
fun fullName(row: Row?): String? = row?.let { "${it.str("first_name").orEmpty()} ${it.str("last_name").orEmpty()}".trim() }

/** The current time as the store keeps it: ISO local date-time to the second. */
fun now(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Encodes a store value (or any nesting of maps, lists and scalars) as JSON. */
fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
    is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
    is Array<*> -> JsonArray(value.map { toJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}

/** Decodes JSON into store values: maps, lists, String, Boolean, Int/Long/Double, null. */
fun fromJsonElement(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> element.entries.associateTo(LinkedHashMap()) { (k, v) -> k to fromJsonElement(v) }
    is JsonArray -> element.map { fromJsonElement(it) }.toMutableList()
    is JsonPrimitive -> when {
        element.isString -> element.content
        element.booleanOrNull != null -> element.booleanOrNull
        element.longOrNull != null -> element.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        else -> element.doubleOrNull
    }
}
