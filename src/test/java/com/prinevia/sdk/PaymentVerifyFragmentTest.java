/*
 * Checks PrineVia.verifyOrder. A first pay screen is closed only to get an order recorded on the
 * server. A PaymentResult built for that order is then verified against each server state in turn,
 * and each run's activity result is compared with the expected state or error code. The second
 * test builds PaymentVerifyFragment.PollHandler on a fragment that only the handler refers to. It
 * checks that a message arriving after the fragment is collected is handled without a crash.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

import payserver.PayServer;

/** PrineVia.verifyOrder: PaymentVerifyFragment asks the server once about an earlier result. */
@RunWith(RobolectricTestRunner.class)
public class PaymentVerifyFragmentTest {
    private PayServer server;

    @Before
    public void start() {
        server = Jobs.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void verifyOrderHandsBackTheServersStateOrAnError() {
        Activity game = Jobs.game();
        PrineViaMainActivity pay = Jobs.pay(game, Jobs.order());
        // Closing the channel dialog ends the first pay screen; only the order id the server
        // recorded for it is used afterwards.
        Jobs.view(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_dialog_dismiss").performClick();
        Jobs.resultOf(pay);
        String cyOrderId = server.lastOrder().cyOrderId;
        PaymentResult earlier = new PaymentResult();
        earlier.setCyOrderId(cyOrderId);
        earlier.setOperateId("operation-1");
        earlier.setOrder(Jobs.order());
        earlier.setPaymentState(PaymentState.STATUS_PROCESSING);

        // Columns: the server's order status or a marker word, the consumed flag, and the expected
        // PaymentState (a success) or PaymentErrorCode (an error). For example, FULL while
        // unconsumed gives PAYMENT_UNCONSUMED, and PART gives PAYMENT_FAILED even when consumed.
        Object[][] cases = {
                {PayServer.FULL, true, PaymentState.STATUS_FULL},
                {PayServer.PROCESSING, false, PaymentState.STATUS_PROCESSING},
                {PayServer.FULL, false, PaymentErrorCode.PAYMENT_UNCONSUMED},
                {PayServer.PART, true, PaymentErrorCode.PAYMENT_FAILED},
                {PayServer.FAILURE, false, PaymentErrorCode.PAYMENT_FAILED},
                {"refused", false, PaymentErrorCode.PAYMENT_SERVER_ERROR},
                {"stopped", false, PaymentErrorCode.CONNECTION_ERROR},
        };
        // The cases run in table order; "stopped" has to come last because it stops the server and
        // nothing in the loop starts it again.
        for (Object[] c : cases) {
            if (c[0].equals("refused")) {
                // Only the next query is refused; the later cases set their own state.
                server.refuseNext("/api/order/query.htm", "Invalid appId or sign");
            } else if (c[0].equals("stopped")) {
                server.stop();
            } else {
                server.markOrder(cyOrderId, (Integer) c[0], (Boolean) c[1]);
            }
            PrineVia.verifyOrder(game, earlier);
            // verifyOrder starts its activity from the game, and startNext picks up that started
            // activity.
            PrineViaMainActivity verify = Jobs.startNext(game, PrineViaMainActivity.class).get();
            int code = Jobs.resultOf(verify);
            Intent data = shadowOf(verify).getResultIntent();
            if (c[2] instanceof PaymentState) {
                assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, code);
                PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
                assertEquals(c[2], result.getPaymentState());
                // The operate id is taken over from the earlier result, not from the server's
                // answer.
                assertEquals("operation-1", result.getOperateId());
            } else {
                assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, code);
                assertEquals(c[2], data.getSerializableExtra("ec"));
            }
        }
    }

    @Test
    public void aPollDueAfterTheFragmentIsCollectedIsDropped() {
        PaymentVerifyFragment.PollHandler handler = new PaymentVerifyFragment.PollHandler(new PaymentVerifyFragment());
        // Up to 20 collection rounds, stopping as soon as the handler's reference has cleared.
        for (int i = 0; i < 20 && handler.fragmentRef.get() != null; i++) {
            System.gc();
        }
        assertNull(handler.fragmentRef.get());
        // Nothing is asserted after this call; the test passes as long as the handler returns
        // without throwing.
        handler.handleMessage(handler.obtainMessage(0));
    }
}
