package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServer;

/** The questions tile (QuestionAnswerFragment): the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerFragmentTest {

    @Test
    public void theFaqIsListed() {
        PayServer server = Jobs.startServer();
        try {
            UserCenterActivity center = Jobs.userCenter(server, server.addUser("tanker", "secret1", ""), 0);
            final View root = center.getWindow().getDecorView();
            Jobs.view(root, "question_iv").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("FAQ", ((TextView) Jobs.view(root, "title_tv")).getText().toString());
            final ListView faqs = Jobs.view(root, "data_list");
            Jobs.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return faqs.getAdapter() != null;
                }
            });
            assertEquals(View.GONE, Jobs.view(root, "progress").getVisibility());
            assertEquals(2, faqs.getAdapter().getCount());
            View row = faqs.getAdapter().getView(1, null, faqs);
            assertEquals("What are genies?", ((TextView) Jobs.view(row, "question_tv")).getText().toString());
            assertEquals("Coins of your wallet; top up to buy them.",
                    ((TextView) Jobs.view(row, "answer_tv")).getText().toString());
        } finally {
            server.stop();
        }
    }
}
