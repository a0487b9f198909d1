package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless, so it can serve as RowScope content anywhere.
 */
@Composable
internal fun RowScope.StudentProfileGateLogoutLabel() {
    Text("خروج از حساب")
}
