package com.zentaro.jlb.app.common

/**
 * 解锁参数设置
 */
object AppSetting {
    var step: Int = 10 //时间步长
    /**
     * 3 * 3600 = 10800 seconds, that is three hours.
     */
    var resetTime: Int = 3  * 3600 //重置时间(秒)
    var initialTime: Int = 60  //解锁时间(秒)

    //控制可解锁的次数
    var unLockNum = 10
}
