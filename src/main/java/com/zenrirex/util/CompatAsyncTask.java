package com.zenrirex.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool on every platform version.
 */
public abstract class CompatAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final CompatAsyncTask<Params, Progress, Result> executeCompat(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
