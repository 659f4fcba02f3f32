/*
 * Runs the security-center screen. onCreateView sizes a page of three image tiles, onClick routes
 * every tap, and each sub-page is inflated on demand and placed in the one container through
 * showView. The bind and find-password tiles first call showPage, and the result code of its
 * CheckEmailBindTask decides which page opens. Form submits run BindEmailTask, FindPasswordTask or
 * UpdatePasswordTask, and each one shows progress when it starts and hides it on result or error.
 * handleKeyDown relies on currentPage to step back to the tiles before it leaves the fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.utils.Utils;

/**
 * Security center page with three tiles: bind email, find password and update password. Each tile
 * swaps a sub-page into the container, and back returns to the tiles before it leaves the
 * fragment.
 */
public class SecurityCenterFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * The inflated root. Its height is fixed in onCreateView, and the tile views are looked up
	 * inside it.
	 */
	private View rootView;
	/**
	 * Set only by onCreateView and showView. handleKeyDown compares it with centerMain to choose
	 * between stepping back and leaving.
	 */
	private View currentPage;
	/**
	 * Host for each sub-page; its children change only through showView.
	 */
	private LinearLayout container;
	/**
	 * The tile page. showView puts it back after a successful submit or when back is pressed on a
	 * sub-page.
	 */
	private LinearLayout centerMain;
	private RelativeLayout bindRelative;
	private RelativeLayout findRelative;
	private RelativeLayout changeRelative;
	/**
	 * Tap targets for the three tiles. All three share the size computed from the bind-email
	 * drawable.
	 */
	private ImageView bindEmailImage;
	private ImageView findPwdImage;
	private ImageView resetPwdImage;

	/**
	 * Bind-form views. They are null until showBindEmail first runs and are replaced by each new
	 * form it inflates.
	 */
	private EditText bindPasswordEdit;
	private EditText bindEmailEdit;
	private Button bindButton;

	/**
	 * Find-password views set by showFindPassword. emailText also supplies the address that the
	 * find button sends.
	 */
	private TextView findUsernameText;
	private TextView emailText;
	private TextView noticeText;
	private Button findPwdButton;

	/**
	 * Row containers of the find-password page, each given a height that is a fraction of the
	 * screen height.
	 */
	private LinearLayout paddingLayout;
	private LinearLayout findUserLayout;
	private LinearLayout findEmailLayout;
	private LinearLayout findNoticeLayout;
	private LinearLayout findBtnLayout;

	/**
	 * Update-form views, reassigned on every showUpdatePassword call. The update handler reads
	 * whichever form was inflated last.
	 */
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText reenterPasswordEdit;
	private Button updateButton;

	/**
	 * Loaded once in onCreateView and reused by every field that shakes on bad input.
	 */
	Animation shakeAnimation = null;
	private TextView forgetTextView;
	/**
	 * Read from the "status" argument. A value of 0 hides the find-password tile and the forget
	 * link on the update page.
	 */
	int status = 0;

	/**
	 * Runs before onCreateView, so status is already set when the tiles are laid out.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getArguments() must be non-null here. A missing "status" key reads as 0, which hides the
		// find-password entries.
		status = getArguments().getInt("status");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent drops the layout's own root params, so the fixed-height
		// params set below are what size the page.
		rootView = inflater.inflate(
				ResourceUtils.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_transaction_security_center"),
				null);
		// centerMain is found once inside the root and is never re-inflated.
		centerMain = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "center_main"));
		// centerMain is the tile page. It starts as the current page, so back from here leaves the
		// fragment.
		currentPage = centerMain;
		// Root takes 0.625 of the screen height stored by PrineViaMainActivity; for example, 1920 px
		// gives 1200 px.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (PrineViaMainActivity.screenHeight * 0.625));
		rootView.setLayoutParams(layoutParams);
		shakeAnimation = AnimationUtils.loadAnimation(getActivity(),
				ResourceUtils.getAnimId(getActivity(), "com_prinevia_paysdk_shake"));
		bindRelative = (RelativeLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "bind_rel"));
		findRelative = (RelativeLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_rel"));
		changeRelative = (RelativeLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "change_rel"));
		bindEmailImage = (ImageView) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "bind_email"));
		findPwdImage = (ImageView) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_pwd"));
		resetPwdImage = (ImageView) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "reset_pwd"));
		// INVISIBLE keeps the tile's space, so the other tiles do not shift.
		if (status == 0) {
			findRelative.setVisibility(View.INVISIBLE);
		}
		// this. is needed because the onCreateView parameter named container hides the field.
		this.container = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "mcontainer"));
		// All three tiles share this listener, and onClick tells them apart by comparing the view.
		bindEmailImage.setOnClickListener(this);
		findPwdImage.setOnClickListener(this);
		resetPwdImage.setOnClickListener(this);
		// Only the bind-email image is measured, and its proportions size all three tiles. The
		// bitmap is recycled at once because only its width and height are used.
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity()
				.getResources(), ResourceUtils.getDrawableId(getActivity(),
				"com_prinevia_paysdk_bind_email"));
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.recycle();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		// widthPixels of the default display at creation time, so the tile size stays fixed until
		// the view is rebuilt.
		int screenWidth = displayMetrics.widthPixels;
		// Each tile is a third of the screen width, with height scaled to the image ratio.
		// Multiplying before dividing keeps precision: a 1080 px screen and a 200x150 image give
		// 360x270.
		RelativeLayout.LayoutParams bindEmailParams = new RelativeLayout.LayoutParams(
				screenWidth / 3, screenWidth * height / (width * 3));
		// The three params hold equal values but are separate objects, because each view gets its
		// own LayoutParams.
		RelativeLayout.LayoutParams findPwdParams = new RelativeLayout.LayoutParams(
				screenWidth / 3, screenWidth * height / (width * 3));
		RelativeLayout.LayoutParams resetPwdParams = new RelativeLayout.LayoutParams(
				screenWidth / 3, screenWidth * height / (width * 3));
		bindEmailImage.setLayoutParams(bindEmailParams);
		findPwdImage.setLayoutParams(findPwdParams);
		resetPwdImage.setLayoutParams(resetPwdParams);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume rather than once at creation, so the title is applied again each
		// time the fragment comes back to the front.
		activity.setTitle("Security Center");
	}

	/**
	 * Handles taps from the tiles, the form buttons and the forget link. Each source is wired to
	 * this listener only when its view is created.
	 */
	@Override
	public void onClick(View v) {
		// Every tap closes the soft keyboard before a page swap or request.
		Utils.hideSoftInput(activity);
		// Button and link fields stay null until their page is inflated. equals with null is
		// false, so a tap cannot match a page that was never shown.
		if (v.equals(this.bindEmailImage)) {
			// Bind and find-password need the current bind state, so they go through showPage and
			// wait for CheckEmailBindTask.
			showPage(0);
		} else if (v.equals(this.findPwdImage)) {
			showPage(1);
		} else if (v.equals(this.resetPwdImage)) {
			// The update form needs no server check and is shown at once.
			showUpdatePassword();
		} else if (v.equals(this.bindButton)) {
			// sendBindEmail validates the form and starts the request only after both checks pass.
			sendBindEmail();
		} else if (v.equals(this.findPwdButton)) {
			// emailText holds the bound email set by showFindPassword, so this branch runs only
			// after that page was built.
			String email = this.emailText.getText().toString();
			// Anonymous subclass whose onStart, onResult and onError hooks drive this fragment's
			// progress indicator and toasts.
			FindPasswordTask task = new FindPasswordTask(getActivity()) {
				protected void onStart() {
					super.onStart();
					showProgress();
				}

				protected void onResult(EmailBindResponse result) {
					super.onResult(result);
					hideProgress();
					// On code 0 the confirmation string resource is shown and the tiles return.
					// Any other code keeps the page and shows result.getMessage().
					if (result.getCode() == 0) {
						Toast.makeText(
								getActivity(),
								activity.getResources()
										.getString(
												ResourceUtils
														.getStringId(activity,
																"com_prinevia_paysdk_string_securityfragment_emailsended_toast")),
								Toast.LENGTH_LONG).show();
						showView(centerMain);
					} else {
						Toast.makeText(getActivity(), result.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				};

				// A failure here hides the progress indicator and shows a toast.
				protected void onError(PayException e) {
					super.onError(e);
					hideProgress();
					Toast.makeText(getActivity(), "Send Failed",
							Toast.LENGTH_LONG).show();

				};
			};
			// The user id comes from PaySharedPrefs and the address from the displayed text, so
			// nothing typed by the user is sent.
			FindPasswordRequest findrequest = new FindPasswordRequest();
			findrequest.setCyUserId(PaySharedPrefs.getInstance(getActivity())
					.getUserId());
			findrequest.setEmail(email);
			task.execute(findrequest);
		} else if (v.equals(this.updateButton)) {
			// The username is read before validation, so it is fetched even when a check fails.
			String username = PaySharedPrefs.getInstance(getActivity())
					.getUserName();
			// Checks run in order and stop at the first failure. Each failing field shakes, except
			// the final match check, which only shows a toast.
			String oldPassword = oldPasswordEdit.getText().toString();
			String newPassword = newPasswordEdit.getText().toString();
			String reenteredPassword = reenterPasswordEdit.getText().toString();
			// The old password is only checked for being non-empty; the pattern applies only to
			// the new entries.
			if (TextUtils.isEmpty(oldPassword)) {
				Toast.makeText(getActivity(), activity.getResources().getString(ResourceUtils
						.getStringId(getActivity(),
								"com_prinevia_paysdk_string_wrong_password")),
								Toast.LENGTH_LONG).show();
				oldPasswordEdit.startAnimation(shakeAnimation);
			} else if (TextUtils.isEmpty(newPassword)
					|| !newPassword.matches("^[0-9a-zA-Z]{6,20}$")) {
				// Reached when the new password is not 6 to 20 ASCII letters or digits. For
				// example, 'abc12' is too short, 'abc 123' has a space, and 'abc123' passes.
				Toast.makeText(
						getActivity(),
						activity.getResources()
								.getString(
										ResourceUtils.getStringId(
												getActivity(),
												"com_prinevia_paysdk_string_password_not_match")),
						Toast.LENGTH_LONG).show();
				newPasswordEdit.startAnimation(shakeAnimation);

			} else if (TextUtils.isEmpty(reenteredPassword)
					|| !reenteredPassword.matches("^[0-9a-zA-Z]{6,20}$")) {
				// Reached when the re-entered value fails the same pattern, so the match check
				// below runs only when both entries are well formed.
				Toast.makeText(
						getActivity(),
						activity.getResources()
								.getString(
										ResourceUtils.getStringId(
												getActivity(),
												"com_prinevia_paysdk_string_password_not_match")),
						Toast.LENGTH_LONG).show();
				reenterPasswordEdit.startAnimation(shakeAnimation);
			} else if (!newPassword.equals(reenteredPassword)) {
				// String.equals is case-sensitive, so 'Abc123' against 'abc123' lands here.
				Toast.makeText(
						getActivity(),
						activity.getResources()
								.getString(
										ResourceUtils.getStringId(
												getActivity(),
												"com_prinevia_paysdk_string_twopassword_not_match")),
						Toast.LENGTH_LONG).show();
			} else {
				// 修改密码
				UpdatePasswordRequest request = new UpdatePasswordRequest();
				// The username comes from PaySharedPrefs, not from the form; only the old and new
				// passwords are typed.
				request.setUserName(username);
				request.setOldPassword(oldPassword);
				request.setNewPassword(newPassword);
				UpdatePasswordTask changepassword = new UpdatePasswordTask(
						getActivity()) {
					@Override
					protected void onStart() {
						showProgress();
					}

					@Override
					protected void onResult(EmailBindResponse result) {
						super.onResult(result);
						hideProgress();
						if (result.getCode() == 0) {
							// On success the form is left for the tile page. It is rebuilt empty
							// the next time the tile is tapped.
							showView(centerMain);
							Toast.makeText(getActivity(), "Update Success",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), result.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					protected void onError(PayException e) {
						super.onError(e);
						hideProgress();
						// The toast text is the same for every PayException.
						Toast.makeText(getActivity(), "Timeout Update Failed",
								Toast.LENGTH_LONG).show();
					}

				};
				// The form stays on screen with its input until a result or an error arrives.
				changepassword.execute(request);

			}
		} else if (v.equals(this.forgetTextView)) {
			// Page 2 runs the same bind check as the find tile, and pages 1 and 2 lead to the same
			// pages.
			showPage(2);
		}
	}

	/**
	 * 展示绑定邮箱界面
	 */

	private void showBindEmail() {

		// Builds a fresh bind form on each call, so earlier input is dropped.
		View view = LayoutInflater
				.from(getActivity())
				.inflate(
						ResourceUtils.getLayoutId(getActivity(),
								"com_prinevia_paysdk_layout_bind_email"), null);
		bindPasswordEdit = (EditText) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "password_edt"));
		bindEmailEdit = (EditText) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "email_edt"));
		bindButton = (Button) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "bind_btn"));
		// Taps on this new button reach onClick, which compares them against the newest
		// bindButton.
		bindButton.setOnClickListener(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT on both axes fills the container, replacing the params dropped by the
		// null-parent inflate.
		view.setLayoutParams(layoutParams);
		showView(view);
	}

	/**
	 * @param page
	 *            0 bind, 1 forget, 2 forget from the update password page
	 */
	private void showPage(final int page) {
		// The bind state is fetched on every call. The page that opens depends on both the page
		// argument and the returned code.
		CheckEmailBindRequest request = new CheckEmailBindRequest();
		request.setCyUserId(PaySharedPrefs.getInstance(getActivity())
				.getUserId());
		// The callbacks read the final page argument when the result comes back, so each showPage
		// call keeps its own page.
		CheckEmailBindTask task = new CheckEmailBindTask(getActivity()) {
			protected void onStart() {
				super.onStart();
				showProgress();

			};

			@Override
			protected void onResult(EmailBindResponse result) {
				super.onResult(result);
				// Progress is hidden before any branch runs, so every outcome clears it.
				hideProgress();
				if (result != null) {
					// For code 0, page 0 opens the bind form, and pages 1 and 2 only show a toast.
					if (result.getCode() == 0) {
						// A page value other than 0, 1 or 2 matches no branch here or under 242,
						// so it only hides the progress.
						if (page == 0) {
							showBindEmail();
						} else if (page == 1||page==2) {
							Toast.makeText(getActivity(),
									"Has not bind email", Toast.LENGTH_LONG)
									.show();
						}
					} else if (result.getCode() == 242) {
						// For code 242, page 0 shows the current binding through showChangeEmail,
						// and pages 1 and 2 open showFindPassword.
						if (page == 0) {
							Toast.makeText(getActivity(),
									"Already binded no need bind",
									Toast.LENGTH_LONG).show();
							showChangeEmail(result.getUserName(),
									result.getEmail());
						} else if(page==2|| page==1){
							// showFindPassword takes the email first, unlike showChangeEmail.
							showFindPassword(result.getEmail(),
									result.getUserName());
						}

					} else {
						// Any other code, a null result and a request error all end in the same
						// toast.
						Toast.makeText(getActivity(), "Valid faied",
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(getActivity(), "Valid faied",
							Toast.LENGTH_LONG).show();
				}
			}

			protected void onError(PayException e) {
				super.onError(e);
				hideProgress();
				Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG)
						.show();
			};
		};
		task.execute(request);
	}

	/**
	 * 绑定邮箱
	 */

	private void sendBindEmail() {
		// Reads the newest bind form's fields. This method is reached only from that form's
		// button, so the fields are non-null.
		String bindPassword = this.bindPasswordEdit.getText().toString();
		String email = this.bindEmailEdit.getText().toString();
		if (TextUtils.isEmpty(bindPassword)) {
			this.bindPasswordEdit.startAnimation(shakeAnimation);
			// Both failures shake the field and show a toast, then return without sending a
			// request.
			Toast.makeText(
					getActivity(),
					activity.getResources()
							.getString(
									ResourceUtils.getStringId(getActivity(),
											"com_prinevia_paysdk_string_wrong_password")),
					Toast.LENGTH_LONG).show();
		} else if (!email
				.matches("^([.|a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
			this.bindEmailEdit.startAnimation(shakeAnimation);
			Toast.makeText(
					getActivity(),
					activity.getResources()
							.getString(
									ResourceUtils.getStringId(getActivity(),
											"com_prinevia_paysdk_string_email_not_match")),
					Toast.LENGTH_LONG).show();
		} else {
			// Only a form that passed both checks reaches this point.
			BindEmailRequest bindrequest = new BindEmailRequest();
			// The username comes from PaySharedPrefs and is sent with the typed password and
			// email.
			bindrequest.setUserName(PaySharedPrefs.getInstance(getActivity())
					.getUserName());
			bindrequest.setPassword(bindPassword);
			bindrequest.setEmail(email);
			BindEmailTask bindEmailtask = new BindEmailTask(getActivity()) {
				protected void onStart() {
					super.onStart();
					showProgress();
				};

				protected void onResult(EmailBindResponse result) {
					super.onResult(result);
					hideProgress();
					// Only code 0 leaves the form. Any other code keeps the typed values and shows
					// the server message.
					if (result.getCode() == 0) {
						Toast.makeText(getActivity(),
								"Email has been send.", Toast.LENGTH_LONG)
								.show();

						// On success the form is left for the tile page.
						showView(centerMain);
					} else {
						Toast.makeText(getActivity(), result.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				};

				protected void onError(PayException e) {
					super.onError(e);
					hideProgress();
					Toast.makeText(getActivity(), "Bind Failed",
							Toast.LENGTH_LONG).show();
				};

			};
			// The form stays on screen until the task reports back.
			bindEmailtask.execute(bindrequest);
		}
	}

	/**
	 * 修改密码
	 */
	private void showUpdatePassword() {
		// Re-inflated on every call, so the fields point at the newest view and earlier input is
		// dropped.
		View view = LayoutInflater
				.from(getActivity())
				.inflate(
						ResourceUtils.getLayoutId(getActivity(),
								"com_prinevia_paysdk_layout_update_password"),
						null);
		oldPasswordEdit = (EditText) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "old_password"));
		newPasswordEdit = (EditText) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "new_password"));
		reenterPasswordEdit = (EditText) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "reenter_password"));
		updateButton = (Button) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "update_btn"));
		// The update handler in onClick matches this new button, not a button from an earlier
		// form.
		updateButton.setOnClickListener(this);
		// forget_tv is looked up and wired on every new form, so the link on each form reaches
		// onClick.
		forgetTextView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "forget_tv"));
		// Same rule as the find-password tile: status 0 hides the forget link but keeps its space.
		if (status == 0) {
			forgetTextView.setVisibility(View.INVISIBLE);
		}
		// The link leads to showPage(2), the find-password flow started from this page.
		forgetTextView.setOnClickListener(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		// Replaces whatever page is open, including an earlier update form.
		showView(view);
	}

	/**
	 * Reached only from showPage on code 242. Both values come from that response and are only
	 * displayed, and emailText later feeds the find button.
	 */
	private void showFindPassword(String email, String userName) {
		View view = LayoutInflater.from(getActivity()).inflate(ResourceUtils
				.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_find_password"), null);
		// The fields are reassigned on each call, so the emailText read in onClick always belongs
		// to the latest page.
		findUsernameText = (TextView) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "findusername_tv"));
		emailText = (TextView) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "email_tv"));
		noticeText = (TextView) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "notice_tv"));
		findPwdButton = (Button) view.findViewById(ResourceUtils.getViewId(
				getActivity(), "find_pwd_btn"));
		findPwdButton.setOnClickListener(this);
		paddingLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "padding_linear"));
		findUserLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_user_linear"));
		findEmailLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_email_linear"));
		findNoticeLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_notice_linear"));
		findBtnLayout = (LinearLayout) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "find_btn_linear"));
		findUsernameText.setText(userName);
		emailText.setText(email);
		// The notice is fixed English text, not a string resource.
		noticeText.setText("Notification:\n"
				+ "Sent to your mailbox, please follow the link"
				+ " to recover your password.");
		// Row heights are fractions of screen height that sum to 0.55. At 1920 px they are 96,
		// 192, 192, 288 and 288, which is 1056 px inside a 1200 px root.
		int paddingH = (int) (PrineViaMainActivity.screenHeight * 0.05);
		int userH = (int) (PrineViaMainActivity.screenHeight * 0.1);
		int emailH = (int) (PrineViaMainActivity.screenHeight * 0.1);
		int noticeH = (int) (PrineViaMainActivity.screenHeight * 0.15);
		int btnH = (int) (PrineViaMainActivity.screenHeight * 0.15);
		LinearLayout.LayoutParams paddingL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				paddingH);
		LinearLayout.LayoutParams userL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, userH);
		LinearLayout.LayoutParams emailL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				emailH);
		LinearLayout.LayoutParams noticeL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				noticeH);
		LinearLayout.LayoutParams btnL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnH);
		// Each row gets an explicit height that overrides the layout's own sizes.
		paddingLayout.setLayoutParams(paddingL);
		findUserLayout.setLayoutParams(userL);
		findEmailLayout.setLayoutParams(emailL);
		findNoticeLayout.setLayoutParams(noticeL);
		findBtnLayout.setLayoutParams(btnL);
		showView(view);
	}

	private void showChangeEmail(String username, String email) {
		// Display only: no listeners are attached on this page.
		View view = LayoutInflater.from(getActivity()).inflate(ResourceUtils
				.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_change_email"), null);
		TextView usernameTv = (TextView) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "username_tv"));
		TextView emailTv = (TextView) view.findViewById(ResourceUtils
				.getViewId(getActivity(), "email_tv"));
		// The values come straight from the check response and are shown as given.
		usernameTv.setText(username);
		emailTv.setText(email);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		showView(view);
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Key code 100 pops the fragment at once, whatever page is open.
		if (keyCode == 100) {
			activity.popFragment();
		} else {
			// Any other key first returns from a sub-page to the tiles; only from the tiles does
			// it pop the fragment.
			if (currentPage != null && !currentPage.equals(centerMain)) {
				// Keeps the fragment and only swaps the tile page back in.
				showView(centerMain);
			} else {
				centerMain = null;
				activity.popFragment();
			}
		}
		// Returns false on every path.
		return false;
	}

	private void showView(View view) {
		// The container holds one page at a time. currentPage records it so handleKeyDown can tell
		// whether a sub-page is open.
		this.container.removeAllViews();
		this.currentPage = view;
		this.container.addView(currentPage);
	}

}
