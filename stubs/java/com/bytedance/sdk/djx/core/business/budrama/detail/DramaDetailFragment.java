// Stand-in for the drama SDK (com.bytedance.sdk.djx): the drama detail player. It shows the drama's title
// and the current episode ("第N集") with "上一集"/"下一集" controls. Each episode it shows is reported to
// the config's IDJXDramaListener and written to the watch history by the app's DetailHistoryCacheWriter
// (run on the SDK worker thread). Episodes past the config's free count are locked until an unlock flow
// (IDJXDramaUnlockListener) ends with a verified reward; unlocks are kept per drama for the process' life.
package com.bytedance.sdk.djx.core.business.budrama.detail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.core.DramaCatalog;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.model.DramaDetail;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.utils.thread.TTRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This stub shows each episode only as text, with a title, an episode label and buttons, and plays
 * no video. The SDK's drama detail widget plays the episodes themselves.
 */
public class DramaDetailFragment extends Fragment {

    /** Episodes unlocked through the unlock flow, per drama id. */
    private static final Map<Long, Set<Integer>> UNLOCKED = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DJXDramaDetailConfig config;
    private DJXDrama drama;
    private int current;
    private boolean released;
    /** The episode whose unlock flow is running, 0 when none. */
    private int unlockingEpisode;

    private TextView titleView;
    private TextView episodeView;
    private TextView lockView;
    private Button prevButton;
    private Button nextButton;

    /** For the fragment manager only; a fragment restored this way has no drama and shows nothing. */
    public DramaDetailFragment() {
    }

    public static DramaDetailFragment newInstance(DJXWidgetDramaDetailParams params) {
        DramaDetailFragment f = new DramaDetailFragment();
        f.config = params.mDetailConfig;
        f.drama = DramaCatalog.get().find(params.mDramaId);
        if (f.drama != null) {
            f.current = Math.max(1, Math.min(params.mIndex, f.drama.total));
        }
        return f;
    }

    /** The widget was destroyed: the player stops showing and reporting episodes. */
    public void release() {
        released = true;
    }

    private static synchronized boolean isUnlocked(long dramaId, int episode, int freeSet) {
        if (episode <= freeSet) {
            return true;
        }
        Set<Integer> set = UNLOCKED.get(dramaId);
        return set != null && set.contains(episode);
    }

