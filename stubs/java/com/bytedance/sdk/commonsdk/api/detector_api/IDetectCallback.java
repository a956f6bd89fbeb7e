// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): receives the
// result of a delayed detection.
package com.bytedance.sdk.commonsdk.api.detector_api;

public interface IDetectCallback<T> {

    void onSuccess(T result);
}
