package com.caltemex.app.core.net

import com.caltemex.app.core.model.StudentProfileResponse
import com.caltemex.app.core.model.StudentSubscriptionInfo

// The student's calls: its own view, the parents' subscription that unlocks it, and the profile form.

suspend fun ApiClient.studentOverview(): ApiResult<StudentSelfView> = get("/api/mobile/student/overview")

suspend fun ApiClient.studentSubscription(): ApiResult<StudentSubscriptionInfo> = get("/api/mobile/student/subscription")

suspend fun ApiClient.studentProfile(): ApiResult<StudentProfileResponse> = get("/api/mobile/student/profile")

/** The gate hands the form over as JSON text (org.json); it goes out as the request body. */
suspend fun ApiClient.saveStudentProfile(payload: String): ApiResult<StudentProfileResponse> =
    post("/api/mobile/student/profile", json.parseToJsonElement(payload))
