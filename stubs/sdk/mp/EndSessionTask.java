// STAND-IN for the Fortumo SDK class mp.EndSessionTask. This is not the real Fortumo SDK: it is a
// small local replacement written from this project's caller (mp.Statistics).
package mp;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import mp.lib.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends one ended session to the sessions saved in the cache folder and writes them back,
 * gzipped, through Statistics. Nothing is sent anywhere.
 */
public class EndSessionTask implements Runnable {
    private final File cacheDir;
    private final JSONObject session;

    /** The context is not needed by the stand-in. */
    public EndSessionTask(File cacheDir, JSONObject session, Context context) {
        this.cacheDir = cacheDir;
        this.session = session;
    }

    @Override
    public void run() {
        // One writer at a time, so two ending sessions do not drop each other's entry.
        synchronized (EndSessionTask.class) {
            JSONArray sessions = Statistics.readSavedStatistics(
                    new File(cacheDir, Statistics.sessionFileName));
            sessions.put(session);
            try {
                Statistics.saveStatisticsToDisk(Statistics.compressSession(sessions.toString()), cacheDir);
            } catch (IOException e) {
                Logger.LOG.warn("EndSessionTask: could not compress the sessions", e);
            }
        }
    }
}
