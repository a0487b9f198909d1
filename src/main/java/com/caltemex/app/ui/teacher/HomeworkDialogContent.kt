package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Confirm button of the homework dialog: submits the entered fields and shows progress while busy. */
@Composable
private fun HomeworkDialogContent(
    onSubmit: (
        title: String,
        description: String,
        due: String,
        onResult: (success: Boolean, error: String?) -> Unit,
    ) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    due: MutableState<String>,
    error: MutableState<String>,
) {
    // Disabled while a submit is pending, which blocks double submission, and while the title is
    // blank.
    val canSubmit = !busy.value && title.value.isNotBlank()
    // Fields are read at click time rather than when remembered, so the cached lambda always
    // submits the current text.
    val onConfirm = remember(onSubmit, onDismiss) {
        {
            // Set before calling onSubmit so the button disables at once; the result callback
            // clears it on success and failure alike.
            busy.value = true
            onSubmit(title.value, description.value, due.value) { ok, err ->
                busy.value = false
                if (ok) {
                    onDismiss()
                } else {
                    // A null error falls back to a fixed message.
                    error.value = err ?: "ثبت ناموفق بود."
                }
            }
            Unit
        }
    }

    Button(
        onClick = onConfirm,
        enabled = canSubmit,
    ) {
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("ثبت")
        }
    }
}
