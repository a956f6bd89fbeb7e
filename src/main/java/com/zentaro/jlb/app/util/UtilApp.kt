/*
 * Reads values for the running package from the PackageManager: the UMENG_CHANNEL meta-data entry,
 * the versionName and the versionCode, with a fallback for each string the platform may leave
 * null.
 */
package com.zentaro.jlb.app.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object UtilApp {

    /**
     * 渠道号：清单 meta-data UMENG_CHANNEL 的值，没有时为 "Umeng"
     */
    fun getChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // metaData is null when the manifest declares no meta-data at all, so that case and an
        // absent key both end in the fallback.
        return info.metaData?.getString("UMENG_CHANNEL") ?: "Umeng"
    }

    /**
     * 版本名称（清单 versionName）
     */
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * 版本号（清单 versionCode）
     */
    fun getVersionCode(context: Context): Long {
        return PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }
}
