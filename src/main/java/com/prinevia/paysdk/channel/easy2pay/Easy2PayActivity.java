/*
 * Runs one Easy2Pay carrier-billing purchase for an order passed in through the intent, then polls
 * the payment server until the order reaches a final state or the retry budget runs out. onCreate
 * restores the order objects from saved state or intent extras and reads its settings from the
 * channel's product-id JSON. It starts the purchase only on first creation; a recreated instance
 * polls instead. Listener callbacks either finish with a failure or call startPolling, which
 * drives PollHandler through queryPaymentStatus and scheduleRetry. Every exit dismisses the
 * progress dialog, sets a result intent and finishes.
 */
package com.prinevia.paysdk.channel.easy2pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.easy2pay.Easy2Pay;
import com.android.easy2pay.Easy2PayListener;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Environment;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.OrderInfo;
import com.prinevia.sdk.PayException;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.QueryOrderTask;
import com.prinevia.sdk.ErrorReport;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PreOrder;
import com.prinevia.sdk.TraceBean;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.OrderQueryParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Easy2PayListener, so SDK callbacks arrive on this instance; the failure
 * callbacks go through runOnUiThread before they touch the dialog and finish.
 */
public class Easy2PayActivity extends Activity implements Easy2PayListener {

    protected Order order;
    protected Price price;
    protected PreOrder preOrder;
    protected OrderDetail channel;
    protected TraceBean traceBean;
    protected TraceInfo trace;
    /**
     * The default of 60 is replaced in onCreate by the product-code value before the Easy2Pay
     * instance is built.
     */
    int maxPurchaseWaitingTime = 60;
    Easy2Pay.Language language;
    /**
     * Overwritten in onCreate from the channel environment, so the default true is never passed to
     * Easy2Pay.
     */
    boolean testMode = true;
    private Easy2Pay easy2Pay;
    private ProgressDialog progressDialog;
    private PollHandler handler = new PollHandler();
    /**
     * Kept across recreation through the saved bundle; it decides whether onCreate purchases or
     * polls.
     */
    private boolean hasStartedPayment = false;
    /**
     * Counts delayed re-queries since the last reset by PollHandler message 1.
     */
    private int retryCount = 0;
    /**
     * Copied from times by startPolling, so it only holds a value once polling begins.
     */
    private int maxRetries;
    private int times;
    /**
     * Used as the Handler delay between queries, in milliseconds.
     */
    private long period;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An "orientation" extra equal to ORIENTATION_PORTRAIT locks portrait, and so does a
        // missing extra, because portrait is the default; any other value locks landscape.
        setRequestedOrientation(getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Cleared first so that a fresh launch, which has no saved bundle, always purchases.
        hasStartedPayment = false;

        // Saved state takes priority over the intent, and the keys match those written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable("order");
            price = (Price) savedInstanceState.getSerializable("price");
            preOrder = (PreOrder) savedInstanceState.getSerializable("preorder_data");
            channel = (OrderDetail) savedInstanceState.getSerializable("channel");
            traceBean = (TraceBean) savedInstanceState.getSerializable("trace_bean");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
        } else {
            // On a fresh launch the intent extras must carry all six objects, because later code
            // dereferences price, channel, preOrder and trace without checks.
            Bundle bundle = getIntent().getExtras();
            order = (Order) bundle.getSerializable("order");
            price = (Price) bundle.getSerializable("price");
            preOrder = (PreOrder) bundle.getSerializable("preorder_data");
            channel = (OrderDetail) bundle.getSerializable("channel");
            traceBean = (TraceBean) bundle.getSerializable("trace_bean");
            trace = (TraceInfo) bundle.getSerializable("trace");
        }

        // Only "TH" selects Thai; MY, VN and every other country get English. getCountry must not
        // return null.
        if (price.getCountry().equals("MY")) {
            language = Easy2Pay.Language.EN;
        } else if (price.getCountry().equals("TH")) {
            language = Easy2Pay.Language.TH;
        } else if (price.getCountry().equals("VN")) {
            language = Easy2Pay.Language.EN;
        } else {
            language = Easy2Pay.Language.EN;
        }

