/*
 * Holds one page of RewardListVO entries with paging figures; the list is a MutableList, so
 * holders can change it in place.
 */
package com.zentaro.jlb.app.bean

import com.zentaro.jlb.app.bean.vo.RewardListVO

data class RewardListResult(
        val page: Int,
        val limit: Int,
        val totalPage: Int,
        val total: Int,
        val list: MutableList<RewardListVO>
)
