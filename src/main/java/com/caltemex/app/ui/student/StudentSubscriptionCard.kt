/*
 * Picks one of four states in a fixed order: loading, then error, then a missing state, then the
 * filled card, so a running load hides an earlier error. The filled card shows a status chip and
 * then a key-value row only for each value present, ending in a re-check button. Every button and
 * the error's retry call the same onReload; data is optional and only offers a preferred student
 * name.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.StudentSubscriptionInfo
import com.caltemex.app.core.net.StudentSelfView
import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.teal

/**
 * The parents' subscription that unlocks the student's panel: its state, plan and dates, with a
 * re-check that reloads the shell (the subscription is bought and approved elsewhere).
 */
@Composable
internal fun StudentSubscriptionCard(
    app: SchoolApp,
    state: StudentSubscriptionInfo?,
    loading: Boolean,
    error: String?,
    data: StudentSelfView?,
    onReload: () -> Unit,
) {
    when {
        loading -> LoadingBox()
        // The error box receives onReload as its retry action.
        error != null -> ErrorBox(error, onReload)
        // A null state after a finished, error-free load still offers an outlined re-check so the
        // user has a way forward.
        state == null -> Column {
            EmptyBox("وضعیت اشتراک در دسترس نیست.")
            OutlinedButton(onClick = onReload, modifier = Modifier.fillMaxWidth()) { RecheckStatusOutlinedLabel() }
        }
        else -> Column {
            // The chip reflects only state.activated: teal when active, amber while waiting.
            if (state.activated) StatusChip("اشتراک فعال", teal) else StatusChip("در انتظار فعال‌سازی", amber)
            Spacer(Modifier.height(8.dp))
            // School name falls back from the subscription's school to the session's school to a
            // dash, so this row is always drawn.
            KeyValueRow("مدرسه", state.school?.name ?: app.session.schoolName ?: "—")
            // The overview's name, when loaded, is the one the rest of the shell shows.
            val name = data?.student?.fullName?.takeIf { it.isNotBlank() } ?: state.student.fullName
            // If both name sources are blank the student row is left out.
            if (name.isNotBlank()) KeyValueRow("دانش‌آموز", name)
            // Parent row only when a parent exists and its display name is not blank.
            state.parent?.displayName?.takeIf { it.isNotBlank() }?.let { KeyValueRow("ولی", it) }
            // Without a subscription object none of the plan or date rows appear; each inner row
            // also needs its own non-null value, and both dates pass through dateOnly.
            state.subscription?.let { s ->
                s.planTitle?.let { KeyValueRow("طرح", it) }
                s.startsAt?.let { KeyValueRow("شروع", it.dateOnly()) }
                s.expiresAt?.let { KeyValueRow("اعتبار تا", it.dateOnly()) }
            }
            // A blank message hides the explanation row.
            if (state.message.isNotBlank()) KeyValueRow("توضیح", state.message)
            Spacer(Modifier.height(8.dp))
            // An inactive subscription gets the filled button: re-checking is the next step.
            if (state.activated) {
                OutlinedButton(onClick = onReload, modifier = Modifier.fillMaxWidth()) { RecheckStatusOutlinedLabel() }
            } else {
                Button(onClick = onReload, modifier = Modifier.fillMaxWidth()) { RecheckStatusButtonLabel() }
            }
        }
    }
}
