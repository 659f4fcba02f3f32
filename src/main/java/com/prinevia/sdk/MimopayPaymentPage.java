/*
 * Builds a Mimopay client from the channel's pay id and extra config, reads a phone number or
 * voucher code, and starts the execute call that matches the channel type. The callback reports
 * each result and forwards SUCCESS and ERROR to PaymentHandler, which routes a success by its
 * first array item. Voucher codes start polling, xlAirtimeCode shows a tip dialog, and
 * upointAirtimeCode yields an SMS text and destination that are either sent from the device or
 * shown in a dialog. smsText, smsDestination and lastInput persist, so a repeated upoint press
 * reuses that answer and a changed number fails the payment.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Environment;
import com.prinevia.paysdk.utils.Utils;
import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment page for the channels served through Mimopay. The channel type decides which execute
 * call is made and which hint is shown. Results come back on the callback and are forwarded
 * through resultHandler, so the follow-up work runs on the thread that built the page.
 */
public class MimopayPaymentPage extends BasePaymentView {

    private static final String TAG = MimopayPaymentPage.class.getName();

    /**
     * These ids are compared with equals against channel.getChannelType() to choose the execute
     * call, the input hint and the error toast.
     */
    public static final String upointAirtimeChannel = String.valueOf(91);
    public static final String xlAirtimeChannel = String.valueOf(90);
    public static final String sevelinChannel = String.valueOf(13);
    public static final String smartfrenChannel = String.valueOf(12);
    public static final String xlHrnChannel = String.valueOf(15);

    /**
     * These are compared with the first item of a successful callback array in handleResult; only
     * sevelinCode and smartfrenCode are also sent, as the product passed to executeTopup.
     */
    private final String xlAirtimeCode = "xl_airtime";
    private final String upointAirtimeCode = "upoint_airtime";
    private final String sevelinCode = "sevelin";
    private final String smartfrenCode = "smartfren";
    private final String xlHrnCode = "xl_hrn";

    private Mimopay mimopay;

    /**
     * The static handler subclass holds the page only through a WeakReference, so queued messages
     * do not keep the page strongly reachable.
     */
    private PaymentHandler resultHandler;
    /**
     * Holds only the most recently shown dialog, so resetPaymentUi can cancel it.
     */
    private Dialog dialog;
    /**
     * Set to true by the pay button and to false by clickHereView; handleUpointParams sends the
     * SMS itself only when this is true and a SIM is available.
     */
    private boolean smsMode = false;
    /**
     * smsText and smsDestination keep the last upoint answer so a later press can act on it
     * without a new request.
     */
    private String smsText = "";
    private String smsDestination = "";
    /**
     * The number that the stored upoint answer was requested for.
     */
    private String lastInput = "";

    private MimopayInterface callback = new MimopayInterface() {
        @Override
        public void onReturn(String returnStr, ArrayList<String> returnArray) {

            // Dismisses the loading dialog that submitInput opened, whatever the status.
            dismissLoadingDialog();

            // The report lists the current input and then every returned item. For example, input
            // "0812", status "SUCCESS" and items [a, b] give "mimoCallback:SUCCESS,0812,a,b,".
            StringBuffer buffer = new StringBuffer();
            buffer.append(editWithPayButton.getText().toString() + ",");
            if (returnArray != null) {
                for (int i = 0; i < returnArray.size(); i++) {
                    buffer.append(returnArray.get(i) + ",");
                }
            }
            String extraMsg = "mimoCallback:" + returnStr + "," + buffer.toString();
            ErrorReport error = new ErrorReport(104);
            error.put(EventKey.ChannelType, channel.getChannelType());
            error.put(EventKey.ExtraMsg, extraMsg);
            error.put(EventKey.SerialNumber, trace.getSerialNumber());
            EventTracker.getInstance().report(error);

            Log.v("mimoCallback", "result:" + returnStr);

            // SUCCESS and ERROR are matched ignoring case; any other status sends no message to
            // the handler.
            if (returnStr.equalsIgnoreCase("SUCCESS")) {
                Message msg = new Message();
                msg.obj = returnArray;
                msg.what = 100;
                resultHandler.sendMessage(msg);
            } else if (returnStr.equalsIgnoreCase("ERROR")) {
                Message msg = new Message();
                msg.what = 200;
                // Only a first item exactly equal to "UserCancelled" maps to USER_CANCELED; an
                // empty or null array maps to PAYMENT_FAILED.
                if (returnArray != null && returnArray.size() > 0 && returnArray.get(0).equals("UserCancelled")) {
                    msg.obj = PaymentErrorCode.USER_CANCELED;
                } else {
                    msg.obj = PaymentErrorCode.PAYMENT_FAILED;
                }
                resultHandler.sendMessage(msg);
            } else if (returnStr.equals("FatalError")) {

            }
        }
    };

