/*
 * Holds one page of PeopleListVO entries with page, limit, totalPage and total; the list is
 * mutable, so holders can change it in place.
 */
package com.zentaro.jlb.app.bean

import com.zentaro.jlb.app.bean.vo.PeopleListVO

data class PeopleListResult(
    val page: Int,
    val limit: Int,
    val totalPage: Int,
    val total: Int,
    val list: MutableList<PeopleListVO>
)
