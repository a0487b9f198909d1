package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LogoutLabel : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Same text as StudentProfileGateLogoutLabel and LogoutButtonContent; keep them in sync.
        Text("خروج از حساب")
    }
}
