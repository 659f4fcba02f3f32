/*
 * Hosts the pay SDK's user-center pages as fragments inside one container and keeps its own list
 * of them. The static start method packs the user id, amount, currency, country, key, temp flag
 * and login action into the intent. onCreate reads these back, sizes four layout bands from the
 * screen height and shows either a manage-account page or a user-center page as root. showFragment
 * and popFragment keep fragmentStack in step with the fragment manager's back stack, so the last
 * list entry is the page on top. Back key presses and home clicks are routed to those pages, and
 * pages can change the header through setTitle, setUserName and setAmount.
 */
package com.prinevia.paysdk.usercenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.ManageAccountFragment;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.UserCenterFragment;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.ResourceUtils;

import java.util.ArrayList;

public class UserCenterActivity extends FragmentActivity implements View.OnClickListener {

    private String amount;
    private String currency;
    private String country;
    private String pubKey;
    private boolean isTemp;

    //用户在cy内部的的id
    private String cyUserId;

    /**
     * A value of 1 means the activity was opened for login: the root is a ManageAccountFragment
     * and every back press goes to that root page. Any other value uses the normal user-center
     * flow.
     */
    private int actionLogin = 0;

    /**
     * Pages in the order they were shown, with the root at index 0, so the last entry is the
     * visible page. onDestroy empties the list and sets it to null.
     */
    private ArrayList<BaseFragment> fragmentStack = new ArrayList<BaseFragment>();

    private TextView titleTv;
    private TextView amountTv;
    private TextView userNameTv;
    private LinearLayout homeLayout;
    private LinearLayout headerLayout;
    private LinearLayout titleLayout;
    private LinearLayout bodyLayout;
    private LinearLayout bottomNoticeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_layout_usercenter_container"));
        // Extras that are missing leave the strings null, actionLogin 0 and isTemp false; these
        // values are later copied into every page's arguments.
        actionLogin = getIntent().getIntExtra("action_login", 0);
        this.amount = getIntent().getStringExtra("amount");
        this.currency = getIntent().getStringExtra("currency");
        this.cyUserId = getIntent().getStringExtra("cyuserid");
        this.pubKey = getIntent().getStringExtra("pubkey");
        this.country = getIntent().getStringExtra("country");
        this.isTemp = getIntent().getBooleanExtra("istemp", false);
        titleTv = (TextView) findViewById(ResourceUtils.getViewId(this, "title_tv"));
        amountTv = (TextView) findViewById(ResourceUtils.getViewId(this, "amount_tv"));
        userNameTv = (TextView) findViewById(ResourceUtils.getViewId(this, "user_name"));
        // Starts with the name stored in shared preferences; setUserName can replace it later.
        userNameTv.setText(PaySharedPrefs.getInstance(this).getUserName());
        homeLayout = (LinearLayout) findViewById(ResourceUtils.getViewId(this, "home_linear"));
        homeLayout.setOnClickListener(this);
        headerLayout = (LinearLayout) findViewById(ResourceUtils.getViewId(this, "header"));
        titleLayout = (LinearLayout) findViewById(ResourceUtils.getViewId(this, "title"));
        bodyLayout = (LinearLayout) findViewById(ResourceUtils.getViewId(this, "body"));
        bottomNoticeLayout = (LinearLayout) findViewById(ResourceUtils.getViewId(this, "bootom_notice"));

