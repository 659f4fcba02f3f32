/*
 * Lets a user log in to an existing account or register a new one. onAttach reads the payment
 * amount, currency, user id, country, public key and an action_login flag from the fragment
 * arguments. onCreateView shows a login panel, and tapping the registration entry swaps a
 * registration form into the same container. Login and registration both encrypt the password with
 * the public key and send it through an async task, then save the returned user id and name in
 * PaySharedPrefs. When actionLogin is 1 a success finishes the activity with RESULT_OK; otherwise
 * the flow moves on to SecurityCenterFragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.regex.Pattern;

public class ManageAccountFragment extends BaseFragment implements
		OnClickListener {

	private View rootView;	
	private LinearLayout loginPanel;
	private LinearLayout registEntry;
	private EditText registUsername;
	private EditText registPassword;
	private EditText registConfirm;
	private LinearLayout container;
	private EditText loginUsername;
	private EditText loginPassword;
	private Button loginBtn;
	private String amount2;
	private String currency2;
	private String cyUserId;
	private LinearLayout nameLinear;
	private LinearLayout emailLinear;
	private LinearLayout passwordLinear;
	private LinearLayout confirmLinear;
	private LinearLayout btnLinear;
	private LinearLayout noticeLinear;

	private Button registSubmit;
	private Button nextBtn;
	private View registView;
	private View currentView;
	private EditText registEmail;
	private String country;
	private String pubKey;
	/**
	 * Set from the arguments. A value of 1 means the screen was opened only to log in, so a
	 * successful login or registration ends the activity instead of opening the security center.
	 */
	private int actionLogin  = 0;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments must be set before the fragment is attached, because a null bundle would
		// throw a NullPointerException on the first getString call.
		Bundle bundle = getArguments();
		amount2 = bundle.getString("amount");
		currency2 = bundle.getString("currency");
		cyUserId = bundle.getString("cyuserid");
		country = bundle.getString("country");
		pubKey = bundle.getString("pubkey");
		// Bundle.getInt returns 0 when the key is absent, so login-only mode is off unless the
		// caller sets the flag to 1.
		actionLogin = bundle.getInt("action_login");
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The title, like every other resource here, is looked up by name through ResourceUtils
		// rather than through generated resource constants.
		String title = activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_manageaccountfragment_title"));
        activity.setTitle(title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// In login-only mode the balance is requested as soon as the view is built, before the
		// user has logged in.
		if(actionLogin == 1){
			loadBalance();
		}
		// login and regist both play this animation on the field that failed a check, so it has to
		// be loaded before any click can arrive.
		shakeAnimation = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
		rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_manage_account"), null);
		loginPanel = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "reg_linear"));
		// currentView records which panel is showing, and handleKeyDown compares it with
		// registView to decide whether Back returns to the login panel.
		currentView = loginPanel;
		loginUsername = (EditText) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "username_edt"));
		loginBtn =  (Button) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "login_btn"));
		loginPassword = (EditText) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "password_edt"));
		registEntry = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "regist_linear"));
		// The this prefix is needed because the method parameter is also named container.
		this.container = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "mcontainer"));
		
		
		registEntry.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		
		// The root was inflated with a null parent, so the layout params from the XML are dropped
		// and are set again here to fill the parent.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		this.rootView.setLayoutParams(layoutParams);
		return rootView;
	}

	/**
	 * Inflates a fresh registration form on each call and reassigns the registration field
	 * references and registSubmit, so they always point at the form currently shown.
	 */
	private View createRegistView() {
		View view = LayoutInflater.from(getActivity()).inflate(
				ResourceUtils.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_regist_account"),
				null);
		nameLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "name_linear"));
		passwordLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "password_linear"));
		confirmLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "confirm_linear"));
		emailLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "email_linear"));
		btnLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "btn_linear"));
		noticeLinear = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "notice_linear"));
		
		// Every row is one tenth of the screen height; for example, a 1920 px tall screen gives
		// rows 192 px high.
		int rowHeight = (int) (PrineViaMainActivity.screenHeight * 0.1);
		int buttonRowHeight = (int) (PrineViaMainActivity.screenHeight * 0.1);
		LinearLayout.LayoutParams nameLayoutpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		LinearLayout.LayoutParams passwordLayoutpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		LinearLayout.LayoutParams confirmLayoutpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		LinearLayout.LayoutParams emailLayoutpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		LinearLayout.LayoutParams btnLinearPm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonRowHeight);
		LinearLayout.LayoutParams noticeLayoutpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		
		nameLinear.setLayoutParams(nameLayoutpm);
		passwordLinear.setLayoutParams(passwordLayoutpm);
		confirmLinear.setLayoutParams(confirmLayoutpm);
		emailLinear.setLayoutParams(emailLayoutpm);
		btnLinear.setLayoutParams(btnLinearPm);
		noticeLinear.setLayoutParams(noticeLayoutpm);
		
		registUsername = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "username"));
		registPassword = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "password"));
		registSubmit = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "submit_btn"));
		registConfirm = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "confirm_pwd"));
		registEmail = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "email"));
		// The submit button reports to this fragment, so onClick can route it to regist.
		registSubmit.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before dispatch, whichever view was clicked.
		Utils.hideSoftInput(activity);
		if (v.equals(registEntry)) {
			// The container is emptied so that only the new registration form shows; loginPanel is
			// kept in a field so handleKeyDown can add it back.
			container.removeAllViews();
			registView = createRegistView();
			currentView = registView;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
			registView.setLayoutParams(layoutParams);
			container.addView(registView);			
		}else if(v.equals(loginBtn)){		
				login();
		}else if(v.equals(registSubmit)){
			regist();
		}else if(v.equals(nextBtn)){
			activity.popFragment();
			activity.showFragment(new SecurityCenterFragment(), cyUserId, amount2, currency2, false);
		}
	}
	
	/**
	 * Checks the username first and the password second, shaking the first empty field; a request
	 * is sent only when both are non-empty.
	 */
	private void login() {
		String userNameStr = loginUsername.getText().toString();
		String pwdStr = loginPassword.getText().toString();
		if(TextUtils.isEmpty(userNameStr)){
			loginUsername.startAnimation(shakeAnimation);
		} else if(TextUtils.isEmpty(pwdStr)){
			loginPassword.startAnimation(shakeAnimation);
		} else {

			final LoginRequest request = new LoginRequest();
			request.setUserName(userNameStr);
			// The user id stored in prefs goes with the login request, and on success it is
			// replaced by the id the server returns.
			request.setUserId(PaySharedPrefs.getInstance(getActivity()).getUserId());
			try {
				request.setPassword(CryptoUtils.encrypt(pwdStr, pubKey));
			} catch (Exception e) {
				e.printStackTrace();
			}
            // A final copy of the name, so the anonymous task can use it in onResult.
            final String userName = userNameStr;
			new UserAuthTask(getActivity()) {

				@Override
				protected void onStart() {
					super.onStart();
					showProgress();
				}

				@Override
				protected void onResult(UserIdResponse result) {
					super.onResult(result);
					hideProgress();
					// Code 0 means success. The new id, the token, a cleared temp-user flag and
					// the name are saved to prefs and then passed to the activity.
					if(result.getCode() == 0){
						Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_securityfragment_loginsuccess_toast")), Toast.LENGTH_LONG).show();
						PaySharedPrefs.getInstance(getActivity()).setUserId(result.getCyUserId());
						PaySharedPrefs.getInstance(getActivity()).setToken(result.getToken());
						PaySharedPrefs.getInstance(getActivity()).setTempUser(false);
						PaySharedPrefs.getInstance(getActivity()).setUserName(userName);
						activity.setUserName(userName);
						// In action_login mode the activity closes at once. Otherwise the account
						// goes through checkEmailBind and then loadBalance.
						if(actionLogin == 1){
							activity.setResult(Activity.RESULT_OK);
							activity.finish();						
						} else {
							checkEmailBind();
							loadBalance();		
						}								
					} else {
						// On a failure the server message is shown. In login-only mode the result
						// is set to RESULT_CANCELED, but the activity stays open so the user can
						// try again.
						Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
						if(actionLogin == 1){
							activity.setResult(Activity.RESULT_CANCELED);						
						}
					}
				}

				@Override
				protected void onError(PayException ex) {
					super.onError(ex);
					hideProgress();	
					// A network error shows a generic message and leaves the activity result
					// unchanged.
					Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_network_err")), Toast.LENGTH_LONG).show();
				}
			}.execute(request);
		}
	}
	
	
	/**
	 * Pops this fragment first, so Back does not return here, then opens SecurityCenterFragment
	 * with the given status in its "status" argument.
	 */
	private void showResult(int status) {
		activity.popFragment();
		SecurityCenterFragment fragment = new SecurityCenterFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);		
		fragment.setArguments(bundle);
		activity.showFragment(fragment, cyUserId, amount2, currency2, false);
	}

	/**
	 * Asks the server about the email binding for the user id in prefs, which login has just
	 * updated.
	 */
	private void checkEmailBind() {
		CheckEmailBindRequest request = new CheckEmailBindRequest();
		request.setCyUserId(PaySharedPrefs.getInstance(getActivity()).getUserId());

		new CheckEmailBindTask(getActivity()) {

			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onResult(final EmailBindResponse result) {
				super.onResult(result);
				hideProgress();		
				if(result!=null){
					// Only codes 0 and 242 are passed on as they are. Any other code, a null
					// result or an error shows a toast and passes status 0; for example, code 500
					// leads to showResult(0).
					if (result.getCode() == 0) {
						showResult(0);
					} else if (result.getCode() == 242){
						showResult(242);
					} else {
						Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
						showResult(0);
					}
				}else{
					Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
					showResult(0);
				}
			}

			@Override
			protected void onError(PayException ex) {
				super.onError(ex);
				hideProgress();
				// Unlike onResult, this path leaves the fragment before the toast is shown.
				showResult(0);
				Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
			}
		}.execute(request);
	}
	
	
	/**
	 * String.matches needs the whole string to match, so the name must be 3 to 15 ASCII letters or
	 * digits: "abc123" passes, "ab" and "a_b" fail.
	 */
	private boolean isValidUsername(final String username) {
		String regex = "^[0-9a-zA-Z]{3,15}$";
		return username.matches(regex);
	}
	
	
	/**
	 * Requires 6 to 20 ASCII letters or digits with no symbols or spaces: "secret12" passes,
	 * "pass!" fails.
	 */
	private boolean isValidPassword(final String password) {
		String regex = "^[0-9a-zA-Z]{6,20}$";
		return password.matches(regex);
	}
	
	/**
	 * Assigned in onCreateView and shared by login and regist.
	 */
	Animation shakeAnimation = null;
	/**
	 * Checks the fields in order and stops at the first failure, showing a shake and a toast:
	 * username format, password format, confirm format, password match, then email format only
	 * when an email is given.
	 */
	private void regist() {
			if (!isValidUsername(registUsername.getText().toString())) {
				registUsername.startAnimation(shakeAnimation);
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_string_username_not_match")), Toast.LENGTH_LONG).show();
			} else if (!isValidPassword(registPassword.getText().toString())) {
				registPassword.startAnimation(shakeAnimation);
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_string_password_not_match")), Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(registConfirm.getText().toString()) || !isValidPassword(registConfirm.getText().toString()) ) {
				registConfirm.startAnimation(shakeAnimation);
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_string_password_not_match")), Toast.LENGTH_LONG).show();
			} else if (!registPassword.getText().toString().equals(registConfirm.getText().toString())) {
				// A mismatch shakes the password field rather than the confirm field.
				registPassword.startAnimation(shakeAnimation);
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_string_twopassword_not_match")), Toast.LENGTH_LONG).show();
			} else if (!TextUtils.isEmpty(registEmail.getText().toString()) && !Pattern.matches(
					"^([.|a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$",
					registEmail.getText().toString())) {
				registEmail.startAnimation(shakeAnimation);
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_string_email_not_match")), Toast.LENGTH_LONG).show();

			} else {

				RegisterRequest request = new RegisterRequest();
				request.setCountry(country);
				request.setUserName(registUsername.getText().toString());
				request.setDeviceId(Utils.getDeviceId(getActivity()));
				request.setEmail(registEmail.getText().toString());
                // The user id from the arguments is sent as the temporary user id, together with
                // the device id and the country.
                request.setTempUserId(cyUserId);
				try {
					request.setPassword(CryptoUtils.encrypt(registPassword.getText().toString(), pubKey));
				} catch (Exception e) {
					e.printStackTrace();
				}

				new RegisterTask(getActivity()) {

					@Override
					protected void onStart() {
						super.onStart();
						showProgress();
					}

					@Override
					protected void onResult(final UserIdResponse result) {
						super.onResult(result);
						hideProgress();
						// On success the new id, a cleared temp-user flag and the name are stored;
						// this path saves no token.
						if (result.getCode() == 0) {
							Toast.makeText(getActivity(), "Regist Success", Toast.LENGTH_LONG).show();
							PaySharedPrefs.getInstance(getActivity()).setUserId(result.getCyUserId());
							PaySharedPrefs.getInstance(getActivity()).setTempUser(false);
							PaySharedPrefs.getInstance(getActivity()).setUserName(registUsername.getText().toString());
							activity.setUserName(registUsername.getText().toString());
							if(actionLogin == 1){
								activity.setResult(Activity.RESULT_OK);
								activity.finish();						
							} else {						
								// Outside login-only mode, registration goes straight to the
								// security center with status 0 and skips the email-binding check.
								showResult(0);
							}
					
						} else {
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					protected void onError(PayException ex) {
						super.onError(ex);
						hideProgress();
						// This makeText overload takes a string resource id and loads the text
						// itself.
						Toast.makeText(getActivity(), ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_no_connection"), Toast.LENGTH_LONG).show();
					}
				}.execute(request);
			}
	}
	
	
	/**
	 * With key code 100 outside login-only mode, the fragment is popped. Any other key goes from
	 * the registration form back to the login panel, or from the login panel finishes the activity
	 * with RESULT_CANCELED in login-only mode and pops the fragment otherwise. Always returns
	 * false.
	 */
	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 100 && actionLogin != 1) {
			activity.popFragment();
		} else {
			// Leaving the registration form goes back to the login panel
			if (currentView.equals(registView)) {
				// Puts back the login panel held in the field and marks it as current, so the next
				// Back press leaves the screen.
				container.removeAllViews();
				container.addView(loginPanel);
				currentView = loginPanel;

			} else {
				if(actionLogin == 1){
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();					
				}else{
				   activity.popFragment();
				}
			}
		}
		return false;

	}
}
