/*
 * Runs a card payment task and passes its outcome to the host through resultListener, with the
 * request code marking the kind of result: 5 card info with result, 6 finished with card info, 0
 * result only, 7 plain finish, 9 error. startPayment must run first, since it stores the request
 * whose card info later steps read. A processing response or a task error hands off to startQuery.
 * When onPaymentFinished runs, it picks a route from the recharge flag and the user id in the last
 * response. paymentDone, clickCount and the reportStatus hook feed reporting in subclasses.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;

public class PaymentFragment extends BasePaymentFlowFragment {

    private CardPaymentRequest request;
    private PayResponse lastResponse;
    /**
     * Shared with subclasses; CreditCardFragment counts Buy presses here.
     */
    protected int clickCount = 0;
    protected boolean paymentDone = false;
    /**
     * Copied from the request when a response arrives, so it stays false until then.
     */
    private boolean isRecharge = false;

    @Override
    public boolean onBackPressed() {
        // Does not consume the back press; subclasses override this.
        return false;
    }

    private void notifyCardResult(String cardInfo, PaymentResult result) {
        Intent intent = new Intent();
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("result", result);
        if (this.resultListener != null) {
            this.resultListener.onFragmentResult(5, intent);
        }
    }

    private void notifyFinishWithCard(PaymentResult result) {
        if (this.resultListener != null) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            // Reads the request stored by startPayment, so that call must have happened first.
            intent.putExtra("card_info", this.request.getCardInfo());
            intent.putExtra("finish", true);
            this.resultListener.onFragmentResult(6, intent);
        }
    }

    private void notifyResult(PaymentResult result) {

        Intent intent = new Intent();
        intent.putExtra("result", result);
        if (this.resultListener != null) {
            this.resultListener.onFragmentResult(0, intent);
        }
    }

    private void sendIntent(Intent intent) {
        if (this.resultListener != null) {
            this.resultListener.onFragmentResult(7, intent);
        }
    }

    protected void startPayment(final CardPaymentRequest request) {

        this.request = request;
        new CardPaymentTask(this.activity) {

            @Override
            protected void onStart() {

                super.onStart();
                // Non-cancelable progress is shown while the request runs.
                showProgressCancelable(false);
            }

            @Override
            protected void onResult(PayResponse response) {

                super.onResult(response);
                cancelProgressDialog();

                // Saved for notifyError and onPaymentFinished, which read its processing state and
                // user id.
                PaymentFragment.this.lastResponse = response;
                isRecharge = request.isRecharge();
                if (!request.isRecharge()) {
                    if (response.isProcessing()) {
                        startQuery(false);
                    } else {
                        // Only non-recharge, non-processing responses reach the onPaymentResponse
                        // hook, before the toast.
                        PaymentFragment.this.onPaymentResponse(response);
                        String responseMsg = response.getMessage();
                        Toast.makeText(PaymentFragment.this.activity,
                                responseMsg, Toast.LENGTH_LONG).show();
                        // An empty message still shows an empty toast, and is also reported as
                        // event 108.
                        if (TextUtils.isEmpty(responseMsg)) {
                            ErrorReport errorReport = new ErrorReport(108);
                            errorReport.put(EventKey.ExceptionMsg,
                                    "CreditCardPaymentTask empty msg");
                            EventTracker.getInstance().report(errorReport);
                        }
                    }
                } else {
                    if (response.isProcessing()) {
                        startQuery(false);
                    } else {
                        String responseMsg = response.getMessage();
                        Toast.makeText(PaymentFragment.this.activity,
                                responseMsg, Toast.LENGTH_LONG).show();
                        if (TextUtils.isEmpty(responseMsg)) {
                            ErrorReport errorReport = new ErrorReport(108);
                            errorReport
                                    .put(EventKey.ExceptionMsg,
                                            "CreditCardPaymentTask Recharge empty msg");
                            EventTracker.getInstance().report(errorReport);
                        }
                    }
                }
            }

            @Override
            protected void onError(PayException e) {

                super.onError(e);
                cancelProgressDialog();

                // A task error is not reported as failure here; it goes to startQuery(true).
                startQuery(true);
            }
        }.execute(request);
    }

    private void verifyNewCard(final PaymentResult result) {

        VerifyRequest request = new VerifyRequest();
        // Verifies the card info of the request stored by startPayment.
        request.setCardInfo(PaymentFragment.this.request.getCardInfo());
        new VerifyCardTask(PaymentFragment.this.activity) {

            @Override
            protected void onStart() {

                super.onStart();
                showProgressCancelable(false);
            }

            @Override
            protected void onResult(BindCardResult verifyResponse) {

                super.onResult(verifyResponse);
                cancelProgressDialog();
                // Success sends code 6 with "finish" set; failure sends code 7 through
                // finishWithResult.
                if (verifyResponse.isSuccess()) {
                    notifyFinishWithCard(result);
                } else {
                    if (TextUtils.isEmpty(verifyResponse.getMsg())) {
                        ErrorReport errorReport = new ErrorReport(108);
                        errorReport.put(EventKey.ExceptionMsg,
                                "VerifyNewCardTask empty msg");
                        EventTracker.getInstance().report(errorReport);
                    }
                    finishWithResult(result);
                }
            }

            @Override
            protected void onError(PayException e) {

                super.onError(e);
                cancelProgressDialog();
                // Only a toast; the listener is not called on this path.
                Toast.makeText(
                        PaymentFragment.this.activity,
                        ResourceUtils.getStringId(PaymentFragment.this.activity,
                                "com_mobogenie_paysdk_no_connection"),
                        Toast.LENGTH_LONG).show();
            }
        }.execute(request);
    }

    protected void onPaymentResponse(PayResponse response)
    {
        
    }

    @Override
    protected void onPaymentFinished(PaymentResult result) {

        cancelProgressDialog();
        // Set before routing so reportStatus in the last branch reports the payment as done.
        this.paymentDone = true;
        if (isRecharge) {
            verifyNewCard(result);
        } else {
            String currentUserId = PaySharedPrefs.getInstance(this.activity)
                    .getUserId();
            boolean isTempUser = PaySharedPrefs.getInstance(this.activity)
                    .isTempUser();
            // isEmpty also covers a null user id, so the equals in the next branch only runs on a
            // non-empty id.
            if (lastResponse != null
                    && TextUtils.isEmpty(lastResponse.getUserId())) {
                this.notifyCardResult(this.request.getCardInfo(), result);
            } else if (lastResponse != null
                    && !lastResponse.getUserId().equals(currentUserId)
                    && isTempUser) {
                // Code 0 when the paying user differs from the stored temporary user.
                this.notifyResult(result);
            } else {
                // A null lastResponse also lands here.
                reportStatus();
                this.finishWithResult(result);
            }

        }
    }

    private void finishWithResult(PaymentResult result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        this.sendIntent(intent);
    }

    protected void reportStatus() {
    }

    @Override
    protected void onPaymentPending() {

        PaymentResult result = new PaymentResult();
        // The pending result carries the order, tracker operate id and the preorder's order id,
        // then takes the same routes as a finished payment.
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOrder(this.order);
        result.setOperateId(EventTracker.getInstance().operateId);
        result.setCyOrderId(preorderData.getCyOrderId());
        onPaymentFinished(result);
    }

    /**
     * A part payment without a CP deal ends here: the host is CreditCardFragmentActivity, so the
     * error goes out as code 9.
     */
    @Override
    protected void reportErrorAndFinish(PaymentErrorCode errorCode) {
        // The dialog is cancelled before it is released.
        cancelProgressDialog();
        releaseProgressDialog();
        Intent intent = new Intent();
        intent.putExtra("ec", errorCode);
        if (resultListener != null) {
            resultListener.onFragmentResult(9, intent);
        }
    }

    @Override
    protected void notifyError(PaymentErrorCode errorCode) {
        // While the last response is still processing, an error is turned into a pending result
        // instead of code 9.
        if (lastResponse != null && lastResponse.isProcessing()) {
            this.onPaymentPending();
        } else if (resultListener != null) {
            Intent intent = new Intent();
            intent.putExtra("ec", errorCode);
            resultListener.onFragmentResult(9, intent);
        }
    }
}
