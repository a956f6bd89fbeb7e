/*
 * One page of commission records with paging counters; list is nullable, so callers must handle it
 * absent.
 */
package com.zentaro.jlb.app.bean

import com.zentaro.jlb.app.bean.vo.CommissionListVO

data class CommissionListResult(
    /**
     * 当前页
     */
    val page : Int,
    /**
     * 页大小
     */
    val limit: Int,
    /**
     * 总页数
     */
    val totalPage : Int,
    /**
     * 总行数
     */
    val total : Int,
    /**
     * 结果列表
     */
    val list : MutableList<CommissionListVO>?
)
