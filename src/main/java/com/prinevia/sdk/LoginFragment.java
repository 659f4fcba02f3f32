/*
 * Payment-flow fragment with a username and password login form. A login click counts the press,
 * checks both fields, encrypts the password with AnalyticsManager's key and sends a LoginRequest
 * through UserAuthTask. On success it stores the user name, id and token in PaySharedPrefs and
 * reports to resultListener. A held PaymentResult, taken from arguments or saved state, is handed
 * back with code 7 on success or back; without one, success reports code 2 and back reports code
 * 4. Each time the view is destroyed, an ErrorReport 113 records the session's times, clicks,
 * empty input and outcome.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BasePaymentFlowFragment {
	private static final String TAG = LoginFragment.class.getName();

	/**
	 * Always consumes the press and removes the fragment. Before that, a held result goes back
	 * with code 7, or else the listener gets code 4 with show_login set to true. With no result
	 * and no listener, nothing is reported.
	 */
	@Override
	public boolean onBackPressed() {

		if (paymentResult != null) {
			returnPaymentResult();
		} else if (resultListener != null) {
			Intent result = new Intent();
			result.putExtra("show_login", true);
			resultListener.onFragmentResult(4,
					result);
		}

		removeFragment();

		return true;
	}

	private TextView titleView;

	private EditText usernameInput;

	private EditText passwordInput;

	private Button loginButton;

	/**
	 * Restored in onCreate from saved state, then replaced by the "result" argument, which may be
	 * null, whenever arguments exist. When it is non-null, success and back hand it back instead
	 * of sending their own codes.
	 */
	private PaymentResult paymentResult = null;
	
	/**
	 * Session figures read by sendStats: view open and close times in milliseconds, login button
	 * presses, and whether a login returned code 0.
	 */
	private long openTime;
	private long closeTime;
	private int clickCount;
	private boolean loginSucceeded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(ResourceUtils.getLayoutId(this.activity,
				"com_prinevia_paysdk_dialog_login"), null);

		initViews(view);

		// Reset on every view creation, so each view's lifetime is reported as its own session.
		clickCount = 0;
		loginSucceeded = false;
		openTime = System.currentTimeMillis();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Must be set before sendStats, which reads it.
		closeTime = System.currentTimeMillis();

		sendStats();
	}
	
	private void sendStats() {
		boolean emptyPayload = false;

		String user = usernameInput.getText().toString();
		String psw = passwordInput.getText().toString();
		
		// The texts are joined, so ep is true only when both fields are empty; "a" plus "" gives
		// "a", so ep is false.
		emptyPayload = TextUtils.isEmpty(user + psw);
		
		ErrorReport report = new ErrorReport(113);
		JSONObject stats = new JSONObject();
		// A JSONException is only printed, and the report is still sent with whatever keys went in
		// before it.
		try {
			stats.put("et", openTime);
			stats.put("qt", closeTime);
			stats.put("ep", emptyPayload);
			stats.put("st", loginSucceeded);
			stats.put("rt", clickCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		report.put(EventKey.ExtraMsg, stats.toString());
		EventTracker.getInstance().track(report);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate savedInstanceState==NULL?"
				+ (savedInstanceState == null));

		// onCreate runs before onActivityCreated, which may overwrite this value from the
		// arguments.
		if (savedInstanceState != null) {
			paymentResult = (PaymentResult) savedInstanceState
					.getSerializable("mPaymentResult");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.v(TAG, "onSaveInstanceState");

		// Only a non-null result is saved; when the key is absent, getSerializable in onCreate
		// yields null.
		if (paymentResult != null) {
			outState.putSerializable("mPaymentResult", paymentResult);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.v(TAG, "onActivityCreated");

		// titleView is already set, because onCreateView calls initViews before this callback.
		titleView.setText(ResourceUtils.getStringId(this.activity,
				"com_prinevia_paysdk_login_tip"));

		Bundle arg = this.getArguments();
		if (arg != null) {
			paymentResult = (PaymentResult) arg.get("result");
		}
	}

	private void initViews(View view) {
		titleView = (TextView) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_product_name"));

		usernameInput = (EditText) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_edit_usrname"));
		passwordInput = (EditText) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_edit_pwd"));

		loginButton = (Button) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_btn_login"));

		loginButton.setOnClickListener(loginClickListener);
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Counts every press, including those that fail validation.
			clickCount++;
			
			if (validateInput()) {
				doLogin();
			}
		}
	};

	private void doLogin() {
		String user = usernameInput.getText().toString();
		String psw = passwordInput.getText().toString();

		LoginRequest req = new LoginRequest();

		// Login always sends the pre-order's user id as uid, never a stored account id.
		req.setUserId(preorderData.getUserId());

		req.setUserName(user);

		String pwd = psw;

		// If encryption fails, the error is tracked and the login is dropped: no request is sent
		// and the user sees no message.
		try {
			pwd = CryptoUtils.encrypt(psw,
					AnalyticsManager.getEncryptKey());
		} catch (Exception e) {
			ErrorReport report = new ErrorReport(113);
			report.put(EventKey.ExceptionMsg,
					"startLoginTask security exception:" + e.getMessage());
			EventTracker.getInstance().track(report);

			e.printStackTrace();
			return;
		}

		req.setPassword(pwd);

		UserAuthTask loginTask = new UserAuthTask(this.activity) {

			@Override
			protected void onStart() {
				super.onStart();

				showProgressCancelable(false);
			}

			@Override
			protected void onResult(UserIdResponse result) {
				super.onResult(result);

				cancelProgressDialog();

				// Only code 0 counts as success.
				if (result.getCode() == 0) {
					loginSucceeded = true;
					
					String userid = result.getCyUserId();

					// remember the logged-in user
					String name = usernameInput.getText().toString();
					preorderData.setOrderCount(0);
					PaySharedPrefs.getInstance(activity).setUserName(name);
					PaySharedPrefs.getInstance(activity).setUserId(userid);
					PaySharedPrefs.getInstance(activity).setToken(result.getToken());
					PaySharedPrefs.getInstance(activity).setTempUser(false);

					// Success is reported only when a listener exists. A held payment result takes
					// priority with code 7; otherwise code 2 is sent with no data. The fragment is
					// not removed here.
					if (resultListener != null) {
						if (paymentResult != null) {
							returnPaymentResult();
						} else {
							resultListener.onFragmentResult(
									2,
									null);
						}
					}
				} else {
					String errMsg = result.getMessage();
					// An empty server message is only tracked, and the toast still shows that
					// empty text.
					if (TextUtils.isEmpty(errMsg)) {
						ErrorReport report = new ErrorReport(113);
						report.put(EventKey.ExceptionMsg,
								"LoginTask empty msg");
						EventTracker.getInstance().track(report);
					}

					Toast.makeText(LoginFragment.this.activity,
							errMsg,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onError(PayException error) {
				super.onError(error);

				// Only a toast is shown. No result is reported, so the form stays open for another
				// try.
				cancelProgressDialog();

				Toast.makeText(
						LoginFragment.this.activity,
						ResourceUtils.getStringId(LoginFragment.this.activity,
								"com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_LONG).show();
			}
		};

		loginTask.execute(req);
	}

	/**
	 * Puts paymentResult under the "result" extra and sends code 7. Without a listener, nothing
	 * happens.
	 */
	private void returnPaymentResult() {
		Intent result = new Intent();
		result.putExtra("result", paymentResult);

		if (resultListener != null) {
			resultListener.onFragmentResult(
					7, result);
		}
	}

	/**
	 * Checks the username before the password, so only the first empty field shakes.
	 * TextUtils.isEmpty looks only at length, so a field holding just spaces passes.
	 */
	private boolean validateInput() {
		boolean validated = false;

		Animation shakeAnim = AnimationUtils.loadAnimation(this.activity,
				ResourceUtils.getAnimId(this.activity, "com_prinevia_paysdk_shake"));

		String user = usernameInput.getText().toString();
		String psw = passwordInput.getText().toString();

		if (TextUtils.isEmpty(user)) {
			usernameInput.startAnimation(shakeAnim);
		} else if (TextUtils.isEmpty(psw)) {
			passwordInput.startAnimation(shakeAnim);
		} else {
			validated = true;
		}

		return validated;
	}

}
