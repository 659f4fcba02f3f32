/*
 * Checks mp.Statistics in a single test. An event tracked before startSession is not kept. A
 * session's events and params are written gzipped to the cache folder when it ends, and later
 * sessions are appended. Text beyond ASCII survives the round trip, and reading back keeps only
 * the newest 100 sessions. Each check waits through Jobs.waitFor until the saved count grows, then
 * reads the file again.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.prinevia.testing.Jobs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** mp.Statistics: a session's events and params, saved gzipped in the cache folder when it ends, and read back. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void endedSessionsAreSavedCompressedAndReadBackOnTheNextEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same file that the saveStatisticsToDisk call below writes in the cache folder.
        File file = new File(context.getCacheDir(), Statistics.sessionFileName);
        // No session is open yet; the count of 2 events below shows this one is dropped.
        Statistics.trackEvent("before any session");
        Statistics.startSession(context);
        Statistics.trackEvent("opened");
        Statistics.trackEventWithParams("paid", Collections.singletonMap("channel", "17"));
        Statistics.addSessionParam("order", "CY1");
        Statistics.endSession(context);
        Jobs.waitFor(() -> Statistics.readSavedStatistics(file).length() == 1);
        byte[] saved = Files.readAllBytes(file.toPath());
        // The first two bytes 0x1f 0x8b are the gzip magic number, and the plain word opened is
        // absent from the raw bytes.
        assertEquals(0x1f8b, (saved[0] & 0xff) << 8 | saved[1] & 0xff);
        assertFalse(new String(saved, "ISO-8859-1").contains("opened"));

        JSONObject session = Statistics.readSavedStatistics(file).getJSONObject(0);
        // In the saved JSON, l holds the events, each with e for its name and p for its params. i
        // holds the session params, to which the package name is added.
        JSONArray events = session.getJSONArray("l");
        assertEquals(2, events.length());
        assertEquals("opened", events.getJSONObject(0).getString("e"));
        assertEquals("17", events.getJSONObject(1).getJSONObject("p").getString("channel"));
        assertEquals("CY1", session.getJSONObject("i").getString("order"));
        assertEquals(context.getPackageName(), session.getJSONObject("i").getString("package"));

        // Ending again without a session saves nothing; the next session is added to the saved one.
        Statistics.endSession(context);
        Statistics.startSession(context);
        Statistics.trackEvent("second");
        Statistics.endSession(context);
        // The count reaches 2 only through the second session; the endSession with no session
        // added nothing.
        Jobs.waitFor(() -> Statistics.readSavedStatistics(file).length() == 2);
        JSONArray all = Statistics.readSavedStatistics(file);
        assertEquals("opened", all.getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
        assertEquals("second", all.getJSONObject(1).getJSONArray("l").getJSONObject(0).getString("e"));

        // Text beyond ASCII is read back intact, though its 3-byte characters span the 64-byte reads.
        String bought = "Kauf für 4,49 € – " + String.join("", Collections.nCopies(40, "坦克"));
        // The event text holds 80 characters of 3 bytes each from the 40 copies, 240 bytes in all.
        // Some of these characters must therefore cross a 64-byte boundary.
        Statistics.startSession(context);
        Statistics.trackEvent(bought);
        Statistics.endSession(context);
        Jobs.waitFor(() -> Statistics.readSavedStatistics(file).length() == 3);
        assertEquals(bought, Statistics.readSavedStatistics(file).getJSONObject(2).getJSONArray("l").getJSONObject(0).getString("e"));

        // More than 100 saved sessions: the oldest is dropped when they are read back.
        JSONArray many = new JSONArray();
        for (int i = 0; i < 101; i++) {
            many.put(new JSONObject().put("n", i));
        }
        // 101 sessions, numbered 0 to 100, are written at once through compressSession and
        // saveStatisticsToDisk.
        Statistics.saveStatisticsToDisk(Statistics.compressSession(many.toString()), context.getCacheDir());
        JSONArray read = Statistics.readSavedStatistics(file);
        assertEquals(100, read.length());
        // The first session read is n 1, so the oldest one was dropped. It also shows the file
        // held only these 101, since the three earlier sessions would otherwise have moved the
        // start further.
        assertEquals(1, read.getJSONObject(0).getInt("n"));
    }
}
