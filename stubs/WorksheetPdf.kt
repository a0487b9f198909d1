// Stand-in for the school server (not the real one): reads a school worksheet PDF with Apache PDFBox.
package com.caltemex.stub

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * The worksheet layout this reader takes (a text PDF, one class per file, not a scan):
 *
 *   Header lines "key: value", anywhere before the first student line; Persian or English keys:
 *     مدرسه / School: school name        کلاس / Class: class name       پایه / Grade: grade
 *     سال تحصیلی / Year: academic year     دبیر / Teacher: teacher name
 *   One student per line, cells separated by "|" (or a tab), the first cell the row number:
 *     row | first name | last name | national code | student code | father name | parent phone
 *   The last three cells may be left empty or out. A line whose first cell is not a number
 *   (a title, the column headings) is skipped.
 *
 * A student line is valid when it has a first and a last name and a 10-digit national code, and
 * its parent phone, when given, is 11 digits starting 09; Persian digits read as Latin ones.
 * Every other student line becomes an error "ردیف N: ...", N being its row number.
 */
class WorksheetPdf(val header: Map<String, String>, val students: List<Student>, val sourceCount: Int, val errors: List<String>) {
    class Student(
        val row: Int, val firstName: String, val lastName: String, val nationalCode: String,
        val studentCode: String, val fatherName: String, val parentPhone: String,
    )

    companion object {
        private val KEYS = mapOf(
            "مدرسه" to "school_name", "school" to "school_name",
            "کلاس" to "class_name", "class" to "class_name",
            "پایه" to "grade", "grade" to "grade",
            "سال تحصیلی" to "academic_year", "year" to "academic_year", "academic year" to "academic_year",
            "دبیر" to "teacher_name", "teacher" to "teacher_name",
        )

        /** Throws IllegalArgumentException when the bytes are not a readable PDF. */
        fun read(bytes: ByteArray): WorksheetPdf {
            val text = try {
                Loader.loadPDF(bytes).use { PDFTextStripper().getText(it) }
            } catch (e: Exception) {
                throw IllegalArgumentException("فایل PDF خوانا نیست.", e)
            }
            return parse(text)
        }

        fun parse(text: String): WorksheetPdf {
            val header = mutableMapOf<String, String>()
            val students = mutableListOf<Student>()
            val errors = mutableListOf<String>()
            var source = 0
            for (raw in text.lines()) {
                val line = latinDigits(raw.trim())
                if (line.isEmpty()) continue
                val cells = line.split('|', '\t').map { it.trim() }
                val rowNo = cells.first().toIntOrNull()
                if (cells.size >= 2 && rowNo != null) {
                    source++
                    val cell = { i: Int -> cells.getOrNull(i).orEmpty() }
                    val problem = when {
                        cell(1).isEmpty() || cell(2).isEmpty() -> "نام یا نام خانوادگی خالی است."
                        !Regex("\\d{10}").matches(cell(3)) -> "کد ملی باید ۱۰ رقم باشد."
                        cell(6).isNotEmpty() && !Regex("09\\d{9}").matches(cell(6)) -> "شمارهٔ همراه ولی نامعتبر است."
                        else -> null
                    }
                    if (problem != null) errors += "ردیف $rowNo: $problem"
                    else students += Student(rowNo, cell(1), cell(2), cell(3), cell(4), cell(5), cell(6))
                    continue
                }
                val key = line.substringBefore(':', "").trim().lowercase()
                KEYS[key]?.let { header[it] = line.substringAfter(':').trim() }
            }
            // Two lines with one national code would be one student twice.
            val seen = mutableSetOf<String>()
            val unique = students.filter { s ->
                seen.add(s.nationalCode).also { if (!it) errors += "ردیف ${s.row}: کد ملی تکراری است." }
            }
            return WorksheetPdf(header, unique, source, errors)
        }

        private fun latinDigits(s: String): String = s.map { c ->
            when (c) {
                in '۰'..'۹' -> '0' + (c - '۰')
                in '٠'..'٩' -> '0' + (c - '٠')
                else -> c
            }
        }.joinToString("")
    }
}
