/*
 * Connects an OpenIAB billing helper, set up for Google Play alone, to native code declared at the
 * end of the class. setup reads per-store keys and SKU mappings from JSON, then builds the helper
 * on the UI thread and retries a failed setup after growing delays. Purchase, consume and
 * inventory callbacks each move back to the UI thread, check the signed receipt through native
 * updateReceipt, and report through bought, restoreBought, failed and updateInfo. Inventory
 * queries cover only ids registered through registerPurchase or registerSubscription. pause and
 * resume tie the retry timer and the purchases-updated receiver to the activity lifecycle.
 */
package com.brararia.sige;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

@SuppressLint("SimpleDateFormat")
public class Purchases implements ActivityResultHandler
{
    private static String TAG = "IAP";

    /**
     * Shared by every instance; the constructor sets it to UTC, so convertTime writes UTC strings
     * and expiredInSeconds reads start dates as UTC in the same pattern.
     */
    private static SimpleDateFormat s_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Milliseconds to wait before each setup retry, indexed by the number of failures so far; its
     * length also fixes MAX_TRYS at 3.
     */
    private static int[] setupDelays = new int[] {1000, 3000, 10000};

    /**
     * Store name to public key, filled by setup and passed to the helper options; being static,
     * entries survive across instances, and a later setup call adds to or overwrites them.
     */
    private static Map<String, String> storeKeys = new HashMap<String,String>();

    /**
     * Ids registered as one-off products; each inventory query asks for them.
     */
    private Set<String> m_purchases          = null;
    /**
     * Ids registered as subscriptions; they select the "subs" purchase flow, and every inventory
     * result reports restoreBought for each one.
     */
    private Set<String> m_subsribtions       = null;
    private Set<String> m_payloads           = null;
    private CommonActivity m_activity        = null;
    /**
     * Becomes true after the first successful inventory query; requestRestorePurchcases refuses to
     * run before that, and requestInfo runs only before that.
     */
    private boolean m_ready                  = false;
    /**
     * Non-null only after setup succeeded; available() and every billing call depend on it.
     */
    private OpenIabHelper m_helper           = null;
    private PurchasesBroadcastReceiver m_updateReceiver = null;
    /**
     * Failed setup attempts since the last pause; it also indexes setupDelays.
     */
    private int m_trys                  = 0;
    private int MAX_TRYS                = setupDelays.length;
    private Timer m_setupTimer          = null;

    /**
     * Set by any failed setup, so resume tries setup again; runSetup itself returns early once the
     * helper exists.
     */
    private boolean m_setupFailed       = false;