        // The heights are fractions of PrineViaMainActivity.screenHeight, so that value must be set
        // before this activity starts. For a screen height of 1920 the header is 480, the title
        // 120 and the bottom notice 120; the body takes the remaining 1200.
        int headerViewHeight = (int) (0.25 * PrineViaMainActivity.screenHeight);
        int titleHeight = (int) (0.0625 * PrineViaMainActivity.screenHeight);
        int bodyViewHeight = (int) (0.625 * PrineViaMainActivity.screenHeight);
        int bottomViewHeight = (int) (0.0625 * PrineViaMainActivity.screenHeight);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerViewHeight);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        // The body has no fixed height. Its BELOW and ABOVE rules stretch it between the title
        // band and the bottom notice, and the 1-pixel bottom margin keeps a thin gap above the
        // notice.
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bodyParams.addRule(RelativeLayout.BELOW, titleLayout.getId());
        bodyParams.addRule(RelativeLayout.ABOVE, bottomNoticeLayout.getId());
        bodyParams.setMargins(0, 0, 0, 1);
        RelativeLayout.LayoutParams bottomNoticeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomViewHeight);
        bottomNoticeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        headerLayout.setLayoutParams(headerParams);
        titleLayout.setLayoutParams(titleParams);
        bodyLayout.setLayoutParams(bodyParams);
        bottomNoticeLayout.setLayoutParams(bottomNoticeParams);
       
        if (savedInstanceState != null) {
            // The fragment manager has restored the pages and their back stack; the list takes
            // them up again, root first.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseFragment) {
                    fragmentStack.add((BaseFragment) fragment);
                }
            }
        } else if (actionLogin == 1) {
            ManageAccountFragment fragment = new ManageAccountFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("action_login", 1);
            fragment.setArguments(bundle);
            showFragment(fragment, cyUserId, amount, currency, false);
        } else {
            showFragment(new UserCenterFragment(), cyUserId, amount, currency, false);
        }
    }

    /**
     * Any arguments already on the fragment are kept, so ManageAccountFragment's action_login
     * survives. Country, pubKey and istemp always come from the activity's intent, not from the
     * parameters. Pass a fresh fragment each time, because setArguments is not allowed on a
     * fragment that is already added.
     */
    public void showFragment(BaseFragment fragment, String cyUserId, String amount, String currency, boolean isCharge) {
        // The page is added to the list before the transaction is committed, so the list grows by
        // one entry for each back-stack entry.
        fragmentStack.add(fragment);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle;
        if (fragment.getArguments() != null) {
            bundle = fragment.getArguments();
        } else {
            bundle = new Bundle();
        }
        bundle.putBoolean("ischarge", isCharge);
        bundle.putString("cyuserid", cyUserId);
        bundle.putString("amount", amount);
        bundle.putString("currency", currency);
        bundle.putString("country", country);
        bundle.putString("pubkey", pubKey);
        bundle.putBoolean("istemp", isTemp);
        fragment.setArguments(bundle);
        // Because every page, the root included, is added with addToBackStack, an entry count of 1
        // means only the root is showing. commitAllowingStateLoss also runs after state has been
        // saved, but such a transaction can be lost if the activity is then restored.
        ft.replace(ResourceUtils.getViewId(this, "prinevia_container"), fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * The list must hold at least one page. popBackStack runs asynchronously, while the list entry
     * is removed at once.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
        fragmentStack.remove(fragmentStack.size() - 1);
    }

    /**
     * The extra keys must match the ones onCreate reads. The result goes to the caller's
     * onActivityResult with PrineVia.REQUEST_USER_CENTER_CODE.
     */
    public static void start(Activity activity, String cyUserId, String amount,
                             String currency, int actionLogin, String country, String pubKey , boolean isTemp) {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.putExtra("cyuserid", cyUserId);
        intent.putExtra("amount", amount);
        intent.putExtra("currency", currency);
        intent.putExtra("istemp", isTemp);
        intent.putExtra("pubkey", pubKey);
        intent.putExtra("country", country);
        intent.putExtra("action_login", actionLogin);
        activity.startActivityForResult(intent, PrineVia.REQUEST_USER_CENTER_CODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (actionLogin == 1) {
                fragmentStack.get(0).handleKeyDown(0, null);
                handle = true;
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
                handle = true;
            } else {
                handle = fragmentStack.get(fragmentStack.size() - 1).handleKeyDown(keyCode, event);
            }
            
        } else {
            // Keys other than back get the default handling.
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    /**
     * These header setters use views bound in onCreate, so they must not run before it.
     */
    public void setTitle(String title){
        titleTv.setText(title);
    }
    public void setUserName(String userName){
        userNameTv.setText(userName);
    }
    
    public void setAmount(String amount){
        amountTv.setText(amount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	// Drops the page references when the activity is destroyed.
    	fragmentStack.clear();
    	fragmentStack = null;
    }

	@Override
	public void onClick(View v) {
		for (int i = fragmentStack.size() - 1; i > 0; i--) {
			fragmentStack.get(i).handleKeyDown(100, null);
		}
	}
}
