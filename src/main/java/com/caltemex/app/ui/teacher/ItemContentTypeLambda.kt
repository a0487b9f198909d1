package com.caltemex.app.ui.teacher

import com.caltemex.app.core.model.StudentRow

/**
 * Content type lambda for the student list's `itemsIndexed`; every item has the null content type.
 */
class ItemContentTypeLambda(private val items: List<StudentRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still indexes items, so an out-of-range index throws.
        items[index]
        // Every row shares one content type.
        return null
    }
}
