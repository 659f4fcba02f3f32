/*
 * Checks the opening of a payment: the channel list drawn from a placed order, and the two early
 * stops, no network and a refused pre-order. setUp gets a server and a game activity from Jobs,
 * and tearDown stops the server. error asserts the error result code through PrineVia's constants
 * before returning the error extra.
 */
package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.testing.Jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** The start of a payment: PrineVia.pay opens PrineViaMainActivity, which places the order and lists the channels. */
@RunWith(RobolectricTestRunner.class)
public class PrineViaMainActivityTest {

    private PayServer server;
    private Activity game;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        game = Jobs.game();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PaymentErrorCode error(Activity activity) {
        assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, Jobs.resultOf(activity));
        return (PaymentErrorCode) shadowOf(activity).getResultIntent().getSerializableExtra(PrineVia.EXTRA_ERROR_CODE);
    }

    private static String text(View root, String idName) {
        return Jobs.<TextView>view(root, idName).getText().toString();
    }

    @Test
    public void payListsTheChannelsOfferedForTheOrder() {
        // pay starts only after init's first log line has reached the server, so init's log call
        // is already done when the order is placed.
        PrineVia.init(game);
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.logs().size() > 0;
            }
        });

        View dialog = Jobs.channelDialog(Jobs.pay(game, Jobs.order())).getView();
        // Labels are compared as formatted text. The amount line holds the price and its genie
        // value in one string, and the balance line holds the genies alone.
        assertEquals("100 gems", text(dialog, "com_prinevia_paysdk_product_name"));
        assertEquals("USD", text(dialog, "com_prinevia_paysdk_currency"));
        assertEquals("0.99 (10 genies)", text(dialog, "com_prinevia_paysdk_amount"));
        assertEquals("0 genies", text(dialog, "com_prinevia_paysdk_banlenth"));
        final ViewGroup icons = Jobs.view(dialog, "com_prinevia_paysdk_channels_1");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            names.add(icons.getChildAt(i).getContentDescription().toString());
        }
        // The expected order is the order of the icons in the row, each read from its content
        // description.
        assertEquals("[NganLuong card, Smartfren (Mimopay), Fortumo, 12call (MOL), MOGPlay, Credit card, Easy2Pay, "
                + "SMS (prepay), SMS, Online banking (web page)]", names.toString());
        // Icon images load after the row is built, so the test waits until every ImageView has a
        // drawable.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < icons.getChildCount(); i++) {
                    if (((ImageView) icons.getChildAt(i)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void withoutANetworkTheOrderIsNotPlaced() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen stops with CONNECTION_ERROR and a toast. lastOrder
        // stays null because no pre-order was sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertSame(PaymentErrorCode.CONNECTION_ERROR, error(Jobs.pay(game, Jobs.order())));
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastOrder());
    }

    @Test
    public void aRefusedPreOrderShowsTheServersMessage() {
        // The server's message is shown as the toast word for word, and the result is
        // PRE_PLACE_ORDER_FAILED.
        server.refuseNextPreOrder("Product not on sale");
        assertSame(PaymentErrorCode.PRE_PLACE_ORDER_FAILED, error(Jobs.pay(game, Jobs.order())));
        assertEquals("Product not on sale", ShadowToast.getTextOfLatestToast());
    }
}
