package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** The security center (PayStatusFragment) of a registered user: bind an e-mail, find and change the password. */
@RunWith(RobolectricTestRunner.class)
public class PayStatusFragmentTest {
    private PayServer server;
    private PayServer.User user;
    private UserCenterActivity center;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        user = server.addUser("tanker", "secret1", "");
        center = Jobs.userCenter(server, user, 0);
        openSecurityCenter();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anEmailIsBoundAndThenFindsThePassword() {
        // no e-mail bound yet: no way to find the password
        assertEquals(View.INVISIBLE, view("find_rel").getVisibility());
        click("bind_email");
        waitFor("bind_btn");
        type("password_edt", "secret1");
        type("email_edt", "tank@mail.example");
        click("bind_btn");
        waitForToast("Email has been send.");
        assertEquals("tank@mail.example", user.email);
        assertNull(view("bind_btn"));

        // back home and in again: now bound
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(Looper.getMainLooper()).idle();
        openSecurityCenter();
        assertEquals(View.VISIBLE, view("find_rel").getVisibility());
        click("bind_email");
        waitForToast("Already binded no need bind");
        assertEquals("tank@mail.example", text("email_tv"));

        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click("find_pwd");
        waitFor("find_pwd_btn");
        assertEquals("tanker", text("findusername_tv"));
        assertEquals("tank@mail.example", text("email_tv"));
        click("find_pwd_btn");
        waitForToast(string("com_prinevia_paysdk_string_securityfragment_emailsended_toast"));
        assertNull(view("find_pwd_btn"));
    }

    @Test
    public void thePasswordChangesOnlyWhenBothNewEntriesMatchThePattern() {
        click("reset_pwd");
        waitFor("update_btn");
        String[][] cases = {
                {"", "newpass1", "newpass1", "com_prinevia_paysdk_string_wrong_password"},
                {"secret1", "abc12", "abc12", "com_prinevia_paysdk_string_password_not_match"},
                {"secret1", "newpass1", "new_pass1", "com_prinevia_paysdk_string_password_not_match"},
                {"secret1", "newpass1", "newpass2", "com_prinevia_paysdk_string_twopassword_not_match"}};
        for (String[] c : cases) {
            type("old_password", c[0]);
            type("new_password", c[1]);
            type("reenter_password", c[2]);
            click("update_btn");
            assertEquals(string(c[3]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(server.requests().toString().contains("updatePassword"));

        type("reenter_password", "newpass1");
        click("update_btn");
        waitForToast("Update Success");
        assertEquals("newpass1", user.password);
        assertNull(view("update_btn"));
    }

    /** The account tile of a user who is not temporary opens the security center. */
    private void openSecurityCenter() {
        click("manage_amount_iv");
        waitFor("center_main");
    }

    private void waitFor(final String idName) {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(idName) != null;
            }
        });
    }

    private void waitForToast(final String text) {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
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

    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}
