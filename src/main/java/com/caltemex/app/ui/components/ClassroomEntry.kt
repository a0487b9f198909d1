/*
 * Renders a card that describes the virtual classroom and has a full-width button. The button
 * starts ClassroomActivity through its open helper, passing the current context, the app session's
 * token and the path "/classroom". SectionCard supplies the card frame, title and icon.
 */
package com.caltemex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltemex.app.SchoolApp
import com.caltemex.app.ui.classroom.ClassroomActivity

@Composable
fun ClassroomCard(app: SchoolApp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    SectionCard("کلاس مجازی", Icons.Filled.VideoCall, modifier) {
        Text(
            "تختهٔ سفید، اشتراک صفحه و فایل، چت، دست بلند کردن و مدیریت صدا و تصویر شرکت‌کنندگان.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        // The lambda is remembered per context and app, so recomposition reuses it. The token is
        // read inside the inner lambda, so each click uses the session token current at that
        // moment, not the one present when the lambda was created.
        val onClassroom = remember(context, app) { { ClassroomActivity.open(context, app.session.token, "/classroom") } }
        Button(
            onClick = onClassroom,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp)
        ) { Text("ورود به کلاس مجازی") }
    }
}
