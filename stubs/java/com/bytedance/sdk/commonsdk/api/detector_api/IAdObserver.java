// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): an observer
// registered with the detector (the app only adds and removes it).
package com.bytedance.sdk.commonsdk.api.detector_api;

public interface IAdObserver {
}
