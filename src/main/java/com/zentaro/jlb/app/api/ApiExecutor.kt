/*
 * Runs suspend requests that return BaseResult in one of two ways. runBase launches the request on
 * a new IO-dispatcher scope and maps code 200 with data to Success. Everything else, including
 * thrown exceptions, becomes Error, and the result is delivered on the main thread. awaitBase runs
 * in the caller's coroutine and throws instead of wrapping.
 */
package com.zentaro.jlb.app.api

import com.zentaro.jlb.app.base.AppGlobals
import com.zentaro.jlb.app.base.BaseResult
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**

统一执行 API 请求并自动在主线程回调 ApiResult。

用法：
ApiExecutor.runBase(requester = { homeApi.getHome() }) { result ->
when (result) {
is ApiResult.Success -> { .. }
is ApiResult.Error -> { .. }
}
}
 */
object ApiExecutor {
    fun <T> runBase(
        requester: suspend () -> BaseResult<T>,
        deliver: (ApiResult<T>) -> Unit
    ) {
        // A new scope is made for each call and is not returned, so callers have no handle to
        // cancel the request.
        CoroutineScope(Dispatchers.IO).launch {
            val res: ApiResult<T> = try {
                val body = requester()
                // Code 200 with null data still yields Error; for example, a body with code 200,
                // null data and null message gives Error(200, "空数据").
                if (body.code == 200) {
                    val data = body.data
                    if (data != null) ApiResult.Success(data) else ApiResult.Error(body.code, body.message ?: "空数据")
                } else {
                    // 401 未授权或登录过期 -> 退出登录
                    if (body.code == 401) {
                        // On 401 the user is logged out before the Error is delivered.
                        UserManager.logout(AppGlobals.app)
                    }
                    ApiResult.Error(body.code, body.message ?: "请求失败")
                }
            } catch (e: HttpException) {
                // An HTTP-level failure carries the HTTP status code rather than a body code.
                ApiResult.Error(e.code(), e.message(), e)
            } catch (t: Throwable) {
                ApiResult.Error(message = t.message, throwable = t)
            }
            // 回到主线程
            withContext(Dispatchers.Main) { deliver(res) }
        }
    }

    /**
     * Unlike runBase, a non-200 code throws RuntimeException with the body message, and 401 does
     * not log the user out. On code 200 the body is returned as is, even when its data is null.
     */
    suspend fun <T> awaitBase(requester: suspend () -> BaseResult<T>): BaseResult<T> {
        val body = requester()
        if (body.code != 200) throw RuntimeException(body.message ?: "请求失败")
        return body
    }
}
