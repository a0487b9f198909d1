/*
 * Maps a list index to its item's content type through the given function.
 */
package com.caltemex.app.ui.admin

class AdminStudentItemContentType(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
