/*
 * Runs the Easy2Pay channel end to end under Robolectric. Each test opens a payment from a game
 * activity against a local pay server and picks channel 66 in the channel dialog. Easy2PayActivity
 * then makes a purchase whose outcome was set beforehand and polls the order. Its result is handed
 * back to PrineViaMainActivity, whose own result is what the game receives.
 */
package com.prinevia.paysdk.channel.easy2pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.easy2pay.Easy2Pay;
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
import org.robolectric.android.controller.ActivityController;

import payserver.PayServer;

/** Easy2Pay (channel 66): picked in the channel dialog, purchased through the Easy2Pay stand-in, then the order polled. */
@RunWith(RobolectricTestRunner.class)
public class Easy2PayActivityTest {
    /**
     * Started before each test and stopped after it. Tests mark orders on it and count the order
     * queries it gets.
     */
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

    /** Picks Easy2Pay in the dialog, the stand-in's purchase paid or not, and hands the activity's result back. */
    private Easy2PayActivity payWithEasy2Pay(PrineViaMainActivity pay, boolean paid) {
        return payWithEasy2Pay(pay, paid, false);
    }

    /** The same, the activity recreated (as after a configuration change) right after it started the purchase. */
    private Easy2PayActivity payWithEasy2Pay(PrineViaMainActivity pay, boolean paid, boolean recreated) {
        // The outcome must be set before the channel is picked, because picking it starts the
        // activity that makes the purchase.
        Easy2Pay.setNextResult(paid);
        Jobs.pickChannel(pay, "66");
        ActivityController<Easy2PayActivity> controller = Jobs.startNext(pay, Easy2PayActivity.class);
        // With recreated true, the instance that is polled and returned is the one built by
        // recreate. The new instance must carry on with the purchase the old one started.
        Easy2PayActivity easy2Pay = recreated ? controller.recreate().get() : controller.get();
        // Only once the activity is finishing has it set the result that is handed back.
        Jobs.waitForPolling(easy2Pay::isFinishing);
        Jobs.handBack(pay, easy2Pay);
        return easy2Pay;
    }

    private static Object extra(Activity activity, String name) {
        return shadowOf(activity).getResultIntent().getSerializableExtra(name);
    }

    @Test
    public void aPaidEasy2PayPurchaseIsTheGamesResult() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        // The order is marked fully paid before the purchase, so polling finds it settled.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        payWithEasy2Pay(pay, true);
        assertEquals(200, Jobs.resultOf(pay));
        assertEquals(PaymentState.STATUS_FULL, ((PaymentResult) extra(pay, "result")).getPaymentState());
    }

    @Test
    public void aRecreatedActivityStillPollsThePaidOrderToTheGamesResult() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        Easy2PayActivity easy2Pay = payWithEasy2Pay(pay, true, true);
        assertEquals(PaymentState.STATUS_FULL, ((PaymentResult) extra(easy2Pay, "result")).getPaymentState());
    }

    @Test
    public void anUnpaidPurchaseFailsAndAnOpenOrderIsPolledAsOftenAsTheChannelSays() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, extra(payWithEasy2Pay(pay, false), "ec"));
        Jobs.dialogShown(pay);
        long before = Jobs.queries(server);
        Easy2PayActivity easy2Pay = payWithEasy2Pay(pay, true);
        assertEquals(PaymentState.STATUS_PROCESSING, ((PaymentResult) extra(easy2Pay, "result")).getPaymentState());
        // Only the second purchase's queries are counted. That order was never marked on the
        // server, so it stays open for 1 + 2 queries and ends as STATUS_PROCESSING. The game still
        // gets result code 200.
        assertEquals(1 + 2, Jobs.queries(server) - before);
        assertEquals(200, Jobs.resultOf(pay));
    }
}
