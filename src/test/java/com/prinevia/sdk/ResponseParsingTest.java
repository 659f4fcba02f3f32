/*
 * Feeds hand-written JSON replies to the response classes and checks what their getters return.
 * The replies use unquoted keys and single-quoted strings, and the parsers accept that form. Both
 * full answers and error replies carrying only a code and message are covered. Each test builds
 * its own objects, so the tests share no state.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prinevia.paysdk.PaymentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of the pre-order, trace and order-query answers, and of error replies without data. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    @Test
    public void preOrderGivesTheOrderThePriceAndTheChannels() throws Exception {
        // cyOrderId appears once, inside preOrder, yet both getPreOrder and getPayParams return it
        // below.
        PreOrderResponse preOrder = new PreOrderResponse("{code:0,msg:'',"
                + "preOrder:{orderId:'O1',cyOrderId:'CY1',userId:'u1',userName:'tank',channelType:'17',isCpDeal:0,"
                + "tempUser:true,surveyEnabled:false,successRetries:5,failRetries:2,retryInterval:3000},"
                + "priceInfo:{country:'US',currency:'USD',amount:0.99},"
                + "paymentInfo:{currency:'USD',amount:0.99,channelGroups:[{type:2,title:'All',channels:["
                + "{channelId:'7',channelName:'Fortumo',channelType:'17',channelMethod:1}]}]},"
                + "orderInfo:{uid:'u1',appId:'supertank',token:'t',userName:'tank',email:'',balance:40,geniesNeeded:99}}");

        assertEquals(0, preOrder.getCode());
        assertEquals("CY1", preOrder.getPreOrder().getCyOrderId());
        assertEquals("CY1", preOrder.getPayParams().getCyOrderId());
        assertTrue(preOrder.getPreOrder().getTempUser());
        assertEquals(0.99, preOrder.getPriceInfo().getAmount(), 0);
        assertEquals(40, (int) preOrder.getOrderInfo().getBalance());
        ChannelGroup group = preOrder.getPaymentInfo().getChannelGroups().get(0);
        assertEquals(2, group.getType());
        // A channel's channelType is read back through getSubject.
        assertEquals("17", group.getChannels().get(0).getSubject());
    }

    @Test
    public void refusedPreOrderKeepsOnlyCodeAndMessage() throws Exception {
        PreOrderResponse refused = new PreOrderResponse("{code:-1,msg:'bad sign'}");
        assertEquals(-1, refused.getCode());
        assertEquals("bad sign", refused.getMessage());
        // A reply without a preOrder object leaves getPreOrder null rather than empty.
        assertNull(refused.getPreOrder());
    }

    @Test
    public void traceSucceedsOnCodeZeroOnly() throws Exception {
        TraceInfo trace = new TraceInfo("{code:0,status:0,serialNumber:'S9',traceId:'T9',transactionId:'X9',amount:'0.99',currency:'USD',phone:'123'}");
        assertTrue(trace.isSuccess());
        assertEquals("S9", trace.getSerialNumber());
        // serialNumber is returned by both getSerialNumber and getSerialId.
        assertEquals("S9", trace.getSerialId());
        assertEquals("123", trace.getPhoneNum());
        // Any code other than 0 fails, here code 3 even without a status.
        assertFalse(new TraceInfo("{code:3}").isSuccess());
    }

    @Test
    public void orderStatusMapsToItsStateAndOnlyConsumeStatusTwoIsConsumed() throws Exception {
        String[] states = {"STATUS_PROCESSING", "STATUS_FULL", "STATUS_PART", "STATUS_EXCESS", "STATUS_FAILURE",
                "STATUS_REFUND", "STATUS_CHARGE_BACK"};
        // The status number is the index into states, for example 1 gives STATUS_FULL; only
        // statuses 1 to 3 (FULL, PART, EXCESS) count as received.
        for (int status = 0; status < states.length; status++) {
            OrderInfo info = new OrderInfo("{code:0,data:{status:" + status + ",consumeStatus:2}}");
            assertSame(PaymentState.valueOf(states[status]), info.getPaymentState());
            assertEquals(status >= 1 && status <= 3, info.isReceived());
        }
        // consumeStatus 1 leaves an order unconsumed; the line after shows that 2 is consumed.
        OrderInfo unconsumed = new OrderInfo("{code:0,data:{status:1,consumeStatus:1,receivedAmount:2.5,currency:'USD'}}");
        assertFalse(unconsumed.isConsumed());
        assertTrue(new OrderInfo("{code:0,data:{status:1,consumeStatus:2}}").isConsumed());
        assertEquals("USD", unconsumed.getReceivedCurrency());
        assertEquals(2.5, unconsumed.getReceivedAmount(), 0);
    }

    @Test
    public void refusedQueryIsNotReceived() throws Exception {
        OrderInfo refused = new OrderInfo("{code:-1}");
        assertEquals(-1, refused.getCode());
        assertFalse(refused.isReceived());
    }

    @Test
    public void errorRepliesWithoutDataKeepTheirCodeAndMessage() throws Exception {
        String reply = "{code:2,msg:'Unknown user'}";
        assertEquals(2, new OrderInfo(reply).getCode());
        assertFalse(new OrderInfo(reply).isReceived());
        // Without data, a list answer gives null while the string getters below give an empty
        // string.
        assertNull(new OrderListResponse(reply).getOrders());
        assertEquals(2, new TradeSerialResponse(reply).getCode());
        // Even a code 1 reply with an empty data object gives an empty channel name, not null.
        assertEquals("", new TradeSerialResponse("{code:1,data:{}}").getChannelName());
        UserIdResponse user = new UserIdResponse(reply);
        assertEquals("Unknown user", user.getMessage());
        assertEquals("", user.getCyUserId());
        assertFalse(new UserInfoResponse(reply).isSuccess());
    }
}
