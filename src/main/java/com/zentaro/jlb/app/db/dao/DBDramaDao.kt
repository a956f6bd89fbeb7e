/*
 * Stores drama episodes. Inserts skip a drama id and index pair that is already stored. Listing
 * returns each drama's highest-index episode, newest first. Deletion works by row id or clears the
 * whole table.
 */
package com.zentaro.jlb.app.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.zentaro.jlb.app.db.bean.DBDramaVO

@Dao
interface DBDramaDao {

    /** 插入，冲突时忽略（基于 drama_id + drama_index 唯一索引），冲突返回 -1 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: DBDramaVO): Long

    /** 插入前的保险：如果已存在就不插（避免无谓异常） */
    @Transaction
    suspend fun insertIfNotExists(entity: DBDramaVO): Boolean {
        // The check and the insert run in one transaction; the result is true only when a new row
        // was written.
        return if (exists(entity.dramaId, entity.dramaIndex) > 0) {
            false
        } else {
            // -1 means the (drama_id, drama_index) pair is already stored.
            insertIgnore(entity) != -1L
        }
    }

    /** 统计是否存在某条记录 */
    @Query("SELECT COUNT(*) FROM drama WHERE drama_id = :dramaId AND drama_index = :dramaIndex")
    suspend fun exists(dramaId: Long, dramaIndex: Int): Int
    /**
     * 每个 drama 聚合成一行：取 drama_index 最大的那条数据
     * 结果按 create_date 由新到旧排序
     */
    @Query("""
        SELECT * FROM (
            SELECT *,
                   ROW_NUMBER() OVER(PARTITION BY drama_id ORDER BY drama_index DESC) AS rn
            FROM drama
        )
        WHERE rn = 1
        ORDER BY create_date DESC
    """)
    /**
     * Example: drama 7 with episodes 1 and 3 plus drama 9 with episode 2 returns the episode 3 row
     * and the episode 2 row, ordered by create_date, newest first.
     */
    suspend fun fetchGroupedLatestOrdered(): List<DBDramaVO>

    /** 按 id 删除 */
    @Query("DELETE FROM drama WHERE id= :id")
    suspend fun deleteById(id: Long)

    /** 清空表 */
    @Query("DELETE FROM drama")
    suspend fun deleteAllDrama()

}
