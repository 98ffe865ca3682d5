/*
 * Stand-in for OpenIAB's Google Play store and for the billing service behind it (no registry
 * serves OpenIAB; the service is not rebuilt). Its catalog and the purchases it holds are what a
 * run or test puts there, none otherwise; it is available unless a test says otherwise.
 */
package org.onepf.oms.appstore;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class GooglePlay {
    /** Items for sale, by store SKU. */
    public static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    /** Items the user owns, by store SKU. */
    public static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    public static boolean available = true;

    public GooglePlay(Context context, String publicKey) {
    }
}
