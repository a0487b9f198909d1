/*
 * Converts between Gregorian LocalDate values and Jalali dates, and provides a Compose date field
 * and calendar dialog built on those conversions. g2d turns a Gregorian date into an integer day
 * number and d2g turns it back. jalCal gives each Jalali year its leap state and the March day it
 * starts on, and both conversion directions count days from that start. Callers pass and receive
 * ISO strings: isoToJalali parses them and falls back to today, and toIsoDate formats them.
 * JalaliDateField shows the value as long Jalali text and opens JalaliDatePickerDialog, whose grid
 * relies on jalaliToGregorian for the weekday of day 1 and on jalaliMonthLength.
 */
package com.caltemex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltemex.app.core.util.toPersianDigits
import java.time.LocalDate

/**
 * ═══════════════════════════════════════════════════════════════
 *  تاریخ شمسی — Jalali calendar helpers + a Material "calendar"
 *  style picker.
 *
 *  Dates are exchanged as Gregorian ISO dates (YYYY-MM-DD) and
 *  displayed / picked in the Jalali (شمسی) calendar.
 * ═══════════════════════════════════════════════════════════════
 */

// ─── jalaali conversion core ────────────────────────────────

private val JALALI_BREAKS = intArrayOf(
    -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
    1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178
)

/** Jalali month names, Farvardin … Esfand. */
val JALALI_MONTHS = arrayOf(
    "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
    "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a",
    "\u062e\u0631\u062f\u0627\u062f",
    "\u062a\u06cc\u0631",
    "\u0645\u0631\u062f\u0627\u062f",
    "\u0634\u0647\u0631\u06cc\u0648\u0631",
    "\u0645\u0647\u0631",
    "\u0622\u0628\u0627\u0646",
    "\u0622\u0630\u0631",
    "\u062f\u06cc",
    "\u0628\u0647\u0645\u0646",
    "\u0627\u0633\u0641\u0646\u062f",
)

/**
 * Plain Kotlin Int division and remainder, which truncate toward zero, so a negative dividend
 * gives a negative remainder; the leap arithmetic in jalCal relies on that.
 */
private fun jDiv(a: Int, b: Int) = a / b
private fun jMod(a: Int, b: Int) = a % b

/**
 * Leap information and the March day of 1 Farvardin for Jalali year [jy].
 * `leap` counts years since the last leap year (0 = [jy] is a leap year).
 */
private fun jalCal(jy: Int): JalCal {
    val gy = jy + 621
    var leapJ = -14
    var jp = JALALI_BREAKS[0]
    var jump = 0
    // Adds the leap years of every whole span between table entries up to jy; the loop stops at
    // the first entry greater than jy, leaving jp as the entry before it and jump as the gap
    // between the two.
    for (k in 1 until JALALI_BREAKS.size) {
        val jump2 = JALALI_BREAKS[k]
        jump = jump2 - jp
        if (jy < jump2) break
        leapJ += 8 * jDiv(jump, 33) + jDiv(jMod(jump, 33), 4)
        jp = jump2
    }
    // n is jy's offset inside the current span; its leap years are counted the same way but
    // rounded up by the +3, plus one more when the span's remainder mod 33 is 4 and jy is exactly
    // 4 years before the span's end.
    var n = jy - jp
    leapJ += 8 * jDiv(n, 33) + jDiv(jMod(n, 33) + 3, 4)
    if (jMod(jump, 33) == 4 && jump - n == 4) leapJ++
    val leapG = jDiv(gy, 4) - jDiv((jDiv(gy, 100) + 1) * 3, 4) - 150
    // march is the day in March of 1 Farvardin, taken from the difference between the Jalali and
    // Gregorian leap counts; both converters pass it to g2d as the day of month 3.
    val march = 20 + leapJ - leapG
    // Within the last 6 years of a span, n is re-based from the span's end before the cycle
    // position is taken.
    if (jump - n < 6) n = n - jump + jDiv(jump + 4, 33) * 33
    // When jMod(n + 1, 33) is 0 the truncating remainder yields -1, which is mapped to 4; for
    // example n = 32 gives jMod(33, 33) = 0, then jMod(-1, 4) = -1, so leap becomes 4.
    var leap = jMod(jMod(n + 1, 33) - 1, 4)
    if (leap == -1) leap = 4
    return JalCal(leap, gy, march)
}

