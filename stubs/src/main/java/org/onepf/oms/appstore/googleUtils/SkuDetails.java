/*
 * Stand-in for OpenIAB (no registry serves it): a catalog item as the store describes it in JSON
 * ("productId", "title", "description", "price", ...).
 */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mItemType;
    private final String mJson;
    private final JSONObject mObject;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        mObject = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mObject.optString("productId");
    }

    public String getTitle() {
        return mObject.optString("title");
    }

    public String getDescription() {
        return mObject.optString("description");
    }

    public String getPrice() {
        return mObject.optString("price");
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "):" + mJson;
    }
}