    public MimopayPaymentPage(Activity activity, View base, Bundle extras) {
        super(activity, base, extras);
        // The handler is created before initMimopay passes the callback to the client, because the
        // callback posts to it.
        resultHandler = new PaymentHandler(this);
        initMimopay();
    }

    /**
     * Builds the client from the pay id and the "staging" and "gateway" entries of the channel's
     * extra config. Returns false, leaves mimopay null and raises PAYMENT_FAILED when the pay id,
     * either entry or either secret key is missing.
     */
    private boolean initMimopay() {
        boolean result = false;
        String payId = channel.getPayId();
        //false for staging, true for gateway
        boolean gateway = channel.getEnvironment() == Environment.LIVE.getCode();
        // Both secret keys are required whatever the environment; the gateway flag only reaches
        // enableGateway.
        Log.v(TAG, "isGateway=" + gateway);

        boolean enableLog = false;
        String staging = null;
        String gate = null;
        try {
            JSONObject jsonObject = new JSONObject(channel.getExtraConfig());
            // getString throws on a missing key, so a missing "staging" also leaves gate unread;
            // enableLog falls back to false through optBoolean.
            staging = jsonObject.getString("staging");
            gate = jsonObject.getString("gateway");
            enableLog = jsonObject.optBoolean("enableLog");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        if (payId != null && staging != null && gate != null) {
            // uid and sid are both the trace serial number.
            String uid = trace.getSerialNumber();
            // Spaces in the product name become underscores, e.g. "Gold Pack" becomes "Gold_Pack".
            String productName = order.getProductName().replace(" ", "_");
            String sid = trace.getSerialNumber();
            String phone = trace.getPhone();

            String secretKeyStaging = null;
            String secretKeyGateway = null;
            try {
                // The first argument is true for the staging entry and false for the gateway
                // entry; an exception from either call leaves that key null, so the failure branch
                // runs.
                secretKeyStaging = Merchant.get(true, staging);
                secretKeyGateway = Merchant.get(false, gate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(secretKeyStaging) && !TextUtils.isEmpty(secretKeyGateway)) {
                mimopay = new Mimopay(payActivity, uid, payId, productName, sid, secretKeyStaging, secretKeyGateway, phone, callback);
                mimopay.enableGateway(gateway);
                mimopay.enableLog(enableLog);
                result = true;
            } else {
                Log.e(TAG, "secretKeyStaging or secretKeyGateway is empty!");
                onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
            }
        } else {
            onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
        }

        return result;
    }

    private void submitPayment(String input) {
        // A channel type outside the five ids makes no execute call.
        String channelType = channel.getChannelType();
        if (channelType.equals(xlAirtimeChannel)) {
            // The amount is cast to int and sent as its decimal string, e.g. 15000 becomes
            // "15000".
            mimopay.executeXLAirtime(((int) trace.getAmount()) + "", input, false);
        } else if (channelType.equals(upointAirtimeChannel)) {
            mimopay.executeUPointAirtime(((int) trace.getAmount()) + "", input, false);
        } else if (channelType.equals(sevelinChannel)) {
            mimopay.executeTopup(sevelinCode, input);
        } else if (channelType.equals(smartfrenChannel)) {
            mimopay.executeTopup(smartfrenCode, input);
        } else if (channelType.equals(xlHrnChannel)) {
            mimopay.executeXLHrn(input);
        }
    }

    protected void showInputError() {
        // Phone-based channels get the phone-number message and voucher channels get the code tip;
        // other types show nothing.
        String channelType = channel.getChannelType();
        if (channelType.equals(xlAirtimeChannel) || channelType.equals(upointAirtimeChannel)) {
            Toast.makeText(payActivity, ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_mimopay_error_phone_no"), Toast.LENGTH_LONG).show();
        } else if (channelType.equals(sevelinChannel) || channelType.equals(smartfrenChannel) || channelType.equals(xlHrnChannel)) {
            Toast.makeText(payActivity, ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_mimopay_error_code_tip"), Toast.LENGTH_LONG).show();
        }
    }

    private void handleResult(ArrayList<String> answerArray) {
        // Routes by the first item. The upoint and xl airtime answers are posted back to the
        // handler as messages 4 and 5, voucher codes start polling directly, and an unknown or
        // empty answer does nothing.
        if (answerArray != null && answerArray.size() > 0) {
            if (answerArray.get(0).equals(upointAirtimeCode)) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = answerArray;
                resultHandler.sendMessage(msg);
            } else if (answerArray.get(0).equals(xlAirtimeCode)) {
                String tip = "";
                // With fewer than two items the tip stays empty, so showPhoneDialog hides the tip
                // view.
                if (answerArray.size() >= 2) {
                    tip += payActivity.getResources().getString(ResourceUtils.getStringId(payActivity, "com_mobogenie_paysdk_mimo_xl"),
                            answerArray.get(1));
                }
                Message msg = new Message();
                msg.what = 5;
                msg.obj = tip;
                resultHandler.sendMessage(msg);
            } else if (answerArray.get(0).equals(xlHrnCode) || answerArray.get(0).equals(sevelinCode) || answerArray.get(0).equals(smartfrenCode)) {
                loadPollingConfig(false);
            }
        }
    }

    private void showUpointTipsDialog(String tip) {
        // Also receives the xlAirtimeCode tip through message 5; the shared finished-info string
        // becomes the bold second line.
        String finishedTip = payActivity.getString(ResourceUtils.getStringId(payActivity, "com_mobogenie_paysdk_mimo_upoint_tips_info_2"));
        showPhoneDialog(tip, finishedTip);
    }

    private void handleUpointParams(ArrayList<String> answerArray) {
        // Needs at least three items, with item 1 carrying the digits and item 2 the destination;
        // otherwise the payment fails.
        if (answerArray == null || answerArray.size() < 3
                || TextUtils.isEmpty(answerArray.get(1)) || TextUtils.isEmpty(answerArray.get(2))) {
            Log.e(TAG, "openTipsForUpoint params illegal!");
            onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
            return;
        }
        // Keeps only the first run of digits, e.g. items [code, "reply 5521 now", "99876"] give
        // smsText "up 5521" and smsDestination "99876".
        smsText = "up " + extractDigits(answerArray.get(1));
        smsDestination = answerArray.get(2);
        // The SMS is sent from the device only when the pay button started the flow and a SIM is
        // present; otherwise the text and destination are shown in a dialog.
        if (smsMode && Utils.isSimCardAvailable(payActivity)) {
            sendSms(smsDestination, smsText);
            loadPollingConfig(false);
        } else {
            showUpointDialog(smsText, smsDestination);
        }
    }

    public String extractDigits(String in) {
        // Returns the first run of digits, or "" when the input has none.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(in);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    @SuppressLint("NewApi")
    private void sendSms(String phone, String content) {
        SmsManager sm = SmsManager.getDefault();
        // The sent and delivery intents are null, so no sending or delivery status comes back
        // here, and the toast appears right after the message is handed to SmsManager.
        sm.sendTextMessage(phone, null, content, null, null);
        Toast.makeText(payActivity, "sms send done!", Toast.LENGTH_LONG).show();
    }

    private void showPhoneDialog(String tipText, String numberText) {
        // Each call builds a new dialog and replaces the field, so only the latest dialog can be
        // cancelled by resetPaymentUi.
        dialog = new Dialog(payActivity, ResourceUtils.getStyleId(payActivity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResourceUtils.getLayoutId(payActivity, "com_prinevia_dialog_mimopay_mimo_phone"));

        TextView tipView = (TextView) dialog.findViewById(ResourceUtils
                .getViewId(payActivity, "com_prinevia_mimopay_phone_tip_tv"));
        TextView numberView = (TextView) dialog.findViewById(ResourceUtils
                .getViewId(payActivity, "com_prinevia_mimopay_phone_tip_tv_number"));
        EditText phoneEdit = (EditText) dialog.findViewById(ResourceUtils
                .getViewId(payActivity, "com_prinevia_mimopay_phone_tip_et"));
        Button okButton = (Button) dialog.findViewById(ResourceUtils.getViewId(payActivity, "com_mobogenie_mimo_btn_ok"));
        Button cancelButton = (Button) dialog.findViewById(ResourceUtils.getViewId(payActivity, "com_mobogenie_mimo_btn_cancel"));

        // An empty tip or number hides its view instead of leaving a blank line.
        if (TextUtils.isEmpty(tipText)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setText(tipText);
        }

        if (TextUtils.isEmpty(numberText)) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            numberView.setText(numberText);
        }

        // The phone field in this layout stays hidden; the dialog only shows text and two buttons.
        phoneEdit.setVisibility(View.GONE);

        okButton.setText(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_payment_finished"));
        // For upoint the cancel button is labelled as going back, because cancelling there only
        // closes the dialog.
        if (channel.getChannelType().equals(upointAirtimeChannel)) {
            cancelButton.setText(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_cancel_btn_back"));
        } else {
            cancelButton.setText(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_payemnt_cancel"));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK starts polling for the payment result.
                loadPollingConfig(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "User Canceled!");
                // For upoint only the dialog closes, so the stored SMS answer stays usable from
                // the pay button or clickHereView; other channels also report USER_CANCELED.
                if (channel.getChannelType().equals(upointAirtimeChannel)) {
                    dialog.cancel();
                } else {
                    dialog.cancel();
                    onPaymentError(PaymentErrorCode.USER_CANCELED);
                }
            }
        });
        // Back press and outside taps do not dismiss the dialog, so one of the two buttons has to
        // be used.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showUpointDialog(String text, String destination) {
        // The format receives text twice, then destination.
        String tip = payActivity.getString(ResourceUtils.getStringId(payActivity, "com_mobogenie_paysdk_mimo_upoint_tips_2"), text, text, destination);
        String finishedTip = payActivity.getString(ResourceUtils.getStringId(payActivity, "com_mobogenie_paysdk_mimo_upoint_tips_info_2"));
        showPhoneDialog(tip, finishedTip);
    }

    public void submitInput() {
        String input = editWithPayButton.getText().toString();
        // Empty input only shakes the field: no loading dialog is shown and no request is made.
        if (TextUtils.isEmpty(input)) {
            Animation shake = AnimationUtils.loadAnimation(payActivity, ResourceUtils.getAnimId(payActivity, "com_prinevia_paysdk_shake"));
            editWithPayButton.startAnimation(shake);
        } else {
            if (channel.getChannelType().equals(upointAirtimeChannel)) {
                // Records the number before the request so that later presses can detect a changed
                // number.
                lastInput = input;
            }

            hideKeyboard();
            showLoadingDialog();
            submitPayment(input);
        }
    }

    @Override
    protected void setupViews() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String channelType = channel.getChannelType();
                // Upoint path: a changed number fails the payment, no stored answer yet starts a
                // request, and a stored answer is reused without asking again.
                if (channelType.equals(upointAirtimeChannel)) {
                    smsMode = true;
                    String input = editWithPayButton.getText().toString();
                    // A number that differs from the one already requested asks the user to try
                    // again and fails the payment.
                    if (!TextUtils.isEmpty(lastInput) && !lastInput.equals(input)) {
                        Toast.makeText(payActivity, ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_try_again"), Toast.LENGTH_SHORT).show();
                        onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                    } else if (TextUtils.isEmpty(smsDestination) && TextUtils.isEmpty(smsText)) {
                        submitInput();
                    } else {
                        // Without a SIM the stored SMS is shown in a dialog rather than sent.
                        if (!Utils.isSimCardAvailable(payActivity)) {
                            showUpointDialog(smsText, smsDestination);
                        } else {
                            sendSms(smsDestination, smsText);
                            loadPollingConfig(false);
                        }
                    }
                } else {
                    submitInput();
                }
            }
        });

        String channelType = channel.getChannelType();
        String inputTips = "";
        String inputHint = "";
        // channelName is used only in the voucher tip format; unmatched types keep "N/A".
        String channelName = "N/A";

        if (channelType.equals(upointAirtimeChannel)) {
            channelName = "Telkomsel";
        } else if (channelType.equals(xlAirtimeChannel)) {
            channelName = "XL Airtime";
        } else if (channelType.equals(xlHrnChannel)) {
            channelName = "XL Voucher";
        } else if (channelType.equals(sevelinChannel)) {
            channelName = "Sevelin";
        } else if (channelType.equals(smartfrenChannel)) {
            channelName = "Smartfren";
        }
        if (channelType.equals(xlAirtimeChannel) || channelType.equals(upointAirtimeChannel)) {
            inputTips = payActivity.getResources().getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_mobile_payment_tip"));
            inputHint = payActivity.getResources().getString(ResourceUtils.getStringId(payActivity, "com_prinevia_input_et_hint3_phone"));
            // Clears any earlier upoint answer whenever the upoint view is set up, so a stale SMS
            // is not reused.
            if (channelType.equals(upointAirtimeChannel)) {
                clickHereView.setVisibility(View.VISIBLE);
                smsText = "";
                smsDestination = "";
                lastInput = "";
            } else {
                clickHereView.setVisibility(View.GONE);
            }
            // The listener is attached for both phone channels, but the view is visible only for
            // upoint.
            clickHereView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With smsMode false, a new upoint answer is shown in a dialog instead of
                    // being sent.
                    smsMode = false;
                    String input = editWithPayButton.getText().toString();
                    if (!TextUtils.isEmpty(lastInput) && !lastInput.equals(input)) {
                        Toast.makeText(payActivity, ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_try_again"), Toast.LENGTH_SHORT).show();
                        onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                    } else if (TextUtils.isEmpty(smsDestination) && TextUtils.isEmpty(smsText)) {
                        submitInput();
                    } else {
                        showUpointDialog(smsText, smsDestination);
                    }
                }
            });
        } else if (channelType.equals(sevelinChannel) || channelType.equals(smartfrenChannel) || channelType.equals(xlHrnChannel)) {
            inputTips = payActivity.getResources().getString(ResourceUtils.getStringId(payActivity, "com_prinevia_input_tips_type2"), channelName);
            inputHint = payActivity.getResources().getString(ResourceUtils.getStringId(payActivity, "com_prinevia_input_et_hint2_pw"));
        }

        // Prefill the phone number only when the SIM operator matches the chosen channel
        String phone = "";
        // Matching is an exact string comparison of the SIM's code against the listed values,
        // together with the channel type.
        if (Utils.isSimCardAvailable(payActivity)) {
            String mccMnc = Utils.getMCCMNC(payActivity);
            if ((mccMnc.equals("510011") || mccMnc.equals("51011")) && channelType.equals(xlAirtimeChannel)) {
                phone = Utils.getPhoneNumber(payActivity);
            } else if ((mccMnc.equals("510010") || mccMnc.equals("51010")) && channelType.equals(upointAirtimeChannel)) {
                phone = Utils.getPhoneNumber(payActivity);
            }
        }

        inputEdit.setVisibility(View.GONE);
        descView.setVisibility(View.VISIBLE);
        descView.setText(inputTips);
        editWithPayButton.setHint(inputHint);
        if (!TextUtils.isEmpty(phone)) {
            // A prefilled number is normalized, then dropped if it fails validation, e.g.
            // "+6281234567890" becomes "081234567890" and is kept, while "+62812" becomes "0812"
            // and is cleared.
            phone = normalizePhone(phone);
            if (!isValidPhone(phone)) {
                phone = "";
            }
        }
        editWithPayButton.setText(phone);
    }

