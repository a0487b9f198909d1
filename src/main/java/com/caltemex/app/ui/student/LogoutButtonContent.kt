/*
 * Fills a row, such as a button's content, with a logout icon, an 8dp spacer and the sign-out
 * text.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LogoutButtonContent() {
    // A null content description leaves the icon without an accessibility label, so the adjacent
    // text carries the meaning.
    Icon(Icons.Filled.Logout, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("خروج از حساب")
}
