/*
 * Submits a prepaid-card payment for one of four card channels and hands a successful result on to
 * status polling. The constructor reads the pay URL, merchant id, back URL and the gameid, c and r
 * values from the channel configuration. setupViews must run before any submission, because it
 * resolves channelCode, which decides which input fields are shown and sent. submitPayment
 * validates the PIN (and the serial where needed), builds a MolCardRequest and runs a MolCardTask.
 * The task's callbacks dismiss the loading dialog, report the response code and either start
 * polling or raise PAYMENT_FAILED.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.DebugUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MolCardPaymentView extends BasePaymentView {

    private static final String TAG = MolCardPaymentView.class.getName();

    /**
     * Maps the numeric channel type to the channel code string used in the UI rules and the
     * request; for example, a channel type of "41" resolves to "truemoney".
     */
    public static final HashMap<Integer, String> CHANNEL_NAMES = new HashMap<Integer, String>() {
        {
            put(40, "12call");
            put(41, "truemoney");
            put(42, "molpoint");
            put(43, "zest");
        }
    };

    private String channelCode;

    /**
     * This initial value lasts only until the constructor replaces it with channel.getPayUrl().
     */
    private String verifyUrl = "https://payment.molthailand.com/web-test/index.php";
    private String merchantId;
    private String gameId;
    private String rParam;
    private String cParam;
    private String backUrl;

    public MolCardPaymentView(Activity activity, View view, Bundle extras) {
        super(activity, view, extras);

        verifyUrl = channel.getPayUrl();
        merchantId = channel.getMerchantId();
        backUrl = channel.getBackUrl();

        // The extra JSON supplies gameid, c and r. optString returns "" for an absent key, and if
        // the JSON fails to parse, all three fields stay null.
        String jsonStr = channel.getExtraJson();
        try {
            JSONObject json = new JSONObject(jsonStr);
            this.gameId = json.optString("gameid");
            this.cParam = json.optString("c");
            this.rParam = json.optString("r");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DebugUtils.v(TAG, "oVerifyURL=" + verifyUrl);
        DebugUtils.v(TAG, "oMechantId=" + merchantId);
        DebugUtils.v(TAG, "oGameId=" + gameId);
        DebugUtils.v(TAG, "oR=" + rParam);
        DebugUtils.v(TAG, "oC=" + cParam);
        DebugUtils.v(TAG, "oBackUrl=" + backUrl);
        DebugUtils.v(TAG, "channelId=" + channelCode);
    }


    @Override
    protected boolean checkPaymentAvailable() {
        // No precondition is checked, so this channel is always reported as available.
        return true;
    }

    @Override
    protected void resetPaymentUi() {
        // Brings back the channel info view and hides the embedded input area.
        channelsInfoView.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }

    @Override
    protected void setupViews() {
        // The channel type string must parse as one of the four keys in CHANNEL_NAMES; every later
        // check compares against the resulting code.
        channelCode = CHANNEL_NAMES.get(Integer.parseInt(channel.getChannelType()));
        descView.setVisibility(View.GONE);

        // modify input view
        inputEdit.setHint(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_channels_mol_serial_no"));
        editWithPayButton.setHint(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_channels_mol_pin_no"));
        // The 12call and truemoney channels take only a PIN, so the serial field is cleared as
        // well as hidden and no leftover text is read. zest and molpoint show both fields.
        if (channelCode.equals("12call") || channelCode.equals("truemoney")) {
            inputEdit.setText("");
            inputEdit.setVisibility(View.GONE);

            editWithPayButton.setVisibility(View.VISIBLE);
        } else if (channelCode.equals("zest") || channelCode.equals("molpoint")) {
            inputEdit.setVisibility(View.VISIBLE);
            editWithPayButton.setVisibility(View.VISIBLE);
        }

        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                submitPayment();
            }
        });
    }

    @Override
    protected void onPaymentError(PaymentErrorCode errcode) {
        super.onPaymentError(errcode);
        Toast.makeText(payActivity, ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_mimopay_error_code_tip"), Toast.LENGTH_LONG).show();
    }

    private void submitPayment() {
        String serial = inputEdit.getText().toString();
        String cardPin = editWithPayButton.getText().toString();
        // The PIN is required on every channel and is checked before the serial; if it is empty,
        // the PIN field shakes and no request is built.
        if (TextUtils.isEmpty(cardPin)) {
            Animation shake = AnimationUtils.loadAnimation(payActivity,
                    ResourceUtils.getAnimId(payActivity, "com_prinevia_paysdk_shake"));
            editWithPayButton.startAnimation(shake);
            return;
        }
        // Only zest and molpoint require a card serial; for the other two, the hidden, cleared
        // field is ignored.
        if (channelCode.equals("zest") || channelCode.equals("molpoint")) {
            if (TextUtils.isEmpty(serial)) {
                Animation shake = AnimationUtils.loadAnimation(payActivity,
                        ResourceUtils.getAnimId(payActivity, "com_prinevia_paysdk_shake"));
                inputEdit.startAnimation(shake);
                return;
            }
        }

        MolCardRequest request = new MolCardRequest(verifyUrl);
        request.setChannelParam(channel.getChannelParam());
        request.setMerchantId(merchantId);
        request.setRcParams(rParam, cParam);
        // This is the trace's own serial number for the order, not the card serial entered by the
        // user.
        request.setSerialNumber(trace.getSerialNumber());
        request.setGameId(gameId);
        request.setProductName(order.getProductName());
        request.setChannel(channelCode);

        // The card serial is added only for the channels that collected one.
        if (channelCode.equals("zest") || channelCode.equals("molpoint")) {
            request.setCardSerial(serial);
        }

        request.setCardPin(cardPin);
        request.setBackUrl(backUrl);


        // The anonymous task shows the loading dialog on start; both the result and the error
        // paths dismiss it before acting.
        new MolCardTask(payActivity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingDialog();
            }

            @Override
            protected void onResult(MolCardResult result) {
                super.onResult(result);
                DebugUtils.v(TAG, "onPostRun result=" + result);
                dismissLoadingDialog();

                // Every response, success or not, is tracked as report 104 with an extra message
                // such as "zest,resp:0".
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append(channelCode + ",").append("resp:" + result.getResultCode());
                ErrorReport report = new ErrorReport(104);
                report.addParam(EventKey.ChannelType, channel.getChannelType());
                report.addParam(EventKey.SerialNumber, trace.getSerialNumber());
                report.addParam(EventKey.ExtraMsg, errorMsg.toString());
                EventTracker.getInstance().track(report);

                // A result code of 0 moves on to polling through loadPollingConfig(false); any
                // other code is treated as a failed payment.
                if (result.getResultCode() == 0) { // succ
                    loadPollingConfig(false);
                } else {
                    onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }

            @Override
            protected void onError(PayException e) {
                super.onError(e);
                dismissLoadingDialog();
                DebugUtils.v(TAG, "onFailedRun");
                onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
            }
        }.execute(request);
    }

}