    /**
     * Rewrites a leading "+62" or "062" to "0", e.g. "0628123" becomes "08123"; other numbers are
     * returned unchanged.
     */
    private String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        if (phone.startsWith("062") || phone.startsWith("+62")) {
            if (phone.startsWith("+62")) {
                phone = phone.replace("+62", "0");
            } else {
                phone = phone.replaceFirst("062", "0");
            }
        }
        return phone;
    }

    private boolean isValidPhone(String phone) {
        // Accepts only digit strings of length 10 or more.
        return !TextUtils.isEmpty(phone) && phone.length() >= 10 && TextUtils.isDigitsOnly(phone);
    }

    @Override
    protected boolean checkPaymentAvailable() {
        // A new payment is allowed only while no result is awaited.
        return !isAwaitingResult();
    }

    @Override
    protected void resetPaymentUi() {
        // Closes any open phone dialog before the channel list returns.
        if (dialog != null) {
            dialog.cancel();
        }
        channelsInfoView.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }

    /**
     * Receives messages on the looper it was created on and passes them to the page it references.
     */
    static class PaymentHandler extends Handler {
        WeakReference<MimopayPaymentPage> page;

        PaymentHandler(MimopayPaymentPage page) {
            this.page = new WeakReference<MimopayPaymentPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 100 carries the success array, 200 an error code, 4 the upoint answer
            // array and 5 a tip string.
            switch (msg.what) {
                case 100:
                    if (msg.obj != null) {
                        page.get().handleResult((ArrayList<String>) msg.obj);
                    }
                    break;
                case 200:
                    // The input-error toast is shown for both error codes, including
                    // USER_CANCELED, before the error is reported.
                    page.get().showInputError();
                    PaymentErrorCode error = (PaymentErrorCode) msg.obj;
                    page.get().onPaymentError(error);
                    break;
                case 4:
                    page.get().handleUpointParams((ArrayList<String>) msg.obj);
                    break;
                case 5:
                    page.get().showUpointTipsDialog(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    }
}
