/*
 * Declares the Room database holding the drama table at schema version 2 and exposes its DAO.
 */
package com.zentaro.jlb.app.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.zentaro.jlb.app.db.bean.DBDramaVO
import com.zentaro.jlb.app.db.dao.DBDramaDao

@Database(entities = [DBDramaVO::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dramaDao(): DBDramaDao
}
