/*
 * Shows the channel-selection dialog for a pending order. The arguments supply an action code, the
 * order and a preorder response, and onCreateView builds the header, one icon row per channel
 * group of type 2 and an optional wallet panel. The action code steers onActivityCreated: mobile
 * mode tries to auto-pay the first channel, direct-pay mode pays the channel id named in the
 * order's product detail, and pay mode may reuse the last cached channel, each hiding the list
 * unless it has to fall back to it. payWithChannel hands a channel to the host activity's
 * openChannel and dismisses the dialog unless createPaymentView draws that channel's form inside
 * it. Failures and cancellations end through reportError on the host activity, and the wallet
 * balance is reloaded from the server on every resume.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChannelDialog extends ChannelDialogFragment implements DialogInterface.OnCancelListener {

	private static final String TAG = PaymentChannelDialog.class.getName();
	// channel types whose payment UI is shown inside this dialog
	private static final ArrayList<String> noDismissChannelCodes = new ArrayList<String>() {
		{
			// These are the same eleven types that createPaymentView builds a form for; membership
			// alone does not keep the dialog open, because payWithChannel also requires pay mode
			// 1.
			add(String.valueOf(46));
			add(String.valueOf(13));
			add(String.valueOf(12));
			add(String.valueOf(91));
			add(String.valueOf(90));
			add(String.valueOf(15));
			add(String.valueOf(42));
			add(String.valueOf(40));
			add(String.valueOf(41));
			add(String.valueOf(43));
            add(String.valueOf(10));
		}
	};
	
	private PreOrderResponse preorder;

	/**
	 * Seeded from the preorder in addWalletView and then replaced by each successful loadBalance
	 * result, which may arrive even when no wallet panel exists.
	 */
	private int genies = 0;// balance, default is 0

	/**
	 * Set by createPaymentView and cleared by the back key; while it is set and reports itself
	 * available, back resets that form instead of cancelling the payment.
	 */
	private BasePaymentView paymentView;
	private ImageFetcher imageLoader;

	private TextView  currencyView, amountView, productNameView,
					  balanceView, userNameView;
	private View channelsInfoView, channelsAreaView, dismissView, aboutUsView, userCenterView;
	/**
	 * The channel of type -1 found by fillChannelList; when non-null, addWalletView adds the
	 * wallet panel and the confirm dialog opens this channel.
	 */
	private OrderDetail walletChannel;
	private Order order;
	/**
	 * Channels of the last type-2 group rendered; when no such group exists, payByChannelId and
	 * payByIndex fill it from the first group instead.
	 */
	private List<OrderDetail> channelList;
	
	private int actionCode;
	/**
	 * Written to the saved state, so after recreation the automatic payment steps in
	 * onActivityCreated are skipped rather than run a second time.
	 */
	private boolean hasActivityCreated = false;
	private View dialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is built before anything else because onResume, createChannelIcon and
		// onDestroy all use it without a null check.
		initImageLoader();
        actionCode = getArguments().getInt("action_code");
		order = (Order) getArguments().getSerializable("order");
		preorder = (PreOrderResponse) getArguments().getSerializable("preorder");
		hasActivityCreated = false;
		// Restores the flag written by onSaveInstanceState; on a fresh start it stays false.
		if(savedInstanceState != null){
			hasActivityCreated = savedInstanceState.getBoolean("mHasActivityCreated");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading is re-enabled on every return, loadBalance then refreshes the balance, and the
		// user name is re-read so a name saved while the fragment was paused is shown.
		imageLoader.setExitTasksEarly(false);
		loadBalance();
		String userName = PaySharedPrefs.getInstance(hostActivity).getUserName();
		if(!TextUtils.isEmpty(userName)){
			userNameView.setText(userName);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		super.onDestroy();	
		// Closes the image cache opened in initImageLoader.
		imageLoader.closeCache();
	}
	
	private void initImageLoader() {
		int imageSize = getResources().getDimensionPixelSize(
				ResourceUtils.getDimenId(getActivity(), "com_prinevia_paysdk_channel_image_width"));
		// Icons are requested at 128 pixels; the cache stores PNG copies and its memory part is
		// capped at a quarter of available memory through setMemCacheSizePercent.
		imageLoader = new ImageFetcher(getActivity(), 128);
		ImageCache.ImageCacheParams imageConfig = new ImageCache.ImageCacheParams(
				getActivity(), PrineVia.IMAGE_CACHE_DIR);
		imageConfig.compressFormat = Bitmap.CompressFormat.PNG;
		imageConfig.setMemCacheSizePercent(.25f);
		imageLoader.setImageFadeIn(false);
		imageLoader.addImageCache(getActivity().getSupportFragmentManager(),
				imageConfig);
	}
	
	/**
	 * Views are looked up by resource name through ResourceUtils; every name must exist in the
	 * inflated layout, or the listener setup below throws.
	 */
	protected void bindViews(View layout){
		dismissView = layout.findViewById(ResourceUtils.getViewId(hostActivity,
				"com_prinevia_paysdk_dialog_dismiss"));

		currencyView = (TextView) layout.findViewById(ResourceUtils
				.getViewId(hostActivity, "com_prinevia_paysdk_currency"));

		amountView = (TextView) layout.findViewById(ResourceUtils
				.getViewId(hostActivity, "com_prinevia_paysdk_amount"));

		productNameView = (TextView) layout.findViewById(ResourceUtils
				.getViewId(hostActivity, "com_prinevia_paysdk_product_name"));

		channelsInfoView = layout.findViewById(ResourceUtils.getViewId(
				hostActivity, "com_prinevia_paysdk_channels_info"));

		channelsAreaView = layout.findViewById(ResourceUtils.getViewId(
				hostActivity, "com_prinevia_paysdk_channels_area"));

		userCenterView = layout.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_user_center_layout"));
		userNameView = (TextView) layout.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_user_name"));
		aboutUsView = layout.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_about_us"));


		aboutUsView.setOnClickListener(aboutUsClickListener);
		dismissView.setOnClickListener(closeClickListener);
		userCenterView.setOnClickListener(userCenterClickListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Back and outside touches no longer cancel the dialog; back is routed through the key
		// listener below instead, which is why onCancel stays empty.
		setCancelable(false);
		Dialog dialog = getDialog();
		if(dialog != null){
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only the ACTION_DOWN of back is consumed; its ACTION_UP and every other key
					// return false and get the dialog's default handling.
					boolean handled = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// With an in-dialog form open and available, back closes that form and
							// returns to the channel list; in direct-pay mode, or with no such
							// form, back cancels the whole payment.
							if(paymentView != null &&
									paymentView.checkPaymentAvailable() &&
									actionCode != PrineVia.ACTION_CODE_DIRECT_PAY){
								paymentView.resetPaymentUi();
								paymentView = null;
							}else{
								cancelPayment();
							}
							handled = true;
						}
					}
					return handled;
				}
			});
		}
		// Inflate the layout for this fragment
		 dialogView = inflater.inflate(
				ResourceUtils.getLayoutId(hostActivity,
						"com_prinevia_paysdk_dialog_channels"), container);
		// The order matters: bindViews supplies the views the next three calls write to, and
		// addWalletView depends on walletChannel, which fillChannelList sets.
		bindViews(dialogView);
		updateHeaderInfo();
		fillChannelList();
		addWalletView();
		
		return dialogView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		outState.putBoolean("mHasActivityCreated", hasActivityCreated);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated mHasActivityCreated=="+hasActivityCreated);
		// The automatic modes hide the dialog first, except after recreation, when the list stays
		// shown. It becomes visible again only through a fallback path or createPaymentView.
		if(actionCode == PrineVia.ACTION_CODE_MOBILE){
			if(!hasActivityCreated){
				dialogView.setVisibility(View.INVISIBLE);
				payByIndex(0);
			}
		}else if(actionCode == PrineVia.ACTION_CODE_DIRECT_PAY){
			// Direct-pay mode never shows the list at this point; a recreated fragment treats the
			// earlier attempt as abandoned and reports a user cancellation.
			dialogView.setVisibility(View.INVISIBLE);
			try {
				if(!hasActivityCreated){
					// optString gives "" when "channelId" is missing, so payByChannelId finds no
					// match and fails the payment. A malformed product detail fails it too.
					JSONObject productDetail = new JSONObject(order.getProductDetail());
					payByChannelId(productDetail.optString("channelId"));
				}else{
					reportError(PaymentErrorCode.USER_CANCELED);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				reportError(PaymentErrorCode.PAYMENT_FAILED);
			}
			
		}else if(actionCode == PrineVia.ACTION_CODE_PAY){
            // The cached channel is considered only on the first show. Types 79, 80 and 17 are
            // reused only when the SIM country matches the order country, and otherwise the list
            // is shown; when nothing is cached, the list simply stays visible.
            boolean isFirstShow = getArguments().getBoolean("first_show");
            Log.v(TAG, "firstShow="+isFirstShow);
            if(isFirstShow){
                String cacheChannelId = PaySharedPrefs.getInstance(hostActivity).getLastChannelId();
                String cacheChannelType = PaySharedPrefs.getInstance(hostActivity).getLastChannelType();
                if(!TextUtils.isEmpty(cacheChannelId) && !TextUtils.isEmpty(cacheChannelType)){
                    if((!cacheChannelType.equals(String.valueOf(79))
					&& !cacheChannelType.equals(String.valueOf(80))
					&& !cacheChannelType.equals(String.valueOf(17)))
					|| PaymentDialogFragment.isSimCountryMatch(hostActivity, order.getCountry())
					){
						// After recreation this branch leaves the visibility as it was and starts
						// no payment.
						if(!hasActivityCreated){
						dialogView.setVisibility(View.INVISIBLE);
						payByChannelId(cacheChannelId);}
                    }else{
						dialogView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
		
		// Set last, so every check above sees the value restored from the saved state rather than
		// this run's.
		hasActivityCreated = true;
	}

	/**
	 * Fills the currency, the amount line, the product name and, when one is stored, the user
	 * name.
	 */
	private void updateHeaderInfo() {
		currencyView.setText(preorder.getPaymentInfo().getCurrency());

		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf(preorder.getPaymentInfo().getAmount())).append(" ");
		String strGenies = getString(ResourceUtils.getStringId(hostActivity,
                "com_prinevia_paysdk_genies_need"));
		if(actionCode != PrineVia.ACTION_CODE_DIRECT_PAY){
			// The need is cast to int, so 12.7 genies needed is displayed as 12.
			sb.append(String.format(strGenies, ((int)preorder.getOrderInfo().getGeniesNeeded())));
		}
		
		SpannableString ss = new SpannableString(
				sb.toString());

		// The span starts right after the amount text, e.g. amount "4.99" followed by the need
		// text gives a 14dip span from index 4 to the end, covering the space and the need text;
		// in direct-pay mode the text is only "4.99 ", so just the space is covered.
		ss.setSpan(
				new AbsoluteSizeSpan(14, true),
				String.valueOf(preorder.getPaymentInfo().getAmount())
						.length(), sb.toString().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		amountView.setText(ss);
		productNameView.setText(order.getProductName());
		
		String userName = PaySharedPrefs.getInstance(hostActivity).getUserName();
		if(!TextUtils.isEmpty(userName)){
			userNameView.setText(userName);
		}
	}
	
	@SuppressLint("NewApi")
	private void fillChannelList() {
		// The report is sent on both paths, with the exception message when the preorder is
		// incomplete.
		ErrorReport errorReport = new ErrorReport(102);
		if(null == preorder || null == preorder.getPaymentInfo()){

			errorReport.put(EventKey.ExceptionMsg,
					"fillChannelList exception");
			EventTracker.getInstance().report(errorReport);
			reportError(PaymentErrorCode.PAYMENT_FAILED);
			return ;
		}
		EventTracker.getInstance().report(errorReport);
		
		for (ChannelGroup group : preorder.getPaymentInfo().getChannelGroups()) {
			// Only groups of type 2 are rendered. Each one adds its own titled icon row, so
			// several such groups give several rows, and channelList keeps the last group's
			// channels.
			if (group.getType() == 2) {
				channelList = group.getChannels();
				View channelView = hostActivity.getLayoutInflater().inflate(
						ResourceUtils.getLayoutId(hostActivity,
								"com_prinevia_paysdk_channel_list"), (ViewGroup)channelsInfoView, false);
				((ViewGroup)channelsInfoView).addView(channelView);
				LinearLayout iconsLayout = (LinearLayout) channelView.findViewById(ResourceUtils.getViewId(
						hostActivity, "com_prinevia_paysdk_channels_1"));
				
				TextView titleView = (TextView) channelView.findViewById(ResourceUtils.getViewId(
						hostActivity, "com_prinevia_paysdk_category_info"));
				titleView.setText(group.getTitle());
				for (OrderDetail channel : channelList) {
					// Type -1 gets no icon and becomes the wallet panel in addWalletView; with
					// several such channels, the last one wins. Type -2 is dropped entirely.
					if(channel.getChannelType().equals(String.valueOf(-1))){
						walletChannel = channel;
						continue;
					}
					if(channel.getChannelType().equals(String.valueOf(-2))){
						continue;
					}
						
					// only channels whose SDK or conditions are available get an icon
					if(channel.getChannelType().equals(String.valueOf(17))) {
						if(FortumoActivity.isFortumoAvailable(hostActivity, order.getCountry())) {
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if(channel.getChannelType().equals(String.valueOf(63))){
						// This branch and the next four add the icon only when
						// Utils.isClassAvailable accepts the named class.
						if(Utils.isClassAvailable("net.metaps.sdk.Offer")){
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if(channel.getChannelType().equals(String.valueOf(64))){
						if(Utils.isClassAvailable("com.tapjoy.TapjoyConnect")){
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if(channel.getChannelType().equals(String.valueOf(62))){
						if(Utils.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity")){
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if(channel.getChannelType().equals(String.valueOf(1))){
						if(Utils.isClassAvailable("com.mopay.android.api.MopayActivity")){
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if(channel.getChannelType().equals(String.valueOf(13)) ||
							channel.getChannelType().equals(String.valueOf(12)) ||
							channel.getChannelType().equals(String.valueOf(91)) ||
							channel.getChannelType().equals(String.valueOf(90)) ||
							channel.getChannelType().equals(String.valueOf(15))
							) {
						// The five types in this branch need both named classes to pass the check.
						if(Utils.isClassAvailable("com.mimopay.Mimopay") && Utils.isClassAvailable("com.mimopay.merchant.Merchant")) {
							iconsLayout.addView(createChannelIcon(channel));
						}
					}else if (channel.getChannelType().equals(String.valueOf(3))) {
						if(Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity")) {
							iconsLayout.addView(createChannelIcon(channel));
						}
					} else if(channel.getChannelType().equals(String.valueOf(66))) {
						if(Easy2PayActivity.isEasy2PayAvailable(hostActivity, order.getCountry())) {
							iconsLayout.addView(createChannelIcon(channel));
						}
					} else if(channel.getChannelType().equals(String.valueOf(79))){
                        // Types 79 and 80 share the SIM country check that onActivityCreated and
                        // payByIndex also use.
                        if(PaymentDialogFragment.isSimCountryMatch(hostActivity, order.getCountry())){
                            iconsLayout.addView(createChannelIcon(channel));
                        }
                    }else if(channel.getChannelType().equals(String.valueOf(80))){
                        if(PaymentDialogFragment.isSimCountryMatch(hostActivity, order.getCountry())){
                            iconsLayout.addView(createChannelIcon(channel));
                        }
                    }else {
						// Any type not matched above always gets an icon.
						iconsLayout.addView(createChannelIcon(channel));
					}					
				}
			}
		}
		
	}
	
	private ImageView createChannelIcon(OrderDetail channel) {
		ImageView iconView = new ImageView(hostActivity);
		iconView.setBackgroundResource(ResourceUtils.getDrawableId(hostActivity, "com_mobogenie_paysdk_bg_pressed"));
		// The tag carries the channel, so the one shared click listener can tell which channel was
		// tapped.
		iconView.setTag(channel);
		iconView.setContentDescription(channel.getChannelName());
		iconView.setOnClickListener(channelClickListener);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int imageSize = getResources().getDimensionPixelSize(
				ResourceUtils.getDimenId(getActivity(), "com_prinevia_paysdk_channel_image_width"));
		// Icons are square, with the side taken from the channel image width dimension.
		iconView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
		
		// The icon is looked up first as a bundled drawable keyed by the lower-cased last path
		// segment of the icon URL, then by channel type, and only then loaded from the network;
		// e.g. ".../icons/Card.PNG" is looked up as "card.png".
		Uri iconUri = Uri.parse(channel.getIconUrl());
		String fileName = (iconUri != null && !TextUtils.isEmpty(iconUri.getLastPathSegment())) ?
				iconUri.getLastPathSegment().toLowerCase(Locale.US) : "";
		int drawableId = 0;
		String drawable = ChannelIcons.iconsByFileName.get(fileName);

		if (!TextUtils.isEmpty(drawable)) {
			drawableId = ResourceUtils.getDrawableId(hostActivity, drawable);
		} else {

			drawable = ChannelIcons.iconsByChannelType.get(channel.getChannelType());
			if (!TextUtils.isEmpty(drawable)) {
				drawableId = ResourceUtils.getDrawableId(hostActivity, drawable);
			}
		}
		// A drawable id of 0 means neither map yielded a usable resource, so the image is fetched
		// from the URL through the shared loader.
		if(drawableId == 0){
			imageLoader.loadImage(channel.getIconUrl(), iconView);
		}else{
			iconView.setImageResource(drawableId);
		}
		return iconView;
	}
	
	private void addWalletView(){
		if(walletChannel != null){
			// Inflating with a root attaches the layout to channelsInfoView and returns that root,
			// so the lookups below search the whole channel area.
			View walletView = hostActivity.getLayoutInflater().inflate(ResourceUtils.getLayoutId(hostActivity, "com_prinevia_paysdk_wallet_payment"), 
					(ViewGroup)channelsInfoView);
			walletView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_banlance_root"))
				.setOnClickListener(balanceClickListener);
			
			walletView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_topup_root"))
				.setOnClickListener(topUpClickListener);
			
			balanceView = (TextView) walletView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_banlenth"));
			// The preorder balance is shown immediately and later replaced by the loadBalance
			// result; the cast drops any fraction, e.g. 99.9 becomes 99.
			genies = (int)preorder.getOrderInfo().getBalance();
			updateBalanceText();
		}
	}
	
	/**
	 * For example, 120 renders as "120 " plus the genies label, with "120" red and bold; a zero or
	 * negative balance is drawn unstyled.
	 */
	private void updateBalanceText(){
		String strGenies = hostActivity.getResources()
    			.getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_genies"));
    	String strBalance = String.valueOf(genies);
    	SpannableString content = new SpannableString(strBalance + " " + strGenies);
    	if(genies > 0){
	        content.setSpan(new ForegroundColorSpan(Color.RED), 0, strBalance.length(),
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        content.setSpan(new StyleSpan(Typeface.BOLD), 0, strBalance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
        // balanceView exists only after addWalletView has run, so loadBalance can update genies
        // without a wallet panel.
        if(balanceView != null){
	        balanceView.setText(content);
	    }
	}
	
	 /**
	  * The channel is opened before the dialog decides whether to close. The dialog stays open
	  * only for a listed type with pay mode 1: type "46" with pay mode 1 keeps it for the form
	  * createPaymentView draws, while type "46" with any other pay mode, or type "3", dismisses
	  * it.
	  */
	 private void payWithChannel(OrderDetail channel) {
		 ((PrineViaMainActivity) hostActivity).openChannel(channel, preorder);
		 String channelType = channel.getChannelType();
		 if(noDismissChannelCodes.contains(channelType)){
			if(channel.getPayMode()  == 1){
				return;
			}
		 }
		 dismiss();
	 }
	 
	 private void payByChannelId(String channelId){
		 // This falls back to the first group's channels when fillChannelList found no type-2
		 // group; a missing or empty list then fails the payment.
		 if(channelList == null){
			List<ChannelGroup> channelGroupList = preorder.getPaymentInfo().getChannelGroups();
			if(channelGroupList != null && channelGroupList.size() > 0){
				channelList = channelGroupList.get(0).getChannels();
			}
		 }
		 if(channelList != null && channelList.size() > 0){
			OrderDetail orderDetail = null;
			for(OrderDetail od : channelList){
				if(od.getChannelId().equals(channelId)){
					orderDetail = od;
					break;
				}
			}
			if(orderDetail != null){
				// The memo is "user_click" only in pay mode; direct-pay and every other mode mark
				// the channel "top_up".
				orderDetail.setMemo(actionCode == PrineVia.ACTION_CODE_PAY
									? "user_click" : "top_up");
				payWithChannel(orderDetail);
			}else{
				// Pay mode can fall back to showing the list, while the other modes keep the list
				// hidden and fail the payment instead.
				if(actionCode == PrineVia.ACTION_CODE_PAY){
					dialogView.setVisibility(View.VISIBLE);
				}else{
					reportError(PaymentErrorCode.PAYMENT_FAILED);
				}
			}
		}else{
			reportError(PaymentErrorCode.PAYMENT_FAILED);
		}
	 }
	 
	 private void payByIndex(int index){
		 if(channelList == null){
				List<ChannelGroup> channelGroupList = preorder.getPaymentInfo().getChannelGroups();
				if(channelGroupList != null && channelGroupList.size() > 0){
					channelList = channelGroupList.get(0).getChannels();
				}
			 }
			 // The list must hold more than index entries, e.g. index 0 against an empty list
			 // fails because 0 > 0 is false.
			 if(channelList != null && channelList.size() > index){//easy pay
				 // Display mode 0 allows paying without the list; any other display mode shows the
				 // list instead.
				 if(channelList.get(index).getDisplayMode() == 0){
					OrderDetail channel = channelList.get(index);
                 // Types 17, 79, 66 and 80 repeat the availability checks from fillChannelList;
                 // when a check fails, the list is shown rather than the payment being failed.
                 if(channel.getChannelType().equals(String.valueOf(17))){
                     if(!FortumoActivity.isFortumoAvailable(hostActivity, order.getCountry())) {
                         dialogView.setVisibility(View.VISIBLE);
                     }else{
                         channel.setMemo("easy_pay");
                         payWithChannel(channel);
                     }
                 }else if(channel.getChannelType().equals(String.valueOf(79))){
                     if(!PaymentDialogFragment.isSimCountryMatch(hostActivity, order.getCountry())){
                         dialogView.setVisibility(View.VISIBLE);
                     }else{
						channel.setMemo("easy_pay");
						payWithChannel(channel);
                     }
                 }else if(channel.getChannelType().equals(String.valueOf(66))) {
                     if(!Easy2PayActivity.isEasy2PayAvailable(hostActivity, order.getCountry())) {
                         dialogView.setVisibility(View.VISIBLE);
                     }else{
                         channel.setMemo("easy_pay");
                         payWithChannel(channel);
                     }
                 }else if(channel.getChannelType().equals(String.valueOf(80))){
                     if(!PaymentDialogFragment.isSimCountryMatch(hostActivity, order.getCountry())){
                         dialogView.setVisibility(View.VISIBLE);
                     }else{
                         channel.setMemo("easy_pay");
                         payWithChannel(channel);
                     }
                 }else{
					 channel.setMemo("easy_pay");
					 payWithChannel(channel);
				 }
				}else{
					dialogView.setVisibility(View.VISIBLE); //show pay channel dialog
				}
			}else{
				reportError(PaymentErrorCode.PAYMENT_FAILED);
			}
	 }

	/**
	 * Expects an OrderDetail under "channel". Types not listed below leave paymentView
	 * unchanged, although the dialog is still made visible.
	 */
	public void createPaymentView(Bundle args) {
		// Made visible first because the automatic modes may have hidden the dialog before this
		// form is requested.
		dialogView.setVisibility(View.VISIBLE); //show pay channel dialog
		OrderDetail channel = (OrderDetail)args.getSerializable("channel");
		String channelType = channel.getChannelType();
		if(channelType.equals(String.valueOf(46))){
			// channelsAreaView was found by this same id in bindViews, and View.findViewById
			// matches the view itself first, so each form is drawn into channelsAreaView.
			paymentView = new MogPlayCodePage(hostActivity,
					channelsAreaView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_channels_area")), args);
		}else if(channelType.equals(String.valueOf(13)) ||
                channelType.equals(String.valueOf(12)) ||
				channelType.equals(String.valueOf(91)) ||
				channelType.equals(String.valueOf(90)) ||
				channelType.equals(String.valueOf(15))
				){
			paymentView = new MimopayPaymentPage(hostActivity,
					channelsAreaView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_channels_area")), args);
		}else if (channelType.equals(String.valueOf(40))
				||channelType.equals(String.valueOf(42))
				||channelType.equals(String.valueOf(41))
				||channelType.equals(String.valueOf(43))) {
			paymentView = new MolCardPaymentView(hostActivity,
					channelsAreaView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_channels_area")), args);
		} else if(channelType.equals(String.valueOf(10))){
            paymentView = new NgLuongChannelView(hostActivity,
                    channelsAreaView.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_channels_area")), args);
        }
	}

	/**
	 * Left empty because setCancelable(false) blocks the usual cancel routes and user cancellation
	 * goes through cancelPayment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {// do not implement callback onCancel event
	}

	private View.OnClickListener channelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every channel icon shares this listener; the channel comes from the tag set in
			// createChannelIcon, and a tap always records the memo "user_click".
			OrderDetail itemInfo = (OrderDetail)v.getTag();
			itemInfo.setMemo("user_click");
			payWithChannel(itemInfo);
		}
	};

	private View.OnClickListener userCenterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the user center starts; the argument 0 here differs
			// from the 1 passed by the login button of the insufficient-balance dialog.
			dismiss();
			UserCenterActivity.start(hostActivity, preorder.getOrderInfo().getUid(), preorder.getOrderInfo().getAppId()+"", preorder.getOrderInfo().getToken(), 0, order.getCountry(), AnalyticsManager.getEncryptKey(), PaySharedPrefs.getInstance(hostActivity).isTempUser());
		}
	};


	private View.OnClickListener aboutUsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://company.example/");
			// Opens a fixed web address in whichever app handles ACTION_VIEW; if no app handles
			// it, startActivity throws ActivityNotFoundException.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);	
		}
	};
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			cancelPayment();
		}
	};

	/**
	 * Shared by the close button and the back key: it reports event 106, then finishes the host
	 * activity with USER_CANCELED.
	 */
	private void cancelPayment() {
		ErrorReport errorReport = new ErrorReport(
				106);
		EventTracker.getInstance().report(errorReport);
		reportError(PaymentErrorCode.USER_CANCELED);
	}
	
	private View.OnClickListener topUpClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openTopUp();
		}
	};
	
	private void openTopUp(){
		// This dialog is dismissed before top-up starts, and the new screen receives the top-up
		// action code, the current orientation and the order.
		dismiss();
		Intent intent = new Intent();
		intent.setClass(hostActivity, TopUpFragmentActivity.class);
		intent.putExtra("action_code", PrineVia.ACTION_CODE_TOPUP);
		//pass on the screen orientation
		Configuration cfg = hostActivity.getResources().getConfiguration();
		intent.putExtra("orientation", cfg.orientation);
		intent.putExtra("order", order);
		// Started on the host activity, so the result for REQUEST_TOP_UP_CODE goes to the host, not
		// to this fragment.
		hostActivity.startActivityForResult(intent, PrineVia.REQUEST_TOP_UP_CODE);
	}
	
	/**
	 * For example, 30 gives "30 " followed by the genies label.
	 */
	private String formatGenies(int genies){
		return genies + " "
				+ getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_genies"));
	}
	
	private View.OnClickListener balanceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			double needGenie = preorder.getOrderInfo().getGeniesNeeded();
			// The balance counts as insufficient when it is below the need, e.g. 50 against 60.5;
			// a balance of 0 is always insufficient, even when nothing is needed. Only this branch
			// dismisses the channel dialog, while the confirm dialog opens on top of it.
			if(genies == 0 || genies < needGenie){
				dismiss();
				//not enough genies, show insufficient dialog
				showInsufficientBalanceDialog();
			}else{
				showConfirmDialog();
			}
		}
	};
	
	/**
	 * Confirming opens the wallet channel through the host activity without dismissing the channel
	 * dialog; the cancel button only closes this confirmation.
	 */
	private void showConfirmDialog(){
		final Dialog dialog = new Dialog(hostActivity,
				ResourceUtils.getStyleId(hostActivity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(hostActivity, "com_prinevia_paysdk_makesure_dialog"));
		TextView tv = (TextView) dialog
				.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_text"));
		tv.setText(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_string_wallet_make_sure"));
		final Button ok = (Button) dialog
				.findViewById(ResourceUtils.getViewId(hostActivity, "com_mobogenie_mimo_btn_ok"));
		final Button cancel = (Button) dialog
				.findViewById(ResourceUtils.getViewId(hostActivity, "com_mobogenie_mimo_btn_cancel"));
		dialog.show();
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				 ((PrineViaMainActivity) hostActivity).openChannel(walletChannel, preorder);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	
	private void showInsufficientBalanceDialog() {
		final Dialog dialog = new Dialog(hostActivity,
				ResourceUtils.getStyleId(hostActivity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(hostActivity, "com_prinevia_paysdk_insufficient_balance"));
		Button login = (Button) dialog
				.findViewById(ResourceUtils.getViewId(hostActivity, "com_mobogenie_mimo_btn_login"));
		Button topUp = (Button) dialog
				.findViewById(ResourceUtils.getViewId(hostActivity, "com_mobogenie_mimo_btn_topup"));
		
		TextView balance = (TextView) dialog.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_need_genies"));
		TextView needed = (TextView) dialog.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_balance"));
		ImageView dismissBtn = (ImageView) dialog.findViewById(ResourceUtils.getViewId(hostActivity, "com_prinevia_paysdk_dialog_dismiss"));
		// The login button is hidden when the stored preferences say login is not possible.
		if(!PaySharedPrefs.getInstance(hostActivity).canLogin()){
			login.setVisibility(View.GONE);
		}
		
		// Both lines use formatGenies, and the need is cast to int, so 60.5 needed is shown as 60.
		balance.setText(getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_available_balance"))
				+ formatGenies(genies));		
		needed.setText(getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_need_genies"))
				+ formatGenies((int)preorder.getOrderInfo().getGeniesNeeded()));
		
		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() is used rather than dismiss() so the cancel listener below re-shows the
				// payment fragment; the back key does the same because the dialog is cancelable.
				dialog.cancel();
			}
		});
		
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss() does not fire the cancel listener, so the payment fragment is not
				// re-shown when login is chosen.
				dialog.dismiss();
				UserCenterActivity.start(hostActivity, preorder.getOrderInfo().getUid(), preorder.getOrderInfo().getAppId()+"", preorder.getOrderInfo().getToken(), 1,
						order.getCountry(), AnalyticsManager.getEncryptKey(), PaySharedPrefs.getInstance(hostActivity).isTempUser());
			}
		});
		topUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// openTopUp has already dismissed the channel dialog and launched top-up; because
				// dismiss() skips the cancel listener, showPaymentFragment is called here
				// explicitly.
				openTopUp();
				dialog.dismiss();
				// The instanceof check lets these paths run under any host, unlike reportError,
				// which casts unconditionally.
				if(hostActivity instanceof PrineViaMainActivity){
					((PrineViaMainActivity)hostActivity).showPaymentFragment();
				}

			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(hostActivity instanceof PrineViaMainActivity){
					((PrineViaMainActivity)hostActivity).showPaymentFragment();
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Requires the host to be a PrineViaMainActivity, or the cast throws.
	 */
	private void reportError(PaymentErrorCode errorCode) {
		((PrineViaMainActivity) hostActivity).finishWithError(errorCode);
	}
	
	/**
	 * Skipped when no user id is stored, which leaves the preorder balance in place. The request
	 * runs asynchronously: onResult overwrites genies and redraws only while hostActivity is set,
	 * and an error leaves the current balance unchanged.
	 */
	public void loadBalance(){
    	String userId = PaySharedPrefs.getInstance(hostActivity).getUserId();
    	BalanceRequest request = new BalanceRequest();
    	if(!TextUtils.isEmpty(userId)) {
	    	request.setUserId(userId);
	        new RequestBalanceTask(hostActivity){
	            @Override
	            protected void onStart() {
	                super.onStart();
	            }
	            @Override
	            protected void onResult(Integer balance) {
	                super.onResult(balance);
	                if(hostActivity != null){
	                    genies = balance;
	                    updateBalanceText();
	                }
	            }
	            @Override
	            protected void onError(PayException exception) {
	                super.onError(exception);

	            }
	        }.execute(request);
    	}
    }

}