        // The channel's product id is a JSON object read for the keys times, period, appId and
        // maxPurchaseWaitingTime.
        JSONObject productCode = null;
        try {
            productCode = new JSONObject(channel.getProductId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optInt gives 0 for a missing key. With times at 0, maxRetries is 0, and the first
        // inconclusive answer goes straight to finishProcessing; with period at 0, retries run
        // back to back.
        times = productCode.optInt("times");
        period = productCode.optInt("period");

        String appId = productCode.optString("appId");
        // The service id passed to Easy2Pay comes from the channel's callback-URL field.
        String serviceId = channel.getCallbackUrl();
        String userId = preOrder.getUserId();

        // A non-empty user id from shared preferences replaces the pre-order's user id.
        String savedUserId = PaySharedPrefs.getInstance(this).getUserId();
        if (!TextUtils.isEmpty(savedUserId)) {
            userId = savedUserId;
        }
       // longValue truncates, so an amount of 49.9 is sent as "49".
       String amount = "" + Double.valueOf(trace.getAmount()).longValue();

        // The key must hold a decimal integer string such as "120". optString returns an empty
        // string for a missing key, and Integer.valueOf does not accept an empty string.
        maxPurchaseWaitingTime = Integer.valueOf(productCode.optString("maxPurchaseWaitingTime"));

        // Test mode only for a channel outside the live environment.
        testMode = channel.getEnvironment() != Environment.LIVE.getCode();
        if (!hasStartedPayment) {
            // The instance exists only on first creation, so onPause and onResume forward nothing
            // after recreation. The purchase is sent with the trace serial id, the chosen user id
            // and the whole-number amount.
            easy2Pay = new Easy2Pay(this, appId, serviceId, maxPurchaseWaitingTime, testMode, language);
            easy2Pay.setEasy2PayListener(this);
            easy2Pay.purchase(trace.getSerialId(), userId, amount);

            // Set after purchase is called, so a later onSaveInstanceState records it and
            // recreation polls instead of charging again.
            hasStartedPayment = true;
        } else {
            // The purchase answers the instance that started it, so a recreated one polls the order.
            startPolling();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes under the same keys that onCreate reads. Null objects are skipped, but the
        // started flag is always stored.
        super.onSaveInstanceState(outState);
        if (order != null) {
            outState.putSerializable("order", order);
        }
        if (price != null) {
            outState.putSerializable("price", price);
        }
        if (preOrder != null) {
            outState.putSerializable("preorder_data", preOrder);
        }

        if (channel != null) {
            outState.putSerializable("channel", channel);
        }
        if (traceBean != null) {
            outState.putSerializable("trace_bean", traceBean);
        }
        if (trace != null) {
            outState.putSerializable("trace", trace);
        }

        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
    }

    /**
     * 判断是否可以显示Easy2Pay支付
     *
     * @param context {@link Context}
     * @param country ISO 3166
     */
    public static boolean isEasy2PayAvailable(Context context, String country) {
        // Available only with a SIM present whose country ISO matches country case-insensitively
        // ("th" matches "TH"), and only when the Easy2Pay class can be loaded. country must be
        // non-null.
        boolean hasSimCard = Utils.isSimCardAvailable(context);
        String simCountry = Utils.getCountryIso(context, "");
        boolean simMatchCountry = !TextUtils.isEmpty(simCountry) && (simCountry.toUpperCase().equals(country.toUpperCase()));
        boolean aarAvailable = Utils.isClassAvailable("com.android.easy2pay.Easy2Pay");
        return hasSimCard && simMatchCountry && aarAvailable;
    }

    @Override
    public void onError(String pTxId, String userId, String txId, int errorCode, String errorMsg) {
        // Every SDK error code ends the same way, as PAYMENT_FAILED; the code and message are only
        // logged.
        Log.w("Easy2Pay", "onError(ptxId=" + pTxId + ", userId=" + userId + ", txId=" + txId + ");\n\n"
                + "Error(" + errorCode + ") -- " + errorMsg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        });
    }

    @Override
    public void onEvent(String pTxId, String userId, String txId, int eventCode, String eventMsg) {

        // Only event code 201 ends the payment as failed; every other event is ignored.
        switch (eventCode) {
            case 201:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseResult(String pTxId, String userId, String txId, String resultCode, int statusCode, String statusMsg) {
        // The result and status codes are not inspected; the outcome is decided only by the server
        // query loop.
        startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        // easy2Pay is null when the instance was recreated after the purchase started, so nothing
        // is forwarded then.
        if (easy2Pay != null) {
            easy2Pay.onActivityPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (easy2Pay != null) {
            easy2Pay.onActivityResume();
        }
    }

    /**
     * Reached when the retry budget is spent. It returns STATUS_PROCESSING under
     * RESULT_PAY_CODE_SUCCESS, with the operate id and server order id, so the final state is left
     * open.
     */
    private void finishProcessing() {
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOperateId(EventTracker.getInstance().operateId);
        result.setOrder(order);
        result.setCyOrderId(preOrder.getCyOrderId());
        dismissProgress();
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * 支付失败
     */
    private void finishWithError(PaymentErrorCode code) {
        dismissProgress();
        // Only the unconsumed case shows a toast before finishing.
        if (code == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            int msgId = ResourceUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip");
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }

        Intent data = new Intent();
        // Errors travel in the "ec" extra with RESULT_PAY_CODE_ERROR, while results use the
        // "result" extra.
        data.putExtra("ec", code);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
        finish();
    }

    /**
     * 返回支付结果
     */
    private void finishWithResult(PaymentResult result) {
        dismissProgress();
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * 查询订单状态
     */
    private void queryPaymentStatus() {
        OrderQueryParams params = new OrderQueryParams();
        params.setOid(preOrder.getCyOrderId());
        params.setAppId(Utils.getAppId(this));
        params.setOrderId(EventTracker.getInstance().operateId);
        if (trace != null) {
            params.setSerialId(trace.getSerialId());
        }
        // The sign is computed after every other field is set, using the order's app secret.
        params.setSign(params.buildSign(order.getAppSecret()));

        new QueryOrderTask(this) {

            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onResult(OrderInfo result) {
                super.onResult(result);

                // A code of -1 is reported as error 104 and ends with a server error at once,
                // without retrying.
                if(result.getCode() == -1) {
                    ErrorReport errorReport = new ErrorReport(104);
                    errorReport.put(EventKey.ExceptionMsg, "Easy2Pay (code:-1)");
                    EventTracker.getInstance().track(errorReport);
                    finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                    return;
                }

                // Full, partial and excess payments all finish here. An unconsumed order becomes
                // PAYMENT_UNCONSUMED with a toast; otherwise the received amount, currency and
                // rate are returned.
                if(result.getPaymentState() == PaymentState.STATUS_FULL
                        || result.getPaymentState() == PaymentState.STATUS_PART
                        || result.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    if (!result.isConsumed()) {
                        finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                    } else {
                        PaymentResult payResult = new PaymentResult();
                        payResult.setPaymentState(result.getPaymentState());
                        payResult.setOrder(order);
                        payResult.setRealAmount(result.getReceivedAmount());
                        payResult.setRealCurrency(result.getReceivedCurrency());
                        payResult.setCyOrderId(preOrder.getCyOrderId());
                        payResult.setRate(result.getRate());
                        finishWithResult(payResult);
                    }
                    return;
                }

                // Failure, refund and charge-back end as failed; any other state goes to another retry.
                if (result.getPaymentState() == PaymentState.STATUS_REFUND
                        || result.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || result.getPaymentState() == PaymentState.STATUS_FAILURE) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                } else {
                    scheduleRetry(result);
                }
            }

            @Override
            protected void onError(PayException e) {
                super.onError(e);
                // A failed query uses the same retry budget as an inconclusive state.
                scheduleRetry(null);
            }
        }.execute(params);
    }

    protected void showProgress() {
        // The dialog is created lazily and reused; setCancelable(false) keeps the back key from
        // closing it.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading")));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProgress();
                }
            });
        }
        // Guards against a second show, because showProgress runs on every query's onStart.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Worked example with times 3: the first query runs immediately. After each inconclusive
     * answer, retryCount goes 0→1→2→3 with a period delay each time. On the fourth answer, 3 > 2,
     * so processing ends after times + 1 = 4 queries.
     */
    private void scheduleRetry(OrderInfo result) {

        if (retryCount > maxRetries - 1) {
            // Drops any pending query message before finishing.
            handler.removeMessages(0);
            finishProcessing();
        } else {
            retryCount++;
            handler.sendEmptyMessageDelayed(0, period);
        }
    }

    /**
     * The reset and the first query both go through the handler, so they run on the handler's
     * thread in that order.
     */
    private void startPolling() {
        maxRetries = times;
        handler.sendEmptyMessage(1);
    }

    protected void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity.
     * Message 0 runs one query; message 1 resets the count and starts the loop.
     */
    class PollHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    queryPaymentStatus();
                    break;
                case 1:
                    resetRetryCount();
                    // Sent without a delay, so the first query follows the reset immediately.
                    sendEmptyMessage(0);
                    break;
            }
        }
    }
}
