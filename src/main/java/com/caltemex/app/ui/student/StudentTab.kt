/*
 * Enumerates four tabs, each pairing a display label with a Material filled icon; the declaration
 * order sets each entry's ordinal and its place in entries.
 */
package com.caltemex.app.ui.student

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom-navigation tabs of the student shell. */
enum class StudentTab(val label: String, val icon: ImageVector) {
    Overview("داشبورد", Icons.Filled.Dashboard),
    Grades("نمرات", Icons.Filled.School),
    Schedule("برنامه", Icons.Filled.CalendarMonth),
    /**
     * More comes last, so its ordinal is 3, the highest.
     */
    More("بیشتر", Icons.Filled.MoreHoriz),
}
