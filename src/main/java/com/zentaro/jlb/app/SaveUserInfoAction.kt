/*
 * A suspend function object that stores the user data from an API result through UserManager for
 * the given context.
 */
package com.zentaro.jlb.app

import android.content.Context

import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.UserManager

import kotlinx.coroutines.CoroutineScope

/**
 * 保存user信息
 */
class SaveUserInfoAction(
    private val context: Context,
    private val result: ApiResult<UserResult>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Precondition: result must be ApiResult.Success, because any other variant makes this
        // cast throw ClassCastException.
        val data = (result as ApiResult.Success<UserResult>).data
        UserManager.setUserInfo(context, data)
    }
}
