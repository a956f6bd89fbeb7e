/*
 * Hands out one lazily built Room database shared by the whole process.
 */
package com.zentaro.jlb.app.db

import android.content.Context
import androidx.room.Room

object DbProvider {

    @Volatile
    private var instance: AppDatabase? = null

    fun db(context: Context): AppDatabase {
        return instance ?: synchronized(this) {
            // Rechecked under the lock so two threads that both saw null build only one database;
            // a version change with no migration drops stored rows.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "app-db" // 本地数据库文件名
            )
                .fallbackToDestructiveMigration() // 兜底：破坏式迁移
                .build().also { instance = it }
        }
    }

}
