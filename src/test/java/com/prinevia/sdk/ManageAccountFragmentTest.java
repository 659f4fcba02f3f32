/*
 * Tests login and registration in the user center's account page for a temporary user, against a
 * PayServer. setUp registers a user with an e-mail and creates a temporary guest tied to player-1.
 * It then opens the center as the guest, picks the account tile and waits for the login form. Each
 * test then checks what a login, a registration or a refusal leaves behind. It looks at the toast,
 * at PaySharedPrefs, at the server's user record and at the recorded requests, whose text also
 * shows whether anything was sent.
 */
package com.prinevia.sdk;

import static com.prinevia.testing.Jobs.click;
import static com.prinevia.testing.Jobs.text;
import static com.prinevia.testing.Jobs.type;
import static com.prinevia.testing.Jobs.view;
import static com.prinevia.testing.Jobs.waitForToast;
import static com.prinevia.testing.Jobs.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Log in and register in the user center (ManageAccountFragment), as a temporary user. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountFragmentTest {
    private PayServer server;
    private PayServer.User guest;
    private UserCenterActivity center;
    private View root;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        // This user has an e-mail, so logging in as it shows the find-password row.
        server.addUser("tanker", "secret1", "tanker@mail.example");
        // the temporary user the pre-order made for this player
        guest = server.addUser("guest1", null, null, "player-1");
        // The guest is marked temporary after it is added. The tests rely on that flag to see a
        // login or registration replace it.
        guest.temp = true;
        center = Jobs.userCenter(server, guest, 0);
        root = center.getWindow().getDecorView();
        click(root, "manage_amount_iv");
        // The account page appears after the click's posted work, so the test waits for the login
        // button before typing.
        waitForView(root, "login_btn");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTemporaryUserLogsInAndSeesTheSecurityCenter() {
        type(root, "username_edt", "tanker");
        type(root, "password_edt", "secret1");
        click(root, "login_btn");
        waitForView(root, "center_main");

        assertEquals(string("com_prinevia_paysdk_string_securityfragment_loginsuccess_toast"),
                ShadowToast.getTextOfLatestToast());
        PaySharedPrefs prefs = PaySharedPrefs.getInstance(center);
        // A login stores the account's server id, its name and a non-temporary flag in the shared
        // preferences.
        assertEquals(server.user("tanker").id, prefs.getUserId());
        assertEquals("tanker", prefs.getUserName());
        assertFalse(prefs.isTempUser());
        assertEquals("tanker", text(root, "user_name"));
        // an e-mail is bound (242): finding the password is offered
        assertEquals(View.VISIBLE, view(root, "find_rel").getVisibility());
        // the password went encrypted with the server's key
        assertFalse(server.requests().toString().contains("secret1"));
    }

    @Test
    public void aTemporaryUserRegistersAndBecomesThatUser() {
        click(root, "regist_linear");
        type(root, "username", "newtank");
        type(root, "password", "abc123");
        type(root, "confirm_pwd", "abc123");
        click(root, "submit_btn");
        waitForView(root, "center_main");

        assertEquals("Regist Success", ShadowToast.getTextOfLatestToast());
        // Registering turns the guest's own record into the new account: the name is new, the id
        // stays and it is no longer temporary.
        assertEquals("newtank", guest.name);
        assertFalse(guest.temp);
        assertEquals(guest.id, PaySharedPrefs.getInstance(center).getUserId());
        assertFalse(PaySharedPrefs.getInstance(center).isTempUser());
        // no e-mail given (status 0): nothing to find the password with
        assertEquals(View.INVISIBLE, view(root, "find_rel").getVisibility());
    }

    @Test
    public void namesAndPasswordsOutsideThePatternsAreRefusedBeforeAnyRequest() {
        click(root, "regist_linear");
        // Each row holds a name, a password, a confirmation, an e-mail and the message key it must
        // produce. The names are too short, contain an underscore or are too long, and the first
        // password is too short. The fifth row has a valid password but a confirmation with an
        // underscore. It fails the password pattern instead of the equality check, so the
        // confirmation is checked against the pattern before the two are compared.
        String[][] cases = {
                {"ab", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"user_1", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"abcdefghijklmnop", "abc123", "abc123", "", "com_prinevia_paysdk_string_username_not_match"},
                {"newtank", "abc12", "abc12", "", "com_prinevia_paysdk_string_password_not_match"},
                {"newtank", "abc12345", "abc_1234", "", "com_prinevia_paysdk_string_password_not_match"},
                {"newtank", "abc123", "abc124", "", "com_prinevia_paysdk_string_twopassword_not_match"},
                {"newtank", "abc123", "abc123", "tank.mail.example", "com_prinevia_paysdk_string_email_not_match"}};
        // All four fields are retyped each round, so a value from an earlier row cannot leak into
        // the next one.
        for (String[] c : cases) {
            type(root, "username", c[0]);
            type(root, "password", c[1]);
            type(root, "confirm_pwd", c[2]);
            type(root, "email", c[3]);
            click(root, "submit_btn");
            // The name and confirmation are put in the failure message, so a failing row can be
            // identified.
            assertEquals(c[0] + "/" + c[2], string(c[4]), ShadowToast.getTextOfLatestToast());
        }
        // None of the rows sends a registration request.
        assertFalse(server.requests().toString().contains("/api/user/reg.htm"));
    }

    @Test
    public void aRefusedLoginOrRegistrationShowsTheServersMessage() {
        // An empty name and password, then a name without a password, are both stopped before any
        // login request.
        click(root, "login_btn");
        type(root, "username_edt", "tanker");
        click(root, "login_btn");
        assertFalse(server.requests().toString().contains("/api/user/login.htm"));

        type(root, "password_edt", "wrong1");
        click(root, "login_btn");
        // The server's refusal is shown as its own message, and the user stays temporary.
        waitForToast("Wrong user name or password");
        assertTrue(PaySharedPrefs.getInstance(center).isTempUser());

        click(root, "regist_linear");
        type(root, "username", "tanker");
        type(root, "password", "abc123");
        type(root, "confirm_pwd", "abc123");
        click(root, "submit_btn");
        waitForToast("The user name is already taken");
        // A refused registration does not open the security center.
        assertNull(view(root, "center_main"));
    }

    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}
