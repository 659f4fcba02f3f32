/*
 * Handles card payments for four network vendors: the user picks a vendor icon, enters a card
 * serial and password, and then the payment status is polled. setupViews fills the container with
 * vendor icons; tapping one records selectedChannel and switches to the entry form. The pay button
 * maps the selection to a card type string for submitCard, which builds an NgLuongCardData from
 * the channel's extra JSON and runs an NgLuongRequestTask. Its result sets amount, resultCode,
 * resultStatus and maxRetries, then posts to pollHandler. Each message runs checkPaymentStatus,
 * which either moves on to polling or calls scheduleRetry until maxRetries is used up.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NgLuongChannelView extends BasePaymentView implements View.OnClickListener {

    /**
     * Holds the view id of the chosen vendor icon. It starts at 4658, so pressing pay before
     * tapping any icon submits the card as "VIETTEL".
     */
    private int selectedChannel;
    /**
     * amount and resultCode are written by the submitCard callbacks and read later by
     * checkPaymentStatus.
     */
    private String amount;
    private String resultCode;
    Animation shakeAnimation;

    /**
     * Every message runs checkPaymentStatus, whatever its what value. Messages carry resultStatus
     * as their what, so removeMessages in scheduleRetry removes pending messages with the same
     * value.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkPaymentStatus();
        }
    };

    /**
     * This is 0 after a "00" card response and -1 for any other response or for an error.
     */
    private int resultStatus;

    /**
     * retryCount is reset on each submission, and maxRetries is taken from the preorder data
     * according to the card result.
     */
    private int retryCount = 0;
    private int maxRetries = 0;

    @SuppressLint("NewApi")
    public NgLuongChannelView(Activity activity, View view, Bundle extras) {
        super(activity, view, extras);
        // The shake animation is loaded once and shared by both input fields.
        this.shakeAnimation = AnimationUtils.loadAnimation(payActivity,
                ResourceUtils.getAnimId(payActivity, "com_prinevia_paysdk_shake"));

        selectedChannel = 4658;
        resultStatus = -1;
    }

    @Override
    protected void setupViews() {

        container.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);

        // The icon list is inflated only when the container is empty. resetPaymentUi removes all
        // children, so the next setupViews call rebuilds the list and registers the pay listener
        // again.
        if (container.getChildCount() <= 0) {
            View view = LayoutInflater.from(payActivity).inflate(
                    ResourceUtils.getLayoutId(payActivity, "com_prinevia_paysdk_channel_list"),
                    container);

            LinearLayout iconsLayout = (LinearLayout) view
                    .findViewById(ResourceUtils.getViewId(payActivity, "com_prinevia_paysdk_channels_1"));
            TextView titleView = (TextView) view
                    .findViewById(ResourceUtils.getViewId(payActivity, "com_prinevia_paysdk_category_info"));
            titleView.setVisibility(View.GONE);

            // Each icon's view id also serves as its selection key, so these ids must match the
            // cases in both switch statements.
            iconsLayout.addView(createChannelIcon("com_prinevia_paysdk_nv_1", 4658));
            iconsLayout.addView(createChannelIcon("com_prinevia_paysdk_nv_2", 4659));
            iconsLayout.addView(createChannelIcon("com_prinevia_paysdk_nv_3", 4660));
            iconsLayout.addView(createChannelIcon("com_prinevia_paysdk_nv_5", 4662));

            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Maps the selected id to the card type string; an id outside the four cases
                    // submits nothing.
                    switch (selectedChannel) {
                        case 4658:
                            submitCard("VIETTEL");
                            break;
                        case 4659:
                            submitCard("VNP");
                            break;
                        case 4660:
                            submitCard("VMS");
                            break;
                        case 4662:
                            submitCard("GATE");
                            break;
                    }
                }

            });
        }

    }

    /**
     * The icon is inflated with no parent so that the caller can add it. This view is its click
     * listener, and the id set here is what onClick switches on.
     */
    private ImageView createChannelIcon(String drawableName, int id) {
        ImageView imageView = (ImageView) LayoutInflater.from(payActivity).inflate(
                ResourceUtils.getLayoutId(payActivity, "com_prinevia_dialog_imageview_channel"), null);
        imageView.setId(id);
        imageView.setClickable(true);
        imageView.setOnClickListener(this);
        imageView.setImageResource(ResourceUtils.getDrawableId(payActivity, drawableName));
        imageView.setBackgroundResource(ResourceUtils.getDrawableId(payActivity,
                "com_mobogenie_paysdk_bg_pressed"));
        return imageView;
    }


    @Override
    protected boolean checkPaymentAvailable() {
        return true;
    }

    @Override
    protected void resetPaymentUi() {
        embedView.setVisibility(View.GONE);
        container.removeAllViews();
        channelsInfoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        // Tapping any icon hides the list, shows the entry form with the notice text, and then
        // records which vendor was chosen.
        container.setVisibility(View.GONE);
        embedView.setVisibility(View.VISIBLE);
        descView.setText(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_ngnotice"));

        switch (view.getId()) {
            case 4658:
                selectedChannel = 4658;
                break;
            case 4659:
                selectedChannel = 4659;
                break;
            case 4660:
                selectedChannel = 4660;
                break;
            case 4662:
                selectedChannel = 4662;
                break;
        }

    }

    private void submitCard(String netVendor) {

        String cardSerial = inputEdit.getText().toString();
        String cardPassword = editWithPayButton.getText().toString();
        // The serial is checked first. An empty serial shows a toast and shakes its field; an
        // empty password does the same for the password field, and in both cases no request is
        // sent.
        if (TextUtils.isEmpty(cardSerial)) {
            Toast.makeText(payActivity, "Please enter right serial of card", Toast.LENGTH_LONG).show();
            inputEdit.startAnimation(shakeAnimation);
        } else {
            if (TextUtils.isEmpty(cardPassword)) {
                editWithPayButton.startAnimation(shakeAnimation);
                Toast.makeText(payActivity, "Please enter right password", Toast.LENGTH_LONG).show();
            } else {

                NgLuongCardData request = new NgLuongCardData();


                // Each key is read with getString, which throws for a missing key. The exception
                // is only printed, so the request keeps whatever fields were set before the
                // missing key.
                JSONObject json;
                try {
                    json = new JSONObject(channel.getExtraJson());
                    request.setFunc(json.getString("func"));
                    request.setClientEmail(json.getString("client_email"));
                    request.setClientFullname(json.getString("client_fullname"));
                    request.setClientMobile(json.getString("client_mobile"));

                    request.setMerchantAccount(json.getString("merchant_account"));
                    request.setMerchantId(json.getString("merchant_id"));

                    request.setCardType(netVendor);
                    request.setCardSerial(cardSerial);

                    // The merchant password is the md5 of merchant_id, then "|", then
                    // ngv_password.
                    request.setMerchantPassword(Utils.md5(json.getString("merchant_id")) + "|"
                            + json.getString("ngv_password"));
                    request.setCardPassword(cardPassword);
                    request.setNgvPassword(json.getString("ngv_password"));
                    request.setVersion(json.getString("version"));
                    request.setTransactionId(trace.getTransactionId());

                    request.setBaseUrl(channel.getPayUrl());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Resetting the counter gives each new submission the full retry budget.
                retryCount = 0;
                new NgLuongRequestTask(payActivity) {

                    @Override
                    protected void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    protected void onResult(NgLuongCardResponse result) {
                        // On "00", the returned amount string is parsed with Double.valueOf into
                        // the order, and the success retry count applies. Otherwise, the amount is
                        // "0.0" and the fail retry count applies.
                        resultCode = result.getResultCode();
                        if ("00".equals(resultCode)) {
                            resultStatus = 0;
                            amount = result.getAmount();
                            order.setAmount(Double.valueOf(amount));
                            maxRetries = preorderData.getSuccessRetryCount();
                        } else {
                            amount = "0.0";
                            resultStatus = -1;
                            maxRetries = preorderData.getFailRetryCount();
                        }

                        // The first status check is posted at once in both branches; only the
                        // later retries are delayed.
                        pollHandler.sendEmptyMessage(resultStatus);
                    }

                    @Override
                    protected void onError(PayException e) {
                        // A failed request is handled like a rejected card: the status is -1, the
                        // amount is "0.0" and a check is posted. resultCode keeps its previous
                        // value.
                        resultStatus = -1;
                        amount = "0.0";
                        pollHandler.sendEmptyMessage(resultStatus);
                    }
                }.execute(request);
            }
        }
    }


    /**
     * Sends the amount, the trace serial, the card result code and the back URL to the server. A
     * status of 0 moves on to polling; any other status, or an error, calls scheduleRetry.
     */
    private void checkPaymentStatus() {
        PayResultParams result = new PayResultParams();
        result.setAmount(amount);
        result.setSerialNumber(trace.getSerialNumber());
        result.setResultCode(resultCode);
        result.setBackUrl(channel.getBackUrl());

        new NotifyServerTask(payActivity) {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onResult(CheckStatusResponse result) {
                super.onResult(result);
                // The status string is parsed with Integer.valueOf before it is compared with 0.
                switch (Integer.valueOf(result.getStatus())) {
                    case 0:
                        loadPollingConfig(false);
                        break;

                    default:
                        scheduleRetry();
                        break;
                }
            }

            @Override
            protected void onError(PayException e) {
                super.onError(e);
                scheduleRetry();
            }
        }.execute(result);
    }

    private void scheduleRetry() {
        // This is the same as retryCount < maxRetries. With maxRetries 3, three delayed checks are
        // posted (retryCount becomes 1, 2, 3), and the fourth non-zero status fails the payment.
        // With maxRetries 0, the first non-zero status fails immediately.
        if (retryCount <= maxRetries - 1) {
            retryCount++;
            pollHandler.sendEmptyMessageDelayed(resultStatus, preorderData.getRetryInterval());
        } else {
            // Pending check messages are removed before the failure is reported, so no later check
            // runs after the error.
            pollHandler.removeMessages(resultStatus);
            onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    @Override
    protected void onPaymentError(PaymentErrorCode errcode) {
        super.onPaymentError(errcode);
        Toast.makeText(payActivity, "Payment failed", Toast.LENGTH_LONG).show();
    }

}
