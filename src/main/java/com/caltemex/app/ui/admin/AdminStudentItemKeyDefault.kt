package com.caltemex.app.ui.admin

import kotlin.jvm.internal.Lambda

/**
 * Shared key function that returns null for every item; one INSTANCE serves all callers.
 */
class AdminStudentItemKeyDefault : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = AdminStudentItemKeyDefault()
    }
}
