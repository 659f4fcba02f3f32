/*
 * Runs the user center's transaction search against a local PayServer. The user is added with cp
 * user id "player-1", and orders paid with that id appear among their records. One test lists this
 * month's purchase and opens its detail. The other fills the dates through the picker, is refused
 * a start after the end, accepts a one-day range, and finds a purchase across a month's end. open
 * builds a new user center for every tile, so each search starts from the home screen.
 */
package com.prinevia.sdk;

import static com.prinevia.testing.Jobs.click;
import static com.prinevia.testing.Jobs.text;
import static com.prinevia.testing.Jobs.view;
import static com.prinevia.testing.Jobs.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Purchases and top-ups by date (TransactionSearchFragment), a record's detail (TransactionSearchDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class TransactionSearchFragmentTest {
    private PayServer server;
    private PayServer.User user;
    private UserCenterActivity center;
    private View root;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        // The fourth value, "player-1", is the id that orders must carry in setCpUserId to show up
        // for this user.
        user = server.addUser("tanker", "secret1", "", "player-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thisMonthsPurchaseIsListedAndItsDetailShown() {
        Order order = Jobs.order();
        order.setCpUserId("player-1");
        Jobs.pay(Jobs.game(), order);
        // Marked FULL and consumed, the order appears as "Paid" in its row.
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);

        open("transaction_iv");
        // No dates are typed; the fields as the fragment fills them cover the order just made.
        click(root, "search_btn");
        ListView records = records();
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        // The row puts the app id and the goods on two lines, and the price with no space, while
        // the detail below writes "0.99 USD" with a space.
        assertEquals("supertank\n100 gems", text(row, "goodsname"));
        assertEquals("0.99USD", text(row, "money"));
        assertEquals("Paid", text(row, "state"));

        shadowOf(records).performItemClick(0);
        waitForView(root, "orderid_tv");
        assertEquals(server.lastOrder().cyOrderId, text(root, "orderid_tv"));
        assertEquals("0.99 USD", text(root, "paymentamount_tv"));
        assertEquals("100 gems", text(root, "goodsname_tv"));
        // The payment time is shown exactly as the server stored clientOrderTime.
        assertEquals(server.lastOrder().clientOrderTime, text(root, "paymenttime_tv"));
    }

    @Test
    public void theDatesComeFromThePickerAndAStartAfterTheEndIsRefused() {
        // The charge tile opens the same search with the recharge title.
        open("chargedetail_iv");
        assertEquals(string("com_prinevia_paysdk_string_transactionserachfragment_title_recharge"),
                text(root, "title_tv"));

        // the picker opens on the field's date, its months counted from 0
        TextView start = view(root, "start_edt");
        start.setText("2024-03-15");
        click(root, "start_edt");
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = view(picker.getWindow().getDecorView(), "dpPicker");
        // DatePicker counts months from 0, so 2 is March from "2024-03-15".
        assertEquals(2, date.getMonth());
        assertEquals(15, date.getDayOfMonth());
        // Month 11 is December, so the field reads "2024-12-05" with month and day zero-padded,
        // and the picker closes on "sure".
        date.updateDate(2024, 11, 5);
        click(picker.getWindow().getDecorView(), "sure");
        assertEquals("2024-12-05", start.getText().toString());
        assertFalse(picker.isShowing());

        ((TextView) view(root, "end_edt")).setText("2024-12-04");
        // An end one day before the start gives a toast and sends no query.
        click(root, "search_btn");
        assertEquals(string("com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().toString().contains("queryrechargedetail"));

        ((TextView) view(root, "end_edt")).setText("2024-12-05");
        // Start and end on the same day are accepted, and both dates go into the query URL as
        // typed.
        click(root, "search_btn");
        assertEquals(0, records().getAdapter().getCount());
        assertTrue(server.requests().toString().contains("queryrechargedetail.htm?cyUserId=" + user.id
                + "&beginTime=2024-12-05&endTime=2024-12-05"));

        // a range over a month's end, here a purchase of January 31st, is searched and listed
        Order order = Jobs.order();
        order.setCpUserId("player-1");
        Jobs.pay(Jobs.game(), order);
        // The order time is changed on the server's record after payment, so the search below has
        // to match January 31st.
        server.lastOrder().clientOrderTime = "2025-01-31 23:30:00";
        open("transaction_iv");
        ((TextView) view(root, "start_edt")).setText("2025-01-31");
        ((TextView) view(root, "end_edt")).setText("2025-02-01");
        click(root, "search_btn");
        assertEquals(1, records().getAdapter().getCount());
    }

    /** The user center's home, then this tile. */
    private void open(String tile) {
        // A new activity each time, so root must be read again before any lookup.
        center = Jobs.userCenter(server, user, 0);
        root = center.getWindow().getDecorView();
        click(root, tile);
    }

    /** The records, once the search has answered. */
    private ListView records() {
        final ListView records = view(root, "data_list");
        // The list counts as answered once it has an adapter and is visible.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return records.getAdapter() != null && records.getVisibility() == View.VISIBLE;
            }
        });
        return records;
    }

    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}
