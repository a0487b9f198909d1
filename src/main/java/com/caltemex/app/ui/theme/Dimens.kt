package com.caltemex.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing tokens shared across screens. */
object Dimens {
    /**
     * screenPad and cardPad share a value but stay separate tokens.
     */
    val screenPad: Dp = 16.dp
    val cardPad: Dp = 16.dp
    val gap: Dp = 12.dp
}
