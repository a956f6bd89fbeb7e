// Stand-in for the Kuaishou ad SDK's KsAdSDK (com.kwad.sdk.api), which cannot be had here: hands out
// the loader; a test may force every load to fail (stand-in-only setter).
package com.kwad.sdk.api;

public final class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static volatile Integer loadErrorCode;
    private static volatile String loadErrorMsg;

    private KsAdSDK() {
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    /** Stand-in only: every load fails through onError(code, message) until cleared with a null message. */
    public static void setStandInLoadFailure(int code, String message) {
        loadErrorCode = message == null ? null : code;
        loadErrorMsg = message;
    }

    static Integer getLoadErrorCode() {
        return loadErrorCode;
    }

    static String getLoadErrorMsg() {
        return loadErrorMsg;
    }
}
