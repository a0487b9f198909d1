package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.AdminClassRow

/** Holds the captured values of a lambda and forwards them to its body in [AdminClassesKt]. */
class AdminClassesKtLambda16(
    @JvmField val controller: AdminController,
    @JvmField val row: AdminClassRow,
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>,
    @JvmField val onDone: () -> Any?,
) : Function0<Any?> {
    /**
     * Fields are fixed, so every call passes the same states and row; body writes to the states
     * persist.
     */
    override fun invoke(): Any? = AdminClassesKt.`$r8$lambda$e0N1PH6_oV8crc1Aw8eimVrm4Sk`(controller, row, firstState, secondState, onDone)
}
