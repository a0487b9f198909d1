/*
 * Lays out one numbered row of the grade sheet: a heading with the student's position and name, an
 * optional code line, then a narrow score field beside a full-width comment field. It keeps no
 * state: the caller passes the current texts and receives every edit through onValueChange and
 * onCommentChange. The score field's keyboard Next runs onImeNext, so the caller decides where
 * focus moves.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.toPersianDigits

/** One student's row of the grade sheet: name and code, the score (0–20) and an optional comment. */
@Composable
fun GradeRowEditor(
    index: Int,
    fullName: String,
    studentCode: String?,
    value: String,
    comment: String,
    focusRequester: FocusRequester?,
    onValueChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onImeNext: KeyboardActionScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // index is 0-based, so index 0 is shown as 1 in Persian digits.
        Text("${(index + 1).toString().toPersianDigits()}. $fullName", style = MaterialTheme.typography.titleSmall)
        // The code line is drawn only for a non-null, non-blank code.
        if (!studentCode.isNullOrBlank()) {
            Text("کد $studentCode", style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Decimal keyboard with a Next action; text is not filtered here, so anything typed
            // reaches onValueChange. The test tag grade_score_<index> lets UI tests find the score
            // field of a given row.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                label = { Text("نمره") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = onImeNext),
                // A row without its own requester (fewer requesters than students) just can't be
                // reached by "next".
                modifier = Modifier.width(110.dp).testTag("grade_score_$index")
                    .let { m -> focusRequester?.let { m.focusRequester(it) } ?: m },
            )
            // Inside the Row, fillMaxWidth takes what the 110dp score field and the 8dp gap leave
            // over.
            OutlinedTextField(
                value = comment,
                onValueChange = onCommentChange,
                label = { Text("توضیح") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
