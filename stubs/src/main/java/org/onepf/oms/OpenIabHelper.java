/*
 * Stand-in for OpenIAB (no registry serves it): sets up the store the options name, maps the
 * app's SKUs to the store's, and runs purchase flows, inventory queries and consumes against the
 * store stand-in. A purchase flow opens the store's purchase screen for a result; one that comes
 * back without the store's purchase data ends cancelled, with no purchase. A consume finishes on a
 * later turn of the main thread; while it or a purchase flow runs, another operation is refused.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper {
    public static final String NAME_GOOGLE = "com.google.play";
    public static final String ACTION_PURCHASE = "org.onepf.oms.PURCHASE";

    public static class Options {
        public int verifyMode;
        public boolean checkInventory;
        public int storeSearchStrategy;
        public Map<String, String> storeKeys = new HashMap<>();
        public List<GooglePlay> availableStores = new ArrayList<>();
        public final Set<String> availableStoreNames = new LinkedHashSet<>();
        public final Set<String> preferredStoreNames = new LinkedHashSet<>();

        public static class Builder {
            private final Options mOptions = new Options();

            public Builder addAvailableStoreNames(String... names) {
                mOptions.availableStoreNames.addAll(List.of(names));
                return this;
            }

            public Builder addPreferredStoreName(String... names) {
                mOptions.preferredStoreNames.addAll(List.of(names));
                return this;
            }

            public Builder setStoreSearchStrategy(int strategy) {
                mOptions.storeSearchStrategy = strategy;
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                mOptions.verifyMode = verifyMode;
                return this;
            }

            public Builder setCheckInventory(boolean checkInventory) {
                mOptions.checkInventory = checkInventory;
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                mOptions.storeKeys.putAll(storeKeys);
                return this;
            }

            public Options build() {
                return mOptions;
            }
        }
    }

    private final Options mOptions;
    private int mRequestCode;
    private String mItemType;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
    private String mAsyncOperation;

    public OpenIabHelper(Context context, Options options) {
        mOptions = options;
    }

    public static void mapSku(String sku, String storeName, String storeSku) {
        SkuManager.getInstance().mapSku(sku, storeName, storeSku);
    }

    private static String storeSku(String sku) {
        return SkuManager.getInstance().getStoreSku(NAME_GOOGLE, sku);
    }

    /** Hands the app a store purchase under the app's SKU. */
    private static Purchase forApp(String storeSku, Purchase purchase) {
        purchase.setSku(SkuManager.getInstance().getSku(NAME_GOOGLE, storeSku));
        return purchase;
    }

    private void checkNotBusy(String operation) {
        if (mAsyncOperation != null)
            throw new IllegalStateException(operation + " refused: " + mAsyncOperation + " is in progress.");
    }

    /**
     * The real OpenIabHelper finishes setup asynchronously, after binding to the store's billing
     * service, and reports to the listener later; in this stub the listener runs before startSetup
     * returns, and only the options and GooglePlay.available decide the result.
     */
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        boolean hasStore = !mOptions.availableStores.isEmpty() || mOptions.availableStoreNames.contains(NAME_GOOGLE);
        listener.onIabSetupFinished(hasStore && GooglePlay.available
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store is available."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, IabHelper.ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotBusy("launchPurchaseFlow");
        mAsyncOperation = "launchPurchaseFlow";
        mRequestCode = requestCode;
        mItemType = itemType;
        mPurchaseListener = listener;
        // The real helper gets a buy intent from the billing service and launches it with
        // startIntentSenderForResult; this stub instead starts an activity by its own action.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", storeSku(sku))
                .putExtra("itemType", itemType).putExtra("developerPayload", extraData), requestCode);
    }

    /** Takes the store purchase screen's result; any other result is not this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode)
            return false;
        IabHelper.OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncOperation = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || json == null) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        try {
            // The real helper checks the purchase signature against the store's public key, as
            // verifyMode directs; this stub checks no signature and ignores verifyMode and
            // storeKeys.
            Purchase purchase = new Purchase(mItemType, json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            String storeSku = purchase.getSku();
            GooglePlay.purchases.put(storeSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), forApp(storeSku, purchase));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    /**
     * The real query runs on a background thread and calls the listener later on the main thread,
     * marking itself busy meanwhile; this stub calls the listener before returning and never marks
     * itself busy.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            IabHelper.QueryInventoryFinishedListener listener) {
        checkNotBusy("queryInventory");
        Inventory inventory = new Inventory();
        for (Map.Entry<String, Purchase> owned : GooglePlay.purchases.entrySet()) {
            Purchase purchase = forApp(owned.getKey(), owned.getValue());
            inventory.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(moreItemSkus);
            skus.addAll(moreSubsSkus);
            for (String sku : skus) {
                SkuDetails details = GooglePlay.catalog.get(storeSku(sku));
                if (details != null)
                    inventory.mSkuMap.put(sku, details);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
    }

    public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        checkNotBusy("consume");
        mAsyncOperation = "consume";
        new Handler(Looper.getMainLooper()).post(() -> {
            mAsyncOperation = null;
            boolean owned = GooglePlay.purchases.remove(storeSku(purchase.getSku())) != null;
            listener.onConsumeFinished(purchase, owned
                    ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Consumed.")
                    : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
        });
    }
}
