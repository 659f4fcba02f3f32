/*
 * Runs the Fortumo channel end to end. Each payment picks channel 17 in the dialog, and
 * FortumoActivity gets a billing status set beforehand. It then polls the pay server for the order
 * and sets a result, which is handed back to PrineViaMainActivity. The order state on the server
 * and the billing status together decide the outcome. That ranges from cancelled or failed,
 * through unconsumed, to fully paid or still processing.
 */
package com.prinevia.paysdk.channel.fortumo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.testing.Jobs;

import mp.PaymentActivity;
import mp.lib.model.Payment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/** Fortumo (channel 17): picked in the channel dialog, paid through the Fortumo stand-in, then the order polled. */
@RunWith(RobolectricTestRunner.class)
public class FortumoActivityTest {
    private PayServer server;

    @Before
    public void start() {
        server = Jobs.startServer();
        Jobs.simCard("us");
    }

    @After
    public void stop() {
        server.stop();
        // Clears the channel id kept in PaySharedPrefs, so the channel a test picked is not left
        // behind for the next test.
        PaySharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setChannelId("");
    }

    /** Picks Fortumo in the dialog, paying with the Fortumo stand-in's billingStatus, and waits for the activity's result. */
    private FortumoActivity payWithFortumo(PrineViaMainActivity pay, int billingStatus) {
        // Set before picking the channel, since picking it starts FortumoActivity, which takes
        // this status as its payment outcome.
        PaymentActivity.setNextResult(billingStatus);
        Jobs.pickChannel(pay, "17");
        FortumoActivity fortumo = Jobs.startNext(pay, FortumoActivity.class).get();
        Jobs.waitForPolling(fortumo::isFinishing);
        Jobs.handBack(pay, fortumo);
        return fortumo;
    }


    private static Object extra(Activity activity, String name) {
        return shadowOf(activity).getResultIntent().getSerializableExtra(name);
    }

    @Test
    public void aPaidFortumoPaymentIsTheGamesResult() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        payWithFortumo(pay, Payment.BILLING_BILLED);
        assertEquals(200, Jobs.resultOf(pay));
        PaymentResult result = (PaymentResult) extra(pay, "result");
        assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
        // The result carries the channel that paid, here "17".
        assertEquals("17", result.getChannel().getChannelType());
    }

    @Test
    public void fortumoEndsOnItsCallbacksAndPollsAsOftenAsTheChannelSays() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // A cancelled or failed billing ends the activity with an error code, and the channel
        // dialog is shown again for another try.
        FortumoActivity fortumo = payWithFortumo(pay, Payment.BILLING_CANCELED);
        assertEquals(PaymentErrorCode.USER_CANCELED, extra(fortumo, "ec"));
        Jobs.dialogShown(pay);
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, extra(payWithFortumo(pay, Payment.BILLING_FAILED), "ec"));
        Jobs.dialogShown(pay);
        // A billed payment alone does not succeed: with the order marked FAILURE, the outcome is
        // PAYMENT_FAILED.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FAILURE, false);
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, extra(payWithFortumo(pay, Payment.BILLING_BILLED), "ec"));
        Jobs.dialogShown(pay);
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, false);
        // FULL with false, unlike FULL with true in the first test, makes a billed payment end as
        // PAYMENT_UNCONSUMED. The game then gets result code 201.
        assertEquals(PaymentErrorCode.PAYMENT_UNCONSUMED, extra(payWithFortumo(pay, Payment.BILLING_BILLED), "ec"));
        assertEquals(201, Jobs.resultOf(pay));

        // An order that stays unpaid: billed, the channel's "S" retries; pending, its "P" retries; then processing.
        int before = Jobs.queries(server);
        pay = Jobs.pay(Jobs.game(), Jobs.order());
        assertEquals(PaymentState.STATUS_PROCESSING,
                ((PaymentResult) extra(payWithFortumo(pay, Payment.BILLING_BILLED), "result")).getPaymentState());
        // Counted from just before this payment, with the order never marked. BILLING_BILLED takes
        // 1 + 4 queries before STATUS_PROCESSING, and BILLING_PENDING below takes 1 + 2.
        assertEquals(1 + 4, Jobs.queries(server) - before);
        assertEquals(200, Jobs.resultOf(pay));
        before = Jobs.queries(server);
        payWithFortumo(Jobs.pay(Jobs.game(), Jobs.order()), Payment.BILLING_PENDING);
        assertEquals(1 + 2, Jobs.queries(server) - before);
    }
}
