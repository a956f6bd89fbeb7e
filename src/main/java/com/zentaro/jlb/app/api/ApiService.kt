/*
 * Declares the app's Retrofit endpoints as suspend functions, each returning a BaseResult that
 * wraps one response bean. Paths carry no leading slash, so Retrofit resolves them against the
 * base URL it was built with. @JvmSuppressWildcards stops Kotlin from emitting wildcard types for
 * the Map<String, Any> parameters, which Retrofit rejects in parameter types. Because these are
 * suspend functions without Response wrappers, Retrofit throws on non-2xx replies rather than
 * returning them.
 */
package com.zentaro.jlb.app.api

import com.zentaro.jlb.app.base.BaseResult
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

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Retrofit 接口定义。
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * Unlike the api/front/ group, this path and getUser sit under v1/, on the same base URL.
     */
    @GET("v1/banners")
    suspend fun getBanners(): BaseResult<List<BannerDto>>

    /**
     * Retrofit URL-encodes id and puts it in place of {id}.
     */
    @GET("v1/user/{id}")
    suspend fun getUser(@Path("id") id: String): BaseResult<UserDto>

    /**
     * The configured converter serializes the map into the request body.
     */
    @POST("api/front/wechat/authorize/app/login")
    suspend fun login(@Body params: Map<String, Any>): BaseResult<LoginResult>

    @GET("api/front/user/info")
    suspend fun getUserInfo(): BaseResult<UserResult>

    @GET("api/front/user/groupData")
    suspend fun groupData(): BaseResult<GroupDataResult>

    /**
     * Retrofit adds each map entry as a query parameter, using the value's toString; a null value
     * would make it throw.
     */
    @GET("api/front/spread/people")
    suspend fun people(@QueryMap params: Map<String, Any>): BaseResult<PeopleListResult>

    @GET("api/front/new/spread/commission/detail")
    suspend fun commissionList(@QueryMap params: Map<String, Any>): BaseResult<CommissionListResult>

    @GET("api/front/rank")
    suspend fun rank(@QueryMap params: Map<String, Any>): BaseResult<RankListResult>

    @GET("api/front/user/nextData")
    suspend fun nextData(): BaseResult<NextDataResult>

    @GET("api/front/extract/user")
    suspend fun extractUser(@QueryMap params: Map<String, Any>): BaseResult<GetMoneyInfoResult>

    @GET("api/front/extract/record")
    suspend fun extractRecordList(@QueryMap params: Map<String, Any>): BaseResult<GetMoneyListResult>

    /**
     * The Boolean comes from the data field of BaseResult.
     */
    @POST("api/front/extract/cash")
    suspend fun extractCash(@Body params: Map<String, Any>): BaseResult<Boolean>


    @GET("api/front/app/current/version")
    suspend fun currentVersion(): BaseResult<CurrentVersionResult>

    @POST("api/front/user/reward/add")
    suspend fun rewardAdd(@Body params: Map<String, Any>): BaseResult<String>

    @GET("api/front/user/reward/record/list")
    suspend fun rewardList(@QueryMap params: Map<String, Any>): BaseResult<RewardListResult>

    @Multipart
    @POST("api/front/upload/image")
    suspend fun uploadImage(
        @Part image: MultipartBody.Part,
        @Part("model") model: RequestBody,
        @Part("pid") pid: RequestBody,
    ): BaseResult<UploadImageResult>

    @GET("api/front/app/version/shareStatus")
    suspend fun shareStatus(@QueryMap params: Map<String, Any>): BaseResult<Boolean>
}
