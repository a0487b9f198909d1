/*
 * Defines the fixed set of parent-screen tabs, each pairing a Persian label with a filled Material
 * icon for display.
 */
package com.caltemex.app.ui.parent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Constant order fixes entries and ordinal values, so moving a constant changes both.
 */
enum class ParentTab(val label: String, val icon: ImageVector) {
    Dashboard("داشبورد", Icons.Filled.Dashboard),
    Grades("نمرات", Icons.Filled.School),
    Attendance("حضور", Icons.Filled.EventAvailable),
    Messages("پیام‌ها", Icons.Filled.Forum),
    More("بیشتر", Icons.Filled.MoreHoriz),
}
