package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltemex.app.core.model.AdminClassRow

/** Holds the captured values of a lambda and forwards them to its body in [AdminClassesKt]. */
class AdminClassesKtLambda5(
    @JvmField val items: SnapshotStateList<*>,
    @JvmField val controller: AdminController,
    @JvmField val row: AdminClassRow,
    @JvmField val flagState: MutableState<*>,
    @JvmField val onDone: () -> Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // items is a SnapshotStateList passed by reference, so a change the body makes to it
        // reaches every reader of that list.
        return AdminClassesKt.`$r8$lambda$spI1JoLyL5oiUd2VA75JSRGiLy8`(items, controller, row, flagState, onDone)
    }
}
