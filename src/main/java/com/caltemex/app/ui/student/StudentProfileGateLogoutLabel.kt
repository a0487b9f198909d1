package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless, so one instance can serve as RowScope content anywhere.
 */
internal class StudentProfileGateLogoutLabel : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("خروج از حساب")
    }
}
