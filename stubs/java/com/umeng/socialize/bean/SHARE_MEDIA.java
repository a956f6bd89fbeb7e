// Stand-in for the Umeng share/login SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA):
// only the platform the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
