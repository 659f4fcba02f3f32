package com.prinevia.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.BaseRequest;

import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import payserver.PayServer;

/** What the job tests share: the server stand-in, a game's order, and starting the SDK's screen as the game does. */
public final class Jobs {
    public static final String APP_ID = "supertank";
    public static final String APP_SECRET = "game-secret";

    private Jobs() {
    }

    /** Starts the server stand-in and points the SDK at it. */
    public static PayServer startServer() {
        PayServer server = PayServer.start(APP_ID, APP_SECRET);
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
        order.setOrderID("game-" + System.nanoTime());
        order.setCpOrderTime(PrineVia.DATE_FORMAT.format(new Date()));
        order.setAppSecret(APP_SECRET);
        return order;
    }

    /** A plain activity of the game, the one that calls PrineVia. */
    public static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity that the game's last call asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, while the SDK's background tasks talk to the server, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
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
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getResultCode();
    }
}
