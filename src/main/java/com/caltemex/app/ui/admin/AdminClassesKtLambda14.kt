package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/** Holds the captured values of a lambda and forwards them to its body in [AdminClassesKt]. */
class AdminClassesKtLambda14(
    @JvmField val controller: AdminController,
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>,
    @JvmField val thirdState: MutableState<*>,
    @JvmField val fourthState: MutableState<*>,
    @JvmField val fifthState: MutableState<*>,
    @JvmField val sixthState: MutableState<*>,
    @JvmField val onDone: () -> Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The six states share type MutableState<*>, so only position ties each to its parameter;
        // reordering either side compiles but swaps which state the body uses.
        return AdminClassesKt.`$r8$lambda$58yomPk99_RVixx_7ScCbX5QI5I`(
            controller,
            firstState,
            secondState,
            thirdState,
            fourthState,
            fifthState,
            sixthState,
            onDone,
        )
    }
}
