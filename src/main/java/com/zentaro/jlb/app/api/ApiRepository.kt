/*
 * Exposes backend endpoints as callback-style calls. Each method wraps a call on the shared
 * service in a lambda and passes it, along with the caller's callback, to ApiExecutor.runBase. The
 * callback's ApiResult type matches what that endpoint returns. Most methods forward one request
 * unchanged. loginThenFetchUser chains two requests awaited in order inside a single runBase
 * block, storing the login token through UserManager between them.
 */
package com.zentaro.jlb.app.api

import com.zentaro.jlb.app.base.AppGlobals
import com.zentaro.jlb.app.bean.CommissionListResult
import com.zentaro.jlb.app.bean.CurrentVersionResult
import com.zentaro.jlb.app.bean.GetMoneyInfoResult
import com.zentaro.jlb.app.bean.GetMoneyListResult
import com.zentaro.jlb.app.bean.GroupDataResult
import com.zentaro.jlb.app.bean.LoginResult
import com.zentaro.jlb.app.bean.NextDataResult
import com.zentaro.jlb.app.bean.PeopleListResult
import com.zentaro.jlb.app.bean.RankListResult
import com.zentaro.jlb.app.bean.RewardListResult
import com.zentaro.jlb.app.bean.UploadImageResult
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.UserManager
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * 对外暴露的 API，每个请求通过 [ApiExecutor] 执行，结果以回调返回。
 */
object ApiRepository {

    /**
     * Created from ApiClient.retrofit on first access, then reused by every method here.
     */
    private val service: ApiService by lazy { ApiClient.retrofit.create(ApiService::class.java) }

    fun fetchBanners(callback: (ApiResult<List<BannerDto>>) -> Unit) =
        ApiExecutor.runBase({ service.getBanners() }, callback)

    fun fetchUser(userId: String, callback: (ApiResult<UserDto>) -> Unit) =
        ApiExecutor.runBase({ service.getUser(userId) }, callback)

    /**
     * This call only returns the login result and does not store any token; loginThenFetchUser is
     * the variant that saves it.
     */
    fun login(params: Map<String, Any>, callback: (ApiResult<LoginResult>) -> Unit) =
        ApiExecutor.runBase({ service.login(params) }, callback)

    fun rewardAdd(params: Map<String, Any>, callback: (ApiResult<String>) -> Unit) =
        ApiExecutor.runBase({ service.rewardAdd(params) }, callback)

    fun rewardList(params: Map<String, Any>, callback: (ApiResult<RewardListResult>) -> Unit) =
        ApiExecutor.runBase({ service.rewardList(params) }, callback)


    fun commissionList(params: Map<String, Any>, callback: (ApiResult<CommissionListResult>) -> Unit) =
        ApiExecutor.runBase({ service.commissionList(params) }, callback)


    fun peopleList(params: Map<String, Any>, callback: (ApiResult<PeopleListResult>) -> Unit) =
        ApiExecutor.runBase({ service.people(params) }, callback)

    fun groupData(callback: (ApiResult<GroupDataResult>) -> Unit) =
        ApiExecutor.runBase({ service.groupData() }, callback)

    fun nextData(callback: (ApiResult<NextDataResult>) -> Unit) =
        ApiExecutor.runBase({ service.nextData() }, callback)
    fun rank(params: Map<String, Any>, callback: (ApiResult<RankListResult>) -> Unit) =
        ApiExecutor.runBase({ service.rank(params) }, callback)

    fun extractUser(params: Map<String, Any>, callback: (ApiResult<GetMoneyInfoResult>) -> Unit) =
        ApiExecutor.runBase({ service.extractUser(params) }, callback)

    fun extractCash(params: Map<String, Any>, callback: (ApiResult<Boolean>) -> Unit) =
        ApiExecutor.runBase({ service.extractCash(params) }, callback)

    fun extractRecordList(
        params: Map<String, Any>,
        callback: (ApiResult<GetMoneyListResult>) -> Unit
    ) =
        ApiExecutor.runBase({ service.extractRecordList(params) }, callback)

    fun shareStatus(
        params: Map<String, Any>,
        callback: (ApiResult<Boolean>) -> Unit
    ) = ApiExecutor.runBase({ service.shareStatus(params) }, callback)

    /**
     * The multipart file part and the model and pid bodies are passed to the service exactly as
     * the caller built them.
     */
    fun uploadImage(
        part: MultipartBody.Part,
        model: RequestBody,
        pid: RequestBody,
        callback: (ApiResult<UploadImageResult>) -> Unit
    ) {

        ApiExecutor.runBase({service.uploadImage(part, model, pid)}, callback)
    }

    /**
     * 获取用户信息
     */
    fun fetchUserInfo(callback: (ApiResult<UserResult>) -> Unit) =
        ApiExecutor.runBase({ service.getUserInfo() }, callback)

    fun currentVersion(callback: (ApiResult<CurrentVersionResult>) -> Unit) = ApiExecutor.runBase({service.currentVersion()},callback)

    /**
     * 链式请求：先登录拿 token 并保存，再取用户资料。
     * 登录结果中没有 token 时抛出异常。
     */
    fun loginThenFetchUser(params: Map<String, Any>, callback: (ApiResult<UserResult>) -> Unit) =
        ApiExecutor.runBase({
            // awaitBase hands back the login response before the next line runs, so the token
            // check below sees its data.
            val loginResult = ApiExecutor.awaitBase { service.login(params) }
            // Missing data or a null token throws, so neither setToken nor the user-info request
            // runs. How that exception reaches the callback is up to runBase.
            if (loginResult.data?.token == null) {
                throw RuntimeException("登录失败")
            }
            // The null check just above guarantees data and token are present, so both !!
            // assertions hold. The token is saved before the user-info request is made.
            UserManager.setToken(AppGlobals.app,loginResult.data!!.token!!)
            // This last expression is the block's value, and its UserResult type matches the
            // callback's ApiResult<UserResult>.
            ApiExecutor.awaitBase { service.getUserInfo() }
        }, callback)

}
