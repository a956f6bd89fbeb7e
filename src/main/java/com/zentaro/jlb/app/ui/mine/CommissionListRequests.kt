package com.zentaro.jlb.app.ui.mine

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.CommissionListResult
import com.zentaro.jlb.app.bean.GetMoneyInfoResult
import com.zentaro.jlb.app.bean.vo.CommissionListVO

/**
 * 佣金明细分页加载，与 CommissionListScreen 中的 loadPage 相同，状态由调用方持有
 */
fun loadPage(
    limit: Int,
    loading: MutableState<Boolean>,
    totalPage: MutableState<Int>,
    items: MutableState<List<CommissionListVO>>,
    initialLoading: MutableState<Boolean>,
    page: Int
) {
    if (loading.value || page > totalPage.value) return
    loading.value = true
    val params = mutableMapOf<String, Any>(
        "page" to page,
        "limit" to limit
    )
    ApiRepository.commissionList(params) { res: ApiResult<CommissionListResult> ->
        when (res) {
            is ApiResult.Success -> {
                val data = res.data
                totalPage.value = data.totalPage
                val list = data.list
                if (!list.isNullOrEmpty()) {
                    items.value = if (page == 1) list else items.value + list
                }
            }

            is ApiResult.Error -> {
                Log.d("CommissionList", "load error: ${res.message}")
            }
        }
        loading.value = false
        initialLoading.value = false
    }
}

/**
 * 佣金汇总（type 2），与 CommissionListScreen 中的 getExtractUserData 相同，状态由调用方持有
 */
fun getExtractUserData(
    isUserDataLoading: MutableState<LoadingState>,
    commissionCount: MutableState<String>,
    brokenCommission: MutableState<String>,
    invalidCommission: MutableState<String>
) {
    val accountParams = mutableMapOf<String, Any>(
        "type" to 2
    )
    ApiRepository.extractUser(accountParams) { response ->
        when (response) {
            is ApiResult.Success<GetMoneyInfoResult> -> {
                isUserDataLoading.value = LoadingState.SUCCESS
                commissionCount.value = response.data.commissionCount ?: "0"
                brokenCommission.value = response.data.brokenCommission ?: "0"
                invalidCommission.value = response.data.invalidCommission ?: "0"
            }

            is ApiResult.Error -> {
                isUserDataLoading.value = LoadingState.ERROR
            }
        }
    }
}
