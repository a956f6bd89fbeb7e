/*
 * Runs a Umeng getPlatformInfo request for SHARE_MEDIA.WEIXIN and maps its listener onto two
 * lambdas. A completed request hands onSuccess the returned map, or an empty map when the SDK
 * gives null. An error hands onError the throwable's message, and a cancel hands it a fixed text.
 */
package com.zentaro.jlb.app.ui.user

import android.app.Activity
import android.util.Log
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

object WeChatLoginHelper {

    /**
     * 微信授权登录：成功回调友盟返回的用户信息（openid、unionid、name、iconurl、gender），失败或取消回调提示文字
     */
    fun login(
        activity: Activity,
        onSuccess: (Map<String, String>) -> Unit,
        onError: (String?) -> Unit
    ) {
        UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {
                Log.d("aaa", "微信授权开始")
            }

            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                onSuccess(data ?: emptyMap())
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                // Both the throwable and its message can be null, so onError takes a String?.
                onError.invoke(t?.message)
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                onError.invoke("取消授权")
            }
        })
    }
}
