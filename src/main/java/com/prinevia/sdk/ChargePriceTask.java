/*
 * Background task that fetches charge prices with a GET on the first request's URL and turns the
 * JSON answer into a ChargePriceList. doWork passes to requestPrices, which logs the URL and the
 * body and gives the body to parseChargePrices. That parser fills the top-level fields and price
 * points, builds the one optional category, and hands each channel object to parseChannel. A body
 * that is not a JSON object yields an empty ChargePriceList rather than an exception.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePriceTask extends AsyncPayTask<ChargePriceRequest, Void, ChargePriceList> {

    private static final String TAG = ChargePriceTask.class.getName();

    public ChargePriceTask(Context context) {
        super(context);
    }

    @Override
    protected ChargePriceList doWork(ChargePriceRequest... params) throws IOException, JSONException,
            PayException {
        // Only the first element is used below.
        return requestPrices(params);
    }

    protected ChargePriceList requestPrices(ChargePriceRequest... requests) throws IOException,
            JSONException, PayException {
        // An empty argument array throws ArrayIndexOutOfBoundsException here, before any network
        // call.
        ChargePriceRequest request = requests[0];
        DebugUtils.v(TAG, "url:" + request.toUrl());
        // toUrl is called once for the log and again for the request. The body goes to the parser
        // without any check for emptiness.
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "response:" + response);
        return parseChargePrices(response);
    }


    private ChargePriceList parseChargePrices(String response) {
        ChargePriceList result = new ChargePriceList();
        // Inside this block, only the JSONObject constructor can throw JSONException, because
        // every later read uses opt methods. When the body is not a JSON object, the stack trace
        // is printed and the freshly created, empty result is returned.
        try {
            JSONObject obj = new JSONObject(response);
            // optString gives an empty string for a missing key, so a reply without country,
            // currency or language leaves these as empty strings.
            result.setCountry(obj.optString("country"));
            result.setCurrency(obj.optString("currency"));
            result.setLanguage(obj.optString("language"));
            // Top-level price points are added in the order the array lists them. A missing
            // pricingList adds none.
            JSONArray array = obj.optJSONArray("pricingList");
            for (int i = 0; array != null && i < array.length(); i++) {
                ChargePriceList.PricePoint item = new ChargePriceList.PricePoint();
                JSONObject priceObj = array.optJSONObject(i);
                // optInt gives 0 and optDouble gives NaN for a missing key. A price point sent
                // without an amount therefore holds NaN, not 0.
                item.setCyd(priceObj.optInt("cyd"));
                item.setAmount(priceObj.optDouble("amount"));
                item.setId(priceObj.optInt("id"));
                result.addPricePoint(item);
            }

            // This key must stay spelled "categorys" to match the response. It holds one object,
            // not an array, so only one Category is built. Without that object the category stays
            // null.
            JSONObject categoryObj = obj.optJSONObject("categorys");
            if (categoryObj == null) {
                return result;
            }
            // Category number fields missing from the response become 0, and its text fields
            // become empty strings.
            ChargePriceList.Category category = new ChargePriceList.Category();
            category.setCategoryId(categoryObj.optInt("categoryId"));
            category.setCategoryName(categoryObj.optString("categoryName"));
            category.setCategoryIcon(categoryObj.optString("categoryIcon"));
            category.setCategoryType(categoryObj.optInt("categoryType"));
            category.setCategorySort(categoryObj.optInt("categorySort"));

            JSONArray channelArray = categoryObj.optJSONArray("channels");
            // Channels are parsed in array order, and each one goes through parseChannel before it
            // is appended to the category.
            for (int i = 0; i < channelArray.length(); i++) {
                JSONObject channelObj = channelArray.optJSONObject(i);
                category.addChannel(parseChannel(channelObj));
            }
            // The category is attached to the result only after all of its channels have been
            // parsed.
            result.setCategory(category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Builds one channel from a CH object. Shared by the chargeprices parser above and by
     * PreOrderResponse, whose channel groups carry the same CH objects.
     */
    static OrderDetail parseChannel(JSONObject channelObj) {
        // Each response key is copied into the OrderDetail setter on the same line, and the setter
        // names do not follow the keys. Code that reads an OrderDetail built here must use this
        // exact pairing; for example, channelId is read back as the order id and isCard as the
        // refund status. The key priceChage is read under that exact spelling.
        OrderDetail channel = new OrderDetail();
        channel.setOrderId(channelObj.optString("channelId"));
        channel.setAppId(channelObj.optString("channelName"));
        channel.setRemark(channelObj.optString("channelKey"));
        channel.setSubject(channelObj.optString("channelType"));
        channel.setPayType(channelObj.optInt("channelSort"));
        channel.setBody(channelObj.optString("pricePointId"));
        channel.setStatus(channelObj.optInt("priceChage"));
        channel.setExtra(channelObj.optString("logoUrl"));
        channel.setSignature(channelObj.optString("channelDesc"));
        channel.setCallbackUrl(channelObj.optString("publicKey"));
        channel.setClientIp(channelObj.optString("validateUrl"));
        channel.setDeviceId(channelObj.optString("paymentUrl"));
        channel.setCurrency(channelObj.optString("notifyUrl"));
        channel.setChannelCode(channelObj.optString("refundUrl"));
        channel.setChannelName(channelObj.optString("failedUrl"));
        channel.setTradeNo(channelObj.optString("findUrl"));
        channel.setCount(channelObj.optInt("environment"));
        channel.setProductId(channelObj.optString("other"));
        channel.setProductType(channelObj.optString("merchantId"));
        channel.setProductDesc(channelObj.optString("privateKey"));
        channel.setProductUrl(channelObj.optString("returnUrl"));
        channel.setPayStatus(channelObj.optInt("channelMethod"));
        channel.setRefundStatus(channelObj.optInt("isCard"));
        channel.setErrorCode(channelObj.optInt("channelCheckMark"));
        channel.setRetryCount(channelObj.optInt("checkType"));
        channel.setPaid(channelObj.optInt("isOffline"));
        channel.setToken(channelObj.optString("tips"));
        // Missing int keys become 0 and a missing price becomes NaN, as with the top-level price
        // points.
        channel.setAmount(channelObj.optDouble("price"));
        // The isCard value, stored as the refund status, decides whether the channel carries its
        // own prices. For 1 or 2, each pricingList entry becomes a PricePoint added through
        // addItem. For 0 or any other value the array is ignored; for example, isCard 3 gives a
        // channel with no items, even if pricingList is present.
        if (channel.getRefundStatus() == 2 || channel.getRefundStatus() == 1) {
            JSONArray array = channelObj.optJSONArray("pricingList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    ChargePriceList.PricePoint item = new ChargePriceList.PricePoint();
                    JSONObject priceObj = array.optJSONObject(i);
                    item.setCyd(priceObj.optInt("cyd"));
                    item.setAmount(priceObj.optDouble("amount"));
                    item.setId(priceObj.optInt("id"));
                    channel.addItem(item);
                }
            }
        }
        return channel;
    }

}