/** Gregorian → Julian Day Number (integer days). */
private fun g2d(gy: Int, gm: Int, gd: Int): Int {
    // Months are counted from March: jDiv(gm - 8, 6) is -1 for January and February (-7/6, -6/6)
    // and 0 for March to December, and jMod(gm + 9, 12) is 0 for March and 11 for February.
    val d = jDiv((gy + jDiv(gm - 8, 6) + 100100) * 1461, 4) +
            jDiv(153 * jMod(gm + 9, 12) + 2, 5) +
            gd - 34840408
    return d - jDiv(jDiv(gy + 100100 + jDiv(gm - 8, 6), 100) * 3, 4) + 752
}

/** Julian Day Number → Gregorian (y, m, d). */
private fun d2g(jdn: Int): Triple<Int, Int, Int> {
    var j = 4 * jdn + 139361631
    j += jDiv(jDiv(4 * jdn + 183187720, 146097) * 3, 4) * 4 - 3908
    val i = jDiv(jMod(j, 1461), 4) * 5 + 308
    val gd = jDiv(jMod(i, 153), 5) + 1
    val gm = jMod(jDiv(i, 153), 12) + 1
    // jDiv(8 - gm, 6) is 1 for January and February and 0 for March to December, undoing the
    // March-based year shift that g2d applies.
    val gy = jDiv(j, 1461) - 100100 + jDiv(8 - gm, 6)
    return Triple(gy, gm, gd)
}

/**
 * Counts days from 1 Farvardin of the Jalali year that starts in the date's Gregorian year; a date
 * before that start belongs to the previous Jalali year.
 */
fun gregorianToJalali(date: LocalDate): JalaliDate {
    val gy = date.year; val gm = date.monthValue; val gd = date.dayOfMonth
    val jdn = g2d(gy, gm, gd)
    // Only the year of the round trip is used; jy is the Jalali year starting in March of that
    // Gregorian year, e.g. 2025 gives 1404 before the correction below.
    val (gyy, _, _) = d2g(jdn)
    var jy = gyy - 621
    val cal = jalCal(jy)
    val jdn0 = g2d(cal.gy, 3, cal.march)
    var dayInYear = jdn - jdn0
    val jm: Int
    val jd: Int
    if (dayInYear >= 0) {
        // The first six months have 31 days, so indices 0..185 cover them: index 40 gives month 1
        // + 40/31 = 2, day 1 + 40%31 = 10.
        if (dayInYear <= 185) {
            jm = 1 + jDiv(dayInYear, 31)
            jd = 1 + jMod(dayInYear, 31)
            return JalaliDate(jy, jm, jd)
        } else {
            // Once the 186 days of the first half are removed, months 7 to 12 are 30 days each;
            // index 200 becomes 14, which is month 7, day 15.
            dayInYear -= 186
        }
    } else {
        // Date falls before 1 Farvardin: it belongs to the previous Jalali year
        jy -= 1
        // cal.leap == 1 marks the previous year as a leap year, so its second half has 180 days;
        // for example -1 becomes 178 (month 12, day 29), or 179 (day 30) in a leap year.
        if (cal.leap == 1) dayInYear += 180 else dayInYear += 179
    }
    jm = 7 + jDiv(dayInYear, 30)
    jd = 1 + jMod(dayInYear, 30)
    return JalaliDate(jy, jm, jd)
}

fun jalaliToGregorian(jy: Int, jm: Int, jd: Int): LocalDate {
    val cal = jalCal(jy)
    val jdnStart = g2d(cal.gy, 3, cal.march)
    // (jm - 1) * 31 - jDiv(jm, 7) * (jm - 7) is the offset of the month's first day: 0 for month
    // 1, 155 for month 6, 186 for month 7, 216 for month 8 and 336 for month 12.
    val (gy, gm, gd) = d2g(jdnStart + (jm - 1) * 31 - jDiv(jm, 7) * (jm - 7) + jd - 1)
    return LocalDate.of(gy, gm, gd)
}

/** Length of a Jalali month. */
fun jalaliMonthLength(jy: Int, jm: Int): Int = when {
    // Esfand has 30 days only when jalCal reports leap == 0, the same year that gregorianToJalali
    // sees as leap == 1 from the following year.
    jm <= 6 -> 31
    jm <= 11 -> 30
    else -> if (jalCal(jy).leap == 0) 30 else 29
}

