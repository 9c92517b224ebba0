/*
 * Holds one product listing parsed from its JSON text, with getters for the parsed fields and the
 * raw JSON kept for toString; the one-argument constructor sets the item type to "inapp".
 */
package com.lanrivo.android.sspp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    Long mPriceAmountMicros;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Only malformed JSON throws; optString gives an empty string for a missing key and
        // optLong gives 0, so absent fields never come back as null.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // The price is in millionths of the currency unit, so 1990000 stands for 1.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public Long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
