/*
 * Collects a card number, expiry month and year, and CVV, and groups the number into blocks of
 * four as it is typed. On Buy it joins the fields with dashes, encrypts the result and hands it to
 * startPayment from PaymentFragment. bindViews runs from onCreateView, and fillProductInfo later
 * fills those views with price, order and stored user name in onActivityCreated, so that order
 * must hold. Entry and exit times, the Buy press count and whether a payment finished are sent as
 * one event when the view is destroyed. Back and login presses reach the result listener as codes
 * 9 and 0.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardFragment extends PaymentFragment {

    /**
     * Two-digit strings keep the leading zero in the month part of the card string, e.g. "05".
     */
    private static final String[] MONTHS = new String[] { "01", "02", "03",
            "04", "05", "06", "07", "08", "09", "10", "11", "12" };

    private Button buyButton;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cardNumberEdit;
    private EditText cvvEdit;

    private TextView productNameView;
    private TextView currencyView;
    private TextView amountView;

    private View loginArea;
    private TextView userNameView;
    private Button loginButton;
    /**
     * enterTime is set in onCreateView and exitTime in onDestroyView, both in epoch milliseconds;
     * reportStatus sends them as "et" and "qt".
     */
    private long enterTime;
    private long exitTime;

    private TextWatcher cardNumberWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String data = s.toString();
            // Spaces are stripped before regrouping so old separators do not pile up; e.g. typing
            // "12345" yields "1234 5".
            data = CreditCardFragment.this.formatCardNumber(data.replaceAll(" ",
                    ""));

            // setText fires this watcher again; on that pass the text already matches, so the else
            // branch moves the cursor to the end and the loop stops. An empty field gives null
            // here and also takes the else branch, with the cursor at 0.
            if (data != null && !data.equals(s.toString())) {
                CreditCardFragment.this.cardNumberEdit.setText(data);
            } else {
                // otherwise set cursor position to end
                CreditCardFragment.this.cardNumberEdit.setSelection(s.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (CreditCardFragment.this.resultListener != null) {
                // Code 0 with a null intent is how a login press is passed on; the listener
                // decides what follows.
                CreditCardFragment.this.resultListener.onFragmentResult(0, null);
            }
        }
    };
    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every press is counted, valid or not, and reported later as "rt".
            clickCount++;
            if (validateInput()) {
                // When login is offered the request is sent with createNew false, otherwise true.
                if (getArguments().getBoolean("show_login")) {

                    submitPayment(false);
                } else {
                    submitPayment(true);
                }
            }
        }
    };

    /**
     * Only checks that the fields are non-empty, not their length or digits; the card number is
     * checked first, so at most one field shakes per press.
     */
    private boolean validateInput() {

        boolean result = false;
        Animation shakeAnimation = AnimationUtils.loadAnimation(activity,
                ResourceUtils.getAnimId(activity,
                        "com_prinevia_paysdk_shake"));
        final String cardNumber = cardNumberEdit.getText().toString();
        final String cvv = cvvEdit.getText().toString();
        if (TextUtils.isEmpty(cardNumber)) {
            cardNumberEdit.startAnimation(shakeAnimation);
        } else if (TextUtils.isEmpty(cvv)) {
            cvvEdit.startAnimation(shakeAnimation);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * With a result listener, returns true after sending USER_CANCELED with code 9 in two cases:
     * login is required while the fragment is resumed, or from_second is set.
     */
    @Override
    public boolean onBackPressed() {

        boolean result = false;
        final Bundle args = getArguments();
        boolean needLogin = false;
        boolean fromSecond = false;
        if (args != null) {
            needLogin = args.getBoolean("show_login");
            fromSecond = args.getBoolean("from_second");
        }
        // && binds tighter than ||, so fromSecond alone is enough even when the fragment is not
        // resumed.
        if (this.resultListener != null && (needLogin && this.isResumed()
                || fromSecond)) {

            Intent intent = new Intent();
            intent.putExtra("ec", PaymentErrorCode.USER_CANCELED);
            this.resultListener.onFragmentResult(9, intent);
            result = true;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root.
        final View view = inflater.inflate(ResourceUtils.getLayoutId(activity,
                "com_prinevia_paysdk_credit_card"), null);
        bindViews(view);
        enterTime = System.currentTimeMillis();
        // Resets the counter held in PaymentFragment so each new view counts only its own presses.
        clickCount = 0;
        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        exitTime = System.currentTimeMillis();
        // Reporting comes after exitTime is set so "qt" carries the exit time.
        reportStatus();
    }

    @Override
    protected void reportStatus() {

        final String cardNumber = cardNumberEdit.getText().toString();
        final String cvv = cvvEdit.getText().toString();
        // Concatenation makes this true only when both the card number and the CVV are empty.
        boolean emptyPayment = TextUtils.isEmpty(cardNumber + cvv);
        ErrorReport errorReport = new ErrorReport(
                (this.loginArea.getVisibility() == View.VISIBLE) ? 108 : 114);
        JSONObject object = new JSONObject();
        try {
            object.put("et", enterTime);
            object.put("qt", exitTime);
            object.put("ep", emptyPayment);
            object.put("st", paymentDone);
            object.put("rt", clickCount);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        errorReport.put(EventKey.ExtraMsg, object.toString());
        EventTracker.getInstance().report(errorReport);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views found by bindViews exist; price and order come
        // from the superclass.
        fillProductInfo();
    }

    private void fillProductInfo() {

        currencyView.setText(price.getCurrency());
        amountView.setText(String.valueOf(price.getAmount()));
        productNameView.setText(order.getProductName());
        final String userName = PaySharedPrefs.getInstance(this.activity).getUserName();
        // An empty stored name leaves the text the layout already has.
        if (!TextUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        }
    }

    private void bindViews(View root) {

        productNameView = (TextView) root.findViewById(ResourceUtils
                .getViewId(activity, "com_prinevia_paysdk_product_name"));
        currencyView = (TextView) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_paysdk_currency"));
        amountView = (TextView) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_paysdk_amount"));
        loginArea = root.findViewById(ResourceUtils.getViewId(activity,
                "com_prinevia_paysdk_login_area"));
        userNameView = (TextView) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_paysdk_user_name"));
        // The login area shows only when show_login is set and the stored user is temporary. Here
        // getArguments must be non-null, unlike in onBackPressed.
        final boolean showLogin = getArguments()
                .getBoolean("show_login");
        boolean isTempUser = PaySharedPrefs.getInstance(activity)
                .isTempUser();
        if (showLogin && isTempUser) {
            loginArea.setVisibility(View.VISIBLE);
        } else {
            loginArea.setVisibility(View.GONE);
        }

        cardNumberEdit = (EditText) root.findViewById(ResourceUtils
                .getViewId(activity, "com_prinevia_paysdk_cc"));
        cardNumberEdit.addTextChangedListener(cardNumberWatcher);

        monthSpinner = (Spinner) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_prinevia_paysdk_spinner_month"));
        yearSpinner = (Spinner) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_prinevia_paysdk_spinner_year"));
        // The adapters are attached to the spinners found just above, so these calls must follow
        // the lookups.
        setupMonthSpinner();
        setupYearSpinner();
        cvvEdit = (EditText) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_paysdk_cvv"));
        buyButton = (Button) root.findViewById(ResourceUtils
                .getViewId(activity, "com_prinevia_paysdk_buy"));
        buyButton.setOnClickListener(buyClickListener);

        loginButton = (Button) root.findViewById(ResourceUtils.getViewId(
                activity, "com_prinevia_paysdk_btn_login"));
        loginButton.setOnClickListener(loginClickListener);
    }

    private void setupMonthSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity,
                ResourceUtils.getLayoutId(activity,
                        "com_prinevia_paysdk_spinner_text"));
        for (String month : MONTHS) {
            adapter.add(month);
        }
        monthSpinner.setAdapter(adapter);
    }

    private void setupYearSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity,
                ResourceUtils.getLayoutId(activity,
                        "com_prinevia_paysdk_spinner_text"));
        // Years 2014 through 13 years after the current one; the upper bound is exclusive.
        for (int year = 2014; year < Calendar.getInstance().get(Calendar.YEAR) + 14; year++) {
            adapter.add(String.valueOf(year));
        }
        yearSpinner.setAdapter(adapter);
    }

    /**
     * Groups characters in fours with single spaces between, leaving no trailing space.
     */
    public String formatCardNumber(String rawNumber) {

        String formattedNumber = null;

        if (!TextUtils.isEmpty(rawNumber)) {
            if (rawNumber != null) {
                // Four or fewer characters, e.g. "1234", come back unchanged; an empty or null
                // input gives null.
                if (rawNumber.length() > 4) {
                    int groupCount = rawNumber.length() / 4;
                    int remainder = rawNumber.length() % 4;
                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < groupCount; i++) {
                        builder.append(
                                rawNumber.substring(i * 4, (i + 1) * 4))
                                .append(" ");
                        // Trace: "1234567890" gives groupCount 2 and remainder 2, so "1234 5678 "
                        // gets "90" appended, giving "1234 5678 90".
                        if (i == groupCount - 1) {
                            if (remainder != 0) {
                                builder.append(rawNumber.subSequence(
                                        groupCount * 4, rawNumber.length()));
                            } else {
                                // With remainder 0, e.g. "12345678", the space after "5678" is
                                // removed, giving "1234 5678".
                                builder.delete(
                                        (builder.toString().length() - 1),
                                        (builder.toString().length()));
                            }
                        }
                    }

                    formattedNumber = builder.toString();

                } else {
                    formattedNumber = rawNumber;
                }
            }
        }
        return formattedNumber;
    }

    private void submitPayment(final boolean createNew) {

        String cardInfo = buildCardInfo();
        // A failed encryption was already reported in buildCardInfo; no request is sent and
        // nothing is shown to the user.
        if (cardInfo == null) {
            return;
        }
        CardPaymentRequest request = new CardPaymentRequest();
        request.setCreateNew(createNew);
        request.setPayType(1);
        request.setCardInfo(cardInfo);
        request.setAppId(Utils.getAppId(activity));
        request.setChannelId(channel
                .getChannelId());
        // This replaces the 1 set above, so the pay type sent is the channel's.
        request.setPayType(channel
                .getPayType());
        request.setChannelName(channel
                .getChannelName());
        // startPayment keeps this request so the later verify and result steps can read its card
        // info.
        startPayment(request);
    }

    private String buildCardInfo() {

        String card = cardNumberEdit.getText().toString();
        String month = monthSpinner.getSelectedItem().toString();
        String year = yearSpinner.getSelectedItem().toString();
        String cvv = cvvEdit.getText().toString();
        StringBuffer builder = new StringBuffer();
        // Plain text is number-cvv-year-month with spaces removed, e.g. "4111 1111", CVV 123, 2016
        // and 05 become "41111111-123-2016-05" before encryption.
        builder.append(card.replace(" ", ""));
        builder.append("-");
        builder.append(cvv);
        builder.append("-");
        builder.append(year);
        builder.append("-");
        builder.append(month);
        String encrypted = null;
        try {
            encrypted = CryptoUtils.encrypt(builder.toString(),
                    AnalyticsManager.getCardKey());
        } catch (Exception ex) {
            // Any exception is reported as event 108 with its message, and null is returned to
            // submitPayment.
            ErrorReport errorReport = new ErrorReport(108);
            errorReport.put(EventKey.ExceptionMsg,
                    "buildCardInfo security exception:" + ex.getMessage());
            EventTracker.getInstance().report(errorReport);
            ex.printStackTrace();
        }

        return encrypted;
    }
}
