/*
 * Runs the credit card payment flow as a chain of fragments shown one at a time in a single
 * container. onCreate restores the order, price, pre-order, channel and trace objects from saved
 * state or from the launch extras, locks the orientation and, only on the first start, shows
 * CreditCardFragment for temporary users or CreditCardSecondFragment for others. Fragments then
 * report through onResult with a numeric type, which adds the next fragment, pops the back stack,
 * or finishes with a result or error for the caller. Every fragment receives the same arguments
 * Bundle, so values put into it by onResult reach every fragment added after that. A back stack
 * listener records the resumed fragment, which onPaymentError removes.
 */
package com.prinevia.paysdk.channel.creditcard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.sdk.BasePaymentFlowFragment;
import com.prinevia.sdk.BindCardSignUpFragment;
import com.prinevia.sdk.ChannelFragment;
import com.prinevia.sdk.CreditCardBindFragment;
import com.prinevia.sdk.CreditCardFragment;
import com.prinevia.sdk.CreditCardSecondFragment;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.PreOrder;
import com.prinevia.sdk.RetrievePwdFragment;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.TraceInfo;

import java.util.List;

public class CreditCardFragmentActivity extends FragmentActivity implements BasePaymentFlowFragment.ActivityResultListener, ChannelFragment.PaymentErrorListener {
    private static final String TAG = CreditCardFragmentActivity.class.getName();
    protected Order order;
    protected Price price;
    protected OrderDetail channel;
    protected PreOrder preOrder;
    protected PayRequest traceBean;
    protected TraceInfo trace;
    private ProgressDialog progressDialog;
    /**
     * Saved across recreation so that onCreate doesn't add a first fragment again after rotation
     * or process restore, when the FragmentManager brings back its own fragments.
     */
    private boolean hasStartedPayment = false;
    /**
     * When true, the back key is not offered to CreditCardFragment; set true in onResult types 5
     * and 6, when the flow moves on from card entry.
     */
    private boolean skipBrainTreeFragment = false;
    /**
     * When true, LoginFragment's back handling is bypassed; set after a login is cancelled (type
     * 2) or card entry starts (type 4).
     */
    private boolean skipLoginFragment = false;
    /**
     * The same Bundle object is passed to every fragment; after recreation it is the saved-state
     * Bundle itself, so it also carries the keys written in onSaveInstanceState.
     */
    private Bundle arguments;


    /**
     * Set by the back stack listener, and stays null until that listener has matched a resumed
     * fragment.
     */
    private BasePaymentFlowFragment currentFragment;

