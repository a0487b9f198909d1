/*
 * Draws a full-screen navy panel with the app name, an indeterminate white spinner and a dimmed
 * status line. It takes no parameters and keeps no state, so whatever shows it also decides when
 * it goes away.
 */
package com.caltemex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltemex.app.R
import com.caltemex.app.ui.theme.navy

/** Covers the screen while the stored session is checked with the server. */
@Composable
fun SplashGate() {
    // Both arrangements centre the title, spinner and status line as one group in the middle of
    // the screen.
    Column(
        Modifier.fillMaxSize().background(navy),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.app_name), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(color = Color.White)
        Spacer(Modifier.height(8.dp))
        // The 0.8 alpha dims the status line so it reads as secondary to the title.
        Text("در حال بررسی نشست…", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
    }
}
