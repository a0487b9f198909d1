package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/** Holds the captured values of a lambda and forwards them to its body in [AdminClassesKt]. */
class AdminClassesKtLambda8(
    @JvmField val controller: AdminController,
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>,
    @JvmField val thirdState: MutableState<*>,
    @JvmField val fourthState: MutableState<*>,
    @JvmField val fifthState: MutableState<*>,
    @JvmField val sixthState: MutableState<*>,
    @JvmField val seventhState: MutableState<*>,
    @JvmField val onDone: () -> Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Seven states of one type pass by position alone; the target must take them in this exact
        // order, and the result is returned unchanged to the caller.
        return AdminClassesKt.`$r8$lambda$6gHtl0o8X12AZLBd7WSBvOv_qhc`(
            controller,
            firstState,
            secondState,
            thirdState,
            fourthState,
            fifthState,
            sixthState,
            seventhState,
            onDone,
        )
    }
}
