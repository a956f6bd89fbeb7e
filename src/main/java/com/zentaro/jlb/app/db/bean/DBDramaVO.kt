package com.zentaro.jlb.app.db.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes a second row with the same pair a conflict, which the DAO's ignore
 * strategy reports as -1.
 */
@Entity(
    tableName = "drama",
    indices = [
        // 用 unique=true 就能同时“戳索引 + 不允许重复”
        Index(
            value = ["drama_id", "drama_index"],
            unique = true,
            name = "idx_drama_dedup_did_didx"
        ),
        // 如果还要按集排序的键集分页，再加一个（非唯一）即可
        Index(
            value = ["drama_id", "drama_index"],
            name = "idx_drama_did_idx"
        )
    ]
)
/**
 * Pass id as 0 for new rows so Room assigns the next key; createDate drives newest-first listing.
 */
data class DBDramaVO(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    @ColumnInfo(name = "drama_id")
    val dramaId: Long,
    @ColumnInfo(name = "drama_index")
    val dramaIndex: Int,
    @ColumnInfo(name = "cover_image")
    val coverImage: String?,  // 封面可能为空
    @ColumnInfo(name = "drama_title")
    val dramaTitle: String,
    @ColumnInfo(name = "drama_desc")
    val dramaDesc: String?,  // 描述可能也为空
    @ColumnInfo(name = "drama_total")
    val dramaTotal: Int,
    @ColumnInfo(name = "create_date")
    val createDate: Long,
)
