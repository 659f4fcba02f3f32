/*
 * Holds one titled, typed group of payment channels parsed from a JSON object. The package-private
 * constructor reads type, title and the channel list once, and the getters return them.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One group of channels in the pre-order answer. Only groups of type 2 are shown.
 */
public class ChannelGroup implements Serializable {

    private int type;
    private String title;
    private List<OrderDetail> channels = new ArrayList<OrderDetail>();

    /**
     * Channels are parsed like the chargeprices channels. A missing channel array gives an empty
     * list.
     */
    ChannelGroup(JSONObject obj) {
        // A missing type reads as 0 and a missing title as "".
        this.type = obj.optInt("type");
        this.title = obj.optString("title");
        JSONArray array = obj.optJSONArray("channels");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and that null is
                // passed to parseChannel as it is.
                channels.add(ChargePriceTask.parseChannel(array.optJSONObject(i)));
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<OrderDetail> getChannels() {
        return channels;
    }
}
