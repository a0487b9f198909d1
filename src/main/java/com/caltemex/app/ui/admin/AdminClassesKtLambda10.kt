package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/** Holds the captured values of a lambda and forwards them to its body in [AdminClassesKt]. */
class AdminClassesKtLambda10(
    @JvmField val controller: AdminController,
    @JvmField val index: Int,
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>,
    @JvmField val thirdState: MutableState<*>,
    @JvmField val onDone: () -> Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Keep this argument order matching the target's parameters: the states share one type, so
        // a swap still compiles silently.
        return AdminClassesKt.`$r8$lambda$_7cj5TI6lhQgczo5BJvNEMi0Q6Q`(controller, index, firstState, secondState, thirdState, onDone)
    }
}
