package com.caltemex.app.ui.teacher

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction

/**
 * The keyboard's "next" on a score field: moves to the next student's score; on the last row the
 * keyboard's own action runs (it closes).
 */
class FocusAction(
    private val focusRequesters: List<FocusRequester>,
    private val index: Int,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        val next = focusRequesters.getOrNull(index + 1)
        if (next != null) next.requestFocus() else scope.defaultKeyboardAction(ImeAction.Done)
    }
}
