// Stand-in for the Umeng share/login SDK's UMShareAPI (com.umeng.socialize.UMShareAPI): WeChat
// authorisation for login without WeChat. getPlatformInfo answers on the main looper with the user
// map built from system properties umeng.wx.openid, umeng.wx.unionid, umeng.wx.name, umeng.wx.iconurl,
// umeng.wx.gender (read at each call). A test can make it fail or cancel with setAuthResult.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    public static final int RESULT_COMPLETE = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCEL = 2;

    private static volatile int authResult = RESULT_COMPLETE;
    private static volatile String authErrorMessage = "授权失败";
    private static UMShareAPI instance;

    /** For tests: how the next authorisations end (sticky); errorMessage is used for RESULT_ERROR. */
    public static void setAuthResult(int result, String errorMessage) {
        authResult = result;
        authErrorMessage = errorMessage;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final int result = authResult;
        final String message = authErrorMessage;
        final Map<String, String> data = new HashMap<>();
        data.put("openid", System.getProperty("umeng.wx.openid", "wx_openid_0001"));
        data.put("unionid", System.getProperty("umeng.wx.unionid", "wx_unionid_0001"));
        data.put("name", System.getProperty("umeng.wx.name", "微信用户"));
        data.put("iconurl", System.getProperty("umeng.wx.iconurl", ""));
        data.put("gender", System.getProperty("umeng.wx.gender", "0"));
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            if (result == RESULT_ERROR) {
                listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new RuntimeException(message));
            } else if (result == RESULT_CANCEL) {
                listener.onCancel(platform, UMAuthListener.ACTION_GET_PROFILE);
            } else {
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, data);
            }
        });
    }
}