    private BasePaymentFlowFragment loginFragment;
    private BasePaymentFlowFragment creditCardFragment;
    private BasePaymentFlowFragment creditCardSecondFragment;
    private BasePaymentFlowFragment bindCardFragment;
    private BasePaymentFlowFragment retrievePwdFragment;
    private BasePaymentFlowFragment bindCardAndSignUpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_layout_cypaymain"));
        Log.v(TAG, "onCreate");
        // Without the extra, portrait is assumed; any other value, including ORIENTATION_UNDEFINED
        // (0), selects landscape.
        setRequestedOrientation(getIntent().getIntExtra(PrineVia.EXTRA_APP_ORIENTATION, Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hasStartedPayment = false;
        // Keys missing from saved state yield null, which matches onSaveInstanceState writing only
        // the non-null objects.
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
            order = (Order) savedInstanceState.getSerializable(PrineVia.EXTRA_ORDER);
            price = (Price) savedInstanceState.getSerializable(PrineVia.EXTRA_TARGET_PRICE);
            preOrder = (PreOrder) savedInstanceState.getSerializable(PrineVia.EXTRA_PRE_ORDER_DATA);
            channel = (OrderDetail) savedInstanceState.getSerializable(PrineVia.EXTRA_CHANNEL);
            traceBean = (PayRequest) savedInstanceState.getSerializable(PrineVia.EXTRA_TRACE_BEAN);
            trace = (TraceInfo) savedInstanceState.getSerializable(PrineVia.EXTRA_TRACE);
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
            skipLoginFragment = savedInstanceState.getBoolean("shouldSkipLoginFragment");

            skipBrainTreeFragment = savedInstanceState.getBoolean("shouldSkipBrainTreeFragment");
        } else {
            // On a fresh start the launching Intent must carry extras, because the next lines read
            // from this Bundle directly.
            arguments = getIntent().getExtras();
            order = (Order) arguments.getSerializable(PrineVia.EXTRA_ORDER);
            price = (Price) arguments.getSerializable(PrineVia.EXTRA_TARGET_PRICE);
            preOrder = (PreOrder) arguments.getSerializable(PrineVia.EXTRA_PRE_ORDER_DATA);
            channel = (OrderDetail) arguments.getSerializable(PrineVia.EXTRA_CHANNEL);
            traceBean = (PayRequest) arguments.getSerializable(PrineVia.EXTRA_TRACE_BEAN);
            trace = (TraceInfo) arguments.getSerializable(PrineVia.EXTRA_TRACE);
        }
        Log.v(TAG, "onCreate mHasStartedPayment=" + hasStartedPayment);
        if (!hasStartedPayment) {
            // Temporary users start at full card entry with show_login set; this is put into
            // arguments before the fragment is added so that the fragment can read it.
            if (PaySharedPrefs.getInstance(this).isTempUser()) {
                // 只有游客帐号才可能直接进入到支付页面
                arguments.putBoolean("show_login", true);
                skipBrainTreeFragment = false;
                creditCardFragment = new CreditCardFragment();
                addFragment(creditCardFragment, false);
            } else {
                creditCardSecondFragment = new CreditCardSecondFragment();
                addFragment(creditCardSecondFragment, true);
            }
        }
        // Set after the first fragment is added so that every later save records that the flow has
        // started.
        hasStartedPayment = true;
        // Checks the fragments in a fixed order and takes the first one that is resumed; if none
        // is resumed, currentFragment keeps its previous value.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (creditCardFragment != null && creditCardFragment.isResumed()) {
                    currentFragment = creditCardFragment;
                } else if (creditCardSecondFragment != null && creditCardSecondFragment.isResumed()) {
                    currentFragment = creditCardSecondFragment;
                } else if (bindCardFragment != null && bindCardFragment.isResumed()) {
                    currentFragment = bindCardFragment;
                } else if (retrievePwdFragment != null && retrievePwdFragment.isResumed()) {
                    currentFragment = retrievePwdFragment;
                } else if (bindCardAndSignUpFragment != null && bindCardAndSignUpFragment.isResumed()) {
                    currentFragment = bindCardAndSignUpFragment;
                } else if (loginFragment != null && loginFragment.isResumed()) {
                    currentFragment = loginFragment;
                }
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState mHasStartedPayment=" + hasStartedPayment);
        if (order != null) {
            outState.putSerializable(PrineVia.EXTRA_ORDER, order);
        }
        if (price != null) {
            outState.putSerializable(PrineVia.EXTRA_TARGET_PRICE, price);
        }

