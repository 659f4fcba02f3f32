/*
 * Shows the details of one transaction record on the user center. onAttach takes the TradeRecord
 * and three strings from the fragment arguments; onCreateView inflates the detail layout, finds
 * six TextViews and fills them from that record. onAttach must run before onCreateView, because
 * searchResult is read there. Key presses handled through handleKeyDown pop this fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

/**
 * Shows one TradeRecord, passed in the arguments, as a transaction detail.
 */
public class TransactionSearchDetailFragment extends BaseFragment {

	private TradeRecord searchResult;
	private View rootView;
	private TextView orderIdText;
	private TextView goodsNameText;
	private TextView appNameText;
	private TextView paymentAmountText;
	private TextView paymentStateText;
	private TextView paymentTimeText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a UserCenterActivity, or this cast throws a ClassCastException.
		this.activity = (UserCenterActivity) getActivity();
		// Arguments must be set, and "searchresult" must hold a TradeRecord. "amount", "currency" and
		// "cyuserid" fill inherited fields.
		searchResult = (TradeRecord) getArguments().get("searchresult");
		amount = getArguments().getString("amount");
		currency = getArguments().getString("currency");
		userId = getArguments().getString("cyuserid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.rootView = inflater
				.inflate(
						ResourceUtils
								.getLayoutId(getActivity(),
										"com_prinevia_paysdk_layout_transaction_search_detail"),
						null);
		// The layout is inflated with a null parent, so it gets no params from the container;
		// match-parent params are set here instead.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.rootView.setLayoutParams(layoutParams);
		this.orderIdText = (TextView) this.rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "orderid_tv"));
		this.paymentAmountText = (TextView) this.rootView
				.findViewById(ResourceUtils.getViewId(getActivity(),
						"paymentamount_tv"));
		this.paymentStateText = (TextView) this.rootView
				.findViewById(ResourceUtils.getViewId(getActivity(),
						"paymentstate_tv"));
		this.paymentTimeText = (TextView) this.rootView
				.findViewById(ResourceUtils.getViewId(getActivity(),
						"paymenttime_tv"));
		// These two lookups use the activity field set in onAttach, which is the same object that
		// getActivity returns.
		this.goodsNameText = (TextView) this.rootView.findViewById(ResourceUtils
				.getViewId(activity, "goodsname_tv"));
		this.appNameText = (TextView) this.rootView.findViewById(ResourceUtils
				.getViewId(activity, "appname_tv"));
		this.orderIdText.setText(searchResult.getOrderId());
		// Amount and currency are separated by a space, so "10" and "USD" show as "10 USD".
		this.paymentAmountText.setText(searchResult.getReceivedAmount()+" "
				+ searchResult.getReceivedCurrency());
		this.paymentStateText.setText(searchResult.getStatus());
		this.paymentTimeText.setText(searchResult.getClientOrderTime());
		this.goodsNameText.setText(searchResult.getProductName());
		this.appNameText.setText(searchResult.getAppName());
		return rootView;
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Every keyCode leads to popFragment, and the method then returns false.
		if (keyCode == 100) {
			activity.popFragment();
		} else {
			activity.popFragment();
		}
		return false;
	}
}
