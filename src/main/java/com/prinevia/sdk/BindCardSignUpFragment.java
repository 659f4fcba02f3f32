/*
 * Screen shown after a completed payment, where the user creates an account and binds the card
 * from the "card_info" argument in one step. On create, the input is validated, the password is
 * encrypted and a register request is sent. A successful register stores the new user in
 * PaySharedPrefs and then calls the inherited bindCard with a bean built from the same form. Bind
 * success and bind failure both end the screen through finishWithResult, which hands the payment
 * result to resultListener and then reports page statistics. Once the activity is created, a token
 * request fills an optional tip.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardSignUpFragment extends BaseBindCardFragment {
	private static final String TAG = BindCardSignUpFragment.class.getName();
	private TextView productNameView;
	private TextView productInfoView;
	private TextView userNameView;
	private TextView bindCcTipView;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	private Button createButton;
	private CheckBox agreeCheckBox;
	private RadioGroup needPwdGroup;
	private View agreeLinkView;
	/**
	 * startTime is set when the view is created, and endTime when statistics are reported.
	 */
	private long startTime;
	private long endTime;

	/**
	 * Letters and digits only, 3 to 15 characters. The 15-character input filter in initViews
	 * matches the upper bound.
	 */
	private boolean isValidUsername(String value) {
		return value.matches("^[0-9a-zA-Z]{3,15}$");
	}

	/**
	 * Letters and digits only, 6 to 20 characters, matching the 20-character filter on both
	 * password fields.
	 */
	private boolean isValidPassword(String value) {
		return value.matches("^[0-9a-zA-Z]{6,20}$");
	}

	// Warns once both password fields are full length but differ
	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String pwd = passwordEdit.getText().toString();
			String repwd = confirmPasswordEdit.getText().toString();
			// Both fields are capped at 20 characters, so this fires only when both are full and
			// differ. For example, two 20-character entries that differ in the last character
			// replace the product line with the mismatch text.
			if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(repwd)
					&& pwd.length() == 20 && repwd.length() == 20
					&& !pwd.equals(repwd)) {
				productInfoView.setText(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_pwd_different"));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Checks the fields in a fixed order and shakes only the first one that fails. Example:
	 * username "ab" fails the length check, and "ab_c" passes length but fails the pattern.
	 * Passwords "abc12" and "abc12" match but fail the 6-character minimum. Only after all of
	 * these pass is the agreement box checked.
	 */
	private boolean validateInput() {
		boolean validated = false;
		Animation shakeAnim = AnimationUtils.loadAnimation(activity,
				ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
		String username = usernameEdit.getText().toString();
		String pwd = passwordEdit.getText().toString();
		String repwd = confirmPasswordEdit.getText().toString();
		if (TextUtils.isEmpty(username) || username.length() < 3) {
			usernameEdit.startAnimation(shakeAnim);
		} else if (!isValidUsername(username)) {
			usernameEdit.startAnimation(shakeAnim);
		} else if (TextUtils.isEmpty(pwd)) {
			passwordEdit.startAnimation(shakeAnim);
		} else if (TextUtils.isEmpty(repwd)) {
			confirmPasswordEdit.startAnimation(shakeAnim);
		} else if (!pwd.equals(repwd)) {
			passwordEdit.startAnimation(shakeAnim);
			Toast.makeText(activity, ResourceUtils.getStringId(activity,
					"com_prinevia_paysdk_pwd_different"), Toast.LENGTH_SHORT)
					.show();
		} else if (!isValidPassword(pwd)) {
			passwordEdit.startAnimation(shakeAnim);
		} else if (!agreeCheckBox.isChecked()) {
			agreeCheckBox.startAnimation(shakeAnim);
		} else {
			validated = true;
		}
		return validated;
	}

	/**
	 * Encrypts the password before the register request. If encryption throws, it tracks the error
	 * and returns without sending anything and without a message to the user.
	 */
	private void submitSignUp() {
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		try {
			password = CryptoUtils.encrypt(password, AnalyticsManager.getKey());
		} catch (Exception e) {
			ErrorReport report = new ErrorReport(111);
			report.put(EventKey.ExceptionMsg,
					"startSignUpTask security exception:" + e.getMessage());
			EventTracker.getInstance().track(report);
			e.printStackTrace();
			return;
		}
		RegisterRequest req = new RegisterRequest();
		req.setDeviceId(Utils.getDeviceId(activity));
		req.setPassword(password);
		req.setUserName(username);
		new RegisterTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}

			@Override
			protected void onResult(UserIdResponse response) {
				super.onResult(response);
				cancelProgressDialog();
				// Code 0 is success. The new account replaces any stored user and clears the
				// temporary-user flag before the card is bound, so buildBindCardBean reads this
				// user id instead of falling back to the device id.
				if (response.getCode() == 0) {
					PaySharedPrefs.getInstance(activity).setUserId(
							response.getCyUserId());
					PaySharedPrefs.getInstance(activity).setUserName(
							usernameEdit.getText().toString());
					PaySharedPrefs.getInstance(activity).setTempUser(false);
					BindCardBean bean = buildBindCardBean();
					if (bean != null) {
						bindCard(bean);
					} else {
						onBindCardFailed(null);
					}
				} else {
					String msg = response.getMessage();
					// A failed register shows the server message and leaves the form open for
					// another try. An empty message is also tracked.
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					if (TextUtils.isEmpty(msg)) {
						ErrorReport error = new ErrorReport(111);
						error.put(EventKey.ExceptionMsg, "SignUpTask empty msg");
						EventTracker.getInstance().track(error);
					}
				}
			}

			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				// A transport error only hides the progress dialog, and the form stays as it is.
				cancelProgressDialog();
			}
		}.execute(req);
	}

	/**
	 * Builds the bind request from the "card_info" argument, the stored user id or else the device
	 * id, the password encrypted again, and the password-prompt mode. Returns null if encryption
	 * throws.
	 */
	private BindCardBean buildBindCardBean() {
		BindCardBean bean = new BindCardBean();
		String cardInfo = getArguments().getString("card_info");
		bean.setCardInfo(cardInfo);
		String userId = PaySharedPrefs.getInstance(activity).getUserId();
		if (TextUtils.isEmpty(userId)) {
			bean.setUserId(Utils.getDeviceId(activity));
		} else {
			bean.setUserId(userId);
		}

		String password = passwordEdit.getText().toString();
		try {
			password = CryptoUtils
					.encrypt(password, AnalyticsManager.getKey());
		} catch (Exception e) {
			ErrorReport report = new ErrorReport(111);
			report.put(EventKey.ExceptionMsg,
					"buildBindCardBean security exception:" + e.getMessage());
			EventTracker.getInstance().track(report);
			e.printStackTrace();
			return null;
		}
		bean.setPassword(password);
		int mode;
		// Maps the checked radio button to a mode: never is 1, thirty minutes is 2, every time is
		// 3. With no button checked, getCheckedRadioButtonId returns -1 and the mode falls to 3.
		int selectedId = needPwdGroup.getCheckedRadioButtonId();
		if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_never")) {
			mode = 1;
		} else if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_thirty_min")) {
			mode = 2;
		} else if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_everytime")) {
			mode = 3;
		} else {
			mode = 3;
		}
		bean.setNeedPwdType(mode);
		return bean;
	}

	private View.OnClickListener agreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showAgreement();
		}
	};

	private View.OnClickListener createClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counted before validation, so rejected attempts are included in the statistics.
			clickCount++;
			if (validateInput()) {
				submitSignUp();
			}
		}
	};

	@Override
	public boolean onBackPressed() {
		// While resumed, the back press is consumed and a confirmation dialog decides whether to
		// leave. Otherwise it returns false like the base class.
		if (isResumed()) {
			showGiveUpDialog();
			return true;
		}
		return false;
	}

	private void showGiveUpDialog() {
		final Dialog dialog = new Dialog(activity, ResourceUtils.getStyleId(
				activity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_makesure_dialog"));
		TextView text = (TextView) dialog.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_text"));
		text.setText(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_give_up_register"));
		Button okButton = (Button) dialog.findViewById(ResourceUtils.getViewId(
				activity, "com_mobogenie_mimo_btn_ok"));
		Button cancelButton = (Button) dialog.findViewById(ResourceUtils
				.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));
		dialog.show();
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Leaving through the dialog delivers the payment result the same way a finished
				// bind does.
				finishWithResult();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void initViews(View contentView) {
		productNameView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_product_name"));
		productInfoView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_currency"));
		userNameView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_user_name"));
		bindCcTipView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_mimopay_phone_tip_tv_number"));
		usernameEdit = (EditText) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_edit_usrname"));
		passwordEdit = (EditText) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_edit_pwd"));
		confirmPasswordEdit = (EditText) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_edit_re_pwd"));
		// One watcher is shared by both fields, so a change to either one rechecks the pair.
		passwordEdit.addTextChangedListener(passwordWatcher);
		confirmPasswordEdit.addTextChangedListener(passwordWatcher);
		InputFilter[] usernameFilters = { new InputFilter.LengthFilter(15) };
		usernameEdit.setFilters(usernameFilters);
		InputFilter[] passwordFilters = { new InputFilter.LengthFilter(20) };
		passwordEdit.setFilters(passwordFilters);
		confirmPasswordEdit.setFilters(passwordFilters);
		createButton = (Button) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_btn_create_usr"));
		agreeCheckBox = (CheckBox) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_agree"));
		needPwdGroup = (RadioGroup) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_need_pwd"));
		agreeLinkView = contentView.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_cc_agree"));
		agreeLinkView.setOnClickListener(agreeClickListener);
		createButton.setOnClickListener(createClickListener);
		// The info line starts with the product name; the password watcher may later replace it
		// with the mismatch warning.
		productInfoView.setText(String.format(
				getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_received_someting")),
				order.getProductName()));
		// A previously stored user name is shown. Otherwise the layout's own text stays.
		String username = PaySharedPrefs.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(username)) {
			userNameView.setText(username);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showPaymentSuccess();
	}

	private void showPaymentSuccess() {
		productNameView.setText(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_payment_success"));
		queryBindCc();
	}

	/**
	 * Requests a card-binding token. Only a successful response with a non-empty token shows the
	 * tip, with the token formatted into the bind_cc string. Any other response or an error hides
	 * the tip, so the rest of the screen does not depend on it.
	 */
	private void queryBindCc() {
		CardBindingTokenRequest request = new CardBindingTokenRequest();
		new CardBindingTokenTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}

			@Override
			protected void onResult(TokenResponse response) {
				super.onResult(response);
				cancelProgressDialog();
				String tipFormat = getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_bind_cc"));
				if (response != null && response.isSuccess()
						&& !TextUtils.isEmpty(response.getToken())) {
					bindCcTipView.setVisibility(View.VISIBLE);
					bindCcTipView.setText(String.format(tipFormat,
							response.getToken()));
				} else {
					bindCcTipView.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				cancelProgressDialog();
				bindCcTipView.setVisibility(View.GONE);
			}
		}.execute(request);
	}

	@Override
	protected void onBindCardSuccess(BindCardResult result) {
		finishWithResult();
	}

	@Override
	protected void onBindCardFailed(BindCardResult result) {
		// Every failure is tracked, shown and then ends the screen, so the bind is not retried on
		// this screen.
		ErrorReport error = new ErrorReport(111);
		error.put(EventKey.IERR, ErrorMessage.BIND_CARD_FAILED);
		EventTracker.getInstance().track(error);
		// A null result (transport error or failed encryption) or an empty message falls back to a
		// generic failure text. Otherwise the server message is appended to a prefix.
		if (result != null && !TextUtils.isEmpty(result.getMsg())) {
			Toast.makeText(
					activity,
					getString(ResourceUtils.getStringId(activity,
							"com_prinevia_paysdk_sign_s_bind_fail"))
							+ result.getMsg(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					activity,
					ResourceUtils.getStringId(activity,
							"com_prinevia_paysdk_bind_card_fail"),
					Toast.LENGTH_LONG).show();
		}
		finishWithResult();
	}

	// Reports page timing, bind result, click count and whether all fields were left empty
	private void reportPageStats() {
		endTime = System.currentTimeMillis();
		// The three fields are joined before the test, so this is true only when every field is
		// empty.
		boolean allFieldsEmpty = TextUtils.isEmpty(usernameEdit.getText().toString()
				+ passwordEdit.getText().toString()
				+ confirmPasswordEdit.getText().toString());
		ErrorReport error = new ErrorReport(111);
		JSONObject json = new JSONObject();
		try {
			// The keys stand for start time, end time, bind success, click count and the empty
			// flag.
			json.put("et", startTime);
			json.put("qt", endTime);
			json.put("st", bindSuccess);
			json.put("rt", clickCount);
			json.put("ep", allFieldsEmpty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		error.put(EventKey.ExtraMsg, json.toString());
		EventTracker.getInstance().track(error);
	}

	/**
	 * Payment result handed back on finish. onCreate reads it from the "result" argument, or from
	 * saved state when there is one.
	 */
	private PaymentResult paymentResult = null;

	/**
	 * Falls back to the arguments when nothing was restored, and passes the result to the listener
	 * with code 7. Statistics are reported after the listener call, and this is the only place
	 * this screen reports them.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		if (paymentResult == null) {
			paymentResult = (PaymentResult) getArguments().getSerializable(
					"result");
		}
		intent.putExtra("result", paymentResult);
		if (resultListener != null) {
			resultListener.onResult(7, intent);
		}
		reportPageStats();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		// The value saved is always read again from the arguments rather than from the field, and
		// it is saved only when present.
		paymentResult = (PaymentResult) getArguments().getSerializable("result");
		if(paymentResult!=null){
		outState.putSerializable("mPaymentResult", paymentResult);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate savedInstanceState==NULL?"+(savedInstanceState==null));
		paymentResult = (PaymentResult) getArguments().getSerializable("result");
		Log.v(TAG, "1st step mPaymentResult==null"+(paymentResult==null));
		
		// Saved state takes precedence over the arguments. If the saved state lacks the key, the
		// field becomes null and finishWithResult falls back to the arguments.
		if(savedInstanceState!=null){
			paymentResult=(PaymentResult) savedInstanceState.getSerializable("mPaymentResult");
			Log.v(TAG, "2nd step mPaymentResult==null"+(paymentResult==null));

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_dialog_bind_signup"), null);
		initViews(contentView);
		// The timer and click count start over each time the view is created.
		startTime = System.currentTimeMillis();
		clickCount = 0;
		return contentView;
	}
}
