// Stand-in for the drama SDK (com.bytedance.sdk.djx): internal activity lifecycle monitor. a() is the one
// instance; a(Application) registers it for the application's activity callbacks (once per application);
// a(a_3) adds a listener told, after each lifecycle change, of the activity and its state (proguard3.h.a_2,
// one state object per activity).
package com.bytedance.sdk.djx.proguard3.j;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 implements Application.ActivityLifecycleCallbacks {

    public interface a_3 {
        void a(Activity activity, com.bytedance.sdk.djx.proguard3.h.a_2 state);
    }

    private static final a_2 INSTANCE = new a_2();

    private final Map<Activity, com.bytedance.sdk.djx.proguard3.h.a_2> states = new WeakHashMap<>();
    private final List<a_3> listeners = new CopyOnWriteArrayList<>();
    private Application application;

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }

    public synchronized void a(Application app) {
        if (app == null || app == application) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public void a(a_3 listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private synchronized com.bytedance.sdk.djx.proguard3.h.a_2 stateOf(Activity activity) {
        com.bytedance.sdk.djx.proguard3.h.a_2 state = states.get(activity);
        if (state == null) {
            state = new com.bytedance.sdk.djx.proguard3.h.a_2(activity);
            states.put(activity, state);
        }
        return state;
    }

    private void tell(Activity activity, com.bytedance.sdk.djx.proguard3.h.a_2 state) {
        for (a_3 l : listeners) {
            l.a(activity, state);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        tell(activity, stateOf(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tell(activity, stateOf(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        com.bytedance.sdk.djx.proguard3.h.a_2 state = stateOf(activity);
        state.onResumed();
        tell(activity, state);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        com.bytedance.sdk.djx.proguard3.h.a_2 state = stateOf(activity);
        state.onPaused(activity.isFinishing());
        tell(activity, state);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tell(activity, stateOf(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        com.bytedance.sdk.djx.proguard3.h.a_2 state = stateOf(activity);
        state.onDestroyed();
        tell(activity, state);
    }
}
