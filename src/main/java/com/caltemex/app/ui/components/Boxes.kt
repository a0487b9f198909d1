/*
 * Provides reusable placeholders: a spinner with an optional caption, an empty-state message, an
 * error message with a retry callback, and a footer showing the build's version name. A
 * string-cutting helper is also here. The three boxes fill the available width with 24dp padding;
 * the footer uses 16dp. None of them keeps state, so callers choose which one to show.
 */
package com.caltemex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltemex.app.BuildConfig
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.textMuted

/**
 * A null text shows only the spinner. Any non-null text, even an empty one, adds the 8dp gap and a
 * muted caption.
 */
@Composable
fun LoadingBox(text: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator()
        if (text != null) {
            Spacer(Modifier.height(8.dp))
            Text(text, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun EmptyBox(text: String) {
    // The box's centre alignment and TextAlign.Center together keep messages that wrap onto
    // several lines centred.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

/** An error text with a retry button. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = danger, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The button only calls onRetry. Clearing or replacing this box while the retry runs is
        // left to the caller's state.
        OutlinedButton(onClick = onRetry) { Text("تلاش دوباره") }
    }
}

@Composable
fun CopyrightFooter() {
    // The version name is read from BuildConfig at build time. The whole label goes through
    // toPersianDigits, so the digits of the version show in Persian form.
    Text(
        "نسخهٔ ${BuildConfig.VERSION_NAME}".toPersianDigits(),
        color = textMuted,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

/** The text cut to [max] characters, with an ellipsis when it was longer. */
fun String.truncate(max: Int): String = if (length <= max) this else take(max).trimEnd() + "…"
