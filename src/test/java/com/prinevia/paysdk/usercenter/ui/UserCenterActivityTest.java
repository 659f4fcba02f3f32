/*
 * Drives UserCenterActivity under Robolectric against a PayServer, both as a child of the payment
 * activity and on its own. In the payment flows a click in the channel dialog makes the payment
 * start the center for a result. open() takes that pending intent and builds the real activity
 * from it. The test then hands a result back with receiveResult, and the payment shows its channel
 * dialog again. The center field is shared state: open(), Jobs.userCenter or an ActivityController
 * sets it, and root() reads it, so a center must exist before root() is called.
 */
package com.prinevia.paysdk.usercenter.ui;

import static com.prinevia.testing.Jobs.click;
import static com.prinevia.testing.Jobs.text;
import static com.prinevia.testing.Jobs.type;
import static com.prinevia.testing.Jobs.view;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServer;

/** The user center opened from the channel dialog, and in login mode from the insufficient-balance dialog. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    /**
     * Started again in setUp for every test and stopped in tearDown, which JUnit runs even when a
     * test fails.
     */
    private PayServer server;
    /**
     * Tied to player-1, so a payment made by pay("player-1") opens the center as this account.
     */
    private PayServer.User tanker;
    /**
     * Replaced by every way a test opens a center; root() always reads the latest one.
     */
    private UserCenterActivity center;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        tanker = server.addUser("tanker", "secret1", "", "player-1");
        // The home screen shows this balance back as the text "40" in amount_tv.
        server.setBalance(tanker.id, 40);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theChannelDialogOpensTheUserCenterAndGetsItsDialogBack() {
        PrineViaMainActivity pay = pay("player-1");
        click(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_user_center_layout");
        ShadowActivity.IntentForResult opened = open(pay);
        // The account data arrives after the page is built, so the test waits for a non-empty
        // balance before it checks the name and amount.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root(), "amount_tv").length() > 0;
            }
        });
        assertEquals("tanker", text(root(), "user_name"));
        assertEquals("40", text(root(), "amount_tv"));
        assertEquals("User Center", text(root(), "title_tv"));

        // a tile, then home
        click(root(), "transaction_iv");
        assertEquals("Purchases", text(root(), "title_tv"));
        click(root(), "home_linear");
        assertEquals("User Center", text(root(), "title_tv"));
        assertNull(view(root(), "search_btn"));

        click(root(), "security_iv");
        // The security tile starts a separate VIEW intent instead of switching pages, so it is
        // read from the shadow's queue of started activities.
        Intent partners = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, partners.getAction());
        assertEquals("http://pay-provider.example/partners/", partners.getDataString());

        // back on the home screen ends the user center, and the payment shows its dialog again
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(center.isFinishing());
        // Robolectric does not pass results between activities by itself, so the cancel is handed
        // to the payment under the same intent it started with; only then does the payment show
        // its dialog again.
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Jobs.dialogShown(pay);
        assertTrue(Jobs.channelDialog(pay).getDialog().isShowing());
    }

    @Test
    public void theInsufficientBalanceDialogOpensTheLoginAndALoginEndsIt() {
        // a new player: a temporary user with an empty wallet
        PrineViaMainActivity pay = pay("player-2");
        // player-2 has an empty wallet, so the balance row opens the insufficient-balance dialog,
        // whose login button leads to the center.
        click(Jobs.channelDialog(pay).getView(), "com_prinevia_paysdk_banlance_root");
        Dialog insufficient = ShadowDialog.getLatestDialog();
        click(insufficient.getWindow().getDecorView(), "com_mobogenie_mimo_btn_login");
        ShadowActivity.IntentForResult opened = open(pay);
        // An action_login extra of 1 opens the center in login mode, which starts on the Account
        // page instead of the home screen.
        assertEquals(1, opened.intent.getIntExtra("action_login", 0));
        assertEquals("Account", text(root(), "title_tv"));

        type(root(), "username_edt", "tanker");
        type(root(), "password_edt", "secret1");
        click(root(), "login_btn");
        // A successful login finishes the center with RESULT_OK and already shows the new user's
        // name in the header.
        assertEquals(Activity.RESULT_OK, Jobs.resultOf(center));
        assertEquals("tanker", text(root(), "user_name"));
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Jobs.dialogShown(pay);
        assertTrue(Jobs.channelDialog(pay).getDialog().isShowing());
    }

    @Test
    public void inLoginModeBackLeavesTheRegisterFormThenCancels() {
        // A mode of 1 matches the action_login extra the payment sends, so the center opens on the
        // login page.
        center = Jobs.userCenter(server, tanker, 1);
        click(root(), "regist_linear");
        assertNotNull(view(root(), "submit_btn"));
        // The first back only closes the register form and leaves the activity open; a second back
        // then cancels it.
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNull(view(root(), "submit_btn"));
        assertFalse(center.isFinishing());
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_CANCELED, Jobs.resultOf(center));
    }

    @Test
    public void aRecreatedUserCenterKeepsItsPagesAndHomeStillLeadsBack() {
        // Reuses the intent Jobs.userCenter builds, but wraps it in a controller so the activity
        // can be recreated.
        ActivityController<UserCenterActivity> controller =
                Robolectric.buildActivity(UserCenterActivity.class, Jobs.userCenter(server, tanker, 0).getIntent()).setup();
        center = controller.get();
        click(root(), "transaction_iv");
        // recreate() replaces the instance, so center has to be read again; idling lets the
        // restored page finish setting itself up before the title is checked.
        center = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchases", text(root(), "title_tv"));
        click(root(), "home_linear");
        assertEquals("User Center", text(root(), "title_tv"));
    }

    /**
     * The player id decides which server user the payment opens as, or whether it gets a temporary
     * one.
     */
    private PrineViaMainActivity pay(String player) {
        Order order = Jobs.order();
        order.setCpUserId(player);
        return Jobs.pay(Jobs.game(), order);
    }

    /** Starts the user center the payment asked for (request 3000), as Android would. */
    private ShadowActivity.IntentForResult open(PrineViaMainActivity pay) {
        ShadowActivity.IntentForResult opened = shadowOf(pay).getNextStartedActivityForResult();
        // Checking the request code ties the started activity to the payment's user-center
        // request, which receiveResult later answers.
        assertEquals(3000, opened.requestCode);
        center = Robolectric.buildActivity(UserCenterActivity.class, opened.intent).setup().get();
        // Runs the work posted to the main thread while the page is built, so views exist before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private View root() {
        // Searching from the decor view finds ids in the whole window, including fragments the
        // center swaps in.
        return center.getWindow().getDecorView();
    }
}
