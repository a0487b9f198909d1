package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/** The server wraps the profile; a missing profile decodes as null and never shows the gate. */
@Serializable
data class StudentProfileResponse(
    val ok: Boolean = false,
    val profile: StudentProfile? = null,
)
