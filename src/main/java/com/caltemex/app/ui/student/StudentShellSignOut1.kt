/*
 * Logs out through the API, clears the session, then calls onSignOut.
 */
package com.caltemex.app.ui.student

import com.caltemex.app.SchoolApp

internal suspend fun studentShellSignOut1(app: SchoolApp, onSignOut: () -> Unit) {
    // If this throws, the session is not cleared and onSignOut never runs.
    app.api.logout()
    app.session.clear()
    onSignOut()
}
