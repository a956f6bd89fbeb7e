package com.zentaro.jlb.app.base

/**
 * 后台接口结果
 */
data class BaseResult<T>(
    /**
     * 状态码
     */
    val code : Int,
    /**
     * 返回信息
     */
    val message : String,
    /**
     * 返回数据
     */
    val data : T?,
)
