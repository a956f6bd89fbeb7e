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
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Caller must pass only a Success result; any other ApiResult variant makes this cast
        // throw ClassCastException.
        UserManager.setUserInfo(context, (result as ApiResult.Success<UserResult>).data)
    }
}
