/*
 * Shows a scrollable form of seven profile fields, checks the parent name and mobile number, and
 * sends all fields as one JSON string through app.api.saveStudentProfile. Each field's text lives
 * in remembered state inside StudentProfileGate and is edited through ProfileField. submit reads
 * that state, sets loading and error, and launches the save in the composition's coroutine scope.
 * An Ok result hands control to onCompleted, and every other result becomes a message shown above
 * the fields. The sign-out button forwards straight to onSignOut without touching the form.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caltemex.app.SchoolApp
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.saveStudentProfile

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun StudentProfileGate(
    app: SchoolApp,
    onCompleted: () -> Unit,
    onSignOut: () -> Unit,
) {
    // This scope is tied to the composition, so a save in flight is cancelled if the gate leaves
    // composition.
    val scope = rememberCoroutineScope()
    var parentName by remember { mutableStateOf("") }
    var parentPhone by remember { mutableStateOf("") }
    var nationalId by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    var landlinePhone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var emergencyPhone by remember { mutableStateOf("") }
    // loading blocks a second submission and disables the button, while a non-null error is drawn
    // in the banner above the fields.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Returning while a save is in flight keeps a second tap from launching a parallel
        // request.
        if (loading) return
        val name = parentName.trim()
        // Only digits count in the check below, so "0912 345 6789" has 11 digits and passes, but
        // the payload still carries the trimmed text with its spaces.
        val phone = parentPhone.trim()
        // Parent name needs at least 3 characters and the mobile number at least 10 digits.
        if (name.length < 3 || phone.filter(Char::isDigit).length < 10) {
            error = "نام ولی و شماره تلفن همراه معتبر الزامی است."
            return
        }
        // Setting loading before the launch disables the button at once, and clearing error hides
        // a stale message while the save runs.
        loading = true
        error = null
        scope.launch {
            // Fields are read again from state when the coroutine runs, and the optional fields
            // are sent as empty strings when left blank.
            val payload = JSONObject()
                .put("parent_name", parentName.trim())
                .put("parent_phone", parentPhone.trim())
                .put("national_id", nationalId.trim())
                .put("birth_date", birthDate.trim())
                .put("landline_phone", landlinePhone.trim())
                .put("address", address.trim())
                .put("emergency_phone", emergencyPhone.trim())
                .toString()
            // Unauthorized is matched as a single object and gets a fixed message, while Http and
            // Network show the message they carry.
            when (val result = app.api.saveStudentProfile(payload)) {
                is ApiResult.Ok -> onCompleted()
                ApiResult.Unauthorized -> error = "نشست منقضی شده است. دوباره وارد شوید."
                is ApiResult.Http -> error = result.message
                is ApiResult.Network -> error = result.message
            }
            // This line runs after each branch, including Ok, so the form becomes usable again if
            // onCompleted leaves it on screen.
            loading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("تکمیل فرم ثبت‌نام", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("پیش از استفاده از منوهای سامانه، اطلاعات زیر را کامل کنید.", style = MaterialTheme.typography.bodyMedium)
        // The banner appears only while error is non-null and disappears when submit clears it.
        error?.let {
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
        ProfileField("نام و نام خانوادگی ولی *", parentName) { parentName = it }
        ProfileField("شماره تلفن همراه ولی *", parentPhone) { parentPhone = it }
        ProfileField("کد ملی دانش‌آموز", nationalId) { nationalId = it }
        ProfileField("تاریخ تولد", birthDate) { birthDate = it }
        ProfileField("تلفن ثابت", landlinePhone) { landlinePhone = it }
        ProfileField("نشانی محل سکونت", address) { address = it }
        ProfileField("شماره تماس اضطراری", emergencyPhone) { emergencyPhone = it }
        // The button is disabled while loading, which repeats the guard at the top of submit.
        Button(onClick = { submit() }, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
            Text(if (loading) "در حال ذخیره…" else "ذخیره و ورود به سامانه")
        }
        TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
            Text("خروج")
        }
    }
}

@Composable
private fun ProfileField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Each field is full width, labelled, and limited to a single line, with its text owned by the
    // caller's state.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}
