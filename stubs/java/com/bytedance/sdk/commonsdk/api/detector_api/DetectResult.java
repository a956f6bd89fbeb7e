// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): the outcome
// of one detection: success, an error code (0 on success) and the detected data (null when none).
package com.bytedance.sdk.commonsdk.api.detector_api;

public class DetectResult<T> {

    private final boolean success;
    private final int code;
    private final T data;

    public DetectResult(boolean success, int code, T data) {
        this.success = success;
        this.code = code;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
