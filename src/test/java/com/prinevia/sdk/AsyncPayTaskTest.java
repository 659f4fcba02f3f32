/*
 * Checks how AsyncPayTask routes the outcome of doWork to its hooks: onStart first, then exactly
 * one of onResult or onError. RecordingTask lets the argument choose the outcome and records the
 * hooks in the order they run. run() blocks until the background work ends and then idles the main
 * looper, so the hooks have run before the assertions. A PayException reaches onError with its own
 * type and message. An IOException or a runtime exception arrives as CONNECT_TIME_OUT.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncPayTaskTest {

    /** Records which hooks ran, in order; doWork answers with its argument or throws it. */
    static class RecordingTask extends AsyncPayTask<Object, Void, String> {
        /**
         * Hook names in call order, compared as one string such as "[start, error]".
         */
        final List<String> calls = new ArrayList<String>();
        PayException error;
        String result;

        RecordingTask() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected String doWork(Object... params) throws IOException, PayException {
            // Only the first argument is read. An exception of one of the three kinds is thrown,
            // and anything else is returned as the result string.
            Object param = params[0];
            if (param instanceof IOException) throw (IOException) param;
            if (param instanceof PayException) throw (PayException) param;
            if (param instanceof RuntimeException) throw (RuntimeException) param;
            return (String) param;
        }

        @Override
        protected void onStart() {
            calls.add("start");
        }

        @Override
        protected void onResult(String result) {
            calls.add("result");
            this.result = result;
        }

        @Override
        protected void onError(PayException e) {
            calls.add("error");
            error = e;
        }

        RecordingTask run(Object param) throws Exception {
            // get() only waits for the background work. idle() then runs whatever the task posted
            // to the main thread, so onResult or onError has run when run() returns.
            execute(param).get();
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Test
    public void resultReachesOnResultAfterOnStart() throws Exception {
        RecordingTask task = new RecordingTask().run("done");
        assertEquals("[start, result]", task.calls.toString());
        assertEquals("done", task.result);
    }

    @Test
    public void payExceptionKeepsItsTypeAndMessage() throws Exception {
        RecordingTask task = new RecordingTask().run(new PayException("empty", PayException.ErrorType.SERVER_ERROR));
        assertEquals("[start, error]", task.calls.toString());
        assertSame(PayException.ErrorType.SERVER_ERROR, task.error.type);
        assertEquals("empty", task.error.getMessage());
        // A PayException made without a type keeps a null type; it is not replaced by a default
        // one.
        assertNull(new RecordingTask().run(new PayException()).error.type);
    }

    @Test
    public void anyOtherFailureIsAConnectTimeOut() throws Exception {
        assertSame(PayException.ErrorType.CONNECT_TIME_OUT, new RecordingTask().run(new IOException("reset")).error.type);
        // Even an unchecked exception from doWork ends in onError with a connect time-out, after
        // onStart as usual.
        RecordingTask task = new RecordingTask().run(new NullPointerException("no data"));
        assertEquals("[start, error]", task.calls.toString());
        assertSame(PayException.ErrorType.CONNECT_TIME_OUT, task.error.type);
    }
}