    /**
     * Registers with the activity as a result handler so the purchase flow's activity result
     * reaches handleActivityResult.
     */
    public Purchases(CommonActivity aActivity)
    {
        m_activity = aActivity;
        m_purchases = new HashSet<String>();
        m_subsribtions = new HashSet<String>();
        m_payloads = new HashSet<String>();
        s_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        m_activity.addResultHandler(this);
        Log.d(TAG, "create Purchases instance...");
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first: byte 0x3F gives v>>>4 = 3 and
     * v&0x0F = 15, so "3F". The 0xFF mask turns a negative byte such as -1 into 255, giving "FF".
     */
    private static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    private List<String> GetSkuList(Set<String> aSet) 
    {
        List<String> result = new ArrayList<String>(aSet);
        for (String item : aSet) 
        {
            result.add(item);
        }
        return result;
    }

    private String nextPayload()
    {
        return new String("");
    }

    /**
     * Formats epoch milliseconds in the same UTC pattern that expiredInSeconds parses.
     */
    private String convertTime(long aTimeStamp)
    {
        return s_dateFormatter.format(new Date(aTimeStamp));
    }

    /**
     * Parses the start date, adds one month when the period is 0 and one year for any other value,
     * then returns the whole seconds left until then. A start 30 days ago in a 31-day month with
     * period 0 leaves about one day, so about 86400. A date that has passed or cannot be parsed
     * gives 0.
     */
    public int expiredInSeconds(String aStartDate, int aExpirationPeriod)
    {
        try 
        {
            Calendar expirationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            expirationTime.setTimeInMillis(s_dateFormatter.parse(aStartDate).getTime());
            if (aExpirationPeriod == 0)
                expirationTime.add(Calendar.MONTH, 1);
            else
                expirationTime.add(Calendar.YEAR, 1);
            long diffInMs = expirationTime.getTimeInMillis() - Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            // toSeconds truncates toward zero, so a difference of -500 ms becomes 0 and is treated
            // as expired.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            if (seconds > 0)
                return (int)seconds;
        } catch (ParseException e) {
            return 0;
        }
        return 0;
    }

    /**
     * A start date that cannot be parsed also counts as expired, because it yields 0.
     */
    public boolean isExpired(String aStartDate, int aExpirationPeriod)
    {
        int value = expiredInSeconds(aStartDate, aExpirationPeriod);

        return value <= 0;
    }

    public boolean available()
    {
        return m_helper != null;
    }

    private boolean isSubscription(String aStoreId) 
    {
        return m_subsribtions.contains(aStoreId);
    }

    static final int RC_REQUEST = 10001;
    /**
     * Does nothing before setup succeeds. Only ids registered as subscriptions use the "subs"
     * flow. The outcome comes back through handleActivityResult into mPurchaseFinishedListener,
     * and a busy helper is reported at once through failed.
     */
    public void buy(String aStoreId)
    {
        if (!available())
            return;

        final boolean subscription = isSubscription(aStoreId);

        m_activity.runOnUiThread(new Runnable() {
            public void run() 
            {
                try
                {
                    if (subscription)
                        m_helper.launchPurchaseFlow(
                                m_activity, aStoreId, "subs", RC_REQUEST,
                                mPurchaseFinishedListener, nextPayload());
                    else 
                        m_helper.launchPurchaseFlow(
                                m_activity, aStoreId, RC_REQUEST,
                                mPurchaseFinishedListener, nextPayload());
                }
                catch (IllegalStateException e) 
                {
                    // another async operation is in progress
                    failed(aStoreId, IabHelper.BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
                }
            }
        });
    }

    /**
     * Expects an object keyed by store name, each entry with an optional "key" and an optional
     * "mapping" from app SKU to store SKU, for example
     * {"com.google.play":{"mapping":{"gold":"gold_pack"}}}. A JSON error stops parsing and skips
     * runSetup, though keys and mappings stored before the error are kept.
     */
    public void setup(String setupData)
    {
        try
        {
            JSONObject setupJson = new JSONObject(setupData);
            Iterator<String> iter = setupJson.keys();
            while (iter.hasNext())
            {
                String store = iter.next();
                // Throws if a store's value is not an object, which ends the whole parse.
                JSONObject entry = setupJson.getJSONObject(store);
                String key = entry.optString("key");
                if (!key.isEmpty())
                    storeKeys.put(store, key);
                JSONObject mapping = entry.optJSONObject("mapping");
                if (mapping != null)
                {
                    Iterator<String> mapIter = mapping.keys();
                    while (mapIter.hasNext())
                    {
                        String from = mapIter.next();
                        String to = mapping.optString(from);
                        // Pairs with an empty name on either side are not mapped.
                        if (from.isEmpty() || to.isEmpty())
                            continue;
                        OpenIabHelper.mapSku(from, store, to);
                    }
                }

            }
        } catch (JSONException e)
        {
            Log.e(TAG, "JSON parse error: " + e.getMessage());
            return;
        }

        runSetup();
    }

    /**
     * Returns at once when a helper already exists or the retry count is past the limit. It
     * cancels any pending retry timer so that only one can be scheduled, then builds the helper on
     * the UI thread. Only the callback sets m_helper, so a second call made before setup finishes
     * starts a second setup.
     */
    private void runSetup()
    {
        if (m_helper != null)
            return;

        if (m_trys > MAX_TRYS)
            return;

        if (m_setupTimer != null)
        {
            m_setupTimer.cancel();
            m_setupTimer = null;
        }

        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                OpenIabHelper.Options options = new OpenIabHelper.Options();
                options.verifyMode = 0;
                options.checkInventory = false;
                options.storeKeys = storeKeys;
                options.availableStores = new ArrayList<>();
                // The Google Play key comes from storeKeys under "com.google.play", and the lookup
                // is null if setup supplied no key for that store.
                options.availableStores.add(new GooglePlay(m_activity, storeKeys.get("com.google.play")));

                final OpenIabHelper aHelper = new OpenIabHelper(m_activity, options);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                aHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    // iapReady runs on every outcome, so native code may receive several false
                    // results before a true one.
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Setup failed, schedule a delayed retry.
                            m_setupFailed = true;
                            Log.d(TAG, "Problem setting up in-app billing: " + result);
                            // The index is read before the increment: the first failure waits 1000
                            // ms, the third waits 10000 ms. The failure of that last retry schedules
                            // none, and m_trys then passes MAX_TRYS, so runSetup stops.
                            if (m_trys < MAX_TRYS)
                            {
                                m_setupTimer = new Timer("IAPSetupTimer");
                                // The task runs on the timer's own thread; runSetup then posts the
                                // real work back to the UI thread.
                                m_setupTimer.schedule(new DelayedSetup(Purchases.this), setupDelays[m_trys]);
                            }
                            ++m_trys;
                        } else
                            m_helper = aHelper;

                        iapReady(result.isSuccess());
                    }
                });
            }
        });
    }

    /**
     * Without a helper, pause followed by resume resets the retry count and reruns setup if it had
     * failed, then returns without querying. The query itself asks only for ownership (false), so
     * the listener skips price details and purchasesReady.
     */
    public void requestRestorePurchcases()
    {
        if (!available())
        {
            pause();
            resume();
            return;
        }

        if (!m_ready)
        {
            Log.w(TAG, "Can't restore purhcases when not initialized...");
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            public void run() 
            {
                try
                {
                    // A busy helper drops this request silently; a later broadcast or call can
                    // repeat it.
                    m_helper.queryInventoryAsync(false, new ArrayList<String>(m_purchases), new ArrayList<String>(m_subsribtions), mGotInventoryListener);
                }
                catch (IllegalStateException e) 
                {
                    // another async operation is in progress
                }
            }
        });
    }

    /**
     * Queries with SKU details (true) but only while m_ready is false, so once any inventory query
     * has finished, later calls do nothing.
     */
    public void requestInfo() 
    {
        if (!available())
        {
            pause();
            resume();
            return;
        }

        if (!m_ready) 
        {
            m_activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    try
                    {
                        m_helper.queryInventoryAsync(true, new ArrayList<String>(m_purchases), new ArrayList<String>(m_subsribtions), mGotInventoryListener);
                    }
                    catch (IllegalStateException e)
                    {
                        // another async operation is in progress
                    }
                }
            });
        }
    }

    /**
     * Registers a one-off product id for later inventory queries.
     */
    public void registerPurchase(String aStoreId)
    {
        if (!m_purchases.contains(aStoreId))
            m_purchases.add(aStoreId);
    }

    /**
     * Registers a subscription id, which changes how buy and inventory results treat it.
     */
    public void registerSubscription(String aStoreId) 
    {
        if (!m_subsribtions.contains(aStoreId))
            m_subsribtions.add(aStoreId);
    }

    /**
     * Inventory results are handled on the UI thread: price details go to updateInfo, owned
     * consumables are consumed, other owned products are restored, and every registered
     * subscription gets a restore result.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            m_activity.runOnUiThread(new Runnable() {
                public void run() 
                {

                    if (result.isFailure()) 
                    {
                        Log.e(TAG, "Failed to query inventory: " + result);
                        return;
                    }

                    // Details exist only when the query asked for them, as requestInfo does.
                    boolean detailsLoaded = inventory.mSkuMap.size() > 0;
                    if (detailsLoaded) 
                    {
                        for (Map.Entry<String, SkuDetails> entry : inventory.mSkuMap.entrySet()) 
                        {
                            SkuDetails details = entry.getValue();
                            String currencyCode = "";
                            try 
                            {
                                JSONObject detailsJson = new JSONObject(details.getJson());
                                // The currency code comes from the raw SKU JSON and stays empty if
                                // that JSON fails to parse.
                                currencyCode = detailsJson.optString("price_currency_code");
                            } catch (JSONException e) 
                            {
                                Log.e(TAG, "JSON parse error: " + e.getMessage());
                            }

                            updateInfo(entry.getKey(), details.getTitle(), details.getDescription(), details.getPrice(), currencyCode);
                        }
                    }

                    Set<String> alreadyBought = new HashSet<String>();
                    for (Map.Entry<String, Purchase> entry : inventory.mPurchaseMap.entrySet()) 
                    {
                        // Purchases whose receipt native code rejects are skipped entirely,
                        // neither consumed nor restored.
                        if (!verifyDeveloperPayload(entry.getValue())) 
                            continue;

                        String id = entry.getKey();
                        // Owned consumables are consumed here; bought is reported later from
                        // mConsumeFinishedListener.
                        if (isConsumable(id))
                        {
                            try
                            {
                                m_helper.consumeAsync(entry.getValue(), mConsumeFinishedListener);
                                continue;
                            }
                            catch (IllegalStateException e) 
                            {
                                // If the helper is busy, this purchase stays owned and a later
                                // query consumes it.
                                continue;
                            }
                        }
                        else if (!isSubscription(id))
                        {
                            restoreBought(id, true);
                            continue;
                        }
                        else
                        {
                            Purchase purchase = entry.getValue();

                            // Subscriptions in purchase state 2 are not restored
                            boolean restore = false;
                            try
                            {
                                JSONObject originJson = new JSONObject(purchase.getOriginalJson());
                                // A missing purchaseState counts as 2, so that subscription is not
                                // restored.
                                int purchaseState = originJson.optInt("purchaseState", 2);
                                restore = purchaseState != 2;
                            }
                            catch (JSONException e) 
                            {
                                Log.e(TAG, "JSON parse error: " + e.getMessage());
                            }
                            if (restore && !alreadyBought.contains(entry.getKey()))
                                alreadyBought.add(entry.getKey());
                        }

                    }

                    // Every registered subscription is reported, with false when it is not owned
                    // in a restorable state, so a lapsed subscription is reported as not restored.
                    for (String subscription : m_subsribtions)
                        restoreBought(subscription, alreadyBought.contains(subscription));

                    // Set after any successful query, whether started by requestInfo or by a
                    // restore.
                    m_ready = true;

                    if (detailsLoaded) 
                    {
                        purchasesReady();
                    }
                }
            });
        }
    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // bought is reported only after consumption succeeds and the receipt passes a second
        // check.
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            m_activity.runOnUiThread(new Runnable() {
                public void run() 
                {

                    if (!result.isSuccess()) 
                    {
                        Log.e(TAG, "Error while consuming: " + result);
                        return;
                    }

                    if (!verifyDeveloperPayload(purchase)) 
                    {
                        Log.e(TAG, "Error while consuming: purchase verification failed!");
                        return;
                    }

                    bought(purchase.getSku());
                }
            });
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            m_activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    // Without a purchase there is no SKU, so the failure is reported with an empty
                    // id.
                    if (purchase == null) 
                    {
                        failed("", result.getResponse(), result.getMessage());
                        return;
                    } 

                    String id = purchase.getSku();
                    // Is it a failure?
                    if (result.isFailure()) 
                    {
                        failed(id, result.getResponse(), result.getMessage());
                        return;
                    }

                    if (!verifyDeveloperPayload(purchase)) 
                    {
                        failed(id, -1003, "Verification failed.");
                        return;
                    }

                    // bought 1 (or n) of some SKU
                    if (isConsumable(id))
                    {
                        try
                        {
                            m_helper.consumeAsync(purchase, mConsumeFinishedListener);
                            return;
                        }
                        catch (IllegalStateException e) 
                        {
                            // The purchase stays owned, and a later restore consumes it.
                            failed(id, IabHelper.BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
                            return;
                        }
                    }

                    bought(id);
                }
            });
        }
    };

    /**
     * Timer task that retries setup for the given instance from the timer thread.
     */
    private class DelayedSetup extends TimerTask 
    {
        Purchases m_purchases;
        public DelayedSetup(Purchases aPurchases) 
        {
            m_purchases = aPurchases;
        }

        public void run() 
        {
            m_purchases.runSetup();
        }
    }

    /**
     * Delegates receipt checking to native updateReceipt with the raw purchase JSON and its
     * signature; false makes callers ignore the purchase or report a failure.
     */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        return updateReceipt(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Cancels a pending retry and resets the retry count, so a later resume gets the full set of
     * retries again.
     */
    public void pause()
    {
        if (m_setupTimer != null) 
        {
            m_setupTimer.cancel();
            m_setupTimer = null;
        }
        m_trys = 0;
        if (m_updateReceiver != null) 
        {
            Log.d(TAG, "destroy PurchasesBroadcastReceiver!");
            m_activity.unregisterReceiver(m_updateReceiver);
            m_updateReceiver = null;
        }
    }

    /**
     * Reruns setup if a failure has occurred, and registers the purchases-updated receiver at most
     * once until pause unregisters it.
     */
    public void resume()
    {
        if (m_setupFailed) 
        {
            runSetup();
        }
        if (m_updateReceiver == null) 
        {
            Log.d(TAG, "create PurchasesBroadcastReceiver!");
            m_updateReceiver = new PurchasesBroadcastReceiver(this);
            IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            m_activity.registerReceiver(m_updateReceiver, promoFilter);
        }
    }

    /**
     * Forwards the result to the helper; it returns false when there is no helper or the helper
     * throws IllegalStateException.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        try 
        {
            if (m_helper != null)
                return m_helper.handleActivityResult(requestCode, resultCode, data);
        } catch (IllegalStateException e)
        {
        }
        return false;
    }

    /**
     * Implemented in native code; the Java callbacks call them from the UI thread, and the return
     * values of updateReceipt and isConsumable decide verification and consumption.
     */
    public static native boolean updateReceipt(String original, String Signature);
    public static native void purchasesReady();
    public static native void bought(String aStoreId);
    public static native void restoreBought(String aStoreId, boolean restore);
    public static native void failed(String aStoreId, int code, String aReason);
    public static native void updateInfo(String aStoreId, String title, String description, String price, String currency);
    public static native void iapReady(boolean success);
    public static native boolean isConsumable(String aStoreId);
}
