/*
 * Draws controller.classes as a horizontally scrolling row of chips, marking the one whose id
 * equals controller.selectedClassId; it holds no state of its own.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The teacher's classes as chips; choosing one calls controller.selectClass, which loads that
 * class's courses and students for every tab.
 */
@Composable
fun TeacherClassPicker(controller: TeacherController) {
    // horizontalScroll lets many classes run past the screen width instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no classes the row is empty; with duplicate ids several chips would show as
        // selected.
        controller.classes.forEach { cls ->
            FilterChip(
                selected = cls.id == controller.selectedClassId,
                onClick = { controller.selectClass(cls.id) },
                label = { Text(cls.name) },
            )
        }
    }
}
