package com.meldelia.boilerplate.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask whose subclasses choose their executor. executeOnPreferredExecutor runs the task on
 * getPreferredExecutor(), or on EXECUTORS.PARALLEL when that returns null.
 */
public abstract class AsyncTaskV2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final class EXECUTORS {
        /**
         * Six worker threads with an unbounded queue, so a burst of thumbnail loads is queued
         * instead of rejected. Idle threads end after 30 seconds.
         */
        public static final Executor PARALLEL = createParallelExecutor();

        private static Executor createParallelExecutor() {
            // With an unbounded queue the pool never grows past its core size, so core and maximum
            // are both 6. The queue is never full, so execute never rejects a task.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            // Without this the six core threads would stay alive forever; the 30 second keep-alive
            // would only apply above the core size.
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }

    protected abstract Executor getPreferredExecutor();

    public abstract void cancelAsyncTask(boolean mayInterruptIfRunning);

    @SafeVarargs
    public final AsyncTaskV2<Params, Progress, Result> executeOnPreferredExecutor(Params... params) {
        Executor executor = getPreferredExecutor();
        if (executor == null) {
            executor = EXECUTORS.PARALLEL;
        }
        // AsyncTask allows this only once per instance; a second call throws
        // IllegalStateException.
        executeOnExecutor(executor, params);
        return this;
    }
}
