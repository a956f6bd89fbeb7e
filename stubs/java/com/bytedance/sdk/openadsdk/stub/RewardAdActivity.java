// Stand-in only (no counterpart class in the CSJ/GroMore ad SDK, which cannot be had here): the screen
// a reward video plays in. TTRewardVideoAd and GDT's RewardVideoAD start it on show and report their close
// when it is closed; it must be declared in the app's manifest.
package com.bytedance.sdk.openadsdk.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RewardAdActivity extends Activity {
    /** Kind of ad shown (int): the drama SDK's ad detector reads this extra from an ad screen's intent. */
    public static final String EXTRA_AD_TYPE = "adType";
    /** The EXTRA_AD_TYPE of a reward video (0 means no ad type). */
    public static final int AD_TYPE_REWARD_VIDEO = 1;
    /** Id of the showing ad, so its close can finish this screen. */
    public static final String EXTRA_AD_ID = "ad_id";

    private static final Map<Long, RewardAdActivity> OPEN = new HashMap<>();
    private static final Set<Long> CLOSED = new HashSet<>();
    private static final Map<Long, Runnable> ON_CLOSED = new HashMap<>();

    private static long nextAdId = 1;

    private long adId;

    /** A new id for an ad to show, unique among the stand-ins' ads. */
    public static synchronized long newAdId() {
        return nextAdId++;
    }

    /** Starts the screen for the ad adId from the given context (in a new task when it is no activity). */
    public static void open(Context from, long adId, int adType) {
        Intent intent = new Intent(from, RewardAdActivity.class);
        intent.putExtra(EXTRA_AD_ID, adId);
        intent.putExtra(EXTRA_AD_TYPE, adType);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /** The ad adId closed: its screen finishes now, or as soon as it is created. */
    public static void close(long adId) {
        RewardAdActivity activity = OPEN.remove(adId);
        if (activity != null) {
            activity.finish();
        } else {
            CLOSED.add(adId);
        }
    }

    /** Runs onClose when the screen of the ad adId is closed (finished and destroyed). */
    public static void onClosed(long adId, Runnable onClose) {
        ON_CLOSED.put(adId, onClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StandInAds.adView(this));
        adId = getIntent().getLongExtra(EXTRA_AD_ID, -1L);
        if (CLOSED.remove(adId)) {
            finish();
        } else {
            OPEN.put(adId, this);
        }
    }

    @Override
    protected void onDestroy() {
        if (OPEN.get(adId) == this) {
            OPEN.remove(adId);
        }
        super.onDestroy();
        Runnable onClose = isFinishing() ? ON_CLOSED.remove(adId) : null;
        if (onClose != null) {
            onClose.run();
        }
    }
}
