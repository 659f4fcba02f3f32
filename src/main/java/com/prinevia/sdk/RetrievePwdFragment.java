/*
 * Payment-flow fragment that resets a password after the user types characters of a bound card
 * number. Once the activity exists, it asks RandomCardTask for a card pattern for the BoundCard in
 * the "card" argument. It then fills cardLayout with text pieces, one-character input boxes where
 * the pattern has '_', and dashes between 4-character groups. Submit checks the two password
 * fields and every box, joins the boxes' characters, encrypts the new password and sends a
 * RetrievePwdRequest. A successful reset or a failed pattern fetch reports code 8, and each view
 * destruction records an ErrorReport 112.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePwdFragment extends BasePaymentFlowFragment {

	/**
	 * Never handles back itself. Returning false leaves the press to the caller.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	private TextView titleView;

	private TextView hintView;

	private TextView userNameView; // 仅显示

	private TextView errorView;

	private EditText pwdInput;

	private EditText rePwdInput;

	/**
	 * Holds the card-number row built by requestRandomCardNum. Its EditText children, in child
	 * order, are the boxes read by submit, sendStats and moveFocusToNext.
	 */
	private LinearLayout cardLayout;

	private Button submitButton;
	
	private long openTime;
	private long closeTime;
	/**
	 * Set to true only by a successful RetrievePwdTask result.
	 */
	private boolean resetSucceeded = false;
	private int clickCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(ResourceUtils.getLayoutId(this.activity,
				"com_prinevia_paysdk_forgot_pwd"), null);

		initViews(view);
		
		// Reset on every view creation, so each view's lifetime is reported as its own session.
		openTime = System.currentTimeMillis();
		resetSucceeded = false;
		clickCount = 0;
		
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
	
		StringBuffer sb = new StringBuffer();
		
		// If no pattern was ever loaded, cardLayout has no EditText children, and only the two
		// password fields count toward ep.
		for (int pos = 0; pos < cardLayout.getChildCount(); pos++) {
			View childView = cardLayout.getChildAt(pos);
			if (childView instanceof EditText) {
				sb.append(((EditText) childView).getText().toString());
			}
		}
		
		sb.append(pwdInput.getText().toString());
		sb.append(rePwdInput.getText().toString());
		
		// True only when every box and both password fields are empty; a single filled box makes
		// it false.
		emptyPayload = TextUtils.isEmpty(sb.toString());
		
		ErrorReport report = new ErrorReport(112);
		JSONObject stats = new JSONObject();
		// A JSONException is only printed, and the report is still sent with whatever keys went in
		// before it.
		try {
			stats.put("et", openTime);
			stats.put("qt", closeTime);
			stats.put("rt", clickCount);
			stats.put("ep", emptyPayload);
			stats.put("st", resetSucceeded);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		report.put(EventKey.ExtraMsg, stats.toString());
		EventTracker.getInstance().track(report);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views from onCreateView exist by now. The pattern request reads the "card" argument,
		// so this fragment must be given one.
		showTitle();

		requestRandomCardNum();
	}

	private void showTitle() {
		titleView.setText(ResourceUtils.getStringId(this.activity,
				"com_prinevia_paysdk_retreive_pwd"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Checks run in order: empty password, empty repeat, mismatch, then the character rule. Only
	 * the first failure shakes a field or shows a toast. For example, "abc" typed twice passes the
	 * match check but fails the rule. The card boxes are checked afterwards, in the submit
	 * listener.
	 */
	private boolean validateInput() {
		boolean validated = false;

		Animation shakeAnim = AnimationUtils.loadAnimation(this.activity,
				ResourceUtils.getAnimId(this.activity, "com_prinevia_paysdk_shake"));

		String pwd = pwdInput.getText().toString();
		String rePwd = rePwdInput.getText().toString();

		if (TextUtils.isEmpty(pwd)) {
			pwdInput.startAnimation(shakeAnim);
		} else if (TextUtils.isEmpty(rePwd)) {
			rePwdInput.startAnimation(shakeAnim);
		} else if (!pwd.equals(rePwd)) {
			pwdInput.startAnimation(shakeAnim);

			Toast.makeText(
					this.activity,
					ResourceUtils.getStringId(this.activity,
							"com_prinevia_paysdk_pwd_different"), Toast.LENGTH_SHORT)
					.show();
		} else if (!isValidPassword(pwd)) {
			pwdInput.startAnimation(shakeAnim);

			Toast.makeText(this.activity,
					ResourceUtils.getStringId(this.activity,
							"com_prinevia_paysdk_pwd_rule"), Toast.LENGTH_SHORT).show();
		} else {
			validated = true;
		}

		return validated;
	}

	/**
	 * Allows 6 to 20 ASCII letters or digits and nothing else. "abc123" passes, while "abc12" (too
	 * short) and "abc_123" (underscore) fail. The upper bound matches the 20-character
	 * LengthFilter on both fields.
	 */
	private boolean isValidPassword(String pwd) {
		String regex = "^[0-9a-zA-Z]{6,20}$";
		return pwd.matches(regex);
	}

	private void initViews(View view) {
		titleView = (TextView) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_product_name"));
		hintView = (TextView) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_currency"));
		userNameView = (TextView) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_user_name"));

		errorView = (TextView) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_text_errmsg"));

		pwdInput = (EditText) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_edit_pwd"));
		rePwdInput = (EditText) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_edit_re_pwd"));
		// One filter array is shared by both password fields.
		InputFilter[] filters = { new InputFilter.LengthFilter(20) };
		pwdInput.setFilters(filters);
		rePwdInput.setFilters(filters);

		cardLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(this.activity, "com_prinevia_paysdk_card_layout"));

		pwdInput.setOnFocusChangeListener(pwdRuleFocusListener);
		rePwdInput.setOnFocusChangeListener(pwdRuleFocusListener);

		submitButton = (Button) view.findViewById(ResourceUtils.getViewId(
				this.activity, "com_prinevia_paysdk_buy"));

		submitButton.setOnClickListener(submitClickListener);

		String name = PaySharedPrefs.getInstance(this.activity).getUserName();
		// The stored user name is shown only when it is non-empty; otherwise the layout's own text
		// stays.
		if (!TextUtils.isEmpty(name)) {
			userNameView.setText(name);
		}
	}

	/**
	 * Inflated without a parent and cast directly, so the layout's root must be a TextView, or a
	 * ClassCastException is thrown.
	 */
	private TextView createCardTextView() {
		View itemView = LayoutInflater.from(RetrievePwdFragment.this.activity)
				.inflate(
						ResourceUtils.getLayoutId(RetrievePwdFragment.this.activity,
								"com_prinevia_paysdk_text_no"), null);
		return (TextView) itemView;
	}

	/**
	 * Each box is limited to one character and uses the card-hint focus listener.
	 */
	private EditText createCardEditText() {
		LayoutInflater inflater = LayoutInflater
				.from(RetrievePwdFragment.this.activity);

		InputFilter[] filters = { new InputFilter.LengthFilter(1) };

		EditText editView = (EditText) inflater.inflate(ResourceUtils
				.getLayoutId(RetrievePwdFragment.this.activity,
						"com_prinevia_paysdk_edit_no"), null);
		editView.setFilters(filters);
		editView.setTag(System.currentTimeMillis());
		editView.setOnFocusChangeListener(cardInputFocusListener);

		return editView;
	}

	private void requestRandomCardNum() {
		CardNumRequest req = new CardNumRequest();

		// The "card" argument's bank flag must be a decimal integer, or Integer.valueOf throws
		// NumberFormatException before any request is sent.
		String cardType = ((BoundCard) getArguments().getSerializable(
				"card"))
				.getBankFlag();
		req.setCardType(Integer.valueOf(cardType).intValue());

		String accountId = PaySharedPrefs.getInstance(this.activity).getAccountId();
		// Falls back to the pre-order's user id when no account id is stored. retrievePassword uses
		// the same rule.
		if (TextUtils.isEmpty(accountId)) {
			req.setUid(preorderData.getUserId());
		} else {
			req.setUid(accountId);
		}

		// A progress dialog is shown on start and closed in both onResult and onError.
		RandomCardTask task = new RandomCardTask(this.activity) {

			@Override
			protected void onStart() {
				super.onStart();

				showProgressCancelable(false);
			}

			@Override
			protected void onResult(CardNumResponse result) {
				super.onResult(result);

				cancelProgressDialog();

				if (result.isSuccess()) {
					String source = result.getCardPattern();

					// groups of 4 characters, '_' marks an input box
					List<String> groups = RetrievePwdFragment.splitEvery(source, 4);
					// Example: the pattern "62__1234____5678" splits into "62__", "1234", "____"
					// and "5678". The loop builds text "62", two boxes, a dash, text "1234", a
					// dash, four boxes, a dash, then text "5678".
					for (int pos = 0; pos < groups.size(); pos++) {
						String group = groups.get(pos);
						StringBuffer sb = new StringBuffer();
						for (int inPos = 0; inPos < group.length(); inPos++) {
							char ch = group.charAt(inPos);
							// Before each box, the characters gathered so far become a text piece.
							// The buffer is then cleared, so the next run of literal characters
							// starts fresh; two '_' in a row add no text between the boxes.
							if (ch == '_') {
								TextView cardView = createCardTextView();

								EditText editView = createCardEditText();

								if (sb.length() > 0) {
									cardView.setText(sb.toString());
									cardLayout.addView(cardView);
								}
								sb.delete(0, sb.length());

								cardLayout.addView(editView);
							} else {
								sb.append(ch);
							}
						}

						// Literal characters left at the end of a group become a final text piece.
						if (sb.length() > 0) {
							TextView cardView = createCardTextView();
							cardView.setText(sb.toString());
							cardLayout.addView(cardView);
						}

						// Dashes go only between groups, never after the last one.
						if (pos + 1 != groups.size()) {
							TextView dash = createCardTextView();
							dash.setText("-");

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// LayoutParams margins are in pixels.
							lp.leftMargin = 8;
							lp.rightMargin = 8;
							dash.setLayoutParams(lp);

							cardLayout.addView(dash);
						}
					}

					// move focus to the next box after input
					for (int pos = 0; pos < cardLayout.getChildCount(); pos++) {
						final View childView = cardLayout.getChildAt(pos);
						// Watchers are attached only after the whole row is built. Each one
						// captures its own box as the final childView, so moveFocusToNext knows
						// where the edit happened.
						if (childView instanceof EditText) {
							((EditText) childView).addTextChangedListener(new TextWatcher() {

										@Override
										public void onTextChanged(
												CharSequence s, int start,
												int before, int count) {
										}

										@Override
										public void beforeTextChanged(
												CharSequence s, int start,
												int count, int after) {
										}

										@Override
										public void afterTextChanged(
												Editable s) {
											// Also fires when a box is cleared; moveFocusToNext
											// ignores empty text, so deleting a character leaves
											// focus in that box.
											moveFocusToNext(childView, s.toString());
										}
									});
						}
					}					
				} else {
					String errStr = result.getMessage();
					// An empty server message is only tracked, and the toast still shows that
					// empty text.
					if (TextUtils.isEmpty(errStr)) {
						ErrorReport report = new ErrorReport(112);
						report.put(EventKey.ExceptionMsg,
								"RequestRanCardNumTask empty msg");
						EventTracker.getInstance().track(report);
					}

					Toast.makeText(RetrievePwdFragment.this.activity, errStr,
							Toast.LENGTH_SHORT).show();

					// A failed pattern fetch, like a network error below, sends code 8.
					// notifyResult sends that same code with no data on every path.
					notifyResult();
				}
			}

			@Override
			protected void onError(PayException error) {
				super.onError(error);

				cancelProgressDialog();

				Toast.makeText(
						RetrievePwdFragment.this.activity,
						ResourceUtils.getStringId(RetrievePwdFragment.this.activity,
								"com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_SHORT).show();

				notifyResult();
			}
		};

		task.execute(req);
	}

	/**
	 * Walks the EditText children in order and gives focus to the first one after the box that
	 * changed. The last box has none after it, so focus stays there.
	 */
	private void moveFocusToNext(View childView, String s) {
		if (TextUtils.isEmpty(s)) {
			return;
		}

		boolean found = false;

		for (int pos = 0; pos < cardLayout.getChildCount(); pos++) {
			final View child = cardLayout.getChildAt(pos);
			if (child instanceof EditText) {
				if (found) {
					child.requestFocus();
					break;
				}

				if (child == childView) {
					found = true;
				}
			}
		}
	}

	/**
	 * The hint line: card boxes show the card hint in it, password fields the password rule.
	 */
	private View.OnFocusChangeListener cardInputFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// hasFocus is ignored, so losing focus sets this hint too.
			hintView
					.setText(ResourceUtils.getStringId(RetrievePwdFragment.this.activity,
							"com_prinevia_paysdk_card_input"));
		}
	};

	private View.OnFocusChangeListener pwdRuleFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// hasFocus is ignored, so losing focus sets the password rule hint too.
			hintView
					.setText(ResourceUtils.getStringId(RetrievePwdFragment.this.activity,
							"com_prinevia_paysdk_pwd_rule"));
		}
	};

	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Counts every press, including those that fail validation.
			clickCount++;
				
			if (validateInput()) {
				Animation shakeAnim = AnimationUtils
						.loadAnimation(RetrievePwdFragment.this.activity, ResourceUtils
								.getAnimId(RetrievePwdFragment.this.activity,
										"com_prinevia_paysdk_shake"));

				// Every box must be filled. The first empty box shakes and nothing is sent. The
				// card number is the boxes' characters joined in child order; boxes holding "1",
				// "2" and "3" give "123". Literal text pieces are not included.
				StringBuffer sb = new StringBuffer();

				for (int pos = 0; pos < cardLayout.getChildCount(); pos++) {
					View childView = cardLayout.getChildAt(pos);
					if (childView instanceof EditText) {
						String text = ((EditText) childView).getText()
								.toString();
						if (TextUtils.isEmpty(text)) {
							childView.startAnimation(shakeAnim);
							return;
						}
						sb.append(text);
					}
				}

				retrievePassword(sb.toString());
			}
		}
	};

	/**
	 * Sends the bank flag as the raw string, while requestRandomCardNum parses it to an int. The
	 * uid uses the same fallback rule as that request.
	 */
	private void retrievePassword(String cardNum) {
		RetrievePwdRequest req = new RetrievePwdRequest();

		String bankFlag = ((BoundCard) getArguments()
				.getSerializable("card")).getBankFlag();
		req.setBankFlag(bankFlag);

		req.setCardNum(cardNum);

		String accountId = PaySharedPrefs.getInstance(this.activity).getAccountId();
		if (TextUtils.isEmpty(accountId)) {
			req.setUid(preorderData.getUserId());
		} else {
			req.setUid(accountId);
		}

		String pwd = pwdInput.getText().toString();
		// If encryption fails, the error is tracked and the reset is dropped: no request is sent
		// and the user sees no message.
		try {
			pwd = CryptoUtils.encrypt(pwd,
					AnalyticsManager.getEncryptKey());
		} catch (Exception e) {
			ErrorReport report = new ErrorReport(112);
			report.put(EventKey.ExceptionMsg,
					"startRetrievePwdTask security exception:"
							+ e.getMessage());
			EventTracker.getInstance().track(report);

			e.printStackTrace();
			return;
		}
		req.setPassword(pwd);

		RetrievePwdTask task = new RetrievePwdTask(this.activity) {

			@Override
			protected void onStart() {
				super.onStart();

				showProgressCancelable(false);
			}

			@Override
			protected void onResult(BindCardResult result) {
				super.onResult(result);

				cancelProgressDialog();

				// Success shows a toast and reports code 8.
				if (result.isSuccess()) {
					resetSucceeded = true;
					
					Toast.makeText(
							RetrievePwdFragment.this.activity,
							ResourceUtils.getStringId(RetrievePwdFragment.this.activity,
									"com_prinevia_paysdk_change_pwd_success"),
							Toast.LENGTH_LONG).show();

					notifyResult();
				} else {
					String errMsg = result.getMsg();
					// A failure with an empty message is only tracked, and the user gets no
					// feedback. A non-empty message appears both in the error line and in a toast.
					if (TextUtils.isEmpty(errMsg)) {
						ErrorReport report = new ErrorReport(112);
						report.put(EventKey.ExceptionMsg,
								"RetrievePwdTask empty msg");
						EventTracker.getInstance().track(report);
					} else {
						showError(errMsg);

						Toast.makeText(RetrievePwdFragment.this.activity,
								result.getMsg(), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			protected void onError(PayException error) {
				super.onError(error);

				cancelProgressDialog();

				// getString turns the resource id into text, so the same message can go into both
				// the toast and errorView. Unlike a failed pattern fetch, this path reports
				// nothing, and the user stays on the form.
				String errMsg = RetrievePwdFragment.this.getString(ResourceUtils
						.getStringId(RetrievePwdFragment.this.activity,
								"com_mobogenie_paysdk_no_connection"));

				Toast.makeText(RetrievePwdFragment.this.activity, errMsg, Toast.LENGTH_LONG)
						.show();

				showError(errMsg);
			}
		};

		task.execute(req);
	}

	/**
	 * Makes the error line visible; nothing here hides it again.
	 */
	private void showError(String msg) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(msg);
	}
	
	/**
	 * Reports code 8 with no data, and only when a listener exists.
	 */
	private void notifyResult() {
		if (resultListener != null) {
			resultListener.onFragmentResult(8, null);
		}
	}
	
	/**
	 * Cuts s into consecutive chunks of length every, with a shorter chunk at the end if needed.
	 * For example, "abcdefghij" with every 4 gives "abcd", "efgh" and "ij", and an empty string
	 * gives an empty list. every must be positive, since 0 would never advance begin.
	 */
	public static List<String> splitEvery(String s, int every) {
		List<String> parts = new ArrayList<String>();
		for (int begin = 0; begin < s.length(); begin += every) {
			// With an exactly full last chunk, such as "abcdefgh" at begin 4, 8 < 8 is false.
			// substring(4) then still yields "efgh", so the result is the same.
			if (begin + every < s.length()) {
				parts.add(s.substring(begin, begin + every));
			} else {
				parts.add(s.substring(begin));
			}
		}

		return parts;
	}
}
