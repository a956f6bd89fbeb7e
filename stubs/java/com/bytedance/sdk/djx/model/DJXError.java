// Stand-in for the drama SDK (com.bytedance.sdk.djx): an error a request or start reports.
package com.bytedance.sdk.djx.model;

public class DJXError {

    /** Start failed: the settings file could not be read. */
    public static final int CODE_INIT = -1;
    /** The drama catalog could not be read. */
    public static final int CODE_CATALOG = -2;

    public final int code;
    public final String msg;

    public DJXError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "DJXError{code=" + code + ", msg=" + msg + "}";
    }
}
