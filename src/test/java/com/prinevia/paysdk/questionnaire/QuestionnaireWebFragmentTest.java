/*
 * Checks the questionnaire that comes between a payment's outcome and the game when the pre-order
 * has a survey. A cancelled payment shows the survey page and hands on the cancellation only when
 * the page is closed. A payment left pending reaches the questionnaire after polling and is closed
 * with back. When the server refuses the survey check, no questionnaire is shown and the outcome
 * goes straight to the game.
 */
package com.prinevia.paysdk.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServer;

/** The questionnaire shown before the outcome when the pre-order has the survey on. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireWebFragmentTest {
    private PayServer server;
    private Activity game;

    @Before
    public void start() {
        server = Jobs.startServer();
        // Every order in these tests gets this survey address, and the first case checks that the
        // page loads exactly this URL.
        server.setSurveyUrl(server.url() + "/survey");
        game = Jobs.game();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static QuestionnaireWebFragment questionnaire(PrineViaMainActivity pay) {
        return (QuestionnaireWebFragment) pay.getSupportFragmentManager().findFragmentByTag("Questionnaire");
    }

    private static void cancel(PrineViaMainActivity pay) {
        Jobs.view(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_dialog_dismiss").performClick();
    }

    @Test
    public void leavingTheQuestionnaireHandsOnTheOutcome() {
        PrineViaMainActivity cancelled = Jobs.pay(game, Jobs.order());
        cancel(cancelled);
        // The fragment and its view only appear some time after the cancel, so the test waits for
        // both.
        Jobs.waitFor(() -> questionnaire(cancelled) != null && questionnaire(cancelled).getView() != null);
        WebView page = Jobs.view(questionnaire(cancelled).getView(), "webpage");
        assertEquals(server.url() + "/survey", shadowOf(page).getLastLoadedUrl());
        assertFalse(cancelled.isFinishing());
        ((QuestionnaireWebFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).closePage();
        assertEquals(201, Jobs.resultOf(cancelled));
        assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(cancelled).getResultIntent().getSerializableExtra("ec"));

        PrineViaMainActivity pending = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(pending, "7").performClick();
        // More than one fragment means channel 7's page now sits over the channel dialog.
        Jobs.waitFor(() -> pending.getSupportFragmentManager().getFragments().size() > 1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        pending.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press leaves the channel page. Polling the unmarked order then ends in
        // the questionnaire.
        Jobs.waitForPolling(() -> questionnaire(pending) != null);
        // The second back press closes the questionnaire and hands on 200 with STATUS_PROCESSING.
        pending.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(200, Jobs.resultOf(pending));
        PaymentResult result = (PaymentResult) shadowOf(pending).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_PROCESSING, result.getPaymentState());

        // With the survey check refused, cancelling gives 201 right away and no questionnaire
        // fragment is ever added.
        server.refuseNext("/api/survey/check.htm", "no survey");
        PrineViaMainActivity refused = Jobs.pay(game, Jobs.order());
        cancel(refused);
        assertEquals(201, Jobs.resultOf(refused));
        assertNull(questionnaire(refused));
    }
}
