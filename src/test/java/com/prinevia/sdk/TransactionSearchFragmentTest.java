package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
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

    @Before
    public void setUp() {
        server = Jobs.startServer();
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
        server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true);

        center = Jobs.userCenter(server, user, 0);
        click("transaction_iv");
        click("search_btn");
        final ListView records = (ListView) view("data_list");
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return records.getAdapter() != null && records.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("supertank\n100 gems", text(row, "goodsname"));
        assertEquals("0.99USD", text(row, "money"));
        assertEquals("Paid", text(row, "state"));

        shadowOf(records).performItemClick(0);
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view("orderid_tv") != null;
            }
        });
        View detail = center.getWindow().getDecorView();
        assertEquals(server.lastOrder().cyOrderId, text(detail, "orderid_tv"));
        assertEquals("0.99 USD", text(detail, "paymentamount_tv"));
        assertEquals("100 gems", text(detail, "goodsname_tv"));
        assertEquals(server.lastOrder().clientOrderTime, text(detail, "paymenttime_tv"));
    }

    @Test
    public void theDatesComeFromThePickerAndAStartAfterTheEndIsRefused() {
        center = Jobs.userCenter(server, user, 0);
        click("chargedetail_iv");
        assertEquals(string("com_prinevia_paysdk_string_transactionserachfragment_title_recharge"), text(
                center.getWindow().getDecorView(), "title_tv"));

        // the picker opens on the field's date, its months counted from 0
        TextView start = (TextView) view("start_edt");
        start.setText("2024-03-15");
        click("start_edt");
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = (DatePicker) Jobs.view(picker.getWindow().getDecorView(), "dpPicker");
        assertEquals(2, date.getMonth());
        assertEquals(15, date.getDayOfMonth());
        date.updateDate(2024, 11, 5);
        Jobs.view(picker.getWindow().getDecorView(), "sure").performClick();
        assertEquals("2024-12-05", start.getText().toString());
        assertFalse(picker.isShowing());

        ((TextView) view("end_edt")).setText("2024-12-04");
        click("search_btn");
        assertEquals(string("com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().toString().contains("queryrechargedetail"));

        ((TextView) view("end_edt")).setText("2024-12-05");
        click("search_btn");
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) view("data_list")).getAdapter() != null;
            }
        });
        assertTrue(server.requests().toString().contains("queryrechargedetail.htm?cyUserId=" + user.id
                + "&beginTime=2024-12-05&endTime=2024-12-05"));
    }

    private View view(String idName) {
        return Jobs.view(center.getWindow().getDecorView(), idName);
    }

    private void click(String idName) {
        view(idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, String idName) {
        return ((TextView) Jobs.view(root, idName)).getText().toString();
    }

    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}
