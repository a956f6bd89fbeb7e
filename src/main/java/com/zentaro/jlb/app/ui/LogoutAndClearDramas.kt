/*
 * Logs out via UserManager, then calls deleteAllDrama on the local database's drama DAO.
 */
package com.zentaro.jlb.app.ui

import android.content.Context
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.manager.UserManager

suspend fun logoutAndClearDramas(context: Context) {
    UserManager.logout(context)
    val db = DbProvider.db(context)
    db.dramaDao().deleteAllDrama()
}
