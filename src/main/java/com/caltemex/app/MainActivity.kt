/*
 * Starts the Compose UI on creation, showing AppRoot inside AppTheme and handing it the SchoolApp
 * application, which the cast requires.
 */
package com.caltemex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.caltemex.app.nav.AppRoot
import com.caltemex.app.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot(application as SchoolApp) } }
    }
}
