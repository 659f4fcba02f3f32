/*
 * Helpers shared by the Robolectric payment tests. They start PayServer and point the SDK at it,
 * build a game activity and a valid order, and replay Android's part: building the activity a call
 * asked for, and handing a result back to the activity that started it for a result. Posted
 * main-thread work runs only when the looper is idled, so every wait goes through waitFor. It
 * idles the main looper and sleeps until a condition holds or 15 seconds pass, and waitForPolling
 * also moves the clock on so delayed work fires. A test calls startServer first, then pay, then
 * drives screens through dialogShown, channelDialog, view and click.
 */
package com.prinevia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.sdk.BaseRequest;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.PaymentChannelDialog;
import com.prinevia.sdk.ResourceUtils;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** What the job tests share: the server stand-in, a game's order, and starting the SDK's screen as the game does. */
public final class Jobs {
    /**
     * The server is started with this id and secret, and order() puts the same secret on every
     * order.
     */
    public static final String APP_ID = "supertank";
    public static final String APP_SECRET = "game-secret";

    private Jobs() {
    }

    /** Starts the server stand-in and points the SDK at it. */
    public static PayServer startServer() {
        PayServer server = PayServer.start(APP_ID, APP_SECRET);
        // The property is set before BaseRequest.init is called, so init runs with this server's
        // url in place.
        System.setProperty(BaseRequest.SERVER_PROPERTY, server.url());
        BaseRequest.init();
        return server;
    }

    /** A valid order, as a game builds it. */
    public static Order order() {
        Order order = new Order();
        order.setProductName("100 gems");
        order.setAmount(0.99);
        order.setCurrency("USD");
        order.setCountry("US");
        // nanoTime gives each order built in one run its own id.
        order.setOrderID("game-" + System.nanoTime());
        // The time is written with the SDK's own DATE_FORMAT, the same format the game example
        // uses.
        order.setCpOrderTime(PrineVia.DATE_FORMAT.format(new Date()));
        order.setAppSecret(APP_SECRET);
        return order;
    }