// ─── Current date & display ─────────────────────────────────

fun todayJalali(): JalaliDate = gregorianToJalali(LocalDate.now())

/** Persian digits + Jalali formatter: "۱۴۰۵/۰۶/۱۱". */
fun JalaliDate.text(): String {
    // Padding is applied to ASCII digits before conversion, so month 6 becomes two Persian digits;
    // the picker also uses this string to compare dates.
    val m = month.toString().padStart(2, '0')
    val d = day.toString().padStart(2, '0')
    return "$year/$m/$d".toPersianDigits()
}

/** "۱۱ شهریور ۱۴۰۵" */
fun JalaliDate.longText(): String =
    "$day ${JALALI_MONTHS[month - 1]} $year".toPersianDigits()

/** Parse the date part of a Gregorian ISO string into a Jalali date; falls back to today. */
fun isoToJalali(iso: String?): JalaliDate {
    // Keeps only the date part, cutting at 'T' or a space, so "2025-03-21T10:00" becomes
    // "2025-03-21"; a null input becomes an empty string, which fails to parse.
    val raw = iso?.trim().orEmpty().substringBefore('T').substringBefore(' ')
    // Any parse or conversion failure gives today's date instead of an exception, so the field
    // always has something to display.
    return runCatching { gregorianToJalali(LocalDate.parse(raw)) }
        .getOrElse { todayJalali() }
}

/** Jalali date → Gregorian ISO "YYYY-MM-DD". */
fun JalaliDate.toIsoDate(): String {
    val g = jalaliToGregorian(year, month, day)
    // Locale.US keeps ASCII digits even when the default locale would print other digits,
    // producing the YYYY-MM-DD form that isoToJalali parses.
    return "%04d-%02d-%02d".format(java.util.Locale.US, g.year, g.monthValue, g.dayOfMonth)
}

// ════════════════════════════════════════════════════════════
//  Composables
// ════════════════════════════════════════════════════════════

/**
 * Tappable Jalali date field. Takes and reports Gregorian ISO
 * dates (YYYY-MM-DD), displays them in Jalali and opens the
 * Jalali picker.
 */
@Composable
fun JalaliDateField(
    label: String,
    isoValue: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only dialog visibility is held here; the date is re-derived from isoValue on every
    // recomposition and changes only through onPick.
    val openPicker = remember { mutableStateOf(false) }
    val jalali = isoToJalali(isoValue)
    // Typing is ignored; tapping either the field or the trailing icon opens the picker.
    OutlinedTextField(
        value = jalali.longText(),
        onValueChange = {},
        modifier = modifier
            .fillMaxWidth()
            .clickable { openPicker.value = true },
        readOnly = true,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { openPicker.value = true }) { Icon(Icons.Filled.CalendarMonth, "انتخاب تاریخ شمسی") }
        },
        singleLine = true,
    )
    if (openPicker.value) {
        // The picker is hidden before onPick runs; dismissing only hides it and reports nothing.
        JalaliDatePickerDialog(
            isoValue = isoValue,
            onDismiss = { openPicker.value = false },
            onPick = { picked -> openPicker.value = false; onPick(picked) },
        )
    }
}

/**
 * The calendar dialog: a month header with navigation, a Persian
 * weekday row and a 7-column grid of days (روزهای ماه). The picked
 * day is reported as an ISO date.
 */
