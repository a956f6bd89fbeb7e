// Stand-in for the drama SDK (com.bytedance.sdk.djx): base of the SDK's background tasks; the SDK runs
// them on its own worker thread (see execute).
package com.bytedance.sdk.djx.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TTRunnable implements Runnable {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "djx-worker");
        t.setDaemon(true);
        return t;
    });

    public TTRunnable() {
    }

    /** Queues the task on the SDK's single worker thread, so tasks run one at a time in order. */
    public static void execute(TTRunnable task) {
        WORKER.execute(task);
    }
}
