package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Content of the save button on the change-password screen; shows a spinner while the request runs.
@Composable
internal fun RowScope.SavePasswordButtonContent(controller: ParentController) {
    // The spinner and its gap are added before the label only while passwordBusy is true. The
    // label stays in both states.
    if (controller.passwordBusy) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("ذخیرهٔ رمز تازه")
}
