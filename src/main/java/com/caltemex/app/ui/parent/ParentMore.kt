package com.caltemex.app.ui.parent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.ui.components.CopyrightFooter
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.textMuted

/** The "more" tab: every detail screen by its title, then change of school and sign-out. */
@Composable
fun ParentMore(
    controller: ParentController,
    onDetail: (ParentDetail) -> Unit,
    onChangeSchool: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The same order as the parent's day: the child's school life first, then the account.
    val entries = listOf(
        ParentDetail.Schedule, ParentDetail.Homework, ParentDetail.Exams, ParentDetail.Discipline,
        ParentDetail.Finance, ParentDetail.Notifications, ParentDetail.SmsOutbox,
        ParentDetail.Subscription, ParentDetail.Profile, ParentDetail.ChangePassword,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SectionCard("بخش‌ها", Icons.Filled.Apps) {
            entries.forEachIndexed { index, detail ->
                if (index > 0) HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth().clickable { onDetail(detail) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(detail.title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.ChevronLeft, contentDescription = null, tint = textMuted)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionCard("مدرسه", null) {
            Text(controller.schoolName, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onChangeSchool, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text("انتخاب مدرسهٔ دیگر")
            }
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
        ) { Text("خروج از حساب") }
        Spacer(Modifier.height(20.dp))
        CopyrightFooter()
    }
}