        if (preOrder != null) {
            outState.putSerializable(PrineVia.EXTRA_PRE_ORDER_DATA, preOrder);
        }
        if (channel != null) {
            outState.putSerializable(PrineVia.EXTRA_CHANNEL, channel);
        }
        if (traceBean != null) {
            outState.putSerializable(PrineVia.EXTRA_TRACE_BEAN, traceBean);
        }
        if (trace != null) {
            outState.putSerializable(PrineVia.EXTRA_TRACE, trace);
        }
        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
        outState.putBoolean("shouldSkipLoginFragment", skipLoginFragment);
        outState.putBoolean("shouldSkipBrainTreeFragment", skipBrainTreeFragment);
    }


    /**
     * Replaces whatever is in the root container and pushes the change onto the back stack, so a
     * back press or popFragment shows the previous fragment again. commitAllowingStateLoss lets
     * this run even after state has been saved, though such a transaction can then be lost on
     * restore.
     */
    private void addFragment(Fragment fragment, boolean isBack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(arguments);
        transaction.replace(ResourceUtils.getViewId(this, "com_prinevia_activity_main_root"), fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing when no dialog exists.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }


    /**
     * Pops the top back stack entry asynchronously, undoing the most recent addFragment.
     */
    private void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * 返回到商户页面
     */
    private void finishWithResult(PaymentResult result) {
        // Called before finishing so that no dialog stays attached to the finishing window.
        hideProgressDialog();
        Intent intent = new Intent();
        // The channel from the launch extras is attached so that the caller can see which channel
        // paid.
        result.setChannel(channel);
        intent.putExtra(PrineVia.EXTRA_PAYMENT_RESULT, result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
        finish();
    }

    /**
     * 返回到商户页面
     */
    private void finishWithError(PaymentErrorCode errorCode) {
        hideProgressDialog();
        // Only an unconsumed payment shows a toast before the error is returned.
        if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            Toast.makeText(this, ResourceUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent();
        intent.putExtra(PrineVia.EXTRA_ERROR_CODE, errorCode);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, each fragment the manager holds is offered the press in list order,
        // and the first one that consumes it ends the handling. CreditCardFragment is skipped
        // while skipBrainTreeFragment is set, and LoginFragment while skipLoginFragment is set; if
        // none consumes it, default handling applies.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Entries in this list may be null, which the check below skips.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f != null) {
                        if (f instanceof CreditCardSecondFragment) {
                            if (((CreditCardSecondFragment) f).onBackPressed()) {
                                Log.v(TAG, "CreditCardSecondFragment");
                                return true;

                            }
                        }
                        if (f instanceof CreditCardFragment) {
                            if (!skipBrainTreeFragment) {
                                if (((CreditCardFragment) f).onBackPressed()) {
                                    Log.v(TAG, "CreditCardFragment");
                                    return true;
                                }
                            }
                        }
                        if (f instanceof BindCardSignUpFragment) {
                            if (((BindCardSignUpFragment) f).onBackPressed()) {
                                Log.v(TAG, "BindCardAndSignUpFragment");
                                return true;
                            }
                        }
                        if (f instanceof CreditCardBindFragment) {
                            if (((CreditCardBindFragment) f).onBackPressed()) {
                                Log.v(TAG, "BindCardFragment");
                                return true;
                            }
                        }
                        if (f instanceof LoginFragment) {
                            if (!skipLoginFragment)
                                if (((LoginFragment) f).onBackPressed()) {
                                    Log.v(TAG, "LoginFragment");
                                    return true;
                                }
                        }
                    }

                }

                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPaymentError(Fragment fragment, PaymentErrorCode error) {
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    @Override
    public void onResult(int type, Intent data) {
        // Types sent by the fragments: 0 login, 2 login cancelled, 3 password retrieval, 4 card
        // entry, 5 bind with sign-up, 6 bind, 7 success, 8 back one step, 9 error; any other type
        // does nothing. Only type 0 tolerates null data, and every other case reads data directly.
        switch (type) {
            case 0:
                // 开始登陆
                if (data != null)
                    arguments.putSerializable("result", data.getSerializableExtra("result"));
                skipLoginFragment = false;
                loginFragment = new LoginFragment();
                addFragment(loginFragment, true);
                break;
            case 2:
                // 取消登陆
                loginFragment = null;
                skipLoginFragment = true;
                creditCardSecondFragment = new CreditCardSecondFragment();
                addFragment(creditCardSecondFragment, true);
                break;
            case 3:
                // 找回密码
                retrievePwdFragment = new RetrievePwdFragment();
                // The card from the calling fragment is put into the shared arguments before the
                // password screen is added, so that it can read it.
                arguments.putSerializable("card", data.getSerializableExtra("card"));
                addFragment(retrievePwdFragment, true);
                break;
            case 4:
                // Both flags default to false when the sender omitted them, so values from an
                // earlier step are overwritten.
                arguments.putBoolean("from_second", data.getBooleanExtra("from_second", false));
                arguments.putBoolean("show_login", data.getBooleanExtra("show_login", false));
                skipBrainTreeFragment = false;
                skipLoginFragment = true;
                creditCardFragment = new CreditCardFragment();
                addFragment(creditCardFragment, false);
                break;
            case 5:
                // Card entry is done; its reference is cleared and its back handling is skipped
                // from now on.
                creditCardFragment = null;
                skipBrainTreeFragment = true;
                bindCardAndSignUpFragment = new BindCardSignUpFragment();
                // result and card_info go into the shared arguments, so the sign-up fragment and
                // any later fragment can read them.
                arguments.putSerializable("result", data.getSerializableExtra("result"));
                arguments.putString("card_info", data.getStringExtra("card_info"));
                addFragment(bindCardAndSignUpFragment, false);
                break;
            case 6:
                creditCardFragment = null;
                skipBrainTreeFragment = true;
                // Same hand-off as type 5, but to the bind-only fragment.
                arguments.putSerializable("result", data.getSerializableExtra("result"));
                arguments.putString("card_info", data.getStringExtra("card_info"));
                bindCardFragment = new CreditCardBindFragment();
                addFragment(bindCardFragment, true);
                break;
            case 7:
                // 支付完成
                finishWithResult((PaymentResult) data.getSerializableExtra("result"));
                break;
            case 8:
                // Goes back one step in the fragment chain without finishing the activity.
                popFragment();
                break;
            case 9:
                // 支付失败
                finishWithError((PaymentErrorCode) data.getSerializableExtra(PrineVia.EXTRA_ERROR_CODE));
                break;
        }
    }
}
