/*
 * Works the security center for a user added to the PayServer: setUp opens the user center, its
 * account tile and then the security center. The first test binds an e-mail, leaves and reopens to
 * see the bound state, and asks for the password by mail. The second tries password changes that
 * each break one rule, checking that none reaches the server, then makes a valid change. Each
 * check reads the server's user record or its request log, not just the screen.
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

import android.view.KeyEvent;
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

/** The security center (SecurityCenterFragment) of a registered user: bind an e-mail, find and change the password. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCenterFragmentTest {
    private PayServer server;
    /**
     * The server's record of the user; the tests read its email and password after each change.
     */
    private PayServer.User user;
    private UserCenterActivity center;
    private View root;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        user = server.addUser("tanker", "secret1", "");
        // 0 is passed on to Jobs.userCenter as it stands.
        center = Jobs.userCenter(server, user, 0);
        root = center.getWindow().getDecorView();
        openSecurityCenter();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anEmailIsBoundAndThenFindsThePassword() {
        // no e-mail bound yet: no way to find the password
        assertEquals(View.INVISIBLE, view(root, "find_rel").getVisibility());
        // Binding asks for the account password together with the new address.
        click(root, "bind_email");
        waitForView(root, "bind_btn");
        type(root, "password_edt", "secret1");
        type(root, "email_edt", "tank@mail.example");
        click(root, "bind_btn");
        waitForToast("Email has been send.");
        // The address is checked on the server's user record, not only on screen.
        assertEquals("tank@mail.example", user.email);
        // The bind panel closes once the mail is sent.
        assertNull(view(root, "bind_btn"));

        // back home and in again: now bound
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        openSecurityCenter();
        assertEquals(View.VISIBLE, view(root, "find_rel").getVisibility());
        // A bound account refuses a second bind with a toast and shows the current address.
        click(root, "bind_email");
        waitForToast("Already binded no need bind");
        assertEquals("tank@mail.example", text(root, "email_tv"));

        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click(root, "find_pwd");
        waitForView(root, "find_pwd_btn");
        // The find-password panel fills in the user name and bound address by itself; nothing is
        // typed.
        assertEquals("tanker", text(root, "findusername_tv"));
        assertEquals("tank@mail.example", text(root, "email_tv"));
        click(root, "find_pwd_btn");
        waitForToast(string("com_prinevia_paysdk_string_securityfragment_emailsended_toast"));
        // The panel closes after the mail goes out.
        assertNull(view(root, "find_pwd_btn"));
    }

    @Test
    public void thePasswordChangesOnlyWhenBothNewEntriesMatchThePattern() {
        click(root, "reset_pwd");
        waitForView(root, "update_btn");
        // Each row holds old, new and re-entered password plus the toast's resource name; each row
        // breaks one rule, such as an empty old password or two different new ones.
        String[][] cases = {
                {"", "newpass1", "newpass1", "com_prinevia_paysdk_string_wrong_password"},
                {"secret1", "abc12", "abc12", "com_prinevia_paysdk_string_password_not_match"},
                {"secret1", "newpass1", "new_pass1", "com_prinevia_paysdk_string_password_not_match"},
                {"secret1", "newpass1", "newpass2", "com_prinevia_paysdk_string_twopassword_not_match"}};
        for (String[] c : cases) {
            type(root, "old_password", c[0]);
            type(root, "new_password", c[1]);
            type(root, "reenter_password", c[2]);
            click(root, "update_btn");
            assertEquals(string(c[3]), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused tries reached the server.
        assertFalse(server.requests().toString().contains("updatePassword"));

        // Only the re-entered field changes: the last row left "secret1" and "newpass1" in the
        // other fields, so all three are now valid.
        type(root, "reenter_password", "newpass1");
        click(root, "update_btn");
        waitForToast("Update Success");
        assertEquals("newpass1", user.password);
        // the passwords go in the form body, not in the URL
        assertTrue(server.requests().toString().contains(
                "POST /api/user/updatePassword.htm userName=tanker&oldPwd=secret1&newPwd=newpass1&"));
        // A successful change closes the panel.
        assertNull(view(root, "update_btn"));
    }

    /** The account tile of a user who is not temporary opens the security center. */
    private void openSecurityCenter() {
        // Waits for the account tile, since the user center shows it only after loading.
        waitForView(root, "manage_amount_iv");
        click(root, "manage_amount_iv");
        waitForView(root, "center_main");
    }

    /**
     * Looks the text up by resource name, so the assertions follow the app's strings.
     */
    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}
