package com.caltemex.app.ui.student

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.net.StudentSelfView
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.KeyValueRow

/** The signed-in account: the student's name and class from the server, the rest from the session. */
@Composable
internal fun StudentAccountCard(app: SchoolApp, data: StudentSelfView?) {
    val student = data?.student
    Column {
        OptionalRow("نام", student?.fullName?.takeIf { it.isNotBlank() } ?: app.session.displayName)
        OptionalRow("نام کاربری", app.session.username)
        OptionalRow("نقش", roleLabel(app.session.role))
        OptionalRow("مدرسه", app.session.schoolName)
        OptionalRow("کلاس", student?.className)
        OptionalRow("کد دانش‌آموزی", student?.studentCode?.toPersianDigits())
    }
}

/** A row only for a value the account has. */
@Composable
private fun OptionalRow(label: String, value: String?) {
    if (!value.isNullOrBlank()) KeyValueRow(label, value)
}
