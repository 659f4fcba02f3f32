/*
 * Shows the user-center menu as six image tiles and sends each tap to a screen through the host's
 * showFragment, passing on the inherited user id, amount and currency. The two transaction tiles
 * open TransactionSearchFragment with the charge flag false or true; the account tile first checks
 * email binding for users stored as non-temporary and then opens SecurityCenterFragment with a
 * status code, while temporary users go straight to ManageAccountFragment. The view is rebuilt on
 * each visit, with the tiles sized from the screen width, and the balance is requested only on the
 * first build.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.utils.Utils;

/**
 *
 * @description user center main view
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ImageView transactionIv;
    private ImageView chargeDetailIv;
    private ImageView serviceIv;
    private ImageView manageAmountIv;
    private ImageView questionIv;
    private ImageView securityIv;
    /**
     * Keeps loadBalance to once per fragment instance, though the view is rebuilt on every return.
     */
    private boolean initialized = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    
    @Override
    public void onResume() {
    	super.onResume();
    	// The title is set again on each resume, so it is right after returning from a deeper
    	// screen.
    	activity.setTitle(activity.getResources().getString(
                ResourceUtils.getStringId(activity, 
                        "com_prinevia_paysdk_string_usercenterfragment_user_center")));
    	
    }

    @Override
    public void onClick(View v) {
        Utils.hideSoftInput(activity);
        
		if(v.equals(transactionIv)) {
		    // The last argument is the charge flag: false here for all transactions, true on the
		    // next tile for recharges.
		    activity.showFragment(new TransactionSearchFragment(), userId, amount, currency, false);
		} else if (v.equals(chargeDetailIv)) {
			activity.showFragment(new TransactionSearchFragment(), userId, amount, currency, true);
		} else if (v.equals(serviceIv)) {
		    activity.showFragment(new CustomServiceFragment(), userId, amount, currency, false);
		} else if (v.equals(manageAmountIv)) {  
				
			// isTempUser defaults to true, so a user with no stored flag takes the else branch to
			// ManageAccountFragment without the email check.
			if (!PaySharedPrefs.getInstance(getActivity()).isTempUser()) {
				checkEmailBind();
			} else {
				activity.showFragment(new ManageAccountFragment(), userId, amount,
						currency, false);
			}
		} else if (v.equals(questionIv)) {
		    activity.showFragment(new QuestionAnswerFragment(), userId, amount, currency, false);
		} else if(v.equals(securityIv)) {
		    // Opens the page in whatever app handles ACTION_VIEW for this URI; startActivity
		    // throws ActivityNotFoundException if no app does.
		    Uri uri = Uri.parse("http://pay-provider.example/partners/");  
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		    startActivity(intent);  
		}
    }
    
    
    @SuppressLint("InlinedApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated without a parent, so the layout params are set explicitly below.
        View v = inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_layout_usercenter"),
                null);
        
        // The menu takes 62.5% of the screen height; e.g. 1280 pixels gives 800.
        int height = (int) (PrineViaMainActivity.screenHeight * 0.625);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                height);
        v.setLayoutParams(params);
        rootView = v;
        // Views must exist before loadBalance can show progress over them.
        initViews();
        
        if (!initialized) {
			
			loadBalance();
			
			initialized = true;
		}
        
        return rootView;
    }
    
    
    private void initViews() {
    	
    	transactionIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "transaction_iv"));
    	chargeDetailIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "chargedetail_iv"));
    	manageAmountIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "manage_amount_iv"));
        serviceIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "prinevia_service"));
        questionIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "question_iv"));
        securityIv = (ImageView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "security_iv"));
        
        // The drawable is decoded only to read its size and is recycled at once; all six tiles use
        // that width-to-height ratio.
        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), 
        		ResourceUtils.getDrawableId(getActivity(), "com_cpay_paysdk_transaction_detail_up"));
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        bitmap.recycle();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        
        // Each tile is a third of the screen width, with its height keeping the drawable's ratio;
        // multiplying before dividing limits integer truncation, e.g. width 1080 and a 200x150
        // drawable give 360 wide and 1080*150/600 = 270 high.
        RelativeLayout.LayoutParams transactionParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight / (3 * bitmapWidth));
        RelativeLayout.LayoutParams chargeDetailParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight/ (3 * bitmapWidth));
        RelativeLayout.LayoutParams manageAmountParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight/ (3 * bitmapWidth));
        RelativeLayout.LayoutParams serviceParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight/ (3 * bitmapWidth));
        RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight/ (3 * bitmapWidth));
        RelativeLayout.LayoutParams securityParams = new RelativeLayout.LayoutParams(screenWidth/3, screenWidth * bitmapHeight/ (3 * bitmapWidth));
        
        transactionIv.setLayoutParams(transactionParams);
    	chargeDetailIv.setLayoutParams(chargeDetailParams);
    	manageAmountIv.setLayoutParams(manageAmountParams);
        serviceIv.setLayoutParams(serviceParams);
        questionIv.setLayoutParams(questionParams);
        securityIv.setLayoutParams(securityParams);
        
        transactionIv.setImageResource(
        		ResourceUtils.getDrawableId(activity, "com_cpay_paysdk_transaction_detail_up"));
        // Each touch listener shows the pressed background on down and clears it on up; returning
        // false lets the click still reach onClick.
        transactionIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.i("debug", "down");
					transactionIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					transactionIv.setBackgroundResource(0);
				}
				return false;
			}
		});

        chargeDetailIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chargeDetailIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					chargeDetailIv.setBackgroundResource(0);
				}
				return false;
			}
		});
        
        manageAmountIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					manageAmountIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					manageAmountIv.setBackgroundResource(0);
				}
				return false;
			}
		});
        
        serviceIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					serviceIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					serviceIv.setBackgroundResource(0);
				}
				return false;
			}
		});
        
        questionIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					questionIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					questionIv.setBackgroundResource(0);
				}
				return false;
			}
		});
        
        securityIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					securityIv.setBackgroundResource(
							ResourceUtils.getDrawableId(activity, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					securityIv.setBackgroundResource(0);
				}
				return false;
			}
		});
        
    	// All six tiles share this fragment's onClick, which tells them apart by identity.
    	transactionIv.setOnClickListener(this);
    	chargeDetailIv.setOnClickListener(this);
    	manageAmountIv.setOnClickListener(this);
        serviceIv.setOnClickListener(this);
        questionIv.setOnClickListener(this);
        securityIv.setOnClickListener(this);
    }
    
    
    @Override
    public boolean handleKeyDown(int keycode, KeyEvent event) {
        // Any key pops this screen and returns false.
        activity.popFragment();
        return false;
    }

    private void checkEmailBind() {
		CheckEmailBindRequest request = new CheckEmailBindRequest();
		request.setCyUserId(PaySharedPrefs.getInstance(getActivity())
				.getUserId());
		new CheckEmailBindTask(getActivity()) {

			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onResult(EmailBindResponse result) {
				super.onResult(result);
				hideProgress();
				// Codes 0 and 242 are passed on as they are; a null result, any other code or a
				// request error shows a toast and continues with status 0, so each outcome here
				// ends in showStatus.
				if (result != null) {
					if (result.getCode() == 0) {
						showStatus(0);
					} else if (result.getCode() == 242) {
						showStatus(242);
					} else {
						Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
						showStatus(0);
					}
				} else {
					Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
					showStatus(0);
				}
			}

			@Override
			protected void onError(PayException e) {
				super.onError(e);
				hideProgress();
				showStatus(0);
				Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
			}
		}.execute(request);
	}

	/**
	 * The code reaches SecurityCenterFragment under the "status" key, together with this screen's
	 * shared arguments.
	 */
	private void showStatus(int code) {
		SecurityCenterFragment payStatusFragment = new SecurityCenterFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("status", code);
		payStatusFragment.setArguments(bundle);
		activity.showFragment(payStatusFragment, userId, amount, currency,
				false);
	}

}
