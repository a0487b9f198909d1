/*
 * Calls API logout, clears the session, then runs the onSignOut callback.
 */
package com.caltemex.app.ui.student

import com.caltemex.app.SchoolApp

internal suspend fun studentShellSignOut2(app: SchoolApp, onSignOut: () -> Unit) {
    // An exception here skips clearing the session and calling onSignOut.
    app.api.logout()
    app.session.clear()
    onSignOut()
}
