/*
 * Runs the top-up screen: it fetches price data, lists usable payment channels and starts a
 * payment for the chosen price point. onCreate starts loadTopUpProducts, and its result fills
 * productInfo and drives showChannels. showChannels adds one logo per usable channel and selects
 * the first, which sets selectedChannel and binds productList. A tap on a price point builds a new
 * Order from productInfo, selectedChannel and the incoming order, then launches
 * PrineViaMainActivity for a result. All network tasks share one progress dialog, and the balance
 * is fetched after user info and on every resume once a user id is stored.
 */
package com.prinevia.paysdk.topup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.BalanceRequest;
import com.prinevia.sdk.ChannelIcons;
import com.prinevia.sdk.PayException;
import com.prinevia.sdk.ImageCache;
import com.prinevia.sdk.ImageFetcher;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.UserInfoRequest;
import com.prinevia.sdk.UserInfoResponse;
import com.prinevia.sdk.UserInfoTask;
import com.prinevia.sdk.ChargePriceRequest;
import com.prinevia.sdk.ChargePriceTask;
import com.prinevia.sdk.ChargePriceList;
import com.prinevia.sdk.PaySharedPrefs;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.RequestBalanceTask;
import com.prinevia.sdk.ErrorReport;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.OrderDetail;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-up screen. Lists the channels usable on this device, shows price points for the selected
 * channel and starts PrineViaMainActivity for the chosen one. It finishes with 200 on success, or
 * with 201 and an "ec" error code.
 */
