/*
 * Draws the continue-with-current-school label as row content, in 90%-opaque white text using the
 * theme's bodyMedium style.
 */
package com.caltemex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SchoolPickerContinueLabel() {
    Text(
        "ادامه با مدرسهٔ فعلی",
        color = Color.White.copy(alpha = 0.9f),
        style = MaterialTheme.typography.bodyMedium,
    )
}
