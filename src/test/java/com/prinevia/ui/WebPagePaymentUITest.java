/*
 * Checks the web payment page. Picking channel "7" puts a WebPagePaymentUI fragment into the
 * activity's main root, and its WebView loads the server's trace url. The test calls the page's
 * JavaScript bridge directly, as the page's script would. closePage returns to the channel dialog
 * with the pay-error toast. After two back presses and a paid order, showToast ends the payment in
 * full.
 */
package com.prinevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.HttpClient;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** The web payment page of a channel whose pay mode is not 1. */
@RunWith(RobolectricTestRunner.class)
public class WebPagePaymentUITest {
    /**
     * A new server per test, so the query counts below start from zero.
     */
    private PayServer server;

    @Before
    public void start() {
        server = Jobs.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Picks the web channel and returns the page's WebView once it loads. */
    private static WebView openWebPage(PrineViaMainActivity pay) {
        Jobs.channelIcon(pay, "7").performClick();
        int root = ResourceUtils.getViewId(pay, "com_prinevia_activity_main_root");
        // Waits for the fragment and for its view, which exists only after the main looper has run
        // the fragment's creation.
        Jobs.waitFor(() -> pay.getSupportFragmentManager().findFragmentById(root) instanceof WebPagePaymentUI
                && pay.getSupportFragmentManager().findFragmentById(root).getView() != null);
        return Jobs.view(pay.getSupportFragmentManager().findFragmentById(root).getView(), "webpage");
    }


    @Test
    public void thePageLoadsTheTraceUrlItsScriptQueriesOrClosesAndBackAsksOnce() throws Exception {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        WebView page = openWebPage(pay);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must load the server's trace endpoint, with channelId=1007 first among its
        // parameters.
        assertTrue(url, url.startsWith(server.url() + "/api/order/trace.htm?channelId=1007&"));
        // The test fetches the same url itself to check that the served page calls closePage.
        assertTrue(HttpClient.getInstance().get(url).contains("window.Android.closePage()"));
        ((WebPagePaymentUI.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).closePage();
        // After closePage, the channel dialog must show again and the pay-error toast must have
        // shown.
        Jobs.dialogShown(pay);
        assertTrue(ShadowToast.showedToast(pay.getString(ResourceUtils.getStringId(pay, "com_mobogenie_paysdk_pay_error"))));

        page = openWebPage(pay);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two back presses in a row, yet the wait expects exactly one order query.
        pay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        pay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Jobs.waitFor(() -> Jobs.queries(server) == 1);
        // The order is paid before showToast runs, so the query that follows finds it full; this
        // brings the server's count to 2.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        ((WebPagePaymentUI.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).showToast();
        assertEquals(200, Jobs.resultOf(pay));
        assertEquals(2, Jobs.queries(server));
        PaymentResult paid = (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_FULL, paid.getPaymentState());
    }
}