public class TopUpFragmentActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    private TextView amountText, userNameText;
    private ListView productList;
    private View channelsInfo;
    private LinearLayout channelsContainer;

    /**
     * The caller's order from the "order" extra; onCreate and later steps read it without a null
     * check, so the extra is required.
     */
    protected Order order;
    /**
     * Set only by the price request; onChannelSelected, ProductAdapter and onItemClick read it,
     * which works because channels are shown only after it is assigned.
     */
    private ChargePriceList productInfo;
    private ImageFetcher imageLoader;
    /**
     * The channel whose logo was last selected; ProductAdapter.getView and onItemClick depend on
     * it being set first.
     */
    protected OrderDetail selectedChannel;
    /**
     * Created on first use and reused by every task, so any hideProgress call cancels it for all
     * of them.
     */
    private ProgressDialog progressDialog;
    protected void showProgress() {
        showProgress(null);
    }

    protected void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable by the user; it closes only through hideProgress calling cancel().
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    hideProgress();
                }
            });
        }
        String msg;
        // A null or empty message falls back to the com_prinevia_paysdk_loading string.
        if (!TextUtils.isEmpty(message)) {
            msg = message;
        } else {
            msg = getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading"));
        }
        progressDialog.setMessage(msg);
        // When the dialog is already up, repeated calls only swap its message.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * 选中付费点事，高亮显示
     */
    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list is rebound before the slide-in starts, so the animation shows the new
            // channel's items.
            onChannelSelected(v);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), ResourceUtils.getAnimId(
                    getApplicationContext(), "com_prinevia_paysdk_slide_in_left"));

            productList.startAnimation(animation);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageLoader();
        order = (Order) getIntent().getSerializableExtra("order");
        setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_dialog_topup"));
        int orientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
        // Only an exact ORIENTATION_PORTRAIT locks portrait; any other value, for example
        // ORIENTATION_UNDEFINED (0), locks landscape.
        this.setRequestedOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //hide product info view
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Runs only for the exact landscape value, so an undefined orientation locks landscape
            // but keeps the product info visible.
            findViewById(ResourceUtils.getViewId(this, "com_prinevia_paysdk_product_info")).setVisibility(View.GONE);
        }

        amountText = (TextView) findViewById(ResourceUtils.getViewId(this, "com_prinevia_paysdk_amount"));
        userNameText = (TextView) findViewById(ResourceUtils.getViewId(this, "com_prinevia_paysdk_user_name"));
        channelsInfo = findViewById(ResourceUtils.getViewId(this, "com_prinevia_paysdk_channels_info"));
        productList = (ListView) findViewById(ResourceUtils.getViewId(this, "com_prinevia_paysdk_topup_product_list"));
        productList.setOnItemClickListener(this);

        // The price request starts first; user info, when needed, runs alongside it, and both
        // share the progress dialog.
        loadTopUpProducts();
        // An order amount of 0 triggers the user lookup, which then chains into the balance query.
        if (order.getAmount() == 0) {
            fetchUserInfo();
        }
    }

    /**
     * Uses the order's cpUserId as the mobo id. On success it stores the name, id and temporary
     * flag in PaySharedPrefs, then queries the balance with the returned id. On failure or error
     * it only hides progress.
     */
    public void fetchUserInfo() {
        UserInfoRequest request = new UserInfoRequest();
        request.setMoboId(order.getCpUserId());
        new UserInfoTask(this) {
            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onResult(UserInfoResponse result) {
                super.onResult(result);
                hideProgress();
                if(result != null && result.isSuccess()) {
                    PaySharedPrefs.getInstance(TopUpFragmentActivity.this).setUserName(result.getUserName());
                    PaySharedPrefs.getInstance(TopUpFragmentActivity.this).setUserId(result.getCyUserId());
                    PaySharedPrefs.getInstance(TopUpFragmentActivity.this).setTempUser(result.isTemporary());
                    queryBalance(result.getCyUserId());
                }
            }

            @Override
            protected void onError(PayException ex) {
                super.onError(ex);
                hideProgress();
            }
        }.execute(request);
    }

    public void queryBalance(String cyUserId) {
        BalanceRequest request = new BalanceRequest();
        request.setCyUserId(cyUserId);
        new RequestBalanceTask(this) {
            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onResult(Integer result) {
                super.onResult(result);
                hideProgress();
                // Shows the returned balance through formatAmount; for example, 150 becomes "150 "
                // plus the genies string.
                showAmount(result.intValue());
            }

            @Override
            protected void onError(PayException ex) {
                super.onError(ex);
                hideProgress();
            }
        }.execute(request);
    }

    private void showAmount(int amount) {
        amountText.setText(formatAmount(amount));
    }

    /**
     * Builds the price request from the order's country and currency, the device's MCC/MNC, its
     * phone number and its locale language. Success stores the list and shows channels. An error
     * shows a toast and finishes the activity with CONNECTION_ERROR.
     */
    private void loadTopUpProducts() {
        // query which payment channel can be used
        ChargePriceRequest request = new ChargePriceRequest();
        request.setCountryCode(order.getCountry());
        request.setCurrency(order.getCurrency());
        request.setVersion("7");
        request.setTo(Utils.getMCCMNC(this));
        request.setPhoneNum(Utils.getPhoneNumber(this));
        // The locale's language code, for example "en", is sent in the request's channel field.
        request.setChannel(getResources().getConfiguration().locale.getLanguage());

        new ChargePriceTask(this) {
            @Override
            protected void onStart() {
                super.onStart();
                showProgress(null);
            }

            @Override
            protected void onResult(ChargePriceList result) {
                super.onResult(result);
                hideProgress();
                // Stored before showChannels so that auto-selecting the first channel can read
                // productInfo.getPricePoints().
                productInfo = result;
                showChannels(result);
            }

            @Override
            protected void onError(PayException ex) {
                super.onError(ex);
                hideProgress();
                Toast.makeText(getApplicationContext(), getString(ResourceUtils.getStringId(
                        getApplicationContext(), "com_mobogenie_paysdk_no_connection")), Toast.LENGTH_LONG).show();
                cancelTopUp(PaymentErrorCode.CONNECTION_ERROR);
            }
        }.execute(request);
    }

    //填充渠道列表
    private void showChannels(ChargePriceList chargePriceList) {
        // The same report code 102 is tracked on both branches; only the failure branch adds an
        // exception message.
        ErrorReport er = new ErrorReport(102);
        if (chargePriceList != null && chargePriceList.getCategory() != null) {
            EventTracker.getInstance().track(er);
            ChargePriceList.Category category = chargePriceList.getCategory();
            List<OrderDetail> list = category.getChannels();
            // Inflating with channelsInfo as parent attaches the layout to it, and the returned
            // root is channelsInfo itself, so the lookups below search inside it.
            View root = getLayoutInflater().inflate(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_channel_list"),
                    (ViewGroup) channelsInfo);
            channelsContainer = (LinearLayout) root.findViewById(ResourceUtils.getViewId(this,
                    "com_prinevia_paysdk_channels_1"));
            TextView categoryName = (TextView) root.findViewById(ResourceUtils.getViewId(this,
                    "com_prinevia_paysdk_category_info"));
            categoryName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            categoryName.setText(category.getCategoryName());
            for (OrderDetail channel : list) {
                // A subject of "-1" is always skipped and gets no logo.
                if (channel.getSubject().equals(String.valueOf(-1))) {
                    continue;
                }
                // skip channels whose SDK or SIM country is not available
                boolean available = false;
                // Each subject listed below passes only if its required SDK classes are on the
                // classpath or its country check succeeds. Some subjects need two classes at once,
                // and any unlisted subject passes. Subjects are compared as strings.
                if (channel.getSubject().equals(String.valueOf(17)))
                    available = FortumoActivity.isFortumoAvailable(this, order.getCountry());
                else if (channel.getSubject().equals(String.valueOf(63)))
                    available = Utils.isClassAvailable("net.metaps.sdk.Offer");
                else if (channel.getSubject().equals(String.valueOf(64)))
                    available = Utils.isClassAvailable("com.tapjoy.TapjoyConnect");
                else if (channel.getSubject().equals(String.valueOf(62)))
                    available = Utils.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity");
                else if (channel.getSubject().equals(String.valueOf(1)))
                    available = Utils.isClassAvailable("com.mopay.android.api.MopayActivity");
                else if (channel.getSubject().equals(String.valueOf(13))
                        || channel.getSubject().equals(String.valueOf(12))
                        || channel.getSubject().equals(String.valueOf(91))
                        || channel.getSubject().equals(String.valueOf(90))
                        || channel.getSubject().equals(String.valueOf(15)))
                    available = Utils.isClassAvailable("com.mimopay.Mimopay") && Utils.isClassAvailable("com.mimopay.merchant.Merchant");
                else if (channel.getSubject().equals(String.valueOf(3)))
                    available = Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity");
                else if (channel.getSubject().equals(String.valueOf(66)))
                    available = Easy2PayActivity.isEasy2PayAvailable(this, order.getCountry());
                else if (channel.getSubject().equals(String.valueOf(79)))
                    available = PaymentDialogFragment.isSimCountryMatch(this, order.getCountry());
                else if (channel.getSubject().equals(String.valueOf(80)))
                    available = PaymentDialogFragment.isSimCountryMatch(this, order.getCountry());
                else
                    available = true;
                // Unavailable channels get no logo, so they can be neither selected nor
                // highlighted.
                if (!available)
                    continue;
                ImageView logo = new ImageView(this);
                logo.setBackgroundResource(ResourceUtils.getDrawableId(this,
                        "com_mobogenie_paysdk_bg_pressed"));
                // The tag carries the channel object; onChannelSelected and
                // highlightSelectedChannel read it back from the view.
                logo.setTag(channel);
                // The view id is the numeric subject, for example "17" gives id 17, so the subject
                // must parse as an int or Integer.parseInt throws.
                logo.setId(Integer.parseInt(channel.getSubject()));
                logo.setContentDescription(channel.getAppId());
                logo.setOnClickListener(channelClickListener);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int logoSize = getResources().getDimensionPixelSize(
                        ResourceUtils.getDimenId(this, "com_prinevia_paysdk_channel_image_width"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoSize, logoSize);
                logo.setLayoutParams(lp);

                channelsContainer.addView(logo);
                // The icon name is the lowercased last path segment of the channel's extra URL;
                // for example, a path ending "/Card.PNG" yields key "card.png" for
                // iconsByFileName.
                Uri iconUri = Uri.parse(channel.getExtra());
                String channelName = "";
                if (iconUri != null && !TextUtils.isEmpty(iconUri.getLastPathSegment())) {
                    channelName = iconUri.getLastPathSegment().toLowerCase(Locale.US);
                }
                String iconSource = ChannelIcons.iconsByFileName.get(channelName);
                int resId = 0;
                if (TextUtils.isEmpty(iconSource)) {
                    // When the file name has no mapping, the icon falls back to a preset drawable
                    // keyed by the channel subject.
                    String presetIcon = ChannelIcons.iconsByChannelType.get(channel.getSubject());
                    if (!TextUtils.isEmpty(presetIcon)) {
                        resId = ResourceUtils.getDrawableId(this, presetIcon);
                    }
                } else {
                    resId = ResourceUtils.getDrawableId(this, iconSource);
                }
                // resId 0 means no local drawable was picked, so the icon is fetched from the
                // extra URL into the logo instead.
                if (resId == 0) {
                    imageLoader.loadImage(channel.getExtra(), logo);
                } else {
                    logo.setImageResource(resId);
                }
            }

            // Selecting the first logo fills the product list at once; with no usable channels the
            // list keeps no adapter.
            if (channelsContainer != null && channelsContainer.getChildCount() > 0) {
                onChannelSelected(channelsContainer.getChildAt(0));
            }
        } else {
            // topup get cyd list error
            er.addExtra(EventKey.ExceptionMsg, "fillChannelList topup exception");
            EventTracker.getInstance().track(er);
            cancelTopUp(PaymentErrorCode.CONNECTION_ERROR);
        }
    }

    //当付费点选中时被调用，刷新产品列表
    private void onChannelSelected(View v) {
        selectedChannel = (OrderDetail) v.getTag();
        highlightSelectedChannel(v);

        // Refund status 1 or 2 uses the channel's own items; every other value shows the shared
        // price points from productInfo.
        if (selectedChannel.getRefundStatus() == 2 ||
                selectedChannel.getRefundStatus() == 1) {
            // for card
            productList.setAdapter(new ProductAdapter(selectedChannel.getItems()));
        } else {
            productList.setAdapter(new ProductAdapter(productInfo.getPricePoints()));
        }

    }

    private String formatAmount(int cydValue) {
        // For example, 150 gives "150 " followed by the com_prinevia_paysdk_genies string.
        return cydValue + " " + getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_genies"));
    }

    /**
     * Matches logos by getOrderId: the match gets the hover background, and every other logo is
     * reset to the default, so exactly one logo appears selected.
     */
    private void highlightSelectedChannel(View v) {
        OrderDetail channel = (OrderDetail)v.getTag();
        for (int i = 0; i < channelsContainer.getChildCount(); i++) {
            View view = channelsContainer.getChildAt(i);
            OrderDetail logoChannel = (OrderDetail) view.getTag();
            if(channel.getOrderId().equals(logoChannel.getOrderId())) {
                view.setBackgroundResource(ResourceUtils.getDrawableId(this,
                        "com_prinevia_paysdk_btn_hover_bg"));
            } else {
                view.setBackgroundResource(ResourceUtils.getDrawableId(this,
                        "com_mobogenie_paysdk_bg_pressed"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets image loads queued while paused run again.
        imageLoader.setExitTasksEarly(false);
        // Refreshes the balance on every resume once a user id is stored, including one saved in
        // an earlier session.
        String userId = PaySharedPrefs.getInstance(this).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            queryBalance(userId);
        }
        // The caller-supplied name takes precedence over the name stored from the user info
        // lookup.
        if (!TextUtils.isEmpty(order.getCpUserName())) {
            userNameText.setText(order.getCpUserName());
        } else {
            String userName = PaySharedPrefs.getInstance(this).getUserName();
            if (!TextUtils.isEmpty(userName))
                userNameText.setText(userName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.closeCache();
    }

    private void initImageLoader() {
        getResources().getDimensionPixelSize(
                ResourceUtils.getDimenId(this, "com_prinevia_paysdk_channel_image_width"));
        // Logos can be fetched over the network, and this loader must exist before showChannels
        // runs because it calls imageLoader.loadImage.
        imageLoader = new ImageFetcher(this, 128);

        ImageCache.ImageCacheParams options = new ImageCache.ImageCacheParams(this, PrineVia.IMAGE_CACHE_DIR);
        options.compressFormat = Bitmap.CompressFormat.PNG;
        // Allows the in-memory image cache up to a quarter of the available memory.
        options.setMemCacheSizePercent(0.25f);
        imageLoader.setImageFadeIn(false);
        imageLoader.addImageCache(getSupportFragmentManager(), options);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from whichever adapter onChannelSelected last bound, either the channel's
        // items or the shared price points.
        ChargePriceList.PricePoint pricePoint = (ChargePriceList.PricePoint) productList.getAdapter().getItem(position);
        // A random UUID of 36 characters becomes a 32-character hex order id once its four hyphens
        // are removed.
        String orderId = UUID.randomUUID().toString().replaceAll("-", "");
        double amount = pricePoint.getAmount();
        Order topUpOrder = new Order();
        topUpOrder.setProductName(formatAmount(pricePoint.getCyd()));
        // Country and currency come from the server's price list, not from the incoming order.
        topUpOrder.setCountry(productInfo.getCountry());
        topUpOrder.setCurrency(productInfo.getCurrency());
        topUpOrder.setAmount(amount);
        topUpOrder.setOrderID(orderId);
        topUpOrder.setCpUserId(order.getCpUserId());
        topUpOrder.setCpOrderTime(order.getCpOrderTime());
        topUpOrder.setAppSecret(order.getAppSecret());
        topUpOrder.setIsCpDeal(true);
        // The JSON ties the payment to the selected channel and price point. If a put fails, the
        // trace is printed and the partly built JSON is still attached.
        JSONObject json = new JSONObject();
        try {
            json.put("channelId", selectedChannel.getOrderId());
            json.put("isCard", selectedChannel.getRefundStatus());
            json.put("cyToken", pricePoint.getCyd());
            json.put("cytokenSetId", pricePoint.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        topUpOrder.setProductDetail(json.toString());

        Intent intent = new Intent();
        intent.setClass(this, PrineViaMainActivity.class);
        intent.putExtra("action_code", PrineVia.ACTION_CODE_DIRECT_PAY);
        // Passes the current screen orientation so the payment screen uses the same one.
        int orientation = getResources().getConfiguration().orientation;
        intent.putExtra("orientation", orientation);
        intent.putExtra("order", topUpOrder);
        startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, the payment activity's data intent is forwarded unchanged as this activity's
        // result.
        if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) { // topup success
            returnSuccess(data);
        } else if (resultCode == PrineVia.RESULT_PAY_CODE_ERROR) {
            Toast.makeText(getApplicationContext(), getString(ResourceUtils.getStringId(getApplicationContext(), "com_prinevia_paysdk_recharge_unsuccessful")),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void returnSuccess(Intent data) {
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    private void returnFailure(Intent data) {
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
        finish();
    }

    /**
     * Finishes with the error result and the PaymentErrorCode in the "ec" extra.
     */
    private void cancelTopUp(PaymentErrorCode code) {
        Intent intent = new Intent();
        intent.putExtra("ec", code);
        returnFailure(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and reported as USER_CANCELED, which also closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTopUp(PaymentErrorCode.USER_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds price points to list rows, showing the formatted token amount and the
     * currency-plus-price text.
     */
    class ProductAdapter extends BaseAdapter {

        private List<ChargePriceList.PricePoint> products;

        public ProductAdapter(List<ChargePriceList.PricePoint> pricePoints) {
            products = pricePoints;
        }

        @Override
        public int getCount() {
            // A null list, such as a card channel without items, shows as an empty list.
            return products != null ? products.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a row only when there is no recycled view to reuse.
            if (view == null) {
                view = getLayoutInflater().inflate(
                        ResourceUtils.getLayoutId(TopUpFragmentActivity.this, "com_prinevia_paysdk_list_item"), null);
            }

            TextView nameView = (TextView) view.findViewById(ResourceUtils.getViewId(TopUpFragmentActivity.this,
                    "com_prinevia_paysdk_product_name"));
            TextView amountView = (TextView) view.findViewById(ResourceUtils.getViewId(TopUpFragmentActivity.this,
                    "com_prinevia_paysdk_amount"));

            ChargePriceList.PricePoint pricePoint = products.get(position);
            nameView.setText(formatAmount(pricePoint.getCyd()));
            // For example, currency "USD" and amount 0.99 give "USD 0.99".
            String amountString = productInfo.getCurrency() + " " + pricePoint.getAmount();
            // For a channel whose subject is "-2", the price text is not written.
            if(!selectedChannel.getSubject().equals(String.valueOf(-2))) {
                amountView.setText(amountString);
            }
            return view;
        }
    }

}
