/*
 * Text-only sign-out label for row content, without the icon that LogoutButtonContent adds.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LogoutLabel() {
    Text("خروج از حساب")
}
