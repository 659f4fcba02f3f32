/*
 * Runs the card channel through its real screens. pay places an order on PrineViaMainActivity and
 * fixes its final status on the server, and openCards picks the card icon and starts
 * CreditCardFragmentActivity. Each test then finds the fragment in the root container and types
 * into it. The pages swap as each fragment reports, so shows waits for a resumed fragment of the
 * wanted type before anything touches it. paid and error end every flow by waiting for the
 * activity to finish and reading its 200 or 201 result, and the server's users, cards and requests
 * are read back to check what was bound, changed or charged.
 */
package com.prinevia.paysdk.channel.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.BindCardSignUpFragment;
import com.prinevia.sdk.CreditCardBindFragment;
import com.prinevia.sdk.CreditCardFragment;
import com.prinevia.sdk.CreditCardSecondFragment;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.RetrievePwdFragment;
import com.prinevia.testing.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import payserver.PayServer;

/** The credit card channel (65): CreditCardFragmentActivity and the pages it swaps on each fragment's result code. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardFragmentActivityTest {
    /**
     * VISA ends in 1111 and MASTER in 5100, the digits that the masked spinner label and
     * lastDigits are checked against.
     */
    private static final String VISA = "4111111111111111", MASTER = "5105105105105100";
    private PayServer server;
    private PayServer.User member;

    @Before
    public void start() {
        server = Jobs.startServer();
        // The member's game user id cp-tank is what pay sets as cpUserId when asMember is true.
        member = server.addUser("tank", "secret1", "", "cp-tank");
    }

    @After
    public void stop() {
        server.stop();
        // The stored channel id is emptied after each test, so a card channel remembered by one
        // test does not send the next one straight past the list.
        PaySharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setChannelId("");
    }

    /** The game's order paid by a guest (no game user) or the member; the order is marked paid as given. */
    private PrineViaMainActivity pay(boolean asMember, int status) {
        return pay(Jobs.order(), asMember, status);
    }

    private PrineViaMainActivity pay(Order order, boolean asMember, int status) {
        // An empty cpUserId is what these tests call a guest.
        order.setCpUserId(asMember ? "cp-tank" : "");
        PrineViaMainActivity pay = Jobs.pay(Jobs.game(), order);
        // The status is set as soon as the order exists, before any card page runs, so the outcome
        // the pages later see comes from this status.
        server.markOrder(server.lastOrder().cyOrderId, status, true);
        return pay;
    }

    /** Picks the card channel in the dialog and starts the card activity the trace leads to. */
    private static CreditCardFragmentActivity openCards(PrineViaMainActivity pay) {
        Jobs.pickChannel(pay, "65");
        return Jobs.startNext(pay, CreditCardFragmentActivity.class).get();
    }

    private static Fragment current(CreditCardFragmentActivity cards) {
        // The page shown is whichever fragment sits in the root container at that moment.
        return cards.getSupportFragmentManager().findFragmentById(ResourceUtils.getViewId(cards, "com_prinevia_activity_main_root"));
    }

    /** Waits until the activity shows a page of this type and returns its view. */
    private static View shows(CreditCardFragmentActivity cards, Class<? extends Fragment> type) {
        // A fragment counts only once it is resumed, so typing and clicks never reach a page that
        // is still being attached.
        Jobs.waitForPolling(() -> type.isInstance(current(cards)) && current(cards).isResumed());
        return current(cards).getView();
    }

    /** Logs in on the login page as the member. */
    private static void logIn(CreditCardFragmentActivity cards) {
        View login = shows(cards, LoginFragment.class);
        Jobs.type(login, "com_prinevia_paysdk_edit_usrname", "tank");
        Jobs.type(login, "com_prinevia_paysdk_edit_pwd", "secret1");
        Jobs.click(login, "com_prinevia_paysdk_btn_login");
    }

    /** Waits for the bound-card page to list the member's one card, the one ending in 5100, and returns its view. */
    private static View boundCardListed(CreditCardFragmentActivity cards) {
        View page = shows(cards, CreditCardSecondFragment.class);
        // The list fills after a server reply, so the test waits for exactly one entry. The card
        // shows masked, with only its last four digits.
        Jobs.waitForPolling(() -> Jobs.<Spinner>view(page, "com_prinevia_prinevia_paysdk_spinner").getCount() == 1);
        assertEquals("**** **** **** 5100", Jobs.<Spinner>view(page, "com_prinevia_prinevia_paysdk_spinner").getSelectedItem());
        return page;
    }

    private static void newCard(View page, String number, int month, int year, String cvv) {
        Jobs.type(page, "com_prinevia_paysdk_cc", number);
        // Spinner positions count from zero, so month 12 is position 11. Subtracting the constant
        // turns a year into its position in the year list.
        Jobs.<Spinner>view(page, "com_prinevia_prinevia_paysdk_spinner_month").setSelection(month - 1);
        Jobs.<Spinner>view(page, "com_prinevia_prinevia_paysdk_spinner_year").setSelection(year - 2014);
        Jobs.type(page, "com_prinevia_paysdk_cvv", cvv);
        Jobs.click(page, "com_prinevia_paysdk_buy");
    }

    /** Waits for the card activity's end, hands its result to PrineViaMainActivity and returns the game's result. */
    private static PaymentResult paid(PrineViaMainActivity pay, CreditCardFragmentActivity cards) {
        Jobs.waitForPolling(cards::isFinishing);
        Jobs.handBack(pay, cards);
        assertEquals(200, Jobs.resultOf(pay));
        PaymentResult result = (PaymentResult) shadowOf(pay).getResultIntent().getSerializableExtra("result");
        // Type 65 confirms the result came from the card channel.
        assertEquals("65", result.getChannel().getChannelType());
        return result;
    }

    private static Object error(CreditCardFragmentActivity cards) {
        Jobs.waitForPolling(cards::isFinishing);
        // 201 is the failure code, and the extra ec holds the PaymentErrorCode.
        assertEquals(201, shadowOf(cards).getResultCode());
        return shadowOf(cards).getResultIntent().getSerializableExtra("ec");
    }

    private int cardPayments() {
        // Counts every logged request on the card pay path. A check made on the device leaves the
        // count unchanged, while each refusal by the server raises it by one.
        return (int) server.requests().stream().filter(r -> r.contains("/api/card/pay.htm")).count();
    }

    /**
     * A guest pays with a new card and is then offered sign-up. The binding code arrives from the
     * server, and the agreement opens in a dialog. Creating tank2 binds the card with its last
     * digits, the sign-up password, and needPwdType 1 after the never option.
     */
    @Test
    public void aGuestPaysWithANewCardThenSignsUpAndBindsIt() {
        PrineViaMainActivity pay = pay(false, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        newCard(shows(cards, CreditCardFragment.class), VISA, 12, 2027, "123");
        View signUp = shows(cards, BindCardSignUpFragment.class);
        Jobs.waitFor(() -> Jobs.text(signUp, "com_prinevia_mimopay_phone_tip_tv_number").startsWith("Card binding code: PV"));
        Jobs.click(signUp, "com_prinevia_paysdk_cc_agree");
        // The agreement dialog holds a view with the same id as the link, so the wait looks for
        // that id in the latest dialog.
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getViewId(cards, "com_prinevia_paysdk_cc_agree")) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getViewId(cards, "com_prinevia_paysdk_cc_agree")))
                .getText().toString().startsWith("Card binding agreement"));
        Jobs.type(signUp, "com_prinevia_paysdk_edit_usrname", "tank2");
        Jobs.type(signUp, "com_prinevia_paysdk_edit_pwd", "secret22");
        Jobs.type(signUp, "com_prinevia_paysdk_edit_re_pwd", "secret22");
        Jobs.<CheckBox>view(signUp, "com_prinevia_paysdk_agree").setChecked(true);
        Jobs.click(signUp, "com_prinevia_paysdk_never");
        Jobs.click(signUp, "com_prinevia_paysdk_btn_create_usr");
        assertEquals(PaymentState.STATUS_FULL, paid(pay, cards).getPaymentState());
        PayServer.Card card = server.user("tank2").cards.get(0);
        assertEquals("1111", card.lastDigits());
        assertEquals("secret22", card.password);
        assertEquals(1, card.needPwdType);
    }

    /**
     * The launch intent is the one the screen built, but its trace bean extra is replaced with a
     * plain PayRequest, and the activity must still start.
     */
    @Test
    public void aRecreatedActivityLaunchedWithAPlainPaymentRequestKeepsItsNewCardForm() {
        PrineViaMainActivity pay = pay(true, PayServer.PROCESSING);
        Jobs.pickChannel(pay, "65");
        Intent intent = shadowOf(pay).getNextStartedActivityForResult().intent.putExtra(PrineVia.EXTRA_TRACE_BEAN, new PayRequest());
        // the member has no bound card, so the new-card form is the page shown, and the page kept
        ActivityController<CreditCardFragmentActivity> cards = Robolectric.buildActivity(CreditCardFragmentActivity.class, intent).setup();
        shows(cards.get(), CreditCardFragment.class);
        shows(cards.recreate().get(), CreditCardFragment.class);
    }

    @Test
    public void aMemberPaysWithABoundCardGivingItsPasswordWhenAsked() {
        // The fourth addCard argument is the card's needPwdType, as these tests read it back. With
        // 1 the first click pays, with 2 the password area shows after the first click, and with 3
        // it shows as soon as the list loads.
        server.addCard(member.id, MASTER, "cardpw1", 2);
        PrineViaMainActivity pay = pay(true, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        View page = boundCardListed(cards);
        Jobs.click(page, "com_prinevia_paysdk_buy");
        // The first click only reveals the password area and its prompt; the second click, with
        // the password typed, pays.
        Jobs.waitFor(() -> Jobs.view(page, "com_prinevia_paysdk_pwd_area").getVisibility() == View.VISIBLE);
        assertEquals("Enter the card's password", Jobs.text(page, "com_prinevia_paysdk_text_errmsg"));
        Jobs.type(page, "com_prinevia_paysdk_pwd", "cardpw1");
        Jobs.click(page, "com_prinevia_paysdk_buy");
        assertEquals(PaymentState.STATUS_FULL, paid(pay, cards).getPaymentState());
    }

    /**
     * Forgot password leads to a page that asks for the hidden digits and a new password.
     * Afterwards the unbind dialog refuses the old password and accepts the new one.
     */
    @Test
    public void aMemberResetsABoundCardsPasswordAndUnbindsIt() {
        PayServer.Card card = server.addCard(member.id, MASTER, "cardpw1", 3);
        CreditCardFragmentActivity cards = openCards(pay(true, PayServer.PROCESSING));
        View page = shows(cards, CreditCardSecondFragment.class);
        Jobs.waitForPolling(() -> Jobs.view(page, "com_prinevia_paysdk_pwd_area").getVisibility() == View.VISIBLE);
        Jobs.click(page, "com_prinevia_paysdk_forgot_pwd");
        View reset = shows(cards, RetrievePwdFragment.class);
        LinearLayout number = Jobs.view(reset, "com_prinevia_paysdk_card_layout");
        Jobs.waitFor(() -> number.getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        // Fixed parts of the number are TextViews and each gap is an EditText. digit starts at 6,
        // and substring(digit, ++digit) takes one character and moves on. So the first gap gets
        // MASTER's seventh digit, the next gap the eighth, and so on in child order.
        for (int i = 0, digit = 6; i < number.getChildCount(); i++) {
            View child = number.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setText(MASTER.substring(digit, ++digit));
            } else {
                shown.append(((TextView) child).getText());
            }
        }
        // Only the fixed parts are collected, so this checks what the page shows, separators
        // included.
        assertEquals("5105-10-10-5100", shown.toString());
        Jobs.type(reset, "com_prinevia_paysdk_edit_pwd", "newpass1");
        Jobs.type(reset, "com_prinevia_paysdk_edit_re_pwd", "newpass1");
        Jobs.click(reset, "com_prinevia_paysdk_buy");
        View again = shows(cards, CreditCardSecondFragment.class);
        assertEquals("Your card password is changed.", ShadowToast.getTextOfLatestToast());
        // The server's card object holds the new password as soon as the page returns.
        assertEquals("newpass1", card.password);

        Spinner spinner = Jobs.view(again, "com_prinevia_prinevia_paysdk_spinner");
        Jobs.waitForPolling(() -> spinner.getCount() == 1);
        View row = spinner.getAdapter().getDropDownView(0, null, spinner);
        // The adapter builds the drop-down row directly, and a raw ACTION_DOWN on its delete icon
        // is what opens the unbind dialog.
        Jobs.view(row, "com_prinevia_paysdk_cc_del").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Jobs.waitForPolling(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog unbind = ShadowDialog.getLatestDialog();
        View dialog = unbind.getWindow().getDecorView();
        assertEquals("Unbind the card ending in 5100? Enter its password to confirm.", Jobs.text(dialog, "com_prinevia_paysdk_text"));
        assertEquals("Yes", Jobs.text(dialog, "com_mobogenie_mimo_btn_ok"));
        Jobs.type(dialog, "com_prinevia_paysdk_edit_pwd", "cardpw1");
        Jobs.click(dialog, "com_mobogenie_mimo_btn_ok");
        // A wrong password keeps the dialog open with its message. The new password unbinds the
        // card, and with no card left the new-card form appears.
        Jobs.waitFor(() -> Jobs.text(dialog, "com_prinevia_paysdk_text_errmsg").equals("Wrong password"));
        Jobs.type(dialog, "com_prinevia_paysdk_edit_pwd", "newpass1");
        Jobs.click(dialog, "com_mobogenie_mimo_btn_ok");
        shows(cards, CreditCardFragment.class);
        assertTrue(member.cards.isEmpty());
    }

    /**
     * VISA is already bound to the member, so a guest entering it is sent to the login page.
     * Logging in pays and stores the member's id in the prefs.
     */
    @Test
    public void aGuestPayingWithAMembersCardLogsInFirst() {
        server.addCard(member.id, VISA, "cardpw1", 1);
        PrineViaMainActivity pay = pay(false, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        newCard(shows(cards, CreditCardFragment.class), VISA, 12, 2027, "123");
        logIn(cards);
        assertEquals(PaymentState.STATUS_FULL, paid(pay, cards).getPaymentState());
        assertEquals(member.id, PaySharedPrefs.getInstance(cards).getUserId());
    }

    /**
     * Logging in from the form's button leads to the member's bound card, whose needPwdType 1 lets
     * one click pay.
     */
    @Test
    public void aGuestWhoLogsInFromTheCardFormPaysWithTheMembersBoundCard() {
        server.addCard(member.id, MASTER, "cardpw1", 1);
        PrineViaMainActivity pay = pay(false, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        Jobs.click(shows(cards, CreditCardFragment.class), "com_prinevia_paysdk_btn_login");
        logIn(cards);
        View page = boundCardListed(cards);
        Jobs.click(page, "com_prinevia_paysdk_buy");
        assertEquals(PaymentState.STATUS_FULL, paid(pay, cards).getPaymentState());
    }

    /**
     * The member chooses add instead of the bound card, pays with VISA, then sets a card password
     * on the bind page. The agreement box is ticked only between the two submits. The new card
     * becomes the member's second, with needPwdType 3.
     */
    @Test
    public void aMemberAddsANewCardVerifiedThenBoundAfterThePayment() {
        server.addCard(member.id, MASTER, "cardpw1", 1);
        Order order = Jobs.order();
        // The percent sign must appear literally in the bind page's message.
        order.setProductName("Scope 100%");
        PrineViaMainActivity pay = pay(order, true, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        View page = shows(cards, CreditCardSecondFragment.class);
        Jobs.waitForPolling(() -> Jobs.view(page, "com_prinevia_paysdk_add_cc").getVisibility() == View.VISIBLE);
        Jobs.click(page, "com_prinevia_paysdk_add_cc");
        newCard(shows(cards, CreditCardFragment.class), VISA, 12, 2027, "123");
        View bind = shows(cards, CreditCardBindFragment.class);
        assertEquals("You received Scope 100%.", Jobs.text(bind, "com_prinevia_paysdk_currency"));
        Jobs.type(bind, "com_prinevia_paysdk_pwd", "cardpw2");
        Jobs.click(bind, "com_prinevia_paysdk_submit");
        Jobs.<CheckBox>view(bind, "com_prinevia_paysdk_agree").setChecked(true);
        Jobs.click(bind, "com_prinevia_paysdk_submit");
        assertEquals(PaymentState.STATUS_FULL, paid(pay, cards).getPaymentState());
        assertEquals("1111", member.cards.get(1).lastDigits());
        assertEquals(3, member.cards.get(1).needPwdType);
    }

    /**
     * An empty number and an empty CVV are stopped on the device, so no card pay request is
     * logged. Three cards then reach the server and are each refused with their own toast: a
     * number one digit off VISA, a two-digit CVV, and month 1 of the year list's first year.
     */
    @Test
    public void aNewCardIsCheckedBeforeItIsChargedAndErrorsEndTheActivity() {
        CreditCardFragmentActivity cards = openCards(pay(false, PayServer.PART));
        View page = shows(cards, CreditCardFragment.class);
        newCard(page, "", 12, 2027, "123");
        newCard(page, VISA, 12, 2027, "");
        assertEquals(0, cardPayments());
        String[][] refused = {{"4111111111111112", "12", "123", "Invalid card number"}, {VISA, "12", "12", "Invalid CVV"},
                {VISA, "1", "123", "The card has expired"}};
        for (String[] card : refused) {
            ShadowToast.reset();
            newCard(page, card[0], Integer.parseInt(card[1]), card[1].equals("1") ? 2014 : 2027, card[2]);
            Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(card[3], ShadowToast.getTextOfLatestToast());
        }
        // Three server refusals, one pay request each.
        assertEquals(3, cardPayments());
        // Going to login and back with the key returns to the form, which then pays the order
        // marked PART.
        Jobs.click(page, "com_prinevia_paysdk_btn_login");
        shows(cards, LoginFragment.class);
        cards.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        newCard(shows(cards, CreditCardFragment.class), VISA, 12, 2027, "123");
        // Half the price paid, and the game does not take part payments.
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, error(cards));

        // A second order, marked PROCESSING; the back key on the form ends it with USER_CANCELED.
        cards = openCards(pay(false, PayServer.PROCESSING));
        shows(cards, CreditCardFragment.class);
        cards.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PaymentErrorCode.USER_CANCELED, error(cards));
    }

    /**
     * The expiry year is ten years past the current one, set through newCard's year arithmetic.
     * The payment still reaches the sign-up page, whose message shows the percent sign literally.
     */
    @Test
    public void aGuestPaysWithACardExpiringYearsAheadForAProductWithAPercentSign() {
        Order order = Jobs.order();
        order.setProductName("50% more gems");
        PrineViaMainActivity pay = pay(order, false, PayServer.FULL);
        CreditCardFragmentActivity cards = openCards(pay);
        newCard(shows(cards, CreditCardFragment.class), VISA, 12, Calendar.getInstance().get(Calendar.YEAR) + 10, "123");
        assertEquals("You received 50% more gems.", Jobs.text(shows(cards, BindCardSignUpFragment.class), "com_prinevia_paysdk_currency"));
    }

    /**
     * The form is built with from_second but never attached, so it has no listener. onBackPressed
     * returns false and leaves the key to whatever called it.
     */
    @Test
    public void theCardFormWithoutAListenerLeavesTheBackKeyAlone() {
        CreditCardFragment form = new CreditCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("from_second", true);
        form.setArguments(args);
        assertFalse(form.onBackPressed());
    }

    /**
     * A touch down on delete followed at once by add must not open the unbind dialog later. After
     * a second of looper time, the form is still the current page.
     */
    @Test
    public void leavingTheBoundCardsRightAfterTouchingDeleteOpensNoDialog() {
        server.addCard(member.id, MASTER, "cardpw1", 1);
        CreditCardFragmentActivity cards = openCards(pay(true, PayServer.FULL));
        View page = boundCardListed(cards);
        Spinner spinner = Jobs.view(page, "com_prinevia_prinevia_paysdk_spinner");
        View row = spinner.getAdapter().getDropDownView(0, null, spinner);
        Jobs.view(row, "com_prinevia_paysdk_cc_del").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Jobs.click(page, "com_prinevia_paysdk_add_cc");
        shows(cards, CreditCardFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current(cards) instanceof CreditCardFragment);
    }

    /**
     * The first query is answered before the activity goes away, and the next one is still
     * scheduled over a second ahead.
     */
    @Test
    public void closingTheCardPagesWhileTheOrderIsPolledStopsTheQueries() throws InterruptedException {
        PrineViaMainActivity pay = pay(false, PayServer.PROCESSING);
        Jobs.pickChannel(pay, "65");
        ActivityController<CreditCardFragmentActivity> cards = Jobs.startNext(pay, CreditCardFragmentActivity.class);
        newCard(shows(cards.get(), CreditCardFragment.class), VISA, 12, 2027, "123");
        // Until the first query is answered and the next one waits its turn.
        Jobs.waitFor(() -> Jobs.queries(server) == 1
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
        // The card activity is torn down while the next query is still scheduled.
        cards.pause().stop().destroy();
        // Ten seconds of looper time, each with a short real sleep for other threads, give any
        // leftover query time to run, and the count must stay at one.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(1, Jobs.queries(server));
    }
}
