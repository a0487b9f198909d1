/*
 * Shows three masked password fields in a SectionCard. The first failed rule, checked in order,
 * becomes a local error; only when all rules pass is controller.changePassword called. The
 * controller's passwordBusy disables the button. Its passwordMessage is shown when there is no
 * local error, in teal after a reported success and in the danger colour otherwise.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal

/** Changes the parent's password; the fields are checked here before the server is asked. */
@Composable
fun ParentChangePassword(controller: ParentController) {
    // All five values use plain remember and live only while this card stays in composition.
    var current by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    // This flag decides only the message colour. Each tap resets it, and only the controller's
    // callback sets it.
    var succeeded by remember { mutableStateOf(false) }
    SectionCard("تغییر رمز عبور", Icons.Filled.Lock) {
        // Each Triple pairs a label with the current value and a setter lambda, so one loop builds
        // all three fields.
        listOf(
            Triple("رمز فعلی", current) { v: String -> current = v },
            Triple("رمز تازه", fresh) { v: String -> fresh = v },
            Triple("تکرار رمز تازه", repeat) { v: String -> repeat = v },
        ).forEach { (label, value, set) ->
            OutlinedTextField(
                value = value,
                onValueChange = set,
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The 8dp gap also follows the last field, which spaces it from the button.
            Spacer(Modifier.height(8.dp))
        }
        // Disabled while a change runs, so a second tap sends no second request.
        Button(
            enabled = !controller.passwordBusy,
            onClick = {
                // Only the first failed rule is shown, in this order.
                succeeded = false
                localError = when {
                    // Blank means empty or whitespace only; spaces alone do not count as a current
                    // password.
                    current.isBlank() -> "رمز فعلی را وارد کنید."
                    // The length check runs before the match check. For example, "abc12" typed in
                    // both new fields fails here, because 5 < 6.
                    fresh.length < 6 -> "رمز تازه باید حداقل ۶ نویسه باشد."
                    // This comparison is exact and case-sensitive, with no trimming.
                    fresh != repeat -> "رمز تازه و تکرار آن یکسان نیست."
                    else -> null
                }
                if (localError == null) {
                    // The callback's second argument is ignored. Only ok is used, to set the
                    // colour and clear the fields.
                    controller.changePassword(current, fresh) { ok, _ ->
                        succeeded = ok
                        // The fields are kept on failure so the parent can correct them.
                        if (ok) { current = ""; fresh = ""; repeat = "" }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { SavePasswordButtonContent(controller) }
        // A local rule failure wins over the controller's message of an earlier attempt.
        val message = localError ?: controller.passwordMessage
        if (!message.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            // If the rules pass but the callback reports ok = false, any controller message is
            // shown in the danger colour.
            Text(message, style = MaterialTheme.typography.bodySmall, color = if (succeeded) teal else danger)
        }
    }
}
