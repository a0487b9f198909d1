package com.caltemex.app.core.net

/**
 * Outcome of a typed API call; callers branch on one of these cases.
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Http, Network and Unauthorized are typed Nothing, so each fits an ApiResult of any T.
     */
    data class Http(val status: Int, val message: String, val code: String? = null) : ApiResult<Nothing>
    data class Network(val message: String) : ApiResult<Nothing>
    data object Unauthorized : ApiResult<Nothing> // session has expired; the user must log in again

    val isOk: Boolean get() = this is Ok
}
