/*
 * Holds a list of children and a separate count, each defaulting when absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChildrenResponse(
    val children: List<Child> = emptyList(),
    val count: Int = 0,
)
