/*
 * Runs one payment session inside a single activity. On a fresh start it checks the order from the
 * intent, picks a price for the device's country and sends a pre-order request. When the server
 * answers, it shows a channel-selection dialog. Choosing a channel calls openChannel, which either
 * stacks a web-page payment fragment or requests a trace and dispatches on the channel's numeric
 * subject to a fragment, a dialog or a child activity whose outcome returns through
 * onActivityResult. The order, pre-order response, pre-order data and current channel are fields
 * shared by these steps and saved across recreation. Finishing runs through finishWithError,
 * finishWithResult or handlePaymentResult, and the first two may first ask the server whether to
 * show a questionnaire.
 */
package com.prinevia.paysdk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.AnalyticsManager;
import com.prinevia.sdk.BasePaymentFlowFragment;
import com.prinevia.sdk.ChannelFragment;
import com.prinevia.sdk.DisabledCancelFragment;
import com.prinevia.sdk.ErrorMessage;
import com.prinevia.sdk.ErrorReport;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.MakeTraceTask;
import com.prinevia.sdk.NetworkFileUtils;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PayException;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.PaymentChannelDialog;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.TraceRequest;
import com.prinevia.sdk.PaymentVerifyFragment;
import com.prinevia.sdk.PaymentWaitDialog;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.PreOrder;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.PreOrderParams;
import com.prinevia.sdk.PrePlaceOrderTask;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.SurveyCheckRequest;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.UrlCodeResponse;
import com.prinevia.sdk.SurveyCheckTask;
import com.prinevia.ui.WebPagePaymentUI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main activity of the PRINEVIA service
 */
