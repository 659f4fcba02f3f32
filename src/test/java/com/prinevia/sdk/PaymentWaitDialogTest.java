/*
 * Drives the direct SMS channel "80" against a local PayServer. Its dialog, tagged "mopayAPI",
 * sends the SMS itself, built from a fixed key and the trace id held in the dialog's arguments,
 * and then polls the order. Tests cover a paid order, the two-step cancel on the late panel
 * followed by a retry that polls an open order, a cancel that holds after payment, and an activity
 * recreate that resumes polling without sending the SMS again. sendSms and sent are called in that
 * order: the first sends, the second reports the send.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** SMS direct (channel 80, PaymentWaitDialog): the key and number from the channel, the SMS, the polling. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWaitDialogTest {
    private PayServer server;

    @Before
    public void start() {
        server = Jobs.startServer();
        Jobs.simCard("us");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Picks the SMS channel in the dialog and waits until its dialog has sent the SMS. */
    private static PaymentWaitDialog sendSms(PrineViaMainActivity pay) {
        // Cleared first, so the wait below ends only on the SMS this click sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Jobs.channelIcon(pay, "80").performClick();
        Jobs.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // Returns the SMS dialog itself, so callers can read its arguments or its view.
        return (PaymentWaitDialog) pay.getSupportFragmentManager().findFragmentByTag("mopayAPI");
    }

    /** The phone reports the SMS sent, as the SmsManager would. */
    private static void sent() throws Exception {
        // Must follow sendSms, because it reads the last SMS the shadow SmsManager recorded and
        // fires that SMS's sent intent.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
    }


    @Test
    public void aPaidSmsIsTheGamesResult() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        PaymentWaitDialog dialog = sendSms(pay);
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS text ends with the trace id the dialog was given, so the expected text is built
        // from that argument rather than written out.
        TraceInfo trace = (TraceInfo) dialog.getArguments().getSerializable("trace");
        assertEquals("7777", sms.getDestinationAddress());
        assertEquals("PAY SUPERTANK_" + trace.getTraceId(), sms.getText());
        sent();
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(pay));
        PaymentResult result = (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
        assertEquals("80", result.getChannel().getChannelType());
    }

    @Test
    public void theLatePanelCancelsInTwoStepsAndAnOpenOrderIsPolledAsOftenAsTheChannelSays() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        View root = sendSms(pay).getView();
        // No answer within 10 s: the late panel; cancel asks first, back undoes it.
        Jobs.waitFor(() -> Jobs.view(root, "timeout_dialog").getVisibility() == View.VISIBLE);
        // The first cancel only asks: the confirm button turns into "Yes, cancel" and the text
        // warns about the charge.
        Jobs.click(root, "btn_cancel");
        assertEquals("Yes, cancel", Jobs.text(root, "btn_confirm"));
        assertEquals("Cancel the payment? An SMS already sent may still be charged.", Jobs.text(root, "light_text"));
        // A second cancel backs out of the question and restores the late text.
        Jobs.click(root, "btn_cancel");
        assertEquals("The payment takes longer than usual.", Jobs.text(root, "light_text"));
        Jobs.click(root, "btn_cancel");
        // Asking again and confirming goes through; the question moves into notice_title.
        Jobs.click(root, "btn_confirm");
        assertEquals("Cancel the payment? An SMS already sent may still be charged.", Jobs.text(root, "notice_title"));
        // Once cancelled, the dialog is removed, a failure toast shows and the channel dialog is
        // back for another try.
        Jobs.waitForPolling(() -> pay.getSupportFragmentManager().findFragmentByTag("mopayAPI") == null);
        assertEquals("The payment did not go through. Please try again.", ShadowToast.getTextOfLatestToast());
        Jobs.dialogShown(pay);

        int before = Jobs.queries(server);
        sendSms(pay);
        sent();
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(pay));
        // The order stays open, so the dialog makes exactly 1 + 2 queries and then returns
        // STATUS_PROCESSING as a success.
        assertEquals(1 + 2, Jobs.queries(server) - before);
        PaymentResult result = (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_PROCESSING, result.getPaymentState());
    }

    @Test
    public void aCancelOnTheLatePanelStandsWhenTheOrderIsPaidAfter() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // Counted before the SMS, so the helper sees every query the dialog makes.
        int before = Jobs.queries(server);
        sendSms(pay);
        sent();
        // The first query finds the order open and the next one is due when the late panel shows.
        Jobs.lateCancelStandsWhenPaidAfter(server, pay, "mopayAPI", before);
    }

    @Test
    public void aRecreatedDialogPollsOnWithoutSendingTheSmsAgain() throws Exception {
        Activity game = Jobs.game();
        PrineVia.pay(game, Jobs.order());
        ActivityController<PrineViaMainActivity> controller = Jobs.startNext(game, PrineViaMainActivity.class);
        int before = Jobs.queries(server);
        sendSms(Jobs.dialogShown(controller.get()));
        sent();
        // The first query must be done before the recreate, so the test checks that polling
        // carries on afterwards.
        Jobs.waitFor(() -> Jobs.queries(server) == before + 1);
        // Cleared here, so any SMS sent by the recreated dialog would show up in the assertNull
        // below.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        controller.recreate();
        Jobs.waitForPolling(controller.get()::isFinishing);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(controller.get()));
        PaymentResult result = (PaymentResult) shadowOf(controller.get()).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_PROCESSING, result.getPaymentState());
        // 1 + 1 + 2 in all; the exact count keeps the recreated dialog from polling more than
        // expected.
        assertEquals(1 + 1 + 2, Jobs.queries(server) - before);
    }
}
