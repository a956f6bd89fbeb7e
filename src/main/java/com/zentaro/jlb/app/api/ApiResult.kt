/*
 * Models a call outcome: Success carries data, while Error, typed Nothing, fits any ApiResult<T>
 * through out T.
 */
package com.zentaro.jlb.app.api

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(
        val code: Int? = null,
        val message: String? = null,
        val throwable: Throwable? = null
    ) : ApiResult<Nothing>()
}
