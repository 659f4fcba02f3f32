/*
 * Drives the prepay SMS channel "79" end to end under Robolectric against a local PayServer. Each
 * test opens the pay screen with Jobs.pay and sets the order's state on the server. It then picks
 * the channel through sendSms, reports the SMS as sent through its sent intent, and reads what the
 * pay activity hands back to the game. start and stop give every test a fresh server and a "us"
 * SIM whose line number ends up in the SMS text. Query counts taken before a step and compared
 * after it pin exactly how many times the dialog asks the server about the order.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.prinevia.errorcode.PaymentErrorCode;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** SMS through a prepay (channel 79, PaymentDialogFragment): the prepay gives the number and text, then the polling. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDialogFragmentTest {
    /**
     * Built fresh in start and stopped in stop, so orders and refusals set up by one test never
     * reach another.
     */
    private PayServer server;

    @Before
    public void start() {
        server = Jobs.startServer();
        Jobs.simCard("us");
        // This line number is the last word of the prepay SMS text checked in
        // aPaidPrepaySmsIsTheGamesResult ("PAY 0.99 USD 5550100").
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("5550100");
    }

    @After
    public void stop() {
        server.stop();
        // Writes the channel id kept in PaySharedPrefs back after every test, so the next test
        // does not start from a value stored during this one.
        PaySharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setChannelId("");
    }

    /** Picks the prepay SMS channel in the dialog; returns the SMS it sent, null if none went out. */
    private static TextSmsParams sendSms(PrineViaMainActivity pay) {
        // Clearing both the last SMS and the latest toast first means the wait below can only end
        // on what this click caused; a leftover SMS from an earlier call would otherwise end it at
        // once.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ShadowToast.reset();
        Jobs.channelIcon(pay, "79").performClick();
        // Waits for either outcome because a refused prepay ends in a toast and sends nothing; in
        // that case the method returns null.
        Jobs.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
                || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }


    /**
     * Waits until the pay activity finishes and asserts the success code, so a test calling this
     * fails on any error result before the PaymentResult extra is read.
     */
    private static PaymentResult result(PrineViaMainActivity pay) {
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(pay));
        return (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
    }

    @Test
    public void aPaidPrepaySmsIsTheGamesResult() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // The order is marked FULL and consumed before the SMS goes out, so the first poll already
        // finds it paid.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        TextSmsParams sms = sendSms(pay);
        assertEquals("7979", sms.getDestinationAddress());
        assertEquals("PAY 0.99 USD 5550100", sms.getText());
        // Firing the sent intent with RESULT_OK plays the phone's report that the SMS left; the
        // polling checked below only follows it.
        sms.getSentIntent().send(Activity.RESULT_OK);
        PaymentResult result = result(pay);
        assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
        assertEquals("79", result.getChannel().getChannelType());
    }

    @Test
    public void aRefusedPrepayFailsAndAnOpenOrderIsPolledAsOftenAsTheChannelSays() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // Only the next prepay call is refused, so the second sendSms in this same test reaches
        // the server normally.
        server.refuseNext("/api/order/prepay.htm", "No SMS price for this operator");
        assertEquals(null, sendSms(pay));
        assertEquals("The payment did not go through. Please try again.", ShadowToast.getTextOfLatestToast());
        // The "fortumoAPI" fragment must be gone and the channel dialog back before the channel
        // can be picked again.
        Jobs.waitForPolling(() -> pay.getSupportFragmentManager().findFragmentByTag("fortumoAPI") == null);
        Jobs.dialogShown(pay);

        int before = Jobs.queries(server);
        sendSms(pay).getSentIntent().send(Activity.RESULT_OK);
        assertEquals(PaymentState.STATUS_PROCESSING, result(pay).getPaymentState());
        // The order is never marked here, so it stays open: the dialog makes exactly 1 + 2 queries
        // and then hands back STATUS_PROCESSING as a success, not as an error.
        assertEquals(1 + 2, Jobs.queries(server) - before);

        PrineViaMainActivity unconsumed = Jobs.pay(Jobs.game(), Jobs.order());
        // FULL but not consumed: the payment ends with RESULT_PAY_CODE_ERROR and
        // PAYMENT_UNCONSUMED in the "ec" extra.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, false);
        sendSms(unconsumed).getSentIntent().send(Activity.RESULT_OK);
        Jobs.waitForPolling(unconsumed::isFinishing);
        assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, Jobs.resultOf(unconsumed));
        assertEquals(PaymentErrorCode.PAYMENT_UNCONSUMED, shadowOf(unconsumed).getResultIntent().getSerializableExtra("ec"));
    }

    @Test
    public void aCancelOnTheLatePanelStandsWhenTheOrderIsPaidAfter() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // Counted before the SMS, so the helper can measure every query the dialog makes from here
        // on.
        int before = Jobs.queries(server);
        sendSms(pay).getSentIntent().send(Activity.RESULT_OK);
        // The first query finds the order open and the next one is due when the late panel shows.
        Jobs.lateCancelStandsWhenPaidAfter(server, pay, "fortumoAPI", before);
    }

    @Test
    public void aRecreatedDialogQueriesAloneAndTheOldOnesNoticesStop() throws Exception {
        Activity game = Jobs.game();
        PrineVia.pay(game, Jobs.order());
        // A controller, unlike Jobs.pay, lets the test recreate the pay activity further down.
        ActivityController<PrineViaMainActivity> controller = Jobs.startNext(game, PrineViaMainActivity.class);
        int before = Jobs.queries(server);
        sendSms(Jobs.dialogShown(controller.get())).getSentIntent().send(Activity.RESULT_OK);
        // Recreating only after the first query has been made shows that the new dialog carries on
        // polling rather than starting over.
        Jobs.waitFor(() -> Jobs.queries(server) == before + 1);
        controller.recreate();
        // The recreated dialog shows the late panel at once; the user starts its notices.
        View root = controller.get().getSupportFragmentManager().findFragmentByTag("fortumoAPI").getView();
        assertEquals(View.VISIBLE, Jobs.view(root, "timeout_dialog").getVisibility());
        Jobs.click(root, "btn_confirm");
        String notice = "Waiting for the operator to confirm the SMS\u2026";
        Jobs.waitFor(() -> Jobs.queries(server) == before + 2 && Jobs.text(root, "light_text").equals(notice));
        // root still points at the view of the dialog from before this recreate, so the check four
        // seconds later shows that its notice text stopped changing.
        controller.recreate();
        long end = System.currentTimeMillis() + 4000;
        Jobs.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(notice, Jobs.text(root, "light_text"));
        assertEquals(PaymentState.STATUS_PROCESSING, result(controller.get()).getPaymentState());
        // The count is exact, 1 + 1 + 3, so a single extra query from an older dialog would make
        // this assertion fail.
        assertEquals(1 + 1 + 3, Jobs.queries(server) - before);
    }
}
