/*
 * Holds a student subscription result: status flags, the student, optional parent, subscription
 * and school, and a message.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class StudentSubscriptionInfo(
    val ok: Boolean = false,
    val activated: Boolean = false,
    val student: Child = Child(),
    val parent: AdminUserRow? = null,
    val subscription: StudentSubscriptionRow? = null,
    val school: AdminSchoolRef? = null,
    val message: String = "",
)
