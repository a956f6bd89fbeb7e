package com.zentaro.jlb.app.bean

/**
 * 最新版本
 */
data class CurrentVersionResult(
    /**
     * 版本号
     */
    val currentVersion: String,
    /**
     * 更新时间 秒
     */
    val initialTime: Int,
    /**
     * 解锁次数上限
     */
    val resetTime: Int,
    /**
     * 初始解锁次数
     */
    val step: Int,
    /**
     * 是否需要更新
     */
    val upgrade: Boolean,
    /**
     * 解锁数量
     */
    val unLockNum: Int,
    /**
     * 版本名称
     */
    val versionName: String?,
    /**
     * 下载路径
     */
    val apkUrl: String?,
    /**
     * 更新内容
     */
    val updateContent: String?,
    val versionCode: Int = 0,
    /**
     * 是否强制更新
     */
    val forceUpdate: Boolean,
)
