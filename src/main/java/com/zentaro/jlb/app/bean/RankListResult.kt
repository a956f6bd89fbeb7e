/*
 * Holds one page of RankListVO entries with the same paging figures; the list is typed read-only.
 */
package com.zentaro.jlb.app.bean

import com.zentaro.jlb.app.bean.vo.RankListVO

data class RankListResult(
        val page: Int,
        val limit: Int,
        val totalPage: Int,
        val total: Int,
        val list: List<RankListVO>
)
