/*
 * Entry point of the payment SDK. It holds a lazily created singleton that stores the active
 * Environment, and static helpers that open PrineViaMainActivity for result. Each helper builds an
 * Intent carrying an action code, the caller's current orientation and either an Order or a
 * PaymentResult. The extra keys and result codes here are shared with the SDK activities:
 * CreditCardFragmentActivity reads the same keys and answers with RESULT_PAY_CODE_SUCCESS or
 * RESULT_PAY_CODE_ERROR. init logs the build, reports analytics, stores LIVE as the environment
 * and initialises BaseRequest.
 */
package com.prinevia.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinevia.sdk.AnalyticsManager;
import com.prinevia.sdk.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PrineVia {

    private static final String TAG = PrineVia.class.getName();
    /**
     * Starts as LIVE and is set to LIVE again by init.
     */
    private Environment environment = Environment.LIVE;

    public static final String BUILD = "PRO-2.2.3.2618";
    public static final String BUILD_CODE = "7";

    /**
     * Bundle keys shared by the launch helpers and the activities that read them; a key renamed on
     * one side only stops that value from arriving.
     */
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_PAYMENT_RESULT = "result";
    public static final String EXTRA_ORDER = "order";
    public static final String EXTRA_APP_ORIENTATION = "orientation";
    public static final String EXTRA_PRE_ORDER_DATA = "preorder_data";
    public static final String EXTRA_ERROR_CODE = "ec";
    public static final String EXTRA_TRACE_BEAN = "trace_bean";
    public static final String EXTRA_TRACE = "trace";
    public static final String EXTRA_FIRST_SHOW = "first_show";
    public static final String EXTRA_TARGET_PRICE = "price";
    public final static String EXTRA_ACTION_CODE = "action_code";
    public final static String EXTRA_PRE_ORDER = "preorder";

    /**
     * Sent under EXTRA_ACTION_CODE so the main activity knows which flow to run: pay sends 0,
     * verifyOrder 1, payWithMobile 2.
     */
    public static final int ACTION_CODE_PAY = 0;
    public static final int ACTION_CODE_VERIFY_ORDER = 1;
    public static final int ACTION_CODE_MOBILE = 2;
    public static final int ACTION_CODE_TOPUP = 3;
    public static final int ACTION_CODE_DIRECT_PAY = 4;

    /**
     * Request codes for startActivityForResult; pay and payWithMobile both use 1000, so the
     * caller's onActivityResult can't tell them apart by request code alone.
     */
    public static final int REQUEST_PAY_CODE = 1000;
    public static final int REQUEST_TOP_UP_CODE = 2000;
    public static final int REQUEST_USER_CENTER_CODE = 3000;
    public static final int REQUEST_VERIFY_ORDER = 5000;
    public static final int REQUEST_USER_CENTER_CODE_LOGIN = 4000;

    /**
     * Set by CreditCardFragmentActivity together with EXTRA_PAYMENT_RESULT when a payment
     * completes; the error code 201 comes with EXTRA_ERROR_CODE instead.
     */
    public static final int RESULT_PAY_CODE_SUCCESS = 200;

    public static final int RESULT_PAY_CODE_ERROR = 201;

    private static PrineVia instance;

    /**
     * Fixed to Locale.US so digits and field order don't change with the device locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public final static String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Always stores LIVE, whatever was set before, and creates the singleton through getInstance
     * if it doesn't exist yet.
     */
    public static void init(Context context) {
        final Environment environment = Environment.LIVE;
        Log.v(TAG, "BUILD:" + BUILD);
        Log.v(TAG, "BUILD_CODE:" + BUILD_CODE);
        Log.v(TAG, "Environment:" + environment.toString());
        AnalyticsManager.getInstance().reportAnalytics(context, true);
        getInstance().setEnvironment(environment);
        BaseRequest.init();
    }

    protected void setEnvironment(Environment env) {
        environment = env;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Synchronized so that two threads making the first call concurrently still create only one
     * instance.
     */
    public static synchronized PrineVia getInstance() {
        if (null == instance) {
            instance = new PrineVia();
        }
        return instance;
    }


    /**
     * 校验订单
     */
    public static void verifyOrder(Activity activity, PaymentResult result) {
        // Unlike pay, this passes an existing PaymentResult rather than an Order and uses request
        // code 5000.
        Intent intent = new Intent();
        intent.setClass(activity, PrineViaMainActivity.class);
        intent.putExtra(EXTRA_ACTION_CODE, ACTION_CODE_VERIFY_ORDER);
        // Configuration orientation value; CreditCardFragmentActivity locks to portrait when it
        // equals ORIENTATION_PORTRAIT and to landscape otherwise.
        intent.putExtra(EXTRA_APP_ORIENTATION, activity.getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_PAYMENT_RESULT, result);
        // If PrineViaMainActivity is already in the task, the activities above it are cleared rather
        // than stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, REQUEST_VERIFY_ORDER);
    }

    /**
     * Starts the general payment flow with action code 0; the Order goes in under EXTRA_ORDER.
     */
    public static void pay(Activity activity, Order order) {
        Intent intent = new Intent();
        intent.setClass(activity, PrineViaMainActivity.class);
        intent.putExtra(EXTRA_ACTION_CODE, ACTION_CODE_PAY);
        intent.putExtra(EXTRA_APP_ORIENTATION, activity.getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_ORDER, order);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, REQUEST_PAY_CODE);
    }

    /**
     * 开始用手机卡支付
     */
    public static void payWithMobile(Activity activity, Order order) {
        // Same Intent as pay except for action code 2.
        Intent intent = new Intent();
        intent.setClass(activity, PrineViaMainActivity.class);
        intent.putExtra(EXTRA_ACTION_CODE, ACTION_CODE_MOBILE);
        intent.putExtra(EXTRA_APP_ORIENTATION, activity.getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_ORDER, order);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, REQUEST_PAY_CODE);
    }


}
