/*
 * Emits the recheck-status text as row content, such as a button's label.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RecheckStatusButtonLabel() {
    Text("بررسی مجدد وضعیت")
}
