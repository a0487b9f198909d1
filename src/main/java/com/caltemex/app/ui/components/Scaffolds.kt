/*
 * Gives screens a shared frame. AppTopBar draws the navy bar, with white title, icons and actions.
 * ScreenScaffold puts that bar into a Material 3 Scaffold on the theme background and hands the
 * bar's insets to the content. The subtitle, back button and actions are all optional, and each is
 * left out when it is not given.
 */
package com.caltemex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.caltemex.app.ui.theme.navy

/** The navy top bar of every screen: a title, an optional subtitle, back and actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = {
            Column {
                // Title and subtitle are each held to one line with an ellipsis, so a long name
                // cannot make the bar taller.
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null or blank subtitle adds no second line. The check also smart-casts
                // subtitle to non-null for the Text call.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        navigationIcon = {
            if (onBack != null) {
                // The back button exists only when onBack is given. The auto-mirrored arrow flips
                // direction in right-to-left layouts.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت") }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = navy,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}

/** A screen with the app's top bar; [content] gets the padding the bar takes. */
@Composable
fun ScreenScaffold(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The content lambda gets the Scaffold's PaddingValues. Content that ignores them is drawn
    // under the top bar.
    Scaffold(
        topBar = { AppTopBar(title, subtitle, onBack, actions) },
        containerColor = MaterialTheme.colorScheme.background,
        content = content,
    )
}
