package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Log in and register in the user center (ManageAccountFragment). */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountFragmentTest {
    private PayServer server;
    private PayServer.User guest;
    private UserCenterActivity center;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        server.addUser("tanker", "secret1", "tanker@mail.example");
        // the temporary user the pre-order made for this player
        guest = server.addUser("guest1", null, null, "player-1");
        guest.temp = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTemporaryUserLogsInAndSeesTheSecurityCenter() {
        openAccount();
        type("username_edt", "tanker");
        type("password_edt", "secret1");
        click("login_btn");
        waitFor("center_main");

        String id = server.user("tanker").id;
        assertEquals(string("com_prinevia_paysdk_string_securityfragment_loginsuccess_toast"),
                ShadowToast.getTextOfLatestToast());
        PaySharedPrefs prefs = PaySharedPrefs.getInstance(center);
        assertEquals(id, prefs.getUserId());
        assertEquals("tanker", prefs.getUserName());
        assertFalse(prefs.isTempUser());
        assertEquals("tanker", text("user_name"));
        // an e-mail is bound (242): finding the password is offered
        assertEquals(View.VISIBLE, view("find_rel").getVisibility());
        assertFalse(server.requests().toString().contains("secret1"));
    }

    @Test
    public void aTemporaryUserRegistersAndBecomesThatUser() {
        openAccount();
        click("regist_linear");
        type("username", "newtank");
        type("password", "abc123");
        type("confirm_pwd", "abc123");
        click("submit_btn");
        waitFor("center_main");

        assertEquals("Regist Success", ShadowToast.getTextOfLatestToast());
        assertEquals("newtank", guest.name);
        assertFalse(guest.temp);
        assertEquals(guest.id, PaySharedPrefs.getInstance(center).getUserId());
        assertFalse(PaySharedPrefs.getInstance(center).isTempUser());
        // no e-mail given (status 0): nothing to find the password with
        assertEquals(View.INVISIBLE, view("find_rel").getVisibility());
    }

    @Test
    public void namesAndPasswordsOutsideThePatternsAreRefusedBeforeAnyRequest() {
        openAccount();
        click("regist_linear");
        String[][] cases = {
                {"ab", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"user_1", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"abcdefghijklmnop", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"newtank", "abc12", "abc12", "", "com_prinevia_paysdk_string_password_not_match"},
                {"newtank", "abc12345", "abc_1234", "", "com_prinevia_paysdk_string_password_not_match"},
                {"newtank", "abc123", "abc124", "", "com_prinevia_paysdk_string_twopassword_not_match"},
                {"newtank", "abc123", "abc123", "tank.mail.example", "com_prinevia_paysdk_string_email_not_match"}};
        for (String[] c : cases) {
            type("username", c[0]);
            type("password", c[1]);
            type("confirm_pwd", c[2]);
            type("email", c[3]);
            click("submit_btn");
            assertEquals(c[0] + "/" + c[1], string(c[4]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(server.requests().toString().contains("/api/user/reg.htm"));
    }

    @Test
    public void aRefusedLoginOrRegistrationShowsTheServersMessage() {
        openAccount();
        click("login_btn");
        type("username_edt", "tanker");
        click("login_btn");
        assertFalse(server.requests().toString().contains("/api/user/login.htm"));

        type("password_edt", "wrong1");
        click("login_btn");
        waitForToast("Wrong user name or password");
        assertTrue(PaySharedPrefs.getInstance(center).isTempUser());

        click("regist_linear");
        type("username", "tanker");
        type("password", "abc123");
        type("confirm_pwd", "abc123");
        click("submit_btn");
        waitForToast("The user name is already taken");
        assertNull(view("center_main"));
    }

    /** From the user center's home to the account screen. */
    private void openAccount() {
        center = Jobs.userCenter(server, guest, 0);
        click("manage_amount_iv");
        waitFor("login_btn");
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
