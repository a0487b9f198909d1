package com.caltemex.app.ui.teacher

import com.caltemex.app.core.model.StudentRow

/**
 * Key lambda for the student list's `itemsIndexed`: passes each index and its item to [key].
 */
class ItemKeyLambda(private val key: (Int, StudentRow) -> Any, private val items: List<StudentRow>) :
    (Int) -> Any {
    /**
     * The key must be unique per item; an index beyond items throws.
     */
    override fun invoke(index: Int) = key(index,items[index])
}
