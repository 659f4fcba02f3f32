/*
 * Takes a secret code, sends it with the device id, serial number and channel id through
 * ChannelOrderTask, and reports the response code. Codes "000" and "001" start polling; any other
 * code shows the response description and fails the payment.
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
import com.prinevia.paysdk.utils.Utils;

public class MogPlayCodePage extends BasePaymentView {

    public MogPlayCodePage(Activity activity, View base, Bundle extras) {
        super(activity, base, extras);
    }

    @Override
    protected void setupViews() {
        inputEdit.setVisibility(View.GONE);
        descView.setVisibility(View.GONE);
        editWithPayButton.setHint(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_channels_indomog_secret_code"));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = editWithPayButton.getText().toString();
                // Empty input only shakes the field and sends nothing.
                if (TextUtils.isEmpty(input)) {
                    Animation shake = AnimationUtils.loadAnimation(payActivity,
                            ResourceUtils.getAnimId(payActivity, "com_prinevia_paysdk_shake"));
                    editWithPayButton.startAnimation(shake);
                } else {
                    hideKeyboard();
                    submitSecretCode(input);
                }
            }
        });
    }

    private void submitSecretCode(String secureCode) {
        // The request is filled from the current trace and channel; ChannelOrderRequest turns
        // these fields into the HTTP parameters.
        ChannelOrderRequest request = new ChannelOrderRequest();
        request.setSecureCode(secureCode);
        request.setDeviceId(Utils.getDeviceId(payActivity));
        request.setSerialId(trace.getSerialNumber());
        request.setChannelId(channel.getChannelId());

        new ChannelOrderTask(payActivity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingDialog();
            }

            @Override
            protected void onResult(BaseResponse response) {
                super.onResult(response);
                dismissLoadingDialog();
                // ChannelOrderTask.sendRequest builds a ChannelOrderResponse, which makes this
                // cast match.
                ChannelOrderResponse resp = (ChannelOrderResponse) response;

                ErrorReport error = new ErrorReport(104);
                error.put(EventKey.ChannelType, channel.getChannelType());
                error.put(EventKey.SerialNumber, trace.getSerialNumber());
                // The report holds the response code; the secret code stays out of it.
                error.put(EventKey.ExtraMsg, "MOGPlay resp:"+resp.getCode());
                EventTracker.getInstance().report(error);

                // getCode returns "" for a missing code, so a reply that fails to parse takes the
                // failure branch without a null check.
                if (resp.getCode().equals("000") || resp.getCode().equals("001")) {
                    loadPollingConfig(false);
                } else {
                    Toast.makeText(payActivity, resp.getDesc(), Toast.LENGTH_LONG).show();
                    onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }

            @Override
            protected void onError(PayException e) {
                // Network, parse and pay errors are all reported as PAYMENT_FAILED.
                super.onError(e);
                dismissLoadingDialog();
                onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
            }
        }.execute(request);
    }

    @Override
    protected boolean checkPaymentAvailable() {
        // Unlike the Mimopay page, this page never blocks a new submission.
        return true;
    }

    @Override
    protected void resetPaymentUi() {
        channelsInfoView.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }

}
