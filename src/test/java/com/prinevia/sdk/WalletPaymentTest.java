/*
 * Drives the wallet choice of the channel dialog against PayServer, one user through several
 * rounds. With 0 genies, the balance row opens the insufficient-balance dialog. Its login button
 * starts UserCenterActivity and its top-up button starts TopUpFragmentActivity, and after each the
 * channel dialog must show again. The test then raises the user's balance on the server to 50,
 * reopens the wallet and confirms. It marks the order paid and polls until the activity finishes
 * with a full payment.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServer;

/** The channel dialog's wallet (channel type -1): balance, the insufficient-balance and confirm dialogs, the polling. */
@RunWith(RobolectricTestRunner.class)
public class WalletPaymentTest {
    /**
     * A new server is started before each test and stopped after it. The test reads the SDK's
     * orders from it and sets balances on it.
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

    private static String text(View root, String idName) {
        return Jobs.<TextView>view(root, idName).getText().toString();
    }

    /** Clicks the wallet's balance row once the dialog shows this balance; returns the dialog it opens. */
    private static Dialog clickBalance(PrineViaMainActivity pay, String balance) {
        // The balance text appears only after the SDK has heard from the server. The row is
        // therefore clicked only once the text equals the expected value, which is "50 genies" in
        // the last round.
        Jobs.waitFor(() -> text(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_banlenth").equals(balance));
        Jobs.view(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_banlance_root").performClick();
        // The click only posts work to the main looper. Idling runs it, so getLatestDialog returns
        // the dialog this click opened rather than an earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theWalletPaysWithEnoughGeniesElseOffersLoginAndTopUp() {
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), Jobs.order());
        Dialog low = clickBalance(pay, "0 genies");
        View lowView = low.getWindow().getDecorView();
        // With 0 genies available and 10 needed, the insufficient-balance dialog opens rather than
        // the confirm one.
        assertEquals("Available: 0 genies", text(lowView, "com_prinevia_paysdk_need_genies"));
        assertEquals("Needed: 10 genies", text(lowView, "com_prinevia_paysdk_balance"));
        Jobs.view(lowView, "com_mobogenie_mimo_btn_login").performClick();
        // Login asks Android to start UserCenterActivity for a result. Handing back a cancel must
        // return to the channel dialog, not end the payment.
        Intent login = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(UserCenterActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(pay).receiveResult(login, Activity.RESULT_CANCELED, null);
        Jobs.dialogShown(pay);

        low = clickBalance(pay, "0 genies");
        // No result is handed back from the top-up screen here, yet the channel dialog is still
        // expected to show again.
        Jobs.view(low.getWindow().getDecorView(), "com_mobogenie_mimo_btn_topup").performClick();
        assertEquals(TopUpFragmentActivity.class.getName(),
                shadowOf(pay).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Jobs.dialogShown(pay);

        low = clickBalance(pay, "0 genies");
        // The balance is set on the server for the user id the pre-order sent, while the
        // low-balance dialog is still open; the next wait expects the dialog to show 50 genies.
        String userId = server.lastOrder().userId;
        server.setBalance(userId, 50);
        Jobs.view(low.getWindow().getDecorView(), "com_prinevia_paysdk_dialog_dismiss").performClick();
        Jobs.dialogShown(pay);
        Dialog sure = clickBalance(pay, "50 genies");
        View sureView = sure.getWindow().getDecorView();
        // With enough genies, the confirm dialog shows the wallet_make_sure string.
        assertEquals(pay.getString(ResourceUtils.getStringId(pay, "com_prinevia_paysdk_string_wallet_make_sure")),
                text(sureView, "com_prinevia_paysdk_text"));
        Jobs.view(sureView, "com_mobogenie_mimo_btn_ok").performClick();
        // A last order with channel type -1 shows that the confirm placed the order through the
        // wallet.
        Jobs.waitFor(() -> "-1".equals(server.lastOrder().channelType));
        // Marking the order FULL only changes what the next status query sees. waitForPolling
        // moves the main clock on until a delayed query finds it and the activity finishes.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        Jobs.waitForPolling(pay::isFinishing);
        assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, Jobs.resultOf(pay));
        PaymentResult paid = (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
        assertEquals(PaymentState.STATUS_FULL, paid.getPaymentState());
        // The finished flow leaves a DisabledCancelFragment among the activity's fragments.
        assertTrue(pay.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DisabledCancelFragment));
        // 50 genies less the 10 the order needed leaves 40 on the server.
        assertEquals(40, server.user(userId).balance);
    }
}
