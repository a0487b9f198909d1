/*
 * Maps a list index to its item's key through the given function.
 */
package com.caltemex.app.ui.admin

class AdminStudentItemKey(
    internal val key: (Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