    private static synchronized void unlock(long dramaId, int from, int count, int total) {
        Set<Integer> set = UNLOCKED.get(dramaId);
        if (set == null) {
            set = new HashSet<>();
            UNLOCKED.put(dramaId, set);
        }
        for (int e = from; e < from + count && e <= total; e++) {
            set.add(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = text(ctx, 20, Color.WHITE);
        episodeView = text(ctx, 16, Color.WHITE);
        lockView = text(ctx, 14, Color.rgb(0xFF, 0x98, 0x00));
        root.addView(titleView);
        root.addView(episodeView);
        root.addView(lockView);

        LinearLayout controls = new LinearLayout(ctx);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        prevButton = new Button(ctx);
        prevButton.setText("上一集");
        nextButton = new Button(ctx);
        nextButton.setText("下一集");
        controls.addView(prevButton);
        controls.addView(nextButton);
        root.addView(controls);

        if (config != null) {
            root.setPadding(0, 0, 0, dp(ctx, config.mBottomOffset));
        }
        if (drama == null || config == null) {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            return root;
        }
        prevButton.setOnClickListener(v -> {
            if (current > 1) {
                showEpisode(current - 1);
            }
        });
        nextButton.setOnClickListener(v -> {
            if (current < drama.total && !isLocked(current)) {
                showEpisode(current + 1);
            }
        });
        lockView.setOnClickListener(v -> {
            if (isLocked(current)) {
                startUnlock(current);
            }
        });
        showEpisode(current);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        titleView = null;
        episodeView = null;
        lockView = null;
        prevButton = null;
        nextButton = null;
    }

    private boolean isLocked(int episode) {
        return !isUnlocked(drama.id, episode, config.mFreeSet);
    }

    private void showEpisode(int episode) {
        if (released) {
            return;
        }
        current = episode;
        render();
        if (isLocked(episode)) {
            startUnlock(episode);
            return;
        }
        DJXDrama shown = drama.copy();
        shown.index = episode;
        TTRunnable.execute(new DetailHistoryCacheWriter(new DramaDetail(shown, episode)));
        IDJXDramaListener listener = config.mListener;
        if (listener != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("drama_id", Long.valueOf(shown.id));
            map.put("index", Integer.valueOf(episode));
            map.put("cover_image", shown.coverImage);
            map.put("title", shown.title);
            map.put("desc", shown.desc);
            map.put("total", Integer.valueOf(shown.total));
            listener.onDJXPageChange(episode, map);
        }
    }

    private void render() {
        if (titleView == null) {
            return;
        }
        boolean locked = isLocked(current);
        titleView.setText(drama.title);
        episodeView.setText("第" + current + "集");
        lockView.setText(locked ? "未解锁" : "");
        prevButton.setEnabled(current > 1);
        nextButton.setEnabled(current < drama.total && !locked);
    }

    private void startUnlock(int episode) {
        IDJXDramaUnlockListener unlockListener = config.mUnlockListener;
        if (unlockListener == null || unlockingEpisode == episode) {
            return;
        }
        unlockingEpisode = episode;
        DJXDrama locked = drama.copy();
        locked.index = episode;
        UnlockFlow flow = new UnlockFlow(locked, episode, unlockListener);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("drama_id", Long.valueOf(locked.id));
        map.put("index", Integer.valueOf(episode));
        unlockListener.unlockFlowStart(locked, flow, map);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    private static int dp(Context ctx, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                ctx.getResources().getDisplayMetrics());
    }

    private static TextView text(Context ctx, int sp, int color) {
        TextView t = new TextView(ctx);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /** One run of the unlock flow for one locked episode; it ends once. */
    private final class UnlockFlow implements IDJXDramaUnlockListener.UnlockCallback,
            IDJXDramaUnlockListener.CustomAdCallback {

        private final DJXDrama lockedDrama;
        private final int episode;
        private final IDJXDramaUnlockListener unlockListener;
        private int lockSet;
        private String ecpm;
        private boolean adShown;
        private boolean ended;

        UnlockFlow(DJXDrama lockedDrama, int episode, IDJXDramaUnlockListener unlockListener) {
            this.lockedDrama = lockedDrama;
            this.episode = episode;
            this.unlockListener = unlockListener;
        }

        @Override
        public void onConfirm(DJXDramaUnlockInfo info) {
            onMain(() -> {
                if (ended || adShown) {
                    return;
                }
                if (info == null || info.cancelUnlock || info.method != DJXDramaUnlockMethod.METHOD_AD) {
                    end(IDJXDramaUnlockListener.UnlockErrorStatus.UNLOCK_CANCELLED);
                    return;
                }
                lockSet = info.lockSet;
                adShown = true;
                unlockListener.showCustomAd(lockedDrama, this);
            });
        }

        @Override
        public void onShow(String ecpm) {
            onMain(() -> this.ecpm = ecpm);
        }

        @Override
        public void onRewardVerify(DJXRewardAdResult result) {
            onMain(() -> {
                if (ended || !adShown) {
                    return;
                }
                if (result == null || !result.isVerify) {
                    end(IDJXDramaUnlockListener.UnlockErrorStatus.REWARD_INVALID);
                    return;
                }
                // A verified reward always opens at least the episode it was watched for.
                unlock(lockedDrama.id, episode, Math.max(1, lockSet), lockedDrama.total);
                if (unlockingEpisode == episode) {
                    unlockingEpisode = 0;
                }
                showEpisode(episode);
                end(null);
            });
        }

        private void end(IDJXDramaUnlockListener.UnlockErrorStatus status) {
            ended = true;
            if (unlockingEpisode == episode) {
                unlockingEpisode = 0;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("drama_id", Long.valueOf(lockedDrama.id));
            map.put("index", Integer.valueOf(episode));
            map.put("unlock_count", Integer.valueOf(status == null ? Math.max(1, lockSet) : 0));
            map.put("ecpm", ecpm);
            unlockListener.unlockFlowEnd(lockedDrama, status, map);
        }
    }
}
