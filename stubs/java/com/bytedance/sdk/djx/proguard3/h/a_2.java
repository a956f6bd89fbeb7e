// Stand-in for the drama SDK (com.bytedance.sdk.djx): internal record of one activity's state, kept by the
// lifecycle monitor (proguard3.j.a_2). d(): closed (finishing or destroyed); a(): its ad info, whose adType
// is the int extra "adType" of the activity's intent (0 when absent); h(): how long it was shown (resumed),
// in ms of SystemClock.elapsedRealtime.
package com.bytedance.sdk.djx.proguard3.h;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

public class a_2 {

    public static final String EXTRA_AD_TYPE = "adType";

    public static final class AdInfo {
        public final int adType;

        public AdInfo(int adType) {
            this.adType = adType;
        }
    }

    private final AdInfo adInfo;
    private boolean closed;
    private long shownMs;
    private long resumedAt = -1;

    public a_2(Activity activity) {
        Intent intent = activity.getIntent();
        adInfo = new AdInfo(intent != null ? intent.getIntExtra(EXTRA_AD_TYPE, 0) : 0);
    }

    public void onResumed() {
        if (resumedAt < 0) {
            resumedAt = SystemClock.elapsedRealtime();
        }
    }

    public void onPaused(boolean finishing) {
        stopShowing();
        if (finishing) {
            closed = true;
        }
    }

    public void onDestroyed() {
        stopShowing();
        closed = true;
    }

    private void stopShowing() {
        if (resumedAt >= 0) {
            shownMs += SystemClock.elapsedRealtime() - resumedAt;
            resumedAt = -1;
        }
    }

    /** Whether the activity has been closed (finishing or destroyed). */
    public boolean d() {
        return closed;
    }

    public AdInfo a() {
        return adInfo;
    }

    /** Time shown so far in ms, including the current stretch while it is resumed. */
    public long h() {
        return shownMs + (resumedAt >= 0 ? SystemClock.elapsedRealtime() - resumedAt : 0);
    }
}
