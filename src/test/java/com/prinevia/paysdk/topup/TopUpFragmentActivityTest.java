/*
 * Covers the top-up opened from the channel dialog's wallet row. The test waits for the top-up to
 * show the user, the balance, the channels and the product packs. Picking a channel and a pack
 * starts a nested PrineViaMainActivity for that pack. The nested result goes back through the
 * top-up to the first payment, whose dialog then shows the new balance. A failed nested payment
 * leaves the top-up open, and back cancels it.
 */
package com.prinevia.paysdk.topup;

import static com.prinevia.testing.Jobs.click;
import static com.prinevia.testing.Jobs.text;
import static com.prinevia.testing.Jobs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.testing.Jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Top-up: the channels and products for the order, the nested payment and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class TopUpFragmentActivityTest {
    private PayServer server;
    private PayServer.User user;
    private Activity game;
    private PrineViaMainActivity pay;
    private ShadowActivity.IntentForResult opened;
    private TopUpFragmentActivity topUp;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        // startTopUp sets the order's user id to this user's player id. That is why the top-up
        // shows this user and the balance of 30, which the later 80 builds on.
        user = server.addUser("tanker", "secret1", "", "player-1");
        server.setBalance(user.id, 30);
        game = Jobs.game();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aProductIsBoughtThroughTheNestedPaymentAndItsResultHandedOn() throws Exception {
        startTopUp();
        assertEquals("tanker", text(root(), "com_prinevia_paysdk_user_name"));
        assertEquals("30 genies", text(root(), "com_prinevia_paysdk_amount"));
        assertEquals("Top up", text(root(), "com_prinevia_paysdk_category_info"));
        // a SIM of the order's country: every channel but the wallet
        assertEquals("[NganLuong card, Smartfren (Mimopay), Fortumo, 12call (MOL), MOGPlay, Credit card, Easy2Pay, "
                + "SMS (prepay), SMS, Online banking (web page)]", channelNames());
        // Four product packs are listed for the order.
        assertEquals(4, products().getAdapter().getCount());

        // the second pack, 50 genies for USD 5.0, paid on the bank's web page (the last channel)
        channels().getChildAt(channels().getChildCount() - 1).performClick();
        shadowOf(products()).performItemClick(1);
        // The pack click starts the nested payment for a result; this is the intent it was started
        // with.
        Intent nested = shadowOf(topUp).getNextStartedActivityForResult().intent;
        assertEquals(PrineViaMainActivity.class.getName(), nested.getComponent().getClassName());
        assertEquals(4, nested.getIntExtra("action_code", 0));
        Order order = (Order) nested.getSerializableExtra("order");
        assertEquals("50 genies", order.getProductName());
        assertEquals(5.0, order.getAmount(), 0);
        // A fresh order id of 32 characters is made for the pack.
        assertEquals(32, order.getOrderID().length());
        // The product detail is JSON carrying the pack's genies, set number and channel id.
        JSONObject detail = new JSONObject(order.getProductDetail());
        assertEquals(50, detail.getInt("cyToken"));
        assertEquals(2, detail.getInt("cytokenSetId"));
        assertEquals("1007", detail.getString("channelId"));

        // the nested payment places the top-up with the pay server, which is paid
        Robolectric.buildActivity(PrineViaMainActivity.class, nested).setup();
        // The nested activity places the top-up order itself; the test waits until the server's
        // last order is a recharge.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.lastOrder().recharge;
            }
        });
        assertEquals(50, server.lastOrder().coins);
        // Marked fully paid with the same flags that give a full result in the channel tests.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);

        // its result is handed on to the payment, which tells and shows its dialog with the new balance
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_FULL);
        // The outcome goes to the top-up under the nested intent it started, as if the nested
        // payment had finished with 200.
        shadowOf(topUp).receiveResult(nested, 200, new Intent().putExtra("result", result));
        assertEquals(200, Jobs.resultOf(topUp));
        // The top-up's result goes back to the payment under the intent opened with request code
        // 2000.
        shadowOf(pay).receiveResult(opened.intent, 200, shadowOf(topUp).getResultIntent());
        assertEquals(pay.getString(ResourceUtils.getStringId(pay, "com_prinevia_paysdk_recharge_successful")),
                ShadowToast.getTextOfLatestToast());
        Jobs.dialogShown(pay);
        // The balance is reloaded, so the test waits for it to show 30 + 50 = 80 genies.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_banlenth").equals("80 genies");
            }
        });
    }

    @Test
    public void withoutASimItsChannelsAreLeftOutAndAFailedPaymentStaysThenBackCancels() {
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, Fortumo, Easy2Pay, SMS (prepay) and SMS drop out of the first test's ten
        // channels, leaving six.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startTopUp();
        assertEquals("[NganLuong card, Smartfren (Mimopay), 12call (MOL), MOGPlay, Credit card, "
                + "Online banking (web page)]", channelNames());

        shadowOf(products()).performItemClick(0);
        Intent nested = shadowOf(topUp).getNextStartedActivityForResult().intent;
        // A 201 from the nested payment only shows the unsuccessful toast. The top-up stays open
        // for another try.
        shadowOf(topUp).receiveResult(nested, 201, new Intent());
        assertEquals(topUp.getString(ResourceUtils.getStringId(topUp, "com_prinevia_paysdk_recharge_unsuccessful")),
                ShadowToast.getTextOfLatestToast());
        assertFalse(topUp.isFinishing());

        topUp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(201, Jobs.resultOf(topUp));
        // Back cancels the top-up itself, handing USER_CANCELED with 201 to the payment.
        assertSame(PaymentErrorCode.USER_CANCELED, shadowOf(topUp).getResultIntent().getSerializableExtra("ec"));
    }

    /** PrineVia.pay, then the channel dialog's wallet row opens the top-up; waits for its channels, products, balance. */
    private void startTopUp() {
        Order order = Jobs.order();
        order.setCpUserId("player-1");
        pay = Jobs.pay(game, order);
        // The wallet row opens the top-up for a result with request code 2000. It is built from
        // that intent, since Robolectric does not start it.
        click(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_topup_root");
        opened = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(2000, opened.requestCode);
        topUp = Robolectric.buildActivity(TopUpFragmentActivity.class, opened.intent).setup().get();
        // The products, the balance text and every channel logo load separately, so all three must
        // be ready before the tests read them.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return products().getAdapter() != null && text(root(), "com_prinevia_paysdk_amount").length() > 0
                        && channelNames() != null;
            }
        });
    }

    /** The names of the channels shown, once each has its logo (downloaded from its logo URL); null before. */
    private String channelNames() {
        List<CharSequence> names = new ArrayList<CharSequence>();
        for (int i = 0; i < channels().getChildCount(); i++) {
            ImageView logo = (ImageView) channels().getChildAt(i);
            // Any logo still without a drawable returns null, which keeps waitFor in startTopUp
            // polling. With no channels at all, the result is "[]".
            if (logo.getDrawable() == null) {
                return null;
            }
            names.add(logo.getContentDescription());
        }
        return names.toString();
    }

    private LinearLayout channels() {
        return view(root(), "com_prinevia_paysdk_channels_1");
    }

    private ListView products() {
        return view(root(), "com_prinevia_paysdk_topup_product_list");
    }

    /**
     * Views are looked up by resource name from the top-up window's decor view.
     */
    private View root() {
        return topUp.getWindow().getDecorView();
    }
}