    /** A plain activity of the game, the one that calls PrineVia. */
    public static Activity game() {
        // setup takes the activity through create, start, resume and visible, so it can start
        // other activities at once.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A SIM of this country (e.g. "us") in the phone, so the channels that need one are offered. */
    public static void simCard(String country) {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso(country);
    }

    /** Hands the result the finished activity set back to the activity that started it for a result. */
    public static void handBack(Activity from, Activity started) {
        // receiveResult finds the request code by matching this intent against what from started
        // for a result. Therefore started must have been built from that same intent, as startNext
        // does.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Starts the activity that the game's last call asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // This removes the intent from from's recorded list, so each request is taken once. When
        // nothing is recorded, it gives null and the .intent access throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, while the SDK's background tasks talk to the server, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 15 seconds of real time, since the SDK's background work and the server
        // run in real time. Each round idles the main looper so their posted results run, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                // fail throws an AssertionError, which is an Error and not an Exception, so the
                // catch below lets it through as it is. Only exceptions from the condition or the
                // sleep get wrapped.
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity has finished and returns the result code it handed back. */
    public static int resultOf(final Activity activity) {
        // finish() sets isFinishing. The result code stays on the activity's shadow, where the
        // next line reads it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getResultCode();
    }

    /** As waitFor, and lets the SDK's delayed status queries come due: each round moves the main clock on by 0.5 s. */
    public static void waitForPolling(final Callable<Boolean> condition) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each call moves the main looper's clock 500 ms ahead and runs what came due. A
                // query delayed 3 s therefore fires by the sixth round, long before 3 s of real
                // time pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    /** PrineVia.pay as the game calls it, up to the channel dialog (or the end of the activity). */
    public static PrineViaMainActivity pay(Activity game, Order order) {
        // pay only asks Android to start PrineViaMainActivity. startNext builds the activity from
        // the recorded intent, and dialogShown waits for its channel dialog.
        PrineVia.pay(game, order);
        return dialogShown(startNext(game, PrineViaMainActivity.class).get());
    }

    /** Waits until the activity shows its channel dialog, or has finished. */
    public static PrineViaMainActivity dialogShown(final PrineViaMainActivity pay) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PaymentChannelDialog dialog = channelDialog(pay);
                // A finishing activity counts as done, so a flow that ends without a dialog does
                // not hang for 15 s. The null checks cover the time before the fragment exists and
                // before it has created its dialog.
                return pay.isFinishing() || dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        return pay;
    }

    /** The channel dialog ("payment") of PrineViaMainActivity, or null. */
    public static PaymentChannelDialog channelDialog(FragmentActivity pay) {
        // Gives null when no fragment has the tag "payment"; the cast throws if a fragment of
        // another type has it.
        return (PaymentChannelDialog) pay.getSupportFragmentManager().findFragmentByTag("payment");
    }

    /** The channel dialog's icon of the channel of this type (subject), or null. */
    public static View channelIcon(FragmentActivity pay, String type) {
        // Searches the dialog's whole view tree. The dialog must exist, or getView on null throws.
        return find(channelDialog(pay).getView(), type);
    }

    /** Taps this channel's icon in the dialog and waits for the activity it asks Android to start. */
    public static void pickChannel(FragmentActivity pay, String type) {
        channelIcon(pay, type).performClick();
        // peek leaves the intent recorded, so the caller can still take it with startNext.
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
    }

    private static View find(View view, String type) {
        // A view matches when its tag is an OrderDetail whose channel type equals the given type.
        if (view.getTag() instanceof OrderDetail && ((OrderDetail) view.getTag()).getChannelType().equals(type)) {
            return view;
        }
        // The search is depth-first, with children in order, so the first match in layout order
        // wins. For a view that is not a ViewGroup, the loop ends at once through the instanceof
        // check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of this id name (the SDK looks its ids up by name) under root. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View root, String idName) {
        // The id is looked up by name through ResourceUtils. The unchecked cast means a wrong T
        // fails only where the caller uses the view.
        return (T) root.findViewById(ResourceUtils.getViewId(root.getContext(), idName));
    }

    /**
     * Opens the user center for this user as the channel dialog does (actionLogin 0) or the
     * insufficient-balance dialog (1), after the pre-order stored the user, and waits for its first screen.
     */
    public static UserCenterActivity userCenter(PayServer server, PayServer.User user, int actionLogin) {
        Activity game = game();
        PaySharedPrefs prefs = PaySharedPrefs.getInstance(game);
        // The user goes into PaySharedPrefs before the user center starts, as the pre-order would
        // have stored it.
        prefs.setUserId(user.id);
        prefs.setUserName(user.name);
        prefs.setTempUser(user.temp);
        // start only records an intent on game; startNext then builds the activity from it.
        UserCenterActivity.start(game, user.id, "0", "USD", actionLogin, "US", server.publicKey(), user.temp);
        UserCenterActivity center = startNext(game, UserCenterActivity.class).get();
        // Runs what the activity posted while starting, so its first screen is in place.
        shadowOf(Looper.getMainLooper()).idle();
        return center;
    }

    /** Taps the view of this id name under root, then runs what the tap posted to the main thread. */
    public static void click(View root, String idName) {
        view(root, idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field of this id name under root, focused first as a user's tap does. */
    public static void type(View root, String idName, String text) {
        View field = view(root, idName);
        // Focus comes first so anything that reacts to focus runs as it would on a user's tap.
        field.requestFocus();
        ((TextView) field).setText(text);
    }

    /** The text of the TextView of this id name under root. */
    public static String text(View root, String idName) {
        return ((TextView) view(root, idName)).getText().toString();
    }

    /** Waits until a view of this id name is under root. */
    public static void waitForView(final View root, final String idName) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(root, idName) != null;
            }
        });
    }

    /** Waits until the latest toast shows this text. */
    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The latest toast text is null before any toast; equals then gives false, so the
                // wait goes on instead of throwing.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * On an SMS dialog (this tag) whose first query found the order open, and before which the server had been asked
     * this many queries: the user confirms a cancel on the late panel, then the order is paid. The cancel stands: the
     * dialog goes after the one query already due, its notice stays the cancel's, and the channel dialog shows again.
     */
    public static void lateCancelStandsWhenPaidAfter(PayServer server, PrineViaMainActivity pay, String tag, int before) {
        // root is kept so its texts can still be read after the fragment has been removed.
        View root = pay.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // The late panel counts as shown once the view timeout_dialog is visible.
        waitFor(() -> view(root, "timeout_dialog").getVisibility() == View.VISIBLE);
        click(root, "btn_cancel");
        click(root, "btn_confirm");
        // The order is paid only after the cancel has been confirmed.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);
        // before + 2 is the first query, which found the order open, plus the one already due at
        // the cancel. With before 3, the wait ends at the 5th query, once the SMS fragment is also
        // gone.
        waitForPolling(() -> queries(server) == before + 2 && pay.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // A further second of polling rounds, each moving the clock 0.5 s, gives any extra query
        // or result the time to happen before the checks below.
        long end = System.currentTimeMillis() + 1000;
        waitForPolling(() -> System.currentTimeMillis() > end);
        // The notice still shows the cancel's text, though the order is now paid.
        assertEquals("Cancel the payment? An SMS already sent may still be charged.", text(root, "notice_title"));
        assertFalse(pay.isFinishing());
        // The activity must bring the channel dialog back rather than finish.
        dialogShown(pay);
    }

    /** How many order queries the server has been asked so far. */
    public static int queries(PayServer server) {
        // Counts every request so far whose path contains the order query endpoint.
        return (int) server.requests().stream().filter(r -> r.contains("/api/order/query.htm")).count();
    }
}
