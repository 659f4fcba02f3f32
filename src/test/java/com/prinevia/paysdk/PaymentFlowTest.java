/*
 * Drives the payment screen through Robolectric the way a game would. For each step it checks two
 * things: the result the screen hands back, and the requests the PayServer logged. start gets a
 * server and a game activity from Jobs before every test, and stop stops the server after it.
 * error and result assert the result code first, 201 for a failure and 200 for a payment outcome,
 * then return the serializable extra. dialogView and nextStarted find a view in the channel dialog
 * and the next activity started for a result, and lastRequest reads back the query of the newest
 * GET on a path.
 */
package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.testing.Jobs;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** PrineViaMainActivity's jobs: pick a channel, payWithMobile, cancel and back, the links, the event log; its rules. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    private PayServer server;
    private Activity game;

    @Before
    public void start() {
        server = Jobs.startServer();
        game = Jobs.game();
    }

    @After
    public void stop() {
        server.stop();
    }

    static PaymentErrorCode error(Activity pay) {
        // Checking the code first makes a wrong outcome fail here as a clear mismatch, rather than
        // later as a null or a bad cast. The error code travels in the extra "ec".
        assertEquals(201, Jobs.resultOf(pay));
        return (PaymentErrorCode) shadowOf(pay).getResultIntent().getSerializableExtra("ec");
    }

    static PaymentResult result(Activity pay) {
        // 200 carries a PaymentResult in the extra "result". Both FULL and EXCESS states come back
        // under this code.
        assertEquals(200, Jobs.resultOf(pay));
        return (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
    }

    static View dialogView(PrineViaMainActivity pay, String idName) {
        return Jobs.view(Jobs.channelDialog(pay).getView(), idName);
    }

    /** The next activity the SDK's screen starts for a result, once it has. */
    static Intent nextStarted(final Activity pay) {
        // The start can follow background work, so the helper waits until one is queued. peek
        // leaves it in place and get then removes it, so a second call waits for the next start.
        Jobs.waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        return shadowOf(pay).getNextStartedActivityForResult().intent;
    }

    private Uri lastRequest(String path) {
        List<String> requests = server.requests();
        // Walks from the end so the newest match wins. Entries read like "GET
        // /api/order/trace.htm?channelUseType=user_click". substring(4) drops "GET ", so Uri.parse
        // gets only the path and query, and getQueryParameter("channelUseType") then gives
        // user_click. Any path that merely starts with the argument also matches, and null means
        // no GET on it was logged.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("GET " + path)) {
                return Uri.parse(requests.get(i).substring(4));
            }
        }
        return null;
    }

    /**
     * Picking the card icon traces the order and opens CreditCardFragmentActivity. A refused trace
     * and a subject the screen cannot route both end the screen with PAYMENT_FAILED instead of
     * opening a channel.
     */
    @Test
    public void aChosenChannelIsTracedAndRoutedBySubject() {
        PrineViaMainActivity pay = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(pay, "65").performClick();
        Intent card = nextStarted(pay);
        assertEquals(CreditCardFragmentActivity.class.getName(), card.getComponent().getClassName());
        // The TraceInfo in the "trace" extra must carry the serial id the server stored for this
        // order, which shows the trace reply reaches the channel unchanged.
        assertEquals(server.lastOrder().serialId, ((TraceInfo) card.getSerializableExtra("trace")).getSerialNumber());
        assertEquals("1065", server.lastOrder().channelId);
        // A click in the list is reported to the trace call as user_click; payWithMobile below
        // reports easy_pay.
        assertEquals("user_click", lastRequest("/api/order/trace.htm").getQueryParameter("channelUseType"));

        // refuseNext makes only the next trace call fail, with that message.
        server.refuseNext("/api/order/trace.htm", "Unknown order or channel");
        PrineViaMainActivity refused = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(refused, "46").performClick();
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, error(refused));

        PrineViaMainActivity notNumeric = Jobs.pay(game, Jobs.order());
        // The subject is changed on the icon's OrderDetail tag before the click, so the click runs
        // with a subject that is not a number.
        View icon = Jobs.channelIcon(notNumeric, "46");
        ((OrderDetail) icon.getTag()).setSubject("mogplay");
        icon.performClick();
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, error(notNumeric));
    }

    /**
     * With a ready SIM, payWithMobile pays the order at once without showing the list. A country
     * of ID, or an absent SIM, makes it fall back to the list instead.
     */
    @Test
    public void payWithMobilePaysTheFirstChannelWithoutTheList() {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // The fourth addUser argument is the id that the order's setCpUserId names below, and
        // setBalance gives that user 100.
        server.setBalance(server.addUser("mobile1", "secret1", "", "mobile-1").id, 100);
        Order order = Jobs.order();
        order.setCpUserId("mobile-1");
        PrineVia.payWithMobile(game, order);
        PrineViaMainActivity pay = Jobs.startNext(game, PrineViaMainActivity.class).get();
        // The wait ends once the server's last order has channelType "-1", the trace sent without
        // any click. The test waits because the trace follows background work.
        Jobs.waitFor(() -> server.lastOrder() != null && "-1".equals(server.lastOrder().channelType));
        assertEquals("easy_pay", lastRequest("/api/order/trace.htm").getQueryParameter("channelUseType"));
        // Once the order is marked FULL, the screen's polling finishes it with a STATUS_FULL
        // result.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PaymentState.STATUS_FULL, result(pay).getPaymentState());

        order = Jobs.order();
        order.setCountry("ID");
        PrineVia.payWithMobile(game, order);
        PrineViaMainActivity indonesia = Jobs.dialogShown(Jobs.startNext(game, PrineViaMainActivity.class).get());
        // The SIM is switched off only after the country-ID screen has started, so that screen
        // fell back because of the country alone.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        PrineVia.payWithMobile(game, Jobs.order());
        PrineViaMainActivity noSim = Jobs.dialogShown(Jobs.startNext(game, PrineViaMainActivity.class).get());
        for (PrineViaMainActivity list : new PrineViaMainActivity[]{indonesia, noSim}) {
            assertEquals(View.VISIBLE, Jobs.channelDialog(list).getView().getVisibility());
            assertFalse(list.isFinishing());
        }
        // The last order has no channelId, so neither fallback screen traced a channel.
        assertNull(server.order(server.lastOrder().cyOrderId).channelId);
    }

    /**
     * Covers three exits. The dismiss button cancels. Back on an open channel page returns to the
     * list, and a second back cancels. A player who just paid by card goes straight back to the
     * card channel on the next order.
     */
    @Test
    public void closeAndBackCancelAPageBackReturnsToTheListAndTheLastChannelIsPaidAgain() {
        PrineViaMainActivity close = Jobs.pay(game, Jobs.order());
        dialogView(close, "com_prinevia_paysdk_dialog_dismiss").performClick();
        assertEquals(PaymentErrorCode.USER_CANCELED, error(close));

        PrineViaMainActivity back = Jobs.pay(game, Jobs.order());
        Jobs.channelIcon(back, "46").performClick();
        View page = dialogView(back, "com_prinevia_paysdk_embedui");
        Jobs.waitFor(() -> page.getVisibility() == View.VISIBLE);
        KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The key is dispatched to the channel dialog, where the page and the list are swapped;
        // the activity itself stays open.
        Jobs.channelDialog(back).getDialog().dispatchKeyEvent(backKey);
        // The first back hides the page and shows the channel list again; only the second back
        // ends with USER_CANCELED.
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, dialogView(back, "com_prinevia_paysdk_channels_info").getVisibility());
        assertFalse(back.isFinishing());
        Jobs.channelDialog(back).getDialog().dispatchKeyEvent(backKey);
        assertEquals(PaymentErrorCode.USER_CANCELED, error(back));

        Order order = Jobs.order();
        order.setCpUserId("player-1");
        PrineViaMainActivity first = Jobs.pay(game, order);
        Jobs.channelIcon(first, "65").performClick();
        Intent card = nextStarted(first);
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        PaymentResult paid = new PaymentResult();
        paid.setPaymentState(PaymentState.STATUS_FULL);
        paid.setOrder(order);
        paid.setChannel((OrderDetail) card.getSerializableExtra("channel"));
        // receiveResult hands the screen the card activity's 200 result, a FULL PaymentResult
        // naming the card channel, which the screen then passes on as its own result.
        shadowOf(first).receiveResult(card, 200, new Intent().putExtra("result", paid));
        assertEquals(PaymentState.STATUS_FULL, result(first).getPaymentState());

        // Only the order id changes, and the same player pays again through PrineVia.pay. The next
        // started activity is the card one with no click, because the last paid channel is reused.
        order.setOrderID("game-again");
        PrineVia.pay(game, order);
        PrineViaMainActivity again = Jobs.startNext(game, PrineViaMainActivity.class).get();
        assertEquals(CreditCardFragmentActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    /**
     * The server remembers 65 as the user's last channel, while the stored channel id is 1099, so
     * the two disagree. The list stays visible, and recreate must bring back a visible list rather
     * than finish or jump to a channel.
     */
    @Test
    public void aListShownForALastChannelNoLongerOfferedStaysShownWhenRecreated() {
        server.addUser("player2", "secret2", "", "player-2").lastChannelType = "65";
        PaySharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setChannelId("1099");
        Order order = Jobs.order();
        order.setCpUserId("player-2");
        PrineVia.pay(game, order);
        ActivityController<PrineViaMainActivity> controller = Jobs.startNext(game, PrineViaMainActivity.class);
        Jobs.dialogShown(controller.get());
        assertEquals(View.VISIBLE, Jobs.channelDialog(controller.get()).getView().getVisibility());
        controller.recreate();
        Jobs.dialogShown(controller.get());
        assertEquals(View.VISIBLE, Jobs.channelDialog(controller.get()).getView().getVisibility());
        assertFalse(controller.get().isFinishing());
    }

    /**
     * About us fires a plain ACTION_VIEW intent, not one started for a result. The user center is
     * started for a result, the channel dialog is removed meanwhile, and RESULT_OK brings the
     * dialog back showing.
     */
    @Test
    public void aboutUsAndTheUserCenterOpenWhatTheyName() {
        PrineViaMainActivity pay = Jobs.pay(game, Jobs.order());
        dialogView(pay, "com_prinevia_paysdk_about_us").performClick();
        Intent about = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://company.example/", about.getDataString());

        dialogView(pay, "com_prinevia_paysdk_user_center_layout").performClick();
        Intent center = nextStarted(pay);
        assertEquals(UserCenterActivity.class.getName(), center.getComponent().getClassName());
        // channelDialog is null while the user center is open, and the wait checks this before the
        // result is delivered.
        Jobs.waitFor(() -> Jobs.channelDialog(pay) == null);
        shadowOf(pay).receiveResult(center, Activity.RESULT_OK, null);
        Jobs.dialogShown(pay);
        assertTrue(Jobs.channelDialog(pay).getDialog().isShowing());
    }

    /**
     * The cancel is followed by a log upload. The wait matches the raw JSON text for this order's
     * cyOrderId under orderId, together with a tp of 106.
     */
    @Test
    public void theEventLogOfThePaymentIsSentAtItsEnd() {
        PrineViaMainActivity pay = Jobs.pay(game, Jobs.order());
        dialogView(pay, "com_prinevia_paysdk_dialog_dismiss").performClick();
        error(pay);
        String orderId = "\"orderId\":\"" + server.lastOrder().cyOrderId + "\"";
        Jobs.waitFor(() -> server.logs().stream().anyMatch(log -> log.contains(orderId) && log.contains("\"tp\":106")));
    }

    /**
     * Three rounds each drop one price from the end, with the order's country set to TH. Round 0
     * has VN, DEFAULT and TH, so TH's THB 30 wins. Round 1 has VN and DEFAULT, so DEFAULT's EUR
     * 1.5 is sent with countryCode still TH. Round 2 has only VN, the first price, so VN, VND and
     * 20000 are sent, countryCode included.
     */
    @Test
    public void aPriceOfTheCountryThenTheDefaultThenTheFirstReplacesTheOrdersOwn() {
        Price[] prices = {price("VN", "VND", 20000), price("DEFAULT", "EUR", 1.5), price("TH", "THB", 30)};
        String[][] expected = {{"TH", "THB", "30.0"}, {"TH", "EUR", "1.5"}, {"VN", "VND", "20000.0"}};
        for (int i = 0; i < expected.length; i++) {
            String[] c = expected[i];
            Order order = Jobs.order();
            order.setCountry("TH");
            order.getPriceList().addAll(Arrays.asList(prices).subList(0, prices.length - i));
            // The refused pre-order ends each round with PRE_PLACE_ORDER_FAILED, but only after
            // the GET whose query is checked has been logged.
            server.refuseNextPreOrder("refused");
            PrineVia.pay(game, order);
            assertEquals(PaymentErrorCode.PRE_PLACE_ORDER_FAILED,
                    error(Jobs.startNext(game, PrineViaMainActivity.class).get()));
            Uri preOrder = lastRequest("/api/order/preorder.htm");
            assertEquals(c[0], preOrder.getQueryParameter("countryCode"));
            assertEquals(c[1], preOrder.getQueryParameter("currency"));
            // The amount arrives as decimal text such as 30.0, not 30, so the expected values
            // carry the .0.
            assertEquals(c[2], preOrder.getQueryParameter("receivableAmount"));
            // The product name comes from the chosen price, not from the order.
            assertEquals("Gems " + c[1], preOrder.getQueryParameter("productName"));
        }
    }

    private static Price price(String country, String currency, double amount) {
        Price price = new Price();
        price.setCountry(country);
        price.setCurrency(currency);
        price.setAmount(amount);
        price.setProductName("Gems " + currency);
        return price;
    }

    /**
     * Each round blanks one field, or sets the amount to 0, on an otherwise valid order, and all
     * six fail with CHECK_ORDER_FAILED. Since no pre-order GET is ever logged, the check runs
     * before any network call.
     */
    @Test
    public void anOrderNeedsEveryFieldAndAPositiveAmount() {
        for (int field = 0; field < 6; field++) {
            Order order = Jobs.order();
            switch (field) {
                case 0: order.setProductName(""); break;
                case 1: order.setAppSecret(""); break;
                case 2: order.setCurrency(""); break;
                case 3: order.setAmount(0); break;
                case 4: order.setOrderID(""); break;
                default: order.setCpOrderTime(""); break;
            }
            PrineVia.pay(game, order);
            assertEquals(PaymentErrorCode.CHECK_ORDER_FAILED, error(Jobs.startNext(game, PrineViaMainActivity.class).get()));
        }
        assertNull(lastRequest("/api/order/preorder.htm"));
    }

    /**
     * The screen is built directly with action_code 3 and handed an excess result. With isCpDeal
     * false, the excess comes back as STATUS_FULL along with the balance tip toast. With isCpDeal
     * true, it stays STATUS_EXCESS and no toast is shown.
     */
    @Test
    public void anExcessIsFullWithATipUnlessTheGameDealsAndCardAndSmsChannelsAreRemembered() {
        PaySharedPrefs prefs = PaySharedPrefs.getInstance(RuntimeEnvironment.getApplication());
        // The prefs are emptied once, not per case. After the second case they still hold 1065 and
        // 65 from the first, so the result for subject 10 does not replace them.
        prefs.setChannelId("");
        String[][] cases = {{"65", "false", "STATUS_FULL", "1065"}, {"10", "true", "STATUS_EXCESS", "1065"}};
        for (String[] c : cases) {
            PrineViaMainActivity pay = Robolectric.buildActivity(PrineViaMainActivity.class,
                    new Intent().putExtra("action_code", 3)).setup().get();
            OrderDetail channel = new OrderDetail();
            channel.setSubject(c[0]);
            channel.setOrderId("10" + c[0]);
            PaymentResult excess = new PaymentResult();
            excess.setPaymentState(PaymentState.STATUS_EXCESS);
            excess.setOrder(Jobs.order());
            excess.getOrder().setIsCpDeal(Boolean.parseBoolean(c[1]));
            excess.setChannel(channel);
            // Reset per case, so the check sees only this case's toast, or null when none was
            // shown.
            ShadowToast.reset();
            pay.handlePaymentResult(excess);
            assertEquals(c[2], result(pay).getPaymentState().name());
            assertEquals(c[3], prefs.getChannelId());
            assertEquals("65", prefs.getChannelType());
            assertEquals(c[1].equals("false") ? pay.getString(ResourceUtils.getStringId(pay, "com_prinevia_paysdk_balance_tip"))
                    : null, ShadowToast.getTextOfLatestToast());
        }
    }
}
