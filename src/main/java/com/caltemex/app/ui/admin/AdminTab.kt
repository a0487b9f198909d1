/*
 * Lists the six admin panel tabs, each pairing a display label with a filled Material icon.
 */
package com.caltemex.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/** Tabs of the admin panel. */
enum class AdminTab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and its place in the enum's entries, so reordering
     * these lines changes any order that depends on them.
     */
    Dashboard("داشبورد", Icons.Filled.Dashboard),
    Students("دانش‌آموزان", Icons.Filled.Groups),
    Users("کاربران", Icons.Filled.ManageAccounts),
    Classes("کلاس‌ها", Icons.Filled.School),
    Schools("مدارس", Icons.Filled.Business),
    More("بیشتر", Icons.Filled.MoreHoriz),
}
