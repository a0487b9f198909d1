package com.caltemex.app.ui.admin

/**
 * Shared content-type function that returns null for every item; the one object serves all callers.
 */
object AdminStudentContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
