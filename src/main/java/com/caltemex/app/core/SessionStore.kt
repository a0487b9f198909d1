/*
 * Keeps the signed-in account's fields in one private preferences file, each under its own key.
 * Every setter writes with apply, so reads in the same process see the new value at once while the
 * disk write happens in the background.
 */
package com.caltemex.app.core

import android.content.Context

/**
 * The signed-in account, kept in SharedPreferences so that it survives a restart of the app.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("caltemex_session", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var role: String?
        get() = prefs.getString("role", null)
        set(value) = prefs.edit().putString("role", value).apply()

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(value) = prefs.edit().putString("display_name", value).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(value) = prefs.edit().putString("username", value).apply()

    var schoolName: String?
        get() = prefs.getString("school_name", null)
        set(value) = prefs.edit().putString("school_name", value).apply()

    /**
     * Reads 0 when no school has been stored.
     */
    var schoolId: Int
        get() = prefs.getInt("school_id", 0)
        set(value) = prefs.edit().putInt("school_id", value).apply()

    /**
     * A missing set reads as empty rather than null.
     */
    var modules: Set<String>
        get() = prefs.getStringSet("modules", null).orEmpty()
        set(value) = prefs.edit().putStringSet("modules", value).apply()

    /** The parent's chosen child; 0 until one is chosen. */
    var selectedStudentId: Int
        get() = prefs.getInt("selected_student_id", 0)
        set(value) = prefs.edit().putInt("selected_student_id", value).apply()

    /**
     * A token that is empty or only spaces counts as no session.
     */
    val hasSession: Boolean get() = !token.isNullOrBlank()

    fun clear() {
        // Removes every key, the chosen child included, so hasSession turns false and both ids
        // read back as 0.
        prefs.edit().clear().apply()
    }
}
