/*
 * Renders the row content of an attach-receipt button: an icon, an 8dp gap, then text chosen from
 * held state. The content recomposes when a caller writes that state.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReceiptButtonContent(
    private val receiptBytesState: MutableState<ByteArray?>,
    private val receiptNameState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // Null bytes select the prompt text. Otherwise the name is cut with take(24), so a
        // 30-character name shows only its first 24 characters.
        Text(
            if (receiptBytesState.value == null) {
                "پیوست تصویر رسید"
            } else {
                "رسید انتخاب شد: " + receiptNameState.value.take(24)
            },
        )
    }
}
