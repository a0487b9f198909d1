package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.SectionCard

/** The signed-in parent's account as the session holds it, and the children linked to it. */
@Composable
fun ParentProfile(controller: ParentController) {
    val session = controller.app.session
    SectionCard("حساب کاربری", Icons.Filled.Badge) {
        KeyValueRow("نام", session.displayName ?: "—", true)
        KeyValueRow("نام کاربری", session.username ?: "—")
        KeyValueRow("نقش", roleLabel(session.role))
        KeyValueRow("مدرسه", controller.schoolName)
    }
    Spacer(Modifier.height(12.dp))
    SectionCard("فرزندان", Icons.Filled.FamilyRestroom) {
        if (controller.children.isEmpty()) EmptyBox("هیچ دانش‌آموزی به این حساب متصل نیست.")
        controller.children.forEach { c ->
            KeyValueRow(c.fullName, listOfNotNull(c.className ?: c.grade, c.studentCode).joinToString(" · ").toPersianDigits())
        }
    }
}
