/*
 * Exercises the channel pages of the payment's channel dialog against a PayServer. open() starts a
 * payment and picks a channel icon by its type string, and submit() fills the field beside the pay
 * button and presses it. Tests call markPaid() before submitting, so the status polling that
 * follows a submit finds the order already settled. result() then reads the PaymentResult from the
 * finished activity. sent() and logged() check what reached the server's request record and event
 * log. The pay field is replaced on every open(), and page() always searches the latest payment's
 * dialog.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimopay.Mimopay;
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
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** The channel pages inside the channel dialog, their input checks and BasePaymentView's status polling. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {
    private PayServer server;
    private Activity game;
    /**
     * Replaced by each open(), so a test can run several payments one after another.
     */
    private PrineViaMainActivity pay;

    @Before
    public void start() {
        server = Jobs.startServer();
        game = Jobs.game();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Pays, picks the channel of this type and waits for its page in the dialog. */
    private void open(String type) {
        pay = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(pay, type).performClick();
        // The channel list is hidden once the chosen channel's own page takes its place.
        Jobs.waitFor(() -> page("com_prinevia_paysdk_channels_info").getVisibility() == View.GONE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T page(String idName) {
        return (T) Jobs.view(Jobs.channelDialog(pay).getView(), idName);
    }

    /** Types into the page's field with the pay button and presses the button. */
    private void submit(String input) {
        this.<EditText>page("com_prinevia_paysdk_edit_with_paybtn").setText(input);
        page("com_prinevia_paysdk_pay_btn").performClick();
    }

    private void markPaid() {
        // Marks the newest order as paid in full and consumed. The polling test shows that passing
        // false for the last argument gives the unconsumed outcome instead.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
    }

    private PaymentResult result() {
        // The success code is asserted first, so the cast below only runs on a payment that ended
        // in success.
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(pay));
        return (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
    }

    private boolean sent(String path, String part) {
        // Each request is kept as one string. An empty part matches every request to that path,
        // which is how the tests check that a path was never called.
        return server.requests().stream().anyMatch(r -> r.contains(path) && r.contains(part));
    }

    /** Waits for the finished payment's event log, with the page's report (104), and tells whether a log holds this text. */
    private boolean logged(String part) {
        // Logs reach the server asynchronously. The wait for the page's report means a false
        // answer says the text is missing from the complete log.
        Jobs.waitFor(() -> server.logs().stream().anyMatch(l -> l.contains("\"tp\":104")));
        return server.logs().stream().anyMatch(l -> l.contains(part));
    }

    private String text(String name) {
        return pay.getString(ResourceUtils.getStringId(pay, name));
    }

    @Test
    public void nganLuongCardGoesToTheGatewayThenTheServerIsNotified() {
        open("10");
        LinearLayout vendors = page("container");
        // Picks a vendor row by its view id inside the container.
        vendors.findViewById(4659).performClick();
        assertEquals(View.VISIBLE, page("com_prinevia_paysdk_embedui").getVisibility());
        // Both fields are still empty, so the serial check fires first and shows its toast.
        submit("");
        assertEquals("Please enter right serial of card", ShadowToast.getTextOfLatestToast());
        this.<EditText>page("com_prinevia_paysdk_edit").setText("SER123");
        // The order is marked before the PIN is submitted, so the first status query after the
        // gateway call finds it paid.
        markPaid();
        submit("PIN456");
        assertEquals(PaymentState.STATUS_FULL, result().getPaymentState());
        // The card type, serial and PIN go to the gateway as form fields.
        assertTrue(sent("/gateway/nganluong", "type_card=VNP&card_serial=SER123&pin_card=PIN456"));
        assertTrue(sent("/api/order/notify.htm", "status=00"));
    }

    @Test
    public void mimopayAnswersThroughItsSdkThenTheOrderIsPolled() {
        open("12");
        // The page's description is the type2 tip, formatted with the channel's operator name.
        assertEquals(pay.getString(ResourceUtils.getStringId(pay, "com_prinevia_input_tips_type2"), "Smartfren"),
                this.<TextView>page("com_prinevia_paysdk_embedui_desc").getText().toString());
        // Mimopay has no result set, so the real number's submit ends with the error-code toast.
        // The dialog goes back to the channel list without any order query.
        submit("");
        submit("0812345678");
        Jobs.waitFor(() -> ShadowToast.showedToast(text("com_prinevia_paysdk_mimopay_error_code_tip")));
        assertEquals(View.VISIBLE, page("com_prinevia_paysdk_channels_info").getVisibility());
        assertFalse(sent("/api/order/query.htm", ""));

        Jobs.channelIcon(pay, "12").performClick();
        Jobs.waitFor(() -> page("com_prinevia_paysdk_channels_info").getVisibility() == View.GONE);
        // Sets the result for Mimopay's next call to SUCCESS, so this submit goes on to poll the
        // paid order.
        Mimopay.setNextResult("SUCCESS");
        markPaid();
        submit("0812345678");
        assertEquals(PaymentState.STATUS_FULL, result().getPaymentState());
    }

    @Test
    public void mimopayWithoutItsConfigFailsAndShowsTheChannelsAgain() {
        // An empty config for channel 12 makes picking it fail with the generic pay-error toast.
        // The page never opens.
        server.setChannelConfig("12", "{}");
        pay = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(pay, "12").performClick();
        Jobs.waitFor(() -> ShadowToast.showedToast(text("com_mobogenie_paysdk_pay_error")));
        assertEquals(View.VISIBLE, page("com_prinevia_paysdk_channels_info").getVisibility());
        assertEquals(View.GONE, page("com_prinevia_paysdk_embedui").getVisibility());
    }

    @Test
    public void molCardNeedsItsPinThenGoesToTheGateway() {
        open("40");
        // This page hides the serial field, so only the PIN field is filled.
        assertEquals(View.GONE, page("com_prinevia_paysdk_edit").getVisibility());
        submit("");
        // An empty PIN sends nothing to the gateway.
        assertFalse(sent("/gateway/mol", ""));
        markPaid();
        submit("1234");
        assertEquals(PaymentState.STATUS_FULL, result().getPaymentState());
        assertTrue(sent("/gateway/mol", "channel=12call"));
        assertTrue(sent("/gateway/mol", "cardPin=1234"));
        // The PIN, set off by commas as a log field, is not found in any event log.
        assertFalse(logged(",1234,"));
    }

    @Test
    public void mogPlayCodeIsSentAsAChannelOrder() {
        open("46");
        submit("");
        // An empty code places no channel order.
        assertFalse(sent("/api/order/channelOrder.htm", ""));
        markPaid();
        submit("MOG-CODE");
        PaymentResult paid = result();
        assertEquals(PaymentState.STATUS_FULL, paid.getPaymentState());
        // The result carries the server's order id for the payment.
        assertEquals(server.lastOrder().cyOrderId, paid.getCyOrderId());
        assertTrue(sent("/api/order/channelOrder.htm", "sc=MOG-CODE"));
        assertFalse(logged("MOG-CODE"));
    }

    @Test
    public void pollingEndsUnconsumedPartProcessingOrRefused() {
        open("46");
        // The order is paid but not consumed, so polling brings back the channel list with the
        // unconsumed toast and the payment stays open.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, false);
        submit("MOG-CODE");
        Jobs.waitFor(() -> page("com_prinevia_paysdk_channels_info").getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast(text("com_prinevia_paysdk_unconfumed_tip")));
        assertFalse(pay.isFinishing());

        open("46");
        // A partial payment ends the activity with the error code, PAYMENT_FAILED in "ec", and the
        // part-payment toast.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.PART, true);
        submit("MOG-CODE");
        assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, Jobs.resultOf(pay));
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(pay).getResultIntent().getSerializableExtra("ec"));
        assertTrue(ShadowToast.showedToast(text("com_prinevia_paysdk_part_payment_error")));

        open("46");
        // The order is never marked, so polling runs out. The payment still finishes with the
        // success code, but its state is STATUS_PROCESSING.
        submit("MOG-CODE");
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PaymentState.STATUS_PROCESSING, result().getPaymentState());

        open("46");
        // When the next status query is refused, the channel list comes back and the payment stays
        // open.
        server.refuseNext("/api/order/query.htm", "Unknown order");
        submit("MOG-CODE");
        Jobs.waitFor(() -> page("com_prinevia_paysdk_channels_info").getVisibility() == View.VISIBLE);
        assertFalse(pay.isFinishing());
    }
}
