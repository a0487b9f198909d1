package com.caltemex.app.ui.admin

/** Preview summary of a worksheet. */
data class WorksheetPreviewInfo(
    val schoolName: String,
    val className: String,
    val grade: String,
    val academicYear: String,
    val teacherName: String,
    val sourceCount: Int,
    val validCount: Int,
    val createCount: Int,
    val updateCount: Int,
    val errors: List<String>,
)
