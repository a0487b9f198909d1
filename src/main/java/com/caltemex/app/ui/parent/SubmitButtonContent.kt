/*
 * Renders submit-button content that switches between a 16dp spinner and a send-request label,
 * driven by a busy flag the caller toggles.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SubmitButtonContent(
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading value here makes the content recompose whenever the busy flag flips.
        if (busyState.value) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("ارسال درخواست")
        }
    }
}
