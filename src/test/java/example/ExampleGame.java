/*
 * Runs a game activity that initialises PrineVia in onCreate, builds one order and pays. It then
 * replays Android's part under Robolectric: it builds PrineViaMainActivity from the recorded
 * intent and waits for the channel dialog. It prints the product, amount, currency, the first row
 * of channel icons and the wallet text. It taps the dialog's close button and hands the screen's
 * result back to GameActivity.onActivityResult, which prints it. The server is started once here
 * and not stopped.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.BaseRequest;
import com.prinevia.testing.Jobs;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServer;

/**
 * The example: a game that sells "100 gems" through the SDK, run under Robolectric against the pay
 * server's stand-in. It prints what the SDK's screen shows, presses the screen's close button and
 * prints what the SDK handed back. Not part of the test suite; run it with
 * {@code mvn -B -q test -Dtest=ExampleGame} (see README, "Example").
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The app secret the pay server gave the game (the stand-in is started with it below). */
    static final String APP_SECRET = "game-secret";

    /** The game's part: init the SDK once, pay for an order it builds, read the answer. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because init runs in onCreate, it has run by the time setup() returns and before
            // buyGems is called.
            PrineVia.init(this);
        }

        void buyGems() {
            Order order = new Order();
            order.setProductName("100 gems");
            order.setAmount(0.99);
            order.setCurrency("USD");
            order.setCountry("US");
            // A fixed order id, unlike Jobs.order, so every run sends the same id.
            order.setOrderID("game-order-1");
            // The order time is written with the SDK's own DATE_FORMAT.
            order.setCpOrderTime(PrineVia.DATE_FORMAT.format(new Date()));
            order.setAppSecret(APP_SECRET);
            PrineVia.pay(this, order);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only answers to REQUEST_PAY_CODE are read. Success carries the PaymentResult under
            // EXTRA_PAYMENT_RESULT and an error carries its code under EXTRA_ERROR_CODE. Any other
            // result code prints nothing.
            if (requestCode == PrineVia.REQUEST_PAY_CODE && resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
                System.out.println("Game got: " + resultCode + ", paid: " + data.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT));
            } else if (requestCode == PrineVia.REQUEST_PAY_CODE && resultCode == PrineVia.RESULT_PAY_CODE_ERROR) {
                System.out.println("Game got: " + resultCode + ", error: " + data.getSerializableExtra(PrineVia.EXTRA_ERROR_CODE));
            }
        }
    }

    @Test
    public void buyGems() {
        // The stand-in knows the app id of the manifest's meta-data and the game's secret.
        // It runs until the JVM ends, so the SDK's last background calls (icons, logs) still reach it.
        PayServer server = PayServer.start("supertank", APP_SECRET);
        // The SDK takes the server's url from this system property.
        System.setProperty(BaseRequest.SERVER_PROPERTY, server.url());

        // setup runs onCreate, so PrineVia.init is done before the order is paid.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.buyGems();

        // What Android does: open the SDK's screen, then show its channel dialog.
        PrineViaMainActivity screen = Jobs.dialogShown(Jobs.startNext(game, PrineViaMainActivity.class).get());
        // The dialog's view is read once, after dialogShown, so the prints below show its texts at
        // that moment.
        View dialog = Jobs.channelDialog(screen).getView();
        System.out.println("Product:  " + text(dialog, "com_prinevia_paysdk_product_name"));
        System.out.println("Amount:   " + text(dialog, "com_prinevia_paysdk_amount"));
        System.out.println("Currency: " + text(dialog, "com_prinevia_paysdk_currency"));
        System.out.println("Channels (" + text(dialog, "com_prinevia_paysdk_category_info") + "):");
        // Only the first channel row is listed, each icon by its content description.
        ViewGroup icons = Jobs.view(dialog, "com_prinevia_paysdk_channels_1");
        for (int i = 0; i < icons.getChildCount(); i++) {
            System.out.println("  - " + icons.getChildAt(i).getContentDescription());
        }
        // The wallet's balance text, under the SDK's id name banlenth.
        System.out.println("Wallet:   " + text(dialog, "com_prinevia_paysdk_banlenth"));

        System.out.println("Pressing the dialog's close button.");
        Jobs.view(dialog, "com_prinevia_paysdk_dialog_dismiss").performClick();
        // resultOf waits until the screen finishes; its return value is dropped, since the game
        // prints the result itself.
        Jobs.resultOf(screen);
        // What Android does: hand the screen's result back to the game.
        shadowOf(game).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Reads a TextView by the SDK's resource id name, as Jobs.text does.
     */
    private static String text(View root, String idName) {
        return Jobs.<TextView>view(root, idName).getText().toString();
    }
}
