package com.prinevia.paysdk.usercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.testing.Jobs;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServer;

/** The user center opened from the channel dialog, and in login mode from the insufficient-balance dialog. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    private PayServer server;
    private PayServer.User tanker;
    private UserCenterActivity center;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        tanker = server.addUser("tanker", "secret1", "", "player-1");
        server.setBalance(tanker.id, 40);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theChannelDialogOpensTheUserCenterAndGetsItsDialogBack() {
        PrineViaMainActivity pay = pay("player-1");
        Jobs.view(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_user_center_layout").performClick();
        ShadowActivity.IntentForResult opened = open(pay);
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text("amount_tv").length() > 0;
            }
        });
        assertEquals("tanker", text("user_name"));
        assertEquals("40", text("amount_tv"));
        assertEquals("User Center", text("title_tv"));

        // a tile, then home
        click("transaction_iv");
        assertEquals("Purchases", text("title_tv"));
        click("home_linear");
        assertEquals("User Center", text("title_tv"));
        assertNull(view("search_btn"));

        click("security_iv");
        Intent partners = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, partners.getAction());
        assertEquals("http://pay-provider.example/partners/", partners.getDataString());

        // back on the home screen ends the user center, and the payment shows its dialog again
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(center.isFinishing());
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Jobs.dialogShown(pay);
        assertTrue(Jobs.channelDialog(pay).getDialog().isShowing());
    }

    @Test
    public void theInsufficientBalanceDialogOpensTheLoginAndALoginEndsIt() {
        // a new player: a temporary user with an empty wallet
        PrineViaMainActivity pay = pay("player-2");
        Jobs.view(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_banlance_root").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog insufficient = ShadowDialog.getLatestDialog();
        Jobs.view(insufficient.getWindow().getDecorView(), "com_mobogenie_mimo_btn_login").performClick();
        ShadowActivity.IntentForResult opened = open(pay);
        assertEquals(1, opened.intent.getIntExtra("action_login", 0));
        assertEquals("Account", text("title_tv"));

        type("username_edt", "tanker");
        type("password_edt", "secret1");
        click("login_btn");
        assertEquals(Activity.RESULT_OK, Jobs.resultOf(center));
        assertEquals("tanker", text("user_name"));
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Jobs.dialogShown(pay);
        assertTrue(Jobs.channelDialog(pay).getDialog().isShowing());
    }

    @Test
    public void inLoginModeBackLeavesTheRegisterFormThenCancels() {
        center = Jobs.userCenter(server, tanker, 1);
        click("regist_linear");
        assertNotNull(view("submit_btn"));
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNull(view("submit_btn"));
        assertFalse(center.isFinishing());
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_CANCELED, Jobs.resultOf(center));
    }

    private PrineViaMainActivity pay(String player) {
        Order order = Jobs.order();
        order.setCpUserId(player);
        return Jobs.pay(Jobs.game(), order);
    }

    /** Starts the user center the payment asked for (request 3000), as Android would. */
    private ShadowActivity.IntentForResult open(PrineViaMainActivity pay) {
        ShadowActivity.IntentForResult opened = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(3000, opened.requestCode);
        center = Robolectric.buildActivity(UserCenterActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private View view(String idName) {
        return Jobs.view(center.getWindow().getDecorView(), idName);
    }

    private void click(String idName) {
        view(idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String idName, String text) {
        view(idName).requestFocus();
        ((EditText) view(idName)).setText(text);
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }
}