public class PrineViaMainActivity extends FragmentActivity implements
		ChannelFragment.PaymentErrorListener {

	private static final String logTag = PrineViaMainActivity.class.getName();

	/**
	 * Static so they are shared through the class rather than an instance; every onCreate
	 * overwrites them with the default display's size in pixels.
	 */
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Becomes true when showing a dialog throws IllegalStateException or once finishWithOutcome
	 * starts; from then on shouldFinishDirectly returns true, so the next finish call ends the
	 * activity instead of checking for a survey again.
	 */
	private boolean stateLost = false;
	/**
	 * True between onPause and onResume; onPaymentError reads it to finish with the error rather
	 * than re-show the channel dialog.
	 */
	private boolean paused = false;
	/**
	 * Server answer to the pre-order, null until submitPreOrder succeeds or a saved state restores
	 * it; buildArguments and buildPaymentRequest dereference it, so they can only run after that
	 * point.
	 */
	protected PreOrderResponse prePlaceOrderResult;
	private Order order;
	// 支付渠道
	protected OrderDetail channel;
	/**
	 * Same object as prePlaceOrderResult.getPreOrder(); finishWithOutcome uses its user id when no
	 * user id is stored in PaySharedPrefs.
	 */
	protected PreOrder preOrderData;
	/**
	 * Can be null after the activity is recreated; forwardToPaymentFragment then recovers it by
	 * the "payment" tag that showPaymentDialog uses.
	 */
	private PaymentChannelDialog paymentDialog;
	// 处理渠道逻辑
	private int actionCode;
	// 进度条
	private ProgressDialog progressDialog;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(logTag, "onNewIntent:" + intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(logTag, "onCreate savedInstanceState == null?"
				+ (savedInstanceState == null));
		setContentView(ResourceUtils.getLayoutId(this,
				"com_prinevia_paysdk_layout_cypaymain"));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		// Reset on every creation so a recreated activity starts able to show dialogs and run the
		// survey check again.
		stateLost = false;

		// Only an explicit or defaulted portrait value locks portrait; any other integer in the
		// extra locks landscape.
		setRequestedOrientation(this.getIntent().getIntExtra("orientation",
				Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// actionCode is read from the intent on each creation rather than from saved state. A code
		// matching none of the branches below leaves the activity with only its layout.
		actionCode = getIntent().getIntExtra("action_code", 0);
		if (actionCode == PrineVia.ACTION_CODE_PAY || actionCode == PrineVia.ACTION_CODE_MOBILE
				|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			// On recreation the fields come back from the keys written by onSaveInstanceState and
			// the pre-order is not sent again. The null checks keep any value already present.
			if (savedInstanceState != null) {
				if (prePlaceOrderResult == null) {
					prePlaceOrderResult = (PreOrderResponse) savedInstanceState
							.getSerializable("mPrePlaceOrder");
				}
				if (preOrderData == null) {
					preOrderData = (PreOrder) savedInstanceState
							.getSerializable("mPreOrderData");
				}
				if (order == null) {
					order = (Order) savedInstanceState.getSerializable("mOrder");
				}
				if (channel == null) {
					channel = (OrderDetail) savedInstanceState
							.getSerializable("mCurChannel");
				}
				// A mobile action falls back to ordinary pay when no SIM is available or the order
				// country is "ID". This is repeated in both branches because actionCode is re-read
				// from the intent each time.
				if (actionCode == PrineVia.ACTION_CODE_MOBILE) {
					if (!Utils.isSimCardAvailable(this)
							|| order.getCountry().equals("ID")) {
						actionCode = PrineVia.ACTION_CODE_PAY;
					}
				}
			} else {
				// The price is applied before validation, so isOrderValid checks the matched
				// product name, amount and currency rather than the raw intent values.
				order = (Order) getIntent().getSerializableExtra("order");
				applyMatchingPrice(order);
				if (actionCode == PrineVia.ACTION_CODE_MOBILE) {
					if (!Utils.isSimCardAvailable(this)
							|| order.getCountry().equals("ID")) {
						actionCode = PrineVia.ACTION_CODE_PAY;
					}
				}
				// Starts a new tracking session whose id is a random UUID with its hyphens
				// removed, which leaves 32 hex characters.
				EventTracker.getInstance().reset();
				EventTracker.getInstance().sessionId = UUID.randomUUID().toString()
						.replace("-", "");
				// Order validity is checked before connectivity. Only when both pass is the
				// pre-order sent; each failure is reported and the activity finishes with its own
				// error code.
				if (!isOrderValid(order, false)) {
					ErrorReport er = new ErrorReport(101);
					er.putErrorForKey(EventKey.IERR.getKey(), ErrorMessage.CHECK_ORDER_FAILED);
					er.put(EventKey.ExtraMsg, order.toString());
					EventTracker.getInstance().report(er);
					finishWithError(PaymentErrorCode.CHECK_ORDER_FAILED);
				} else if (!NetworkFileUtils
						.isNetworkConnected(getApplicationContext())) {
					ErrorReport er = new ErrorReport(101);
					er.putErrorForKey(EventKey.IERR.getKey(), ErrorMessage.CONNECTION_FAILED);
					EventTracker.getInstance().report(er);
					Toast.makeText(
							getApplicationContext(),
							ResourceUtils.getStringId(getApplicationContext(),
									"com_mobogenie_paysdk_no_connection"),
							Toast.LENGTH_SHORT).show();
					finishWithError(PaymentErrorCode.CONNECTION_ERROR);
				} else {
					submitPreOrder();
				}
			}
		} else if (actionCode == PrineVia.ACTION_CODE_VERIFY_ORDER) {
			// The verify path skips the pre-order entirely and hands the intent's payment result
			// to a PaymentVerifyFragment stacked on the root container.
			PaymentResult executePaymentResult = (PaymentResult) getIntent()
					.getSerializableExtra("result");
			Bundle args = new Bundle();
			args.putSerializable("action_code", actionCode);
			args.putSerializable("result", executePaymentResult);
			addFragment(new PaymentVerifyFragment(), "VerifyPayment", args);
		}
	}

	/**
	 * All listed strings must be non-empty, and the amount must be positive unless hasAuth is
	 * true. For example, amount 0 with hasAuth false gives false. onCreate always passes false.
	 */
	private boolean isOrderValid(Order order, boolean hasAuth) {
		return !TextUtils.isEmpty(order.getProductName())
				&& !TextUtils.isEmpty(order.getAppSecret())
				&& !TextUtils.isEmpty(order.getCurrency())
				&& (!(order.getAmount() <= 0) || hasAuth)
				&& !TextUtils.isEmpty(order.getOrderID())
				&& !TextUtils.isEmpty(order.getCpOrderTime());
	}

	/**
	 * Chooses a price in three tiers: an entry whose country equals the resolved country, else an
	 * entry named "DEFAULT", else the first entry. An empty list leaves the order untouched. The
	 * loops do not break, so when several entries match, the last one wins.
	 */
	private void applyMatchingPrice(Order order) {

		ArrayList<Price> priceList = order.getPriceList();
		if (priceList.size() > 0) {
			// The country to match is whatever Utils.getCountryIso returns for this context and
			// the order's own country.
			String correctCountry = Utils.getCountryIso(getApplicationContext(),
					order.getCountry());
			boolean priceMatched = false;
			for (Price price : priceList) {
				if (!TextUtils.isEmpty(price.getCountry())
						&& price.getCountry().equals(correctCountry)) {
					order.setProductName(price.getProductName());
					order.setAmount(price.getAmount());
					order.setCountry(correctCountry);
					order.setCurrency(price.getCurrency());
					priceMatched = true;
				}
			}
			if (!priceMatched) {
				for (Price price : priceList) {
					if (!TextUtils.isEmpty(price.getCountry())
							&& price.getCountry().equals("DEFAULT")) {
						order.setProductName(price.getProductName());
						order.setAmount(price.getAmount());
						// A DEFAULT entry keeps the resolved country. For example, with resolved
						// country "TH" and list [DEFAULT, US], the DEFAULT price is used with
						// country "TH".
						order.setCountry(correctCountry);
						order.setCurrency(price.getCurrency());
						priceMatched = true;
					}
				}
			}
			if (!priceMatched) {
				Price price = priceList.get(0);
				order.setProductName(price.getProductName());
				order.setAmount(price.getAmount());
				// Unlike the two tiers above, this fallback copies the first entry's own country
				// into the order.
				order.setCountry(price.getCountry());
				order.setCurrency(price.getCurrency());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(logTag, "onSaveInstanceState");
		// Null fields are not written, so on restore getSerializable returns null for them and
		// onCreate's null checks leave them null.
		if (order != null) {
			outState.putSerializable("mOrder", order);
		}
		if (channel != null) {
			outState.putSerializable("mCurChannel", channel);
		}
		if (preOrderData != null) {
			outState.putSerializable("mPreOrderData", preOrderData);
		}
		if (prePlaceOrderResult != null) {
			outState.putSerializable("mPrePlaceOrder", prePlaceOrderResult);
		}
	}

	/**
	 * Builds the pre-order parameters from the order and the device, signs them with the order's
	 * app secret and runs the pre-order task, whose callbacks drive the rest of the flow.
	 */
	protected void submitPreOrder() {
		Date nowdate = new Date();
		PreOrderParams params = new PreOrderParams();
		params.setPhoneNum(Utils.getPhoneNumber(this));
		params.setIsCpDeal(order.getIsCpDealValue());
		params.setAppId(Utils.getAppId(this));
		params.setClientOrderTime(PrineVia.DATE_FORMAT.format(nowdate));
		params.setCountryCode(order.getCountry());
		params.setCpOrderId(order.getOrderID());
		params.setCpOrderTime(order.getCpOrderTime());

		// The trim is used only for the emptiness test, so a whitespace-only id is left out while
		// a non-empty one is sent untrimmed.
		if (!TextUtils.isEmpty(order.getCpUserId().trim())) {
			params.setCpUserId(order.getCpUserId());
		}

		params.setCurrency(order.getCurrency());
		params.setDeviceType(1);
		params.setPartPay(order.getPartPay());
		params.setProductName(order.getProductName());
		params.setReceivableAmount(order.getAmount());
		params.setVersion(PrineVia.BUILD_CODE);
		params.setSdkVersion(PrineVia.BUILD);
		params.setExtraInfo(getResources().getConfiguration().locale
				.getLanguage());
		params.setTimeZone(Utils.getTimeZone());
		params.setTo(Utils.getMCCMNC(this));
		// If a put fails, the exception is only printed and whatever was added so far is still
		// sent as the device detail.
		JSONObject detailJson = new JSONObject();
		try {
			detailJson.put("deviceId", Utils.getDeviceId(this));
			detailJson.put("deviceMac", Utils.getMacAddress(this));
			detailJson.put("deviceImei", Utils.getIMEI(this));
			detailJson.put("deviceName", Build.DEVICE);
			detailJson.put("deviceFactoryName", Build.BRAND);
			detailJson.put("deviceType", 0);
		} catch (JSONException e) {
			e.printStackTrace();

		}
		params.setDeviceDetail(detailJson.toString());
		params.setProductDetail(order.getProductDetail());
		// The signature is computed at this point from the parameters set above, before the
		// direct-pay fields below are assigned.
		params.setSign(params.buildSign(order.getAppSecret()));
		// For direct pay, cyToken, isCard and cytokenSetId come from the product detail JSON, and
		// optInt yields 0 for a missing key. If the detail is not valid JSON, these fields and
		// chargeType stay unset and the request is still sent.
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			try {
				JSONObject json = new JSONObject(order.getProductDetail());
				int coins = json.optInt("cyToken");
				int isCard = json.optInt("isCard");
				int cyTokenSet = json.optInt("cytokenSetId");
				params.setIsCard(isCard);
				params.setCytokenSetId(cyTokenSet);
				params.setCyToken(coins);
				params.setChargeType(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		PrePlaceOrderTask task = new PrePlaceOrderTask(this) {
			@Override
			protected void onStart() {
				super.onStart();
				showDefaultLoading();
			}

			@Override
			protected void onResult(PreOrderResponse result) {
				super.onResult(result);
				dismissLoadingDialog();
				// A null answer and a server code of -1 both end with PRE_PLACE_ORDER_FAILED; only
				// the -1 case shows the server's message in a long toast.
				if (result == null) {
					reportPreOrderException();
					finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				} else if (result.getCode() == -1) {
					Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_LONG)
							.show();
					finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				} else {
					// On success, user name, user id, channel type, temporary user and token are
					// stored in PaySharedPrefs and the analytics key and token are set. The
					// response fields are assigned before startPaymentFlow because the dialog
					// arguments and later buildArguments read them.
					PaySharedPrefs.getInstance(getApplicationContext())
							.setUserName(result.getPreOrder().getUserName());
					PaySharedPrefs.getInstance(getApplicationContext())
							.setUserId(result.getPreOrder().getUserId());
					PaySharedPrefs.getInstance(getApplicationContext())
							.setChannelType(result.getPreOrder().getChannelType());
					prePlaceOrderResult = result;
					preOrderData = result.getPreOrder();
					// When the server reports isCpDeal as 0 the order's flag is cleared;
					// handlePaymentResult then turns an excess payment state into full.
					if (result.getPreOrder().getIsCpDeal() == 0) {
						order.setIsCpDeal(false);
					}
					if (this != null) {
						PaySharedPrefs.getInstance(getApplicationContext())
								.setTempUser(result.getPreOrder().getTempUser());
					}
					AnalyticsManager.setEncryptKey(result.getOrderInfo().getPublicKey());
					AnalyticsManager.setDefaultToken(result.getOrderInfo().getToken());
					PaySharedPrefs.getInstance(getApplicationContext()).setToken(result.getOrderInfo().getToken());
					reportPreOrderResult(result);
					startPaymentFlow();
				}
			}

			@Override
			protected void onError(PayException ex) {
				super.onError(ex);
				dismissLoadingDialog();
				// Failure reporting distinguishes a connected device from an offline one before
				// the activity finishes.
				reportPreOrderFailure();
				finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
			}

		};
		task.execute(new PreOrderParams[] { params });

	}

	/**
	 * Showing the dialog after the activity's state has been saved throws IllegalStateException.
	 * In that case stateLost is set first so finishWithError ends the activity directly with
	 * USER_CANCELED.
	 */
	protected void startPaymentFlow() {
		try {
			if (actionCode == PrineVia.ACTION_CODE_PAY || actionCode == PrineVia.ACTION_CODE_MOBILE
					|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
				Bundle args = new Bundle();
				args.putInt("action_code", actionCode);
				args.putSerializable("order", order);
				args.putSerializable("preorder", prePlaceOrderResult);
				args.putBoolean("first_show", true);
				showPaymentDialog(args);
			}
		} catch (IllegalStateException e) {
			stateLost = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}

	protected void showDefaultLoading() {
		showLoadingDialog(null);
	}

	/**
	 * The progress dialog is created once and reused. A null or empty message is replaced by the
	 * default loading string, and a dialog that is already showing only has its text updated.
	 */
	protected void showLoadingDialog(String message) {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			// Not cancelable by the user, so it closes only through dismissLoadingDialog.
			progressDialog.setCancelable(false);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					dismissLoadingDialog();
				}
			});
		}

		if (TextUtils.isEmpty(message)) {
			message = getString(ResourceUtils.getStringId(this,
					"com_prinevia_paysdk_loading"));
		}

		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * 关闭等待对话框
	 */
	protected void dismissLoadingDialog() {
		// Does nothing when no loading dialog was ever created, so it can be called from any
		// callback or from onDestroy.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(logTag, "onDestroy");
		dismissPaymentDialog();
		dismissLoadingDialog();
	}

	/**
	 * 销毁界面
	 */
	public void finishWithError(PaymentErrorCode error) {
		// The direct path returns the error under "ec" with RESULT_PAY_CODE_ERROR. Otherwise
		// finishWithOutcome sets stateLost before calling back here, so the second call takes the
		// direct path and cannot loop.
		if (shouldFinishDirectly()) {
			AnalyticsManager.getInstance().reportAnalytics(
					getApplicationContext(), false);
			Intent i = new Intent();
			i.putExtra("ec", error);
			setResult(PrineVia.RESULT_PAY_CODE_ERROR, i);
			finish();
		} else {
			finishWithOutcome(error);
		}
	}

	public void finishWithResult(PaymentResult result) {
		// Same two paths as finishWithError, but the result goes back under "result" with
		// RESULT_PAY_CODE_SUCCESS.
		if (shouldFinishDirectly()) {
			AnalyticsManager.getInstance().reportAnalytics(
					getApplicationContext(), false);
			Intent i = new Intent();
			i.putExtra("result", result);
			setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, i);
			finish();
		} else {
			finishWithOutcome(result);
		}
	}

	/**
	 * Always finishes directly without a survey check. When the order does not deal with excess
	 * payments, an excess state is shown as a balance tip and reported as full.
	 */
	public void handlePaymentResult(PaymentResult result) {
		if (!result.getOrder().getIsCpDeal()
				&& result.getPaymentState() == PaymentState.STATUS_EXCESS) {
			Toast.makeText(getApplicationContext(),
					ResourceUtils.getStringId(getApplicationContext(),
							"com_prinevia_paysdk_balance_tip"), Toast.LENGTH_LONG)
					.show();
			result.setPaymentState(PaymentState.STATUS_FULL);
		}

		OrderDetail orderDetail = result.getChannel();
		// Only channel subjects 17, 79 and 65 have their channel id and subject remembered in
		// PaySharedPrefs; other channels leave the stored values unchanged.
		if (orderDetail != null
				&& (orderDetail.getSubject().equals(String.valueOf(17))
						|| orderDetail.getSubject().equals(String.valueOf(79))
						|| orderDetail.getSubject().equals(String.valueOf(65)))) {
			PaySharedPrefs.getInstance(getApplicationContext()).setChannelId(
					result.getChannel().getOrderId());
			PaySharedPrefs.getInstance(getApplicationContext()).setChannelType(
					result.getChannel().getSubject());
		}
		AnalyticsManager.getInstance().reportAnalytics(getApplicationContext(),
				false);
		Intent i = new Intent();
		i.putExtra("result", result);
		setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, i);
		finish();
	}

	public boolean shouldFinishDirectly() {
		// True for any non-pay action, after stateLost is set, or when a pre-order exists with
		// surveys disabled. For example, a pay action with a successful pre-order, surveys enabled
		// and stateLost false gives false, so finishing goes through the survey check.
		return (actionCode != PrineVia.ACTION_CODE_PAY && actionCode != PrineVia.ACTION_CODE_MOBILE
				&& actionCode != PrineVia.ACTION_CODE_DIRECT_PAY)
				|| stateLost
				|| (prePlaceOrderResult != null && !prePlaceOrderResult
						.getPreOrder().isSurveyEnabled());
	}

	/**
	 * Replaces whatever the root container holds, unlike addFragment, which stacks. It is reached
	 * only from finishWithOutcome's branch where prePlaceOrderResult is non-null, which
	 * buildArguments requires.
	 */
	public void showQuestionnaire(String url, Object outcome) {
		Fragment fragment = new QuestionnaireWebFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle args = buildArguments(null, null);
		args.putString("url", url);
		// The questionnaire hands this outcome on when it is left.
		args.putSerializable("outcome", (Serializable) outcome);
		fragment.setArguments(args);
		ft.replace(ResourceUtils.getViewId(this, "com_prinevia_activity_main_root"), fragment, "Questionnaire");
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit would throw if
		// the survey answer arrives after the state was saved.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Gathers the shared fields under fixed keys for payment fragments and child activities. The
	 * price comes from the server's price info, not from the order, and request and trace are
	 * included only when non-null.
	 */
	public Bundle buildArguments(PayRequest request, TraceInfo trace) {
		Bundle args = new Bundle();
		args.putSerializable("order", order);
		args.putSerializable("preorder_data", prePlaceOrderResult.getPreOrder());
		args.putSerializable("channel", channel);
		Price price = new Price();
		price.setCurrency(prePlaceOrderResult.getPriceInfo().getCurrency());
		price.setAmount(prePlaceOrderResult.getPriceInfo().getAmount());
		price.setCountry(prePlaceOrderResult.getPriceInfo().getCountry());

		args.putSerializable("price", price);

		if (request != null) {
			args.putSerializable("trace_bean", request);
		}
		if (trace != null) {
			args.putSerializable("trace", trace);
		}
		args.putInt("action_code", actionCode);
		return args;
	}

	public void forwardToPaymentFragment(Bundle args) {
		if (paymentDialog == null) {
			paymentDialog = (PaymentChannelDialog) getSupportFragmentManager()
					.findFragmentByTag("payment");
		}
		// Hands the arguments to the existing channel dialog instead of opening a new screen.
		paymentDialog.createPaymentView(args);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(logTag, "onActivityResult resultCode=" + resultCode);
		// REQUEST_PAY_CODE results come from the channel activities started below. An unconsumed
		// error, or any error under mobile or direct pay, finishes the activity. Under top-up an
		// error is ignored; otherwise a toast is shown and the channel dialog returns.
		if (requestCode == PrineVia.REQUEST_PAY_CODE) {
			if (resultCode == PrineVia.RESULT_PAY_CODE_ERROR) {
				PaymentErrorCode error = (PaymentErrorCode) data
						.getSerializableExtra("ec");
				if (error == PaymentErrorCode.PAYMENT_UNCONSUMED
						|| actionCode == PrineVia.ACTION_CODE_MOBILE || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					finishWithError(error);
				} else if (actionCode != PrineVia.ACTION_CODE_TOPUP) {
					handlePaymentError(error);
				}
			} else if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
				PaymentResult result = (PaymentResult) data
						.getSerializableExtra("result");
				// A processing result goes through finishWithResult and may lead to a survey,
				// while any other state goes to handlePaymentResult, which finishes at once.
				if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					finishWithResult(result);
				} else {
					handlePaymentResult(result);
				}
			}
		} else if (requestCode == PrineVia.REQUEST_TOP_UP_CODE) {
			if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
				PaymentResult result = (PaymentResult) data
						.getSerializableExtra("result");
				if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					Toast.makeText(
							getApplicationContext(),
							ResourceUtils.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_processing"),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							ResourceUtils.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_successful"),
							Toast.LENGTH_SHORT).show();
				}
			}
			// After a top-up, the channel dialog is shown again whatever the result code; only a
			// success result produces a toast.
			showPaymentFragment();
		} else if (requestCode == PrineVia.REQUEST_USER_CENTER_CODE) {
			showPaymentFragment();
		}
	}

	/**
	 * 开启支付渠道流程
	 * 
	 */
	public void openChannel(OrderDetail channel, PreOrderResponse preOrder) {
		// The request is built before this.channel is updated. A payStatus of 1 starts the trace
		// request; any other value opens the web-page payment fragment with the request as
		// "trace_bean".
		TraceRequest request = buildPaymentRequest(channel, preOrder);
		this.channel = channel;
		if (channel.getPayStatus() == 1) {
			executePayment(request);
		} else {
			Fragment fragment = new WebPagePaymentUI();
			addFragment(fragment, "WebPagePayment",
					buildArguments(request, null));
		}

	}

	/**
	 * The fragment is added on top of the root container's current contents and is not registered
	 * under the given tag. commitAllowingStateLoss avoids throwing after the state was saved.
	 */
	public void addFragment(Fragment fragment, String tag, Bundle args) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragment.setArguments(args);
		ft.add(ResourceUtils.getViewId(this, "com_prinevia_activity_main_root"),
				fragment);
		ft.commitAllowingStateLoss();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed. Only the first BasePaymentFlowFragment found is told; with none
		// present, back does nothing.
		case KeyEvent.KEYCODE_BACK:
			// only the first payment fragment handles the back key
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f != null) {
					if (f instanceof BasePaymentFlowFragment) {
						Log.v("anql", "KEYCODE_BACK:" + f.getClass().getName());
						((BasePaymentFlowFragment) f).onBackPressed();
						break;
					}
				}
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 重新显示支付选择对话框
	 */
	public void showPaymentFragment() {
		// An existing dialog is re-shown with first_show set to false in its own arguments; if it
		// is already visible nothing happens. A new dialog is built only when none exists.
		if (paymentDialog != null) {
			if (!paymentDialog.isVisible()) {
				paymentDialog.getArguments().putBoolean("first_show", false);
				paymentDialog.show(getSupportFragmentManager(), "payment");
			}
		}
		if (paymentDialog == null) {
			Bundle args = new Bundle();
			args.putBoolean("first_show", false);
			args.putInt("action_code", actionCode);
			args.putSerializable("order", order);
			args.putSerializable("preorder", prePlaceOrderResult);
			showPaymentDialog(args);
		}
	}

	public void showPaymentDialog(Bundle args) {
		// Always replaces the field with a new instance; the "payment" tag is the one
		// forwardToPaymentFragment looks up.
		paymentDialog = new PaymentChannelDialog();
		paymentDialog.setArguments(args);
		paymentDialog.show(getSupportFragmentManager(), "payment");
	}

	public void handlePaymentError(PaymentErrorCode error) {
		// The error toast is skipped for OFFER_WALL_PAYMENT, but the channel dialog is shown again
		// in every case.
		if (error != PaymentErrorCode.OFFER_WALL_PAYMENT) {
			Toast.makeText(
					this,
					ResourceUtils.getStringId(this,
							"com_mobogenie_paysdk_pay_error"),
					Toast.LENGTH_LONG).show();
		}
		showPaymentFragment();
	}

	public void dismissPaymentDialog() {
		if (paymentDialog != null) {
			if (paymentDialog.isVisible()) {
				paymentDialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onPaymentError(Fragment fragment, PaymentErrorCode error) {
		// Direct pay, an unconsumed payment, or a paused activity ends with the error. Top-up
		// ignores it, and any other case re-shows the channel dialog.
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY || error == PaymentErrorCode.PAYMENT_UNCONSUMED
				|| paused) {
			finishWithError(error);
		} else if (actionCode != PrineVia.ACTION_CODE_TOPUP) {
			handlePaymentError(error);
		}
		// The failing fragment is removed in every case where it is non-null, even after a finish
		// was requested above.
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Sent when the pre-order task returns no result; the order's text is attached to the report.
	 */
	private void reportPreOrderException() {
		ErrorReport er = new ErrorReport(101);
		er.put(EventKey.ExceptionMsg,
				"onPostRun preOrder exception!" + order.toString());
		EventTracker.getInstance().report(er);
	}

	private void reportPreOrderResult(PreOrderResponse result) {
		ErrorReport er = new ErrorReport(101);
		// The tracker's country is the order's country after price matching, and its order id is
		// the server's pre-order id.
		EventTracker.getInstance().country = order.getCountry();
		EventTracker.getInstance().orderId = result.getPreOrder().getOrderId();
		EventTracker.getInstance().report(er);
	}

	private void reportPreOrderFailure() {
		ErrorReport er = new ErrorReport(101);
		// When connected, the order text is attached as the exception message; when offline, only
		// the fixed pre-order task failure is recorded.
		if (NetworkFileUtils.isNetworkConnected(getApplicationContext())) {
			er.put(EventKey.ExceptionMsg, "preOrder exception!"
					+ order.toString());
		} else {
			er.putError(EventKey.IERR, ErrorMessage.PREPLACEORDERTASK_FAILED);
		}
		EventTracker.getInstance().report(er);
	}

	/**
	 * Amount and channel id come from the chosen channel, country and currency from the server's
	 * price info, and the order id from the pre-order. The user id stored in PaySharedPrefs wins
	 * over the pre-order's. The signature is computed last, after every field is set.
	 */
	public TraceRequest buildPaymentRequest(OrderDetail channel,
			PreOrderResponse preOrder) {
		TraceRequest request = new TraceRequest();
		request.setReceivableAmount(channel.getAmount());
		request.setChannelId(channel.getOrderId());
		request.setCountryCode(preOrder.getPriceInfo().getCountry());
		request.setCurrency(preOrder.getPriceInfo().getCurrency());
		request.setCyOrderId(preOrder.getPreOrder().getOrderId());
		request.setAppId(Utils.getAppId(getApplicationContext()));
		request.setChannelUseType(channel.getMemo());
		String cyUserID = PaySharedPrefs.getInstance(getApplicationContext())
				.getUserId();
		if (TextUtils.isEmpty(cyUserID)) {
			request.setCyUserId(preOrder.getPreOrder().getUserId());
		} else {
			request.setCyUserId(cyUserID);
		}
		request.setProductName(order.getProductName());
		request.setSign(request.buildSign(order.getAppSecret()));

		return request;
	}

	public void finishWithOutcome(final Object outcome) {
		// stateLost is set first so every finish call made from here ends the activity directly.
		// The outcome has to be a PaymentResult or a PaymentErrorCode; any other type matches no
		// branch and nothing finishes.
		stateLost = true;
		if (prePlaceOrderResult == null) {
			if (outcome instanceof PaymentResult) {
				finishWithResult((PaymentResult) outcome);
			} else if (outcome instanceof PaymentErrorCode) {
				finishWithError((PaymentErrorCode) outcome);
			}
		} else {
			// The server is asked whether a questionnaire exists for this user and order. A
			// successful answer opens it with the outcome attached; a null or failed answer, or a
			// task error, finishes with the outcome. The channel dialog is closed in every case.
			SurveyCheckRequest request = new SurveyCheckRequest();
			String cyUserID = PaySharedPrefs.getInstance(getApplicationContext())
					.getUserId();
			if (TextUtils.isEmpty(cyUserID)) {
				request.setUserId(preOrderData.getUserId());
			} else {
				request.setUserId(cyUserID);
			}
			request.setOrderId(prePlaceOrderResult.getPreOrder().getOrderId());
			new SurveyCheckTask(getApplicationContext()) {

				@Override
				protected void onStart() {
					super.onStart();
					showDefaultLoading();
				}

				@Override
				protected void onResult(UrlCodeResponse result) {
					super.onResult(result);
					dismissLoadingDialog();
					dismissPaymentDialog();
					if (result == null || !result.isSuccess()) {
						if (outcome instanceof PaymentResult) {
							finishWithResult((PaymentResult) outcome);
						} else if (outcome instanceof PaymentErrorCode) {
							finishWithError((PaymentErrorCode) outcome);
						}
					} else {
						showQuestionnaire(result.getUrl(), outcome);
					}
				}

				@Override
				protected void onError(PayException ex) {
					super.onError(ex);
					dismissLoadingDialog();
					dismissPaymentDialog();
					if (outcome instanceof PaymentResult) {
						finishWithResult((PaymentResult) outcome);
					} else if (outcome instanceof PaymentErrorCode) {
						finishWithError((PaymentErrorCode) outcome);

					}
				}
			}.execute(request);
		}
	}

	/**
	 * 开启支付流程
	 * 
	 */
	public void executePayment(final PayRequest request) {
		MakeTraceTask task = new MakeTraceTask(this) {
			@Override
			protected void onStart() {
				// The loading message is the selected channel's token string.
				showLoadingDialog(channel.getToken());
			}

			@Override
			protected void onResult(TraceInfo result) {
				dismissLoadingDialog();
				// Integer.MIN_VALUE marks a subject that is not a number. For example, subject
				// "abc" throws, stays MIN_VALUE, is reported as a parse failure and ends with
				// PAYMENT_FAILED.
				int subject = Integer.MIN_VALUE;
				try {
					subject = Integer.valueOf(channel.getSubject())
							.intValue();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Reported before the success check, so failed traces and bad subjects are tracked
				// as well.
				reportMakeTraceEvent(result, subject);
				if (subject == Integer.MIN_VALUE || !result.isSuccess()) {
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				} else {
					// dispatch by the channel's subject code
					switch (subject) {
					case 10:
					case 12:
					case 13:
					case 15:
					case 23:
					case 40:
					case 41:
					case 42:
					case 43:
					case 46:
					case 90:
					case 91:
						// These subjects continue inside the existing channel dialog rather than
						// opening a new screen.
						forwardToPaymentFragment(buildArguments(request, result));
						break;
					case -1:
						// For subject -1, a status of 0 stacks a DisabledCancelFragment on the
						// root container; any other status ends with PAYMENT_FAILED.
						if (result.getStatus() == 0) {
							Fragment fragment = new DisabledCancelFragment();
							addFragment(fragment, "WalletPayment",
									buildArguments(request, result));
						} else {
							finishWithError(PaymentErrorCode.PAYMENT_FAILED);
						}
						break;
					case 80:
						showMopayFragment(result);
						break;
					case 17:
						// Subjects 17, 65 and 66 start child activities whose outcome returns to
						// onActivityResult under REQUEST_PAY_CODE. Any numeric subject without a
						// case does nothing more once the loading dialog closes.
						startFortumoActivity(buildArguments(request, result));
						break;
					case 65:
						startCreditCardActivity(buildArguments(request, result));
						break;
					case 66:
						startEasy2PayActivity(buildArguments(request, result));
						break;
					case 79:
						showFortumoFragment(result);
						break;
					}
				}
			}

			@Override
			protected void onError(PayException ex) {
				// The loading dialog is not closed here before finishing; onDestroy closes it when
				// the activity goes away.
				reportMakeTraceFailure(request);
				finishWithError(PaymentErrorCode.PAYMENT_FAILED);
			}

		};
		task.execute(new PayRequest[] { request });
	}

	/**
	 * Opens a PaymentWaitDialog with the shared fields and the trace. An IllegalStateException
	 * from showing it after the state was saved is handled as in startPaymentFlow.
	 */
	private void showMopayFragment(TraceInfo result) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("preorder", prePlaceOrderResult);
		bundle.putSerializable("action_code", actionCode);
		bundle.putSerializable("channel", channel);
		bundle.putSerializable("order", order);
		bundle.putSerializable("trace", result);
		try {
			PaymentWaitDialog dialog = new PaymentWaitDialog();
			dialog.setArguments(bundle);
			dialog.show(getSupportFragmentManager(), "mopayAPI");
		} catch (IllegalStateException e) {
			stateLost = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}

	/**
	 * Same as showMopayFragment, but opens a PaymentDialogFragment under the "fortumoAPI" tag.
	 */
	private void showFortumoFragment(TraceInfo result) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("preorder", prePlaceOrderResult);
		bundle.putSerializable("action_code", actionCode);
		bundle.putSerializable("channel", channel);
		bundle.putSerializable("order", order);
		bundle.putSerializable("trace", result);
		try {
			PaymentDialogFragment dialog = new PaymentDialogFragment();
			dialog.setArguments(bundle);
			dialog.show(getSupportFragmentManager(), "fortumoAPI");
		} catch (IllegalStateException e) {
			stateLost = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}

	/**
	 * When connected, the request's URL form is attached; when offline, only the fixed trace-task
	 * failure is recorded.
	 */
	private void reportMakeTraceFailure(PayRequest request) {
		ErrorReport er = new ErrorReport(103);
		if (NetworkFileUtils.isNetworkConnected(getApplicationContext())) {
			er.put(EventKey.ExceptionMsg, request.toUrl());
		} else {
			er.putError(EventKey.IERR, ErrorMessage.START_MAKE_TRACE_TASK_FAILED);
		}
		EventTracker.getInstance().report(er);
	}

	/**
	 * Passes the buildArguments bundle plus the current orientation to the child activity so it
	 * can match this screen.
	 */
	public void startFortumoActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, FortumoActivity.class);
		intent.putExtras(bundle);
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		this.startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}

	/**
	 * The orientation is put before the bundle here, but buildArguments writes no "orientation"
	 * key, so the two do not clash.
	 */
	public void startCreditCardActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, CreditCardFragmentActivity.class);
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}

	public void startEasy2PayActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, Easy2PayActivity.class);
		intent.putExtras(bundle);
		intent.putExtra("orientation", getResources().getConfiguration()
				.orientation);
		this.startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}

	/**
	 * The serial number and the channel subject are always included; a subject that failed to
	 * parse also gets the NumberFormatException message.
	 */
	private void reportMakeTraceEvent(TraceInfo result, int subject) {
		ErrorReport er = new ErrorReport(103);
		if (subject == Integer.MIN_VALUE) {
			er.put(EventKey.ExceptionMsg,
					"startMakeTraceTask NumberFormatException");
		}
		er.put(EventKey.SerialNumber, result.getSerialNumber());
		er.put(EventKey.ChannelType, channel.getSubject());
		EventTracker.getInstance().report(er);
	}

}
