/*
 * Runs the core's async tasks directly against a PayServer: placing an order, querying it and
 * fetching the top-up price list. Each helper builds the request, runs an anonymous subclass whose
 * onResult stores the answer in a shared field, and blocks on get(). It then idles the main looper
 * so that onResult has run, and casts the field back. The main test places an order and queries it
 * before and after the server marks it paid.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.prinevia.paysdk.PaymentState;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/** The core's jobs against the server stand-in: place an order, then query it; the top-up price list. */
@RunWith(RobolectricTestRunner.class)
public class OrderTasksTest {

    /**
     * Field initializers run for every test instance JUnit creates, so each test gets its own
     * server, which tearDown stops.
     */
    private final PayServer server = Jobs.startServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by whichever task's onResult ran last; each helper reads it right after idling the
     * main looper.
     */
    private Object answer;

    @After
    public void tearDown() {
        server.stop();
    }

    private PreOrderResponse preOrder() throws Exception {
        PreOrderParams params = new PreOrderParams();
        params.setAppId(Jobs.APP_ID);
        params.setCpOrderId("game-7");
        params.setReceivableAmount(2.5);
        params.setCurrency("USD");
        params.setCountryCode("US");
        params.setProductName("Tank skin");
        // The sign is set only after every other field has been given its value.
        params.setSign(params.buildSign(Jobs.APP_SECRET));
        new PrePlaceOrderTask(context) {
            @Override
            protected void onResult(PreOrderResponse result) {
                answer = result;
            }
        }.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreOrderResponse) answer;
    }

    private OrderInfo query(String cyOrderId) throws Exception {
        OrderQueryParams params = new OrderQueryParams();
        params.setOid(cyOrderId);
        // The query carries the event tracker's operateId as its order id.
        params.setOrderId(EventTracker.getInstance().operateId);
        params.setAppId(Jobs.APP_ID);
        params.setSign(params.buildSign(Jobs.APP_SECRET));
        new QueryOrderTask(context) {
            @Override
            protected void onResult(OrderInfo result) {
                answer = result;
            }
        }.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return (OrderInfo) answer;
    }

    @Test
    public void aPlacedOrderIsProcessingUntilTheServerHasItPaid() throws Exception {
        // Resets the shared tracker singleton first, since query() reads its operateId.
        EventTracker.getInstance().reset();
        PreOrderResponse placed = preOrder();
        assertEquals(0, placed.getCode());
        String cyOrderId = placed.getPreOrder().getOrderId();
        assertEquals(server.lastOrder().cyOrderId, cyOrderId);
        // The amount comes back as the 2.5 set in preOrder().
        assertEquals(2.5, placed.getPaymentInfo().getAmount(), 0);
        assertEquals("USD", placed.getPriceInfo().getCurrency());
        assertFalse(placed.getPaymentInfo().getChannelGroups().get(0).getChannels().isEmpty());

        OrderInfo info = query(cyOrderId);
        // Before the server marks the order, it reads as processing and not received.
        assertSame(PaymentState.STATUS_PROCESSING, info.getPaymentState());
        assertFalse(info.isReceived());

        server.markOrder(cyOrderId, PayServer.FULL, true);
        info = query(cyOrderId);
        assertSame(PaymentState.STATUS_FULL, info.getPaymentState());
        // After it is marked paid in full and consumed, both flags are set and the received amount
        // equals the ordered 2.5.
        assertTrue(info.isReceived() && info.isConsumed());
        assertEquals(2.5, info.getReceivedAmount(), 0);

    }

    @Test
    public void aRefusedPriceListArrivesWithoutPricesOrCategory() throws Exception {
        // The refused request still reaches onResult; the list comes back with no price points and
        // a null category instead of an error.
        server.refuseNext("/api/config/chargeprices.htm", "No prices for this country");
        ChargePriceRequest request = new ChargePriceRequest();
        request.setCountryCode("US");
        request.setCurrency("USD");
        new ChargePriceTask(context) {
            @Override
            protected void onResult(ChargePriceList result) {
                answer = result;
            }
        }.execute(request).get();
        shadowOf(Looper.getMainLooper()).idle();
        ChargePriceList prices = (ChargePriceList) answer;
        assertTrue(prices.getPricePoints().isEmpty());
        assertNull(prices.getCategory());
    }
}
