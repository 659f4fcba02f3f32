package com.prinevia.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

public abstract class AsyncPayTask<P, G, R> extends AsyncTask<P, G, Throwable> {
    private R result;
    private int errorCount;
    protected Context context;

    public AsyncPayTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Final so subclasses hook in through onStart, which runs on the UI thread before doWork.
     */
    @Override
    protected final void onPreExecute() {
        onStart();
    }

    @Override
    protected Throwable doInBackground(P... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Throwable error) {
        dispatchError(error);
    }

    /**
     * Catches every Throwable so any failure in doWork reaches onError on the UI thread; the value
     * is kept in result for dispatchError.
     */
    protected final Throwable runInBackground(P... params) {
        Throwable exception = null;
        try {
            result = doWork(params);
        } catch (Throwable e) {
            exception = e;
            errorCount++;
        }
        return exception;
    }

    /**
     * A PayException is rewrapped with the same message and type. Any other error is reported as
     * CONNECT_TIME_OUT with its original message.
     */
    protected final void dispatchError(Throwable error) {
        if (error != null) {
            if (error instanceof PayException) {
                PayException payException = (PayException) error;
                onError(new PayException(error.getMessage(), payException.type));
            } else {
                onError(new PayException(error.getMessage(), PayException.ErrorType.CONNECT_TIME_OUT));
            }
        } else {
            onResult(result);
        }
    }


    /**
     * Do work in background thread
     */
    protected abstract R doWork(P... params) throws IOException, JSONException, PayException;

    /**
     * Invoke before background thread execute.
     * Execute in UI thread.
     * This method is invoke before doWork()
     */
    protected void onStart() {

    }

    /**
     * Invoke after background thread execute success.
     * Execute in UI thread.
     */
    protected void onResult(R result) {

    }

    /**
     * Invoke after background thread meet error.
     * <pre>
     * Execute in UI thread.
     * Check PayException.type to know the Error Type
     *   PayException.ErrorType.NO_NET            Network not available
     *   PayException.ErrorType.CONNECT_TIME_OUT  Network connection time out
     *   PayException.ErrorType.SERVER_ERROR      Server Error
     * </pre>
     */
    protected void onError(PayException e) {

    }
    
}
