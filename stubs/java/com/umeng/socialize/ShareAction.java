// Stand-in for the Umeng share/login SDK's ShareAction (com.umeng.socialize.ShareAction). No WeChat
// here: share() records what was shared, to which platform, from which activity, in a static list
// (getShareLog(), clearShareLog()), and reports to the callback, if one is set, on the main looper.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {

    /** One share that went out. imageBytes: the image read at share time (UMImage media only). */
    public static final class Shared {
        public final SHARE_MEDIA platform;
        public final BaseMediaObject media;
        public final String appId;
        public final String activityClass;
        public final byte[] imageBytes;

        Shared(SHARE_MEDIA platform, BaseMediaObject media, String appId, String activityClass, byte[] imageBytes) {
            this.platform = platform;
            this.media = media;
            this.appId = appId;
            this.activityClass = activityClass;
            this.imageBytes = imageBytes;
        }
    }

    private static final List<Shared> SHARE_LOG = Collections.synchronizedList(new ArrayList<>());

    public static List<Shared> getShareLog() {
        synchronized (SHARE_LOG) {
            return new ArrayList<>(SHARE_LOG);
        }
    }

    public static void clearShareLog() {
        SHARE_LOG.clear();
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BaseMediaObject media;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final SHARE_MEDIA to = platform;
        final UMShareListener cb = callback;
        if (cb != null) {
            main.post(() -> cb.onStart(to));
        }
        Throwable error = null;
        if (to == null || media == null) {
            error = new IllegalStateException("share: platform or media not set");
        } else {
            byte[] bytes = null;
            try {
                if (media instanceof UMImage) {
                    bytes = ((UMImage) media).toBytes();
                }
                SHARE_LOG.add(new Shared(to, media, PlatformConfig.getWeixinAppId(),
                        activity.getClass().getName(), bytes));
            } catch (IOException e) {
                error = e;
            }
        }
        if (cb != null) {
            final Throwable t = error;
            main.post(() -> {
                // This stub never calls onCancel and reports success as soon as the share is
                // logged, whereas Umeng reports the outcome only after the user comes back from
                // the target app, where they may also cancel.
                if (t == null) {
                    cb.onResult(to);
                } else {
                    cb.onError(to, t);
                }
            });
        }
    }
}
