/*
 * Enumerates four tabs, each pairing a display label with a Material filled icon; the declaration
 * order sets ordinals, starting with Classes at 0.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Class
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom-navigation tabs of the teacher shell. */
enum class TeacherTab(val label: String, val icon: ImageVector) {
    Classes("کلاس‌ها", Icons.Filled.Class),
    /**
     * This Grades shares its name with StudentTab.Grades but is a separate enum constant with its
     * own label and icon.
     */
    Grades("ثبت نمره", Icons.Filled.EditNote),
    Attendance("حضور", Icons.Filled.FactCheck),
    More("بیشتر", Icons.Filled.MoreHoriz),
}
