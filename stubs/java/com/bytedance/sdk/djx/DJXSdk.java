// Stand-in for the drama SDK (com.bytedance.sdk.djx): its entry point. init reads the settings file from the
// app's assets, start reports on the main looper whether that worked, and the service then serves the drama
// catalog file named by the system property "djx.catalog" (default stubs/data/dramas.json).
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.core.DramaCatalog;
import com.bytedance.sdk.djx.core.DramaDetailWidgetFactory;
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager;
import com.bytedance.sdk.djx.model.DJXError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DJXSdk {

    public interface StartListener {
        void onStartComplete(boolean success, String msg, DJXError error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final IDJXWidgetFactory FACTORY = new DramaDetailWidgetFactory();

    private static Context appContext;
    private static JSONObject settings;
    private static String settingsError = "not initialised";
    private static volatile IDJXService service;

    private DJXSdk() {
    }

    /**
     * The config argument is ignored in this stub; the SDK itself takes its start-up options, such
     * as its debug setting, from the DJXSdkConfig passed here.
     */
    public static void init(Context context, String settingFileName, DJXSdkConfig config) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try (InputStream in = appContext.getAssets().open(settingFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            settings = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            settingsError = null;
        } catch (Exception e) {
            settings = null;
            settingsError = "settings file " + settingFileName + " unreadable: " + e.getMessage();
        }
        DramaNetCacheManager.init(appContext);
    }

    public static void start(final StartListener listener) {
        final boolean ok = settings != null;
        if (ok) {
            service = DramaCatalog.get();
        }
        final String msg = ok ? "success" : settingsError;
        final DJXError error = ok ? null : new DJXError(DJXError.CODE_INIT, settingsError);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStartComplete(ok, msg, error);
                }
            }
        });
    }

    /** The catalog service once start has succeeded, null before. */
    public static IDJXService service() {
        return service;
    }

    public static IDJXWidgetFactory factory() {
        return FACTORY;
    }
}
