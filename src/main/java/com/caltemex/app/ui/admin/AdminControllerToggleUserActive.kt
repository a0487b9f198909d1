/*
 * Flips a user's active flag for the current schoolId through the admin API and reports every
 * outcome through message. Success also force-reloads the user list.
 */
package com.caltemex.app.ui.admin

import com.caltemex.app.core.model.AdminUserRow
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.adminSetUserActive

/**
 * فعال / غیرفعال کردن کاربر.
 */
internal suspend fun AdminController.toggleUserActive(user: AdminUserRow) {
    // Only 0 counts as inactive, so 0 turns into active and any other value turns into inactive.
    val nextActive = user.active == 0
    when (val r = app.api.adminSetUserActive(schoolId, user.id, nextActive)) {
        is ApiResult.Ok -> {
            message = if (nextActive) "حساب فعال شد." else "حساب غیرفعال شد."
            loadUsers(force = true)
        }
        is ApiResult.Http -> message = r.message
        is ApiResult.Network -> message = r.message
        ApiResult.Unauthorized -> message = "نشست منقضی شده است."
    }
}
