// Stand-in for the Tencent GDT ad SDK's RewardVideoADListener (com.qq.e.ads.rewardvideo), which cannot
// be had here: what a reward video reports while it loads and plays.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> data);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
