/*
 * Checks that SkuDetails reads a product listing from JSON and that IabException keeps its
 * response code, message and cause. Each test builds the object directly and reads it back through
 * its getters or fields.
 */
package com.lanrivo.android.sspp.util;

import org.json.JSONException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class BillingDataTest {
    @Test
    public void skuDetailsParsesListing() throws JSONException {
        SkuDetails sku = new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.99\","
                + "\"title\":\"Gold\",\"description\":\"100 gold\",\"price_amount_micros\":1990000}");
        assertEquals("inapp", sku.mItemType);
        assertEquals("gold", sku.getSku());
        assertEquals("$1.99", sku.getPrice());
        assertEquals("Gold", sku.getTitle());
        assertEquals("100 gold", sku.getDescription());
        assertEquals(Long.valueOf(1990000L), sku.getPriceAmountMicros());
    }

    @Test
    public void skuDetailsMissingFieldsAreEmpty() throws JSONException {
        // The two-argument form takes the item type from its first argument. Fields absent from
        // the JSON read back as an empty string and zero micros, not null.
        SkuDetails sku = new SkuDetails("subs", "{\"productId\":\"vip\"}");
        assertEquals("subs", sku.mItemType);
        assertEquals("", sku.getPrice());
        assertEquals(Long.valueOf(0L), sku.getPriceAmountMicros());
    }

    @Test(expected = JSONException.class)
    public void skuDetailsRejectsMalformedJson() throws JSONException {
        // Malformed JSON makes the constructor throw JSONException instead of returning a partly
        // filled object.
        new SkuDetails("{productId");
    }

    @Test
    public void iabExceptionCarriesResult() {
        IabException e = new IabException(7, "Item already owned");
        assertEquals(7, e.getResult().getResponse());
        assertEquals("Item already owned", e.getMessage());
        Exception cause = new IllegalStateException();
        // The three-argument form also keeps the cause, and getResult still carries the code.
        IabException withCause = new IabException(6, "Error", cause);
        assertSame(cause, withCause.getCause());
        assertEquals(6, withCause.getResult().getResponse());
    }
}
