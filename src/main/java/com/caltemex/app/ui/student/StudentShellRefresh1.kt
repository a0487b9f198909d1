/*
 * Hands the app and all five Compose state holders, unchanged, to loadStudentShell so that the
 * caller's own states are the ones the loader updates.
 */
package com.caltemex.app.ui.student

import androidx.compose.runtime.MutableState
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.StudentProfile
import com.caltemex.app.core.model.StudentSubscriptionInfo
import com.caltemex.app.core.net.StudentSelfView

/**
 * Pull/refresh hook — re-runs the shell loader for the self view,
 * subscription and profile.
 */
internal suspend fun studentShellRefresh1(
    app: SchoolApp,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<StudentSelfView?>,
    subscription: MutableState<StudentSubscriptionInfo?>,
    profile: MutableState<StudentProfile?>,
) {
    // Being suspend, this must run inside a coroutine, and it finishes only when the loader call
    // returns.
    loadStudentShell(app, loading, error, data, subscription, profile)
}
