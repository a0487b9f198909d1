package com.caltemex.app.core.util

import java.time.LocalDate

private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

/** Latin digits shown as Persian ones; every other character stays. */
fun String.toPersianDigits(): String = map { if (it in '0'..'9') PERSIAN_DIGITS[it - '0'] else it }.joinToString("")

/** Persian and Arabic-Indic digits typed on a Persian keyboard read back as Latin ones. */
fun String.toEnglishDigits(): String = map { c ->
    when (c) {
        in PERSIAN_DIGITS -> '0' + PERSIAN_DIGITS.indexOf(c)
        in ARABIC_DIGITS -> '0' + ARABIC_DIGITS.indexOf(c)
        else -> c
    }
}.joinToString("")

/** Persian name of a server role; an unknown role shows as it is. */
fun roleLabel(role: String?): String = when (role) {
    "student" -> "دانش‌آموز"
    "parent" -> "ولی"
    "teacher" -> "دبیر"
    "counselor" -> "مشاور"
    "principal" -> "مدیر مدرسه"
    "vice_principal" -> "معاون"
    "school_admin" -> "مدیر سامانهٔ مدرسه"
    "manager" -> "مدیر"
    "admin" -> "مدیر سامانه"
    "super_admin" -> "مدیر کل"
    "finance" -> "امور مالی"
    null, "" -> "کاربر"
    else -> role
}

/** A score as "17.5" in Persian digits (trailing zeros dropped), or null when there is none. */
@JvmName("scoreTextOrNull")
fun Double?.scoreText(): String? {
    val v = this ?: return null
    val text = if (v % 1.0 == 0.0) v.toLong().toString() else "%.2f".format(java.util.Locale.US, v).trimEnd('0').trimEnd('.')
    return text.toPersianDigits()
}

/** A score for display, with a dash when there is none. */
fun scoreText(value: Double?): String = value.scoreText() ?: "—"

/** "2024-03-20T10:05:00" as "۲۰۲۴-۰۳-۲۰ ۱۰:۰۵"; a blank value shows as a dash. */
fun shortDateTime(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "—"
    val date = raw.substringBefore('T').substringBefore(' ')
    val time = raw.removePrefix(date).trimStart('T', ' ').take(5)
    return (if (time.isEmpty()) date else "$date $time").toPersianDigits()
}

@JvmName("shortDateTimeOf")
fun String?.shortDateTime(): String = shortDateTime(this)

/** The date part of an ISO date or date-time, in Persian digits; a blank value shows as a dash. */
fun dateOnly(value: String?): String =
    value?.trim()?.takeIf { it.isNotEmpty() }?.substringBefore('T')?.substringBefore(' ')?.toPersianDigits() ?: "—"

@JvmName("dateOnlyOf")
fun String?.dateOnly(): String = dateOnly(this)

/** Today's date as ISO "YYYY-MM-DD", the form the server takes. */
fun nowIsoDate(): String = LocalDate.now().toString()

/** An amount with thousands separators and the currency: "۱۲۰,۰۰۰ تومان". */
fun Long.tomanText(): String = "%,d".format(java.util.Locale.US, this).toPersianDigits() + " تومان"

fun Int.tomanText(): String = toLong().tomanText()

/**
 * The colour group of an attendance status: "present", "absent", "late", "excused", or "" for an
 * unknown one. Persian labels from older records map to the same keys.
 */
fun attendanceColorKey(status: String?): String = when (status?.trim()?.lowercase()) {
    "present", "حاضر" -> "present"
    "absent", "غایب" -> "absent"
    "late", "تأخیر", "تاخیر" -> "late"
    "excused", "موجه", "غیبت موجه" -> "excused"
    else -> ""
}
