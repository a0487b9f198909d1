package com.caltemex.app.core.net

/**
 * block runs only for Ok; the receiver is returned unchanged, so calls can chain.
 */
inline fun <T> ApiResult<T>.onOk(block: (T) -> Unit): ApiResult<T> {
    if (this is ApiResult.Ok) block(value)
    return this
}

fun <T> ApiResult<T>.valueOrNull(): T? = (this as? ApiResult.Ok)?.value

/** Human message for any non-Ok result, or null for Ok. */
fun ApiResult<*>.errorText(): String? = when (this) {
    is ApiResult.Ok -> null
    is ApiResult.Http -> message
    is ApiResult.Network -> message
    ApiResult.Unauthorized -> "نشست شما منقضی شده است. دوباره وارد شوید."
}