@Composable
fun JalaliDatePickerDialog(
    isoValue: String?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // start is recomputed when isoValue changes, but year and month are seeded from it only once
    // and afterwards follow only the navigation buttons, while start keeps driving the
    // selected-day highlight.
    val start = remember(isoValue) { isoToJalali(isoValue) }
    var year by remember { mutableStateOf(start.year) }
    var month by remember { mutableStateOf(start.month) }
    // today is computed once when the dialog enters composition and feeds both the shortcut button
    // and the today highlight.
    val today = remember { todayJalali() }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Header with month navigation
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    IconButton({
                        // Steps back one month, wrapping month 1 to month 12 of the previous year.
                        if (month == 1) { month = 12; year -= 1 } else month -= 1
                    }) { Icon(Icons.Filled.KeyboardArrowRight, "ماه بعدی") }
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "${JALALI_MONTHS[month - 1]} ${year}".toPersianDigits(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.weight(1f))
                    IconButton({
                        // Steps forward one month, wrapping month 12 to month 1 of the next year.
                        if (month == 12) { month = 1; year += 1 } else month += 1
                    }) { Icon(Icons.Filled.KeyboardArrowLeft, "ماه قبلی") }
                }

                // Jump-to-today shortcut
                OutlinedButton(
                    onClick = { onPick(today.toIsoDate()) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("انتخاب امروز (${today.text()})") }

                // Weekday header (Sat..Fri)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    JALALI_WEEKDAYS_SHORT.forEach { w ->
                        Text(
                            text = w,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // Grid
                val firstDowGreg = jalaliToGregorian(year, month, 1).dayOfWeek
                // Our week starts Sat → map dayOfWeek to 0..6 (Sat=0)
                val mapping = intArrayOf(2, 3, 4, 5, 6, 0, 1) // index = DayOfWeek.value-1 (Mon=0)
                // mapping turns DayOfWeek.value - 1 (Monday = 0) into a column counted from
                // Saturday: Monday gives 2, Saturday (value 6) gives 0, Sunday gives 1.
                val firstCol = mapping[firstDowGreg.value - 1]
                val totalDays = jalaliMonthLength(year, month)

                // Ceiling of (leading blanks + days) / 7: firstCol 3 with 31 days gives (3 + 31 +
                // 6) / 7 = 5 rows.
                val rows = (firstCol + totalDays + 6) / 7

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // day is the next day number to place and advances only when a card is
                    // emitted, so each cell holds that day or a spacer.
                    var day = 1
                    repeat(rows) { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            repeat(7) { col ->
                                if (day > totalDays) {
                                    Spacer(Modifier.weight(1f))
                                } else {
                                    // pos is the cell index minus the leading blanks, so cells
                                    // before the first weekday get a negative pos; with firstCol
                                    // 3, row 0 and col 3 give pos 0, which matches day 1.
                                    val pos = row * 7 + col - firstCol
                                    if (pos == day - 1) {
                                        // The copy lets the click lambda keep this cell's day
                                        // while the loop's day keeps increasing.
                                        val current = day
                                        val date = JalaliDate(year, month, current)
                                        // Matching text means equal year, month and day; when a
                                        // date is both selected and today, the selected colours
                                        // take precedence.
                                        val isSelected = start.text() == date.text()
                                        val isToday = today.text() == date.text()
                                        val bg = when {
                                            isSelected -> MaterialTheme.colorScheme.primary
                                            isToday -> MaterialTheme.colorScheme.primaryContainer
                                            else -> Color.Transparent
                                        }
                                        val fg = when {
                                            isSelected -> MaterialTheme.colorScheme.onPrimary
                                            isToday -> MaterialTheme.colorScheme.onPrimaryContainer
                                            else -> MaterialTheme.colorScheme.onSurface
                                        }
                                        // A tap reports the date as an ISO string at once; the
                                        // dialog does not close itself and leaves that to the
                                        // caller's onPick.
                                        Card(
                                            onClick = { onPick(JalaliDate(year, month, current).toIsoDate()) },
                                            shape = RoundedCornerShape(10.dp),
                                            colors = CardDefaults.cardColors(containerColor = bg),
                                            modifier = Modifier.weight(1f).height(44.dp),
                                        ) {
                                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) {
                                                Text(
                                                    text = current.toString().toPersianDigits(),
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal,
                                                    color = fg,
                                                )
                                            }
                                        }
                                        day++
                                    } else {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }

                // Footer
                Row(modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.weight(1f))
                    // Closing only dismisses the dialog; no date is reported.
                    TextButton(onDismiss) { Text("بستن") }
                }
            }
        }
    }
}

/** A Jalali (Solar Hijri) calendar date. */
data class JalaliDate(val year: Int, val month: Int, val day: Int)

/** [leap]: years since the last leap year (0 = leap); [gy]: the Gregorian year; [march]: the March day of 1 Farvardin. */
private data class JalCal(val leap: Int, val gy: Int, val march: Int)

/** Weekday initials from Saturday, the first day of the Persian week. */
val JALALI_WEEKDAYS_SHORT = arrayOf("ش", "ی", "د", "س", "چ", "پ", "ج")
