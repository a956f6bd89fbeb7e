package com.zentaro.jlb.app.ui.mine

/**
 * 提现方式
 */
enum class PayMethod {
    WECHAT,
    ALIPAY
}
