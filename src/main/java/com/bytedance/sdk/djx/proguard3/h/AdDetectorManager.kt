/*
 * Keeps the latest reported state for each live activity and answers ad-detection queries from it.
 * initialize registers a lifecycle listener on the application once, and that listener fills
 * activityStates. detect scans the map and returns either an AD_EVENT_CLOSE event or error code
 * 20001. detectDelayed runs detect on the main looper after a delay.
 */
package com.bytedance.sdk.djx.proguard3.h

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.commonsdk.api.detector_api.AdEvent
import com.bytedance.sdk.commonsdk.api.detector_api.AdEventType
import com.bytedance.sdk.commonsdk.api.detector_api.DetectResult
import com.bytedance.sdk.commonsdk.api.detector_api.IAdObserver
import com.bytedance.sdk.commonsdk.api.detector_api.IDetectCallback
import com.bytedance.sdk.commonsdk.api.detector_api.InitConfig
import com.bytedance.sdk.djx.proguard3.h.a_2 as ActivityState
import com.bytedance.sdk.djx.proguard3.j.a_2 as ActivityLifecycleMonitor
import java.lang.ref.WeakReference

class AdDetectorManager {
    companion object {
        private const val ERROR_CODE = 20001
    }

    private var config: InitConfig? = null
    private var initialized = false
    private val observers = mutableListOf<IAdObserver>()
    private var activityStates = mutableMapOf<WeakReference<Activity>, ActivityState>()
    private var handler = Handler(Looper.getMainLooper())

    fun initialize(config: InitConfig){
        this.config = config
        // config is replaced on every call, but the listener is registered only on the first.
        if(initialized)return
        initialized = true
        // The application context must be an Application, or this cast throws.
        ActivityLifecycleMonitor.a().a(config.context.applicationContext as Application)
        ActivityLifecycleMonitor.a().a(object : ActivityLifecycleMonitor.a_3{
            override fun a(activity: Activity, state: ActivityState) {
                // A fresh WeakReference never equals an earlier one, so the activity's earlier
                // entry and those of collected activities are dropped first.
                activityStates.keys.removeAll { it.get() == null || it.get() === activity }
                activityStates[WeakReference(activity)] = state
            }
        })
    }

    fun addObserver(observer: IAdObserver){
        // Removing first keeps each observer listed once and moves it to the end.
        observers.remove(observer)
        observers.add(observer)
    }

    fun removeObserver(observer: IAdObserver){
        observers.remove(observer)
    }

    fun detect(): DetectResult<AdEvent>{
        // mutableMapOf keeps insertion order, and the listener reinserts an activity on each
        // update, so the last match is the most recently updated live activity whose state's d()
        // is true.
        val closedEntry = activityStates.entries.lastOrNull{ (ref, state) ->
            ref.get() !=null && state.d()
        }

        return if(closedEntry == null){
            DetectResult(false, ERROR_CODE, null)
        }else{
            DetectResult(true, 0,
                AdEvent(
                    AdEventType.AD_EVENT_CLOSE,
                    closedEntry.value.a().adType,
                    Bundle().apply {
                        // An empty name is stored if the activity was collected after the scan.
                        putString("activity_name", closedEntry.key.get()?.componentName?.className ?: "")
                        putLong("duration", closedEntry.value.h())
                    }
                )
            )
        }
    }

    fun detectDelayed(delay: Long, callback: IDetectCallback<DetectResult<AdEvent>>){
        handler.postDelayed({
            // onSuccess is called even when detect reports failure, so callers must check the
            // result.
            callback.onSuccess(detect())
        },delay)
    }
}
